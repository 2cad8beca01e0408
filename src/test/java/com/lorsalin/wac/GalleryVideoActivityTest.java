/*
 * Robolectric tests for the video gallery screen, which has an all-videos tab and a duplicates
 * tab. Each test first creates fake WhatsApp media files and, where grouping matters, fake
 * metadata through ShadowMediaMetadataRetriever. It then opens the activity and waits until both
 * fragments have loaded. Finally it drives taps, long presses, menu items, dialogs and
 * pull-to-refresh, and checks files on disk, shared or started intents and view state. Files must
 * exist before opening, because the first load reads the folder once and later changes show up
 * only after a refresh.
 */
package com.lorsalin.wac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lorsalin.wac.download.ImageAdapter;
import com.lorsalin.wac.download.VideoAdapter;
import com.lorsalin.wac.gallery.MediaEntry;
import com.lorsalin.wac.helper.AppConstants;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

public class GalleryVideoActivityTest extends AppTestBase {
    /**
     * Relative folder for the fake videos; paths below it, including the Sent subfolder, are what
     * the video card lists.
     */
    static final String VIDEO = "WhatsApp/Media/WhatsApp Video/";

    /**
     * Loading runs off the main flow, so this blocks until the video list and the duplicate-group
     * adapter both exist. Tests that read names or groups right after opening rely on that wait.
     */
    GalleryVideoActivity open(int card) throws Exception {
        GalleryVideoActivity gallery = openFromHome(card);
        await(() -> gallery.videoFragment.videos != null && gallery.duplicateFragment.adapter != null);
        return gallery;
    }

    static RecyclerView videoGrid(GalleryVideoActivity gallery) {
        // Needs the fragment's view to be created, which the wait in open guarantees for both
        // tabs.
        return (RecyclerView) gallery.videoFragment.getView().findViewById(R.id.my_recycler_view_allvideos);
    }

    static RecyclerView duplicateGrid(GalleryVideoActivity gallery) {
        // The duplicates tab reuses the grid id named for images, and its adapter is an
        // ImageAdapter of groups.
        return (RecyclerView) gallery.duplicateFragment.getView().findViewById(R.id.my_recycler_view_allimage);
    }

    /**
     * Returns names in the adapter's item order, so ordering assertions check display order, not
     * folder order.
     */
    static List<String> names(GalleryVideoActivity gallery) {
        List<String> names = new ArrayList<>();
        for (MediaEntry entry : ((VideoAdapter) videoGrid(gallery).getAdapter()).getItems()) names.add(entry.getName());
        return names;
    }

    /**
     * Creates a file of the given byte size and registers four metadata values under its path. A
     * null value models a container that lacks that key.
     */
    File video(String name, int size, String duration, String bitrate, String width, String height) throws Exception {
        File f = file(VIDEO + name, size);
        ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, duration);
        ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_BITRATE, bitrate);
        ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, width);
        ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, height);
        return f;
    }

    @Test
    public void listsVideosNewestFirstAndShowsTheButtonOnTheDuplicatesTabOnly() throws Exception {
        // The third argument is the modification time; with b at 3e12, c at 2e12 and a at 1e12,
        // newest-first order is b, c, a.
        file(VIDEO + "a.mp4", 10, 1000000000000L);
        file(VIDEO + "b.mp4", 10, 3000000000000L);
        file(VIDEO + "Sent/c.mp4", 10, 2000000000000L);
        // The dot-prefixed file is expected to stay out of the list, while the Sent subfolder file
        // is included.
        file(VIDEO + ".d.mp4", 10);
        GalleryVideoActivity gallery = open(R.id.whatsapp_video);
        assertEquals(Arrays.asList("b.mp4", "c.mp4", "a.mp4"), names(gallery));
        // The action button is hidden on the all-videos tab and shown only on the duplicates tab.
        assertEquals(View.GONE, gallery.fab.getVisibility());

        gallery.viewPager.setCurrentItem(1);
        assertEquals(View.VISIBLE, gallery.fab.getVisibility());
        gallery.viewPager.setCurrentItem(0);
        // Runs queued main-looper work for a second so switching back to tab 0 has finished before
        // the button is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, gallery.fab.getVisibility());

        // The newest timestamp makes e first once the refresh has reloaded; the await covers the
        // asynchronous reload.
        file(VIDEO + "e.mp4", 10, 4000000000000L);
        pullToRefresh(gallery.videoFragment.getView().findViewById(R.id.swipe_refresh_layout));
        await(() -> names(gallery).size() == 4);
        assertEquals("e.mp4", names(gallery).get(0));
    }

    @Test
    public void gifCardListsAnimatedGifsAndShowsTheEmptyViewWithoutThem() throws Exception {
        // With no files in the animated-gif folder, the fragment shows its no-video layout instead
        // of a list.
        GalleryVideoActivity empty = open(R.id.whatsapp_animated_gif);
        assertEquals(View.VISIBLE, empty.videoFragment.getView().findViewById(R.id.lyout_novideo).getVisibility());

        file("WhatsApp/Media/WhatsApp Animated Gifs/g.mp4", 10);
        // A second activity is opened because the first one already finished loading the empty
        // folder.
        GalleryVideoActivity gifs = open(R.id.whatsapp_animated_gif);
        assertEquals(Arrays.asList("g.mp4"), names(gifs));
        assertEquals(View.GONE, gifs.videoFragment.getView().findViewById(R.id.lyout_novideo).getVisibility());
    }

    @Test
    public void videoViewerPlaysSharesAndDeletes() throws Exception {
        File a = file(VIDEO + "a.mp4", 10, 1000000000000L);
        File b = file(VIDEO + "b.mp4", 10, 2000000000000L);
        GalleryVideoActivity gallery = open(R.id.whatsapp_video);
        tap(videoGrid(gallery), 0);
        ShowVideo viewer = next(gallery);
        // The viewer title is position/count; opening on item 0 of two gives 1/2, and paging to
        // item 1 gives 2/2.
        assertEquals("1/2", viewer.getSupportActionBar().getTitle());
        viewer.viewPager.setCurrentItem(1);
        assertEquals("2/2", viewer.toolbar.getTitle());

        // Play hands the file to an external viewer through ACTION_VIEW with a file Uri and a
        // video MIME type.
        GalleryActivityTest.page(viewer.viewPager, "a.mp4").findViewById(R.id.btn_play).performClick();
        Intent play = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        assertEquals(Uri.fromFile(a), play.getData());

        shadowOf(viewer).clickMenuItem(R.id.action_share);
        Intent sent = shared(viewer);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("video/*", sent.getType());
        assertEquals(Uri.fromFile(a), sent.getParcelableExtra(Intent.EXTRA_STREAM));

        // Deleting the current page removes the file, shrinks the count to 1/1 and also updates
        // the gallery list behind the viewer.
        shadowOf(viewer).clickMenuItem(R.id.action_delete);
        assertFalse(a.exists());
        assertEquals("1/1", viewer.toolbar.getTitle());
        assertEquals(Arrays.asList("b.mp4"), names(gallery));
        // Deleting the last remaining video finishes the viewer.
        shadowOf(viewer).clickMenuItem(R.id.action_delete);
        assertFalse(b.exists());
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void selectionSharesAndDeletesExactlyTheSelectedVideos() throws Exception {
        File a = file(VIDEO + "a.mp4", 10, 4000000000000L);
        File b = file(VIDEO + "b.mp4", 2048, 3000000000000L);
        File c = file(VIDEO + "c.mp4", 2048, 2000000000000L);
        File d = file(VIDEO + "d.mp4", 10, 1000000000000L);
        GalleryVideoActivity gallery = open(R.id.whatsapp_video);
        RecyclerView grid = videoGrid(gallery);

        // A long press on a selects it and enters selection mode, which shows the static delete
        // menu item. Tapping b adds it and tapping a removes it, so only b is shared.
        longPress(grid, 0);
        assertTrue(GalleryVideoActivity.deleteMenuItem.isVisible());
        tap(grid, 1);
        tap(grid, 0);
        shadowOf(gallery).clickMenuItem(R.id.action_share);
        assertEquals(Arrays.asList(b), GalleryActivityTest.streams(shared(gallery)));
        // Adding c brings the selection to b and c; the overlay marks c as selected.
        tap(grid, 2);
        assertEquals(View.VISIBLE, itemView(grid, 2).findViewById(R.id.selected_overlay).getVisibility());

        shadowOf(gallery).clickMenuItem(R.id.action_share);
        assertEquals(new HashSet<>(Arrays.asList(b, c)), new HashSet<>(GalleryActivityTest.streams(shared(gallery))));

        // Deleting from the all-videos tab needs no confirmation; only b and c go. The message
        // reports 2048 + 2048 = 4096 bytes as 4 KB.
        shadowOf(gallery).clickMenuItem(R.id.action_delete);
        assertTrue(a.exists() && d.exists());
        assertFalse(b.exists() || c.exists());
        assertEquals("2 files where deleted, you free  4 KB from your device.", dialogText(android.R.id.message));
        awaitRelisted(() -> names(gallery).equals(Arrays.asList("a.mp4", "d.mp4")), grid, 2);
    }

    @Test
    public void duplicateVideosGroupBySizeDurationBitrateAndFrameAndTheButtonKeepsOneCopy() throws Exception {
        // Only a and b match on every key: size, duration, bitrate, width and height.
        File a = video("a.mp4", 3000, "5000", "800000", "640", "360");
        File b = video("b.mp4", 3000, "5000", "800000", "640", "360");
        // Each of c to f differs from a in one key: swapped frame, longer duration, lower bitrate,
        // or one byte more. None of them joins a group.
        File c = video("c.mp4", 3000, "5000", "800000", "360", "640");
        File d = video("d.mp4", 3000, "6000", "800000", "640", "360");
        File e = video("e.mp4", 3000, "5000", "700000", "640", "360");
        File f = video("f.mp4", 3001, "5000", "800000", "640", "360");
        File g = video("g.mp4", 4000, "9000", "800000", "640", "360");
        File h = video("h.mp4", 4000, "9000", "800000", "640", "360");
        // a container without a bitrate entry
        File i = video("i.mp4", 5000, "9000", null, "640", "360");
        // i and j both lack a bitrate, and missing values still count as equal, so they form a
        // third group.
        File j = video("j.mp4", 5000, "9000", null, "640", "360");
        GalleryVideoActivity gallery = open(R.id.whatsapp_video);
        ImageAdapter groups = gallery.duplicateFragment.adapter;
        // Sets are compared because the order of groups and of files within a group is not fixed.
        assertEquals(new HashSet<>(Arrays.asList(new HashSet<>(Arrays.asList(a, b)), new HashSet<>(Arrays.asList(g, h)), new HashSet<>(Arrays.asList(i, j)))),
                new HashSet<>(Arrays.asList(GalleryActivityTest.groupFiles(groups.items.get(0)), GalleryActivityTest.groupFiles(groups.items.get(1)),
                        GalleryActivityTest.groupFiles(groups.items.get(2)))));
        // Each group tile shows its copy count, here 2.
        assertEquals("2", ((TextView) itemView(duplicateGrid(gallery), 0).findViewById(R.id.txt_duplicatecounter)).getText().toString());

        gallery.viewPager.setCurrentItem(1);
        gallery.fab.performClick();
        ((CheckBox) latestDialog().findViewById(R.id.check_box1)).setChecked(true);
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.exists() ^ b.exists());
        assertTrue(g.exists() ^ h.exists());
        assertTrue(i.exists() ^ j.exists());
        // Files outside any group are untouched by the cleanup.
        assertTrue(c.exists() && d.exists() && e.exists() && f.exists());
    }

    @Test
    public void duplicateSelectionSharesAndDeletesTheSelectedGroupsOnly() throws Exception {
        for (String group : new String[]{"x", "y", "z"}) {
            // The size 1000 plus the group letter's char code gives each group its own size. That
            // yields three groups of two identical copies.
            for (int copy = 1; copy <= 2; copy++) video(group + copy + ".mp4", 1000 + group.charAt(0), "5000", "800000", "640", "360");
        }
        GalleryVideoActivity gallery = open(R.id.whatsapp_video);
        gallery.viewPager.setCurrentItem(1);
        ImageAdapter groups = gallery.duplicateFragment.adapter;
        RecyclerView grid = duplicateGrid(gallery);

        // The long press selects group 0, tap 1 adds group 1, tap 0 removes group 0 and tap 2 adds
        // group 2. That leaves groups 1 and 2.
        longPress(grid, 0);
        tap(grid, 1);
        tap(grid, 0);
        tap(grid, 2);

        shadowOf(gallery).clickMenuItem(R.id.action_share);
        // Sharing sends one file per selected group, the path stored on the group item.
        assertEquals(new HashSet<>(Arrays.asList(new File(groups.items.get(1).getPath()), new File(groups.items.get(2).getPath()))),
                new HashSet<>(GalleryActivityTest.streams(shared(gallery))));

        shadowOf(gallery).clickMenuItem(R.id.action_delete);
        // Deleting selected groups needs confirmation and removes every copy in them, leaving only
        // group 0 on disk.
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        for (int group = 0; group < 3; group++) {
            for (File copy : GalleryActivityTest.groupFiles(groups.items.get(group))) assertEquals(group == 0, copy.exists());
        }
    }

    @Test
    public void aRefreshDropsTheOldSelectionSlotsAndSelectingRegistersNoImage() throws Exception {
        file(VIDEO + "a.mp4", 10, 3000000000000L);
        File b = file(VIDEO + "b.mp4", 10, 2000000000000L);
        file(VIDEO + "c.mp4", 10, 1000000000000L);
        GalleryVideoActivity gallery = open(R.id.whatsapp_video);
        RecyclerView grid = videoGrid(gallery);
        // Selects positions 0, 1 and 2 before the refresh.
        longPress(grid, 0);
        tap(grid, 1);
        tap(grid, 2);
        assertNoImageRows();

        RecyclerView.Adapter old = grid.getAdapter();
        pullToRefresh(gallery.videoFragment.getView().findViewById(R.id.swipe_refresh_layout));
        // A refresh installs a new adapter; waiting for the swap ensures the later taps hit the
        // reloaded list.
        await(() -> grid.getAdapter() != old);
        // Selecting and then deselecting c empties the selection, and the long press on b starts a
        // new one. Sharing only b shows the pre-refresh slots were dropped.
        longPress(grid, 2);
        tap(grid, 2);
        longPress(grid, 1);
        shadowOf(gallery).clickMenuItem(R.id.action_share);
        assertEquals(Arrays.asList(b), GalleryActivityTest.streams(shared(gallery)));
    }

    @Test
    public void duplicateSelectionIsDroppedByARefreshAndByADelete() throws Exception {
        for (String group : new String[]{"w", "x", "y", "z"}) {
            // Four groups of two, sized as in the test above.
            for (int copy = 1; copy <= 2; copy++) video(group + copy + ".mp4", 1000 + group.charAt(0), "5000", "800000", "640", "360");
        }
        GalleryVideoActivity gallery = open(R.id.whatsapp_video);
        gallery.viewPager.setCurrentItem(1);
        RecyclerView grid = duplicateGrid(gallery);
        // Groups 0 and 1 are selected before the refresh.
        longPress(grid, 0);
        tap(grid, 1);
        assertNoImageRows();

        ImageAdapter old = gallery.duplicateFragment.adapter;
        pullToRefresh(gallery.duplicateFragment.getView().findViewById(R.id.swipe_refresh_layout));
        await(() -> gallery.duplicateFragment.adapter != old);
        ImageAdapter groups = gallery.duplicateFragment.adapter;
        // After the refresh only group 2 is selected, so the share holds its single file.
        longPress(grid, 2);
        shadowOf(gallery).clickMenuItem(R.id.action_share);
        assertEquals(Arrays.asList(new File(groups.items.get(2).getPath())), GalleryActivityTest.streams(shared(gallery)));

        // Adds group 3; the confirmed delete removes groups 2 and 3, leaving 2 of the 4 groups.
        tap(grid, 3);
        shadowOf(gallery).clickMenuItem(R.id.action_delete);
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        await(() -> gallery.duplicateFragment.adapter != groups);
        assertEquals(2, gallery.duplicateFragment.adapter.getItemCount());
        // Selecting and deselecting group 0 empties the selection and hides delete, so nothing
        // from before the delete lingers.
        longPress(grid, 0);
        tap(grid, 0);
        assertFalse(GalleryVideoActivity.deleteMenuItem.isVisible());
    }

    @Test
    public void aRecreatedVideoGalleryWorksOnItsRestoredTabs() throws Exception {
        File a = video("a.mp4", 3000, "5000", "800000", "640", "360");
        File b = video("b.mp4", 3000, "5000", "800000", "640", "360");
        ActivityController<GalleryVideoActivity> controller = Robolectric.buildActivity(GalleryVideoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GalleryVideoActivity.class).putExtra("type", AppConstants.videos)).setup();
        // Recreating the activity rebuilds the restored fragments, so the wait below targets the
        // new instance's fields.
        controller.recreate();
        GalleryVideoActivity gallery = controller.get();
        await(() -> gallery.videoFragment.videos != null && gallery.duplicateFragment.adapter != null);
        assertEquals(new HashSet<>(Arrays.asList(a, b)), GalleryActivityTest.groupFiles(gallery.duplicateFragment.adapter.items.get(0)));

        // Deleting one of the two identical videos from the restored all-videos tab removes
        // exactly one file, and the list then shrinks to one.
        longPress(videoGrid(gallery), 0);
        shadowOf(gallery).clickMenuItem(R.id.action_delete);
        assertTrue(a.exists() ^ b.exists());
        await(() -> names(gallery).size() == 1);
    }
}
