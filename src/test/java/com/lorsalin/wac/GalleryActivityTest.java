/*
 * Tests GalleryActivity through each media card on the home screen. They cover listing and
 * refresh, the empty view, the external viewer for wallpaper, and the in-app viewers for images,
 * profile photos and audio with their "n/m" titles, share and delete. They also cover
 * multi-selection on both tabs, duplicate grouping and deletion, and a re-created activity. png()
 * writes real images of chosen dimensions padded to a chosen byte length, and audio() registers
 * duration and bitrate with Robolectric's retriever shadow. Duplicates can therefore be made to
 * differ in exactly one property.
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
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lorsalin.wac.files.FileEntry;
import com.lorsalin.wac.gallery.ImageAdapter;
import com.lorsalin.wac.gallery.ThumbAdapter;
import com.lorsalin.wac.helper.AppConstants;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

public class GalleryActivityTest extends AppTestBase {
    static final String IMAGES = "WhatsApp/Media/WhatsApp Images/";
    static final String AUDIO = "WhatsApp/Media/WhatsApp Audio/";

    /**
     * The card click goes through the home screen, and the intent is parcelled across as the
     * system would send it.
     */
    GalleryActivity open(int card) throws Exception {
        GalleryActivity gallery = openFromHome(card);
        // Both tabs load in the background. Waiting for the files list and the duplicates adapter
        // keeps later asserts from seeing half-built tabs.
        await(() -> gallery.galleryFragment.items != null && gallery.duplicateFragment.adapter != null);
        return gallery;
    }

    static RecyclerView grid(Fragment fragment) {
        // Both fragments use the same RecyclerView id, so this works for either tab.
        return (RecyclerView) fragment.getView().findViewById(R.id.my_recycler_view_allimage);
    }

    static List<String> names(GalleryActivity gallery) {
        List<String> names = new ArrayList<>();
        // The file names come from the grid adapter in display order.
        for (com.lorsalin.wac.gallery.MediaEntry entry : ((ThumbAdapter) grid(gallery.galleryFragment).getAdapter()).items) {
            names.add(new File(entry.getPath()).getName());
        }
        return names;
    }

    static List<File> streams(Intent sent) {
        List<File> files = new ArrayList<>();
        for (Uri uri : sent.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) files.add(new File(uri.getPath()));
        return files;
    }

    /**
     * The PNG is encoded with real dimensions so they can be read back from the file.
     * Arrays.copyOf then pads it with zero bytes to padTo. A 10x10 image padded to 2048 bytes
     * counts as 2 KB in a summary.
     */
    File png(String path, int width, int height, int padTo) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        // file() with size 0 creates the parent folders before the PNG bytes are written over it.
        File f = file(path, 0);
        Files.write(f.toPath(), Arrays.copyOf(out.toByteArray(), padTo));
        return f;
    }

    File audio(String name, int size, String duration, String bitrate) throws Exception {
        File f = file(AUDIO + name, size);
        // The retriever shadow keys metadata by path, so f.getPath() must match the path the app
        // passes to it.
        ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, duration);
        ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_BITRATE, bitrate);
        return f;
    }

    @Test
    public void listsTheFilesNewestFirstOneFolderDeepAndRefreshes() throws Exception {
        // Grid order should be b (3e12), c (2e12, one folder down), a (1e12), then the folder deep
        // (5e11).
        file(IMAGES + "a.jpg", 10, 1000000000000L);
        file(IMAGES + "b.jpg", 10, 3000000000000L);
        file(IMAGES + "Sent/c.jpg", 10, 2000000000000L);
        // d shares c's time but sits two folders down, so it must not be listed.
        file(IMAGES + "Sent/deep/d.jpg", 10, 2000000000000L);
        // The folder's time is set after d.jpg is written into it, because writing the file
        // updates it.
        new File(storage, IMAGES + "Sent/deep").setLastModified(500000000000L);
        // The .nomedia file and the .Thumbs folder start with a dot and are expected to be left
        // out.
        file(IMAGES + ".nomedia", 10);
        file(IMAGES + ".Thumbs/t.jpg", 10);
        GalleryActivity gallery = open(R.id.android_image);

        // a folder two levels down is listed as an entry, not entered
        assertEquals(Arrays.asList("b.jpg", "c.jpg", "a.jpg", "deep"), names(gallery));
        assertEquals(View.GONE, gallery.findViewById(R.id.lyout_noimage).getVisibility());

        file(IMAGES + "e.jpg", 10, 4000000000000L);
        pullToRefresh(gallery.galleryFragment.getView().findViewById(R.id.swipe_refresh_layout));
        // After the pull, the newest file e.jpg must be first among five.
        await(() -> names(gallery).size() == 5);
        assertEquals("e.jpg", names(gallery).get(0));
    }

    @Test
    public void emptyFolderShowsTheEmptyView() throws Exception {
        // No wallpaper files are written, so the files tab must show its empty view instead of the
        // grid.
        GalleryActivity gallery = open(R.id.whatsapp_wallpaper);
        assertEquals(View.VISIBLE, gallery.galleryFragment.getView().findViewById(R.id.lyout_noimage).getVisibility());
        assertEquals(View.GONE, grid(gallery.galleryFragment).getVisibility());
    }

    @Test
    public void wallpaperOpensInAnExternalViewer() throws Exception {
        // Tapping a wallpaper is expected to hand the file to an outside image viewer, not an
        // in-app one.
        File w = file("WhatsApp/Media/WallPaper/w.jpg", 10);
        GalleryActivity gallery = open(R.id.whatsapp_wallpaper);
        tap(grid(gallery.galleryFragment), 0);
        Intent view = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        assertEquals(Uri.fromFile(w), view.getData());
    }

    @Test
    public void imageViewerPagesSharesAndDeletes() throws Exception {
        File a = file(IMAGES + "a.jpg", 10, 1000000000000L);
        File b = file(IMAGES + "b.jpg", 10, 2000000000000L);
        File c = file(IMAGES + "c.jpg", 10, 3000000000000L);
        GalleryActivity gallery = open(R.id.android_image);
        // The grid is c, b, a, so index 1 opens b, and the title counts from one: "2/3".
        tap(grid(gallery.galleryFragment), 1);
        ShowImages viewer = next(gallery);
        assertEquals("2/3", viewer.getSupportActionBar().getTitle());

        viewer.viewPager.setCurrentItem(2);
        assertEquals("3/3", viewer.toolbar.getTitle());
        // Paging to index 2 makes a the current picture, shared alone with ACTION_SEND.
        shadowOf(viewer).clickMenuItem(R.id.action_share);
        Intent sent = shared(viewer);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("image/*", sent.getType());
        assertEquals(Uri.fromFile(a), sent.getParcelableExtra(Intent.EXTRA_STREAM));

        // Deleting a, the last page, leaves b current as "2/2". The gallery grid drops a through
        // the Position event the viewer posts.
        shadowOf(viewer).clickMenuItem(R.id.action_delete);
        assertFalse(a.exists());
        assertEquals("2/2", viewer.toolbar.getTitle());
        assertEquals(Arrays.asList("c.jpg", "b.jpg"), names(gallery));

        shadowOf(viewer).clickMenuItem(R.id.action_delete);
        assertFalse(b.exists());
        assertEquals("1/1", viewer.toolbar.getTitle());
        assertEquals(Arrays.asList("c.jpg"), names(gallery));
        // Deleting the only picture left closes the viewer.
        shadowOf(viewer).clickMenuItem(R.id.action_delete);
        assertFalse(c.exists());
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void profilePhotoViewerListsTheFolderNewestFirst() throws Exception {
        String dir = "WhatsApp/Media/WhatsApp Profile Photos/";
        File p1 = file(dir + "p1.jpg", 10, 1000000000000L);
        File p2 = file(dir + "p2.jpg", 10, 2000000000000L);
        File p3 = file(dir + "p3.jpg", 10, 3000000000000L);
        GalleryActivity gallery = open(R.id.android_profile);
        // The grid is p3, p2, p1, so index 1 opens p2.
        tap(grid(gallery.galleryFragment), 1);
        ShowDp viewer = next(gallery);
        assertEquals("2/3", viewer.getSupportActionBar().getTitle());

        shadowOf(viewer).clickMenuItem(R.id.action_share);
        assertEquals(Uri.fromFile(p2), shared(viewer).getParcelableExtra(Intent.EXTRA_STREAM));
        shadowOf(viewer).clickMenuItem(R.id.action_delete);
        assertFalse(p2.exists());
        assertEquals("2/2", viewer.toolbar.getTitle());
        // After p2 goes, the remaining files are p3 and p1, and position 1 must now be p1.
        assertEquals(p1.getAbsolutePath(), viewer.files[viewer.viewPager.getCurrentItem()].getAbsolutePath());
        shadowOf(viewer).clickMenuItem(R.id.action_delete);
        assertFalse(p1.exists());
        assertEquals("1/1", viewer.toolbar.getTitle());
        shadowOf(viewer).clickMenuItem(R.id.action_delete);
        assertFalse(p3.exists());
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void profilePhotoViewerWithoutStorageSaysSoAndCloses() throws Exception {
        file("WhatsApp/Media/WhatsApp Profile Photos/p1.jpg", 10);
        GalleryActivity gallery = open(R.id.android_profile);
        // Storage is unmounted after the grid was filled but before the viewer opens. The viewer
        // must report the missing card and close.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        tap(grid(gallery.galleryFragment), 0);
        ShowDp viewer = next(gallery);
        assertEquals(viewer.getString(R.string.Error_No_SDCARD_Found), ShadowToast.getTextOfLatestToast());
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void audioViewerPlaysSharesAndDeletes() throws Exception {
        File s1 = file(AUDIO + "s1.mp3", 10, 1000000000000L);
        File s2 = file(AUDIO + "s2.mp3", 10, 2000000000000L);
        GalleryActivity gallery = open(R.id.whatsapp_audio);
        // The grid is s2, s1, so index 1 opens s1 as "2/2".
        tap(grid(gallery.galleryFragment), 1);
        ShowAudio viewer = next(gallery);
        assertEquals("2/2", viewer.getSupportActionBar().getTitle());

        // The page is found by name, not by index, because the pager's children are not kept in
        // page order.
        page(viewer.viewPager, "s1.mp3").findViewById(R.id.btn_play).performClick();
        Intent play = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("audio/*", play.getType());
        assertEquals(Uri.fromFile(s1), play.getData());

        shadowOf(viewer).clickMenuItem(R.id.action_share);
        // Sharing from the audio viewer must use the audio MIME type.
        assertEquals("audio/*", shared(viewer).getType());
        shadowOf(viewer).clickMenuItem(R.id.action_delete);
        assertFalse(s1.exists());
        assertEquals("1/1", viewer.toolbar.getTitle());
        // Deleting s1 must leave s2 on disk, in the viewer as "1/1", and in the gallery grid.
        assertEquals(Arrays.asList("s2.mp3"), names(gallery));
        assertTrue(s2.exists());
    }

    /**
     * The pager's children are the pages it currently holds (the current one and its neighbours),
     * in no set order. A name not among them fails the test.
     */
    static View page(android.support.v4.view.ViewPager pager, String name) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (((TextView) page.findViewById(R.id.txt_name)).getText().toString().equals(name)) return page;
        }
        throw new AssertionError("no page for " + name);
    }

    @Test
    public void voiceNotesCardOpensTheGalleryOnVoiceNotes() throws Exception {
        file("WhatsApp/Media/WhatsApp Voice Notes/PTT-1.opus", 10);
        GalleryActivity gallery = open(R.id.whatsapp_voice_notes);
        assertEquals(Arrays.asList("PTT-1.opus"), names(gallery));
        tap(grid(gallery.galleryFragment), 0);
        // Voice notes are checked to open the audio viewer; only the started activity's class is
        // compared.
        assertEquals(ShowAudio.class.getName(), shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void selectionSharesAndDeletesExactlyTheSelectedFiles() throws Exception {
        File a = file(IMAGES + "a.jpg", 10, 4000000000000L);
        // b and c are 1 MiB each, so their delete totals 2048 KB, which is "2 MB".
        File b = file(IMAGES + "b.jpg", 1 << 20, 3000000000000L);
        File c = file(IMAGES + "c.jpg", 1 << 20, 2000000000000L);
        File d = file(IMAGES + "d.jpg", 10, 1000000000000L);
        GalleryActivity gallery = open(R.id.android_image);
        RecyclerView grid = grid(gallery.galleryFragment);

        // A long press selects a, row 1 adds b, and row 0 removes a again; the overlay then
        // becomes INVISIBLE. Row 2 then adds c.
        longPress(grid, 0);
        assertEquals(View.VISIBLE, itemView(grid, 0).findViewById(R.id.selected_overlay).getVisibility());
        assertTrue(GalleryActivity.deleteMenuItem.isVisible() && GalleryActivity.shareMenuItem.isVisible());
        tap(grid, 1);
        tap(grid, 0);
        assertEquals(View.INVISIBLE, itemView(grid, 0).findViewById(R.id.selected_overlay).getVisibility());
        tap(grid, 2);

        shadowOf(gallery).clickMenuItem(R.id.action_share);
        Intent sent = shared(gallery);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        // The two files are compared as a set because the share carries them in selection-slot
        // order.
        assertEquals(new HashSet<>(Arrays.asList(b, c)), new HashSet<>(streams(sent)));

        shadowOf(gallery).clickMenuItem(R.id.action_delete);
        assertTrue(a.exists() && d.exists());
        assertFalse(b.exists() || c.exists());
        assertEquals("2 files where deleted, you free  2 MB from your device.", dialogText(android.R.id.message));
        // The grid must end up with only the unselected a and d, laid out as two rows.
        awaitRelisted(() -> names(gallery).equals(Arrays.asList("a.jpg", "d.jpg")), grid, 2);
    }

    @Test
    public void duplicateImagesGroupBySizeAndDimensionsAndTheButtonKeepsOneCopy() throws Exception {
        // Groups need equal byte length and equal width and height. a and b match (10x10, 2048
        // bytes).
        File a = png(IMAGES + "a.png", 10, 10, 2048);
        File b = png(IMAGES + "b.png", 10, 10, 2048);
        // c has the same length and pixel count as a but other dimensions, and d has a's
        // dimensions but 3000 bytes. Neither may join a group.
        File c = png(IMAGES + "c.png", 20, 5, 2048);
        File d = png(IMAGES + "d.png", 10, 10, 3000);
        // e sits one folder down and still groups with f (12x12, 2048 bytes).
        File e = png(IMAGES + "Sent/e.png", 12, 12, 2048);
        // 10x12 and 12x10 are the same sides swapped and must not count as duplicates.
        File turned = png(IMAGES + "turned.png", 10, 12, 2048);
        File turnedOver = png(IMAGES + "turnedOver.png", 12, 10, 2048);
        File f = png(IMAGES + "f.png", 12, 12, 2048);
        GalleryActivity gallery = open(R.id.android_image);
        ImageAdapter groups = gallery.duplicateFragment.adapter;
        assertEquals(2, groups.getItemCount());
        for (int i = 0; i < 2; i++) {
            assertEquals("2", ((TextView) itemView(grid(gallery.duplicateFragment), i).findViewById(R.id.txt_duplicatecounter)).getText().toString());
        }
        // Group order is not fixed, so the groups are compared as a set of sets.
        assertEquals(new HashSet<>(Arrays.asList(new HashSet<>(Arrays.asList(a, b)), new HashSet<>(Arrays.asList(e, f)))),
                new HashSet<>(Arrays.asList(groupFiles(groups.items.get(0)), groupFiles(groups.items.get(1)))));

        // Moving to the duplicates tab must show the floating button.
        gallery.viewPager.setCurrentItem(1);
        assertEquals(View.VISIBLE, gallery.fab.getVisibility());
        gallery.fab.performClick();
        ((CheckBox) latestDialog().findViewById(R.id.check_box1)).setChecked(true);
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);

        assertTrue(a.exists() ^ b.exists());
        assertTrue(e.exists() ^ f.exists());
        assertTrue(c.exists() && d.exists() && turned.exists() && turnedOver.exists());
        // Two 2048-byte copies were deleted: 2 + 2 = 4 KB.
        assertEquals("2 files where deleted, you free  4 KB from your device.", dialogText(android.R.id.message));
        await(() -> gallery.duplicateFragment.adapter != groups);
        // The rebuilt groups are empty because each group was left with one copy.
        assertEquals(0, gallery.duplicateFragment.adapter.getItemCount());
    }

    static HashSet<File> groupFiles(FileEntry group) {
        HashSet<File> files = new HashSet<>();
        for (FileEntry entry : group.getFiles()) files.add(new File(entry.getPath()));
        return files;
    }

    @Test
    public void duplicateSelectionSharesAndDeletesTheSelectedGroupsOnly() throws Exception {
        png(IMAGES + "a1.png", 10, 10, 2048);
        png(IMAGES + "a2.png", 10, 10, 2048);
        png(IMAGES + "b1.png", 11, 11, 2048);
        png(IMAGES + "b2.png", 11, 11, 2048);
        png(IMAGES + "c1.png", 12, 12, 2048);
        png(IMAGES + "c2.png", 12, 12, 2048);
        GalleryActivity gallery = open(R.id.android_image);
        gallery.viewPager.setCurrentItem(1);
        ImageAdapter groups = gallery.duplicateFragment.adapter;
        RecyclerView grid = grid(gallery.duplicateFragment);

        // A long press selects group 0, a tap adds group 1, another tap removes group 0, and a tap
        // adds group 2. Groups 1 and 2 are selected.
        longPress(grid, 0);
        tap(grid, 1);
        tap(grid, 0);
        tap(grid, 2);

        shadowOf(gallery).clickMenuItem(R.id.action_share);
        // The share carries one path per selected group, the group's own path, not every copy.
        assertEquals(new HashSet<>(Arrays.asList(new File(groups.items.get(1).getPath()), new File(groups.items.get(2).getPath()))),
                new HashSet<>(streams(shared(gallery))));

        shadowOf(gallery).clickMenuItem(R.id.action_delete);
        // The box is left unticked, so every copy in groups 1 and 2 must go and group 0 must be
        // untouched. groups still holds the old adapter, so its items can be read after the
        // delete.
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        for (int group = 0; group < 3; group++) {
            for (File copy : groupFiles(groups.items.get(group))) assertEquals(group == 0, copy.exists());
        }
    }

    @Test
    public void duplicateAudioGroupsByDurationBitrateAndSize() throws Exception {
        // x and y match in size, duration and bitrate. z differs only in duration, w only in
        // bitrate, and v only by one byte.
        File x = audio("x.mp3", 3000, "61000", "128000");
        File y = audio("y.mp3", 3000, "61000", "128000");
        File z = audio("z.mp3", 3000, "62000", "128000");
        File w = audio("w.mp3", 3000, "61000", "64000");
        File v = audio("v.mp3", 3001, "61000", "128000");
        GalleryActivity gallery = open(R.id.whatsapp_audio);
        assertEquals(1, gallery.duplicateFragment.adapter.getItemCount());
        assertEquals(new HashSet<>(Arrays.asList(x, y)), groupFiles(gallery.duplicateFragment.adapter.items.get(0)));

        gallery.viewPager.setCurrentItem(1);
        gallery.fab.performClick();
        // The floating button deletes every group, and with the box unticked both x and y go.
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(x.exists() || y.exists());
        assertTrue(z.exists() && w.exists() && v.exists());
    }

    @Test
    public void aRefreshDropsTheOldSelectionSlots() throws Exception {
        file(IMAGES + "a.jpg", 10, 3000000000000L);
        File b = file(IMAGES + "b.jpg", 10, 2000000000000L);
        file(IMAGES + "c.jpg", 10, 1000000000000L);
        GalleryActivity gallery = open(R.id.android_image);
        RecyclerView grid = grid(gallery.galleryFragment);
        // Rows a, b and c are selected before the refresh.
        longPress(grid, 0);
        tap(grid, 1);
        tap(grid, 2);

        RecyclerView.Adapter old = grid.getAdapter();
        pullToRefresh(gallery.galleryFragment.getView().findViewById(R.id.swipe_refresh_layout));
        await(() -> grid.getAdapter() != old);
        // In the new grid, c is selected and deselected, and b is selected. A share carrying only
        // b proves the old selection was dropped.
        longPress(grid, 2);
        tap(grid, 2);
        longPress(grid, 1);
        shadowOf(gallery).clickMenuItem(R.id.action_share);
        assertEquals(Arrays.asList(b), streams(shared(gallery)));
    }

    @Test
    public void duplicateSelectionIsDroppedByARefreshAndByADelete() throws Exception {
        // Each side from 10 to 13 gets two equal PNGs, making four groups.
        for (int side = 10; side < 14; side++) {
            png(IMAGES + side + "a.png", side, side, 2048);
            png(IMAGES + side + "b.png", side, side, 2048);
        }
        GalleryActivity gallery = open(R.id.android_image);
        gallery.viewPager.setCurrentItem(1);
        RecyclerView grid = grid(gallery.duplicateFragment);
        // Groups 0 and 1 are selected before the refresh.
        longPress(grid, 0);
        tap(grid, 1);

        ImageAdapter old = gallery.duplicateFragment.adapter;
        pullToRefresh(gallery.duplicateFragment.getView().findViewById(R.id.swipe_refresh_layout));
        await(() -> gallery.duplicateFragment.adapter != old);
        ImageAdapter groups = gallery.duplicateFragment.adapter;
        // After the refresh, only group 2 is selected, so the share carries just its path.
        longPress(grid, 2);
        shadowOf(gallery).clickMenuItem(R.id.action_share);
        assertEquals(Arrays.asList(new File(groups.items.get(2).getPath())), streams(shared(gallery)));

        tap(grid, 3);
        shadowOf(gallery).clickMenuItem(R.id.action_delete);
        // Groups 2 and 3 are deleted with the box unticked, leaving two groups.
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        await(() -> gallery.duplicateFragment.adapter != groups);
        assertEquals(2, gallery.duplicateFragment.adapter.getItemCount());
        // Selecting and deselecting group 0 must leave nothing selected and hide delete. A
        // leftover slot from the deleted groups would keep it visible.
        longPress(grid, 0);
        tap(grid, 0);
        assertFalse(GalleryActivity.deleteMenuItem.isVisible());
    }

    @Test
    public void profilePhotoAndVoiceNoteDuplicatesAreGroupedToo() throws Exception {
        String dir = "WhatsApp/Media/WhatsApp Profile Photos/";
        // Profile photos group by length and dimensions, as images do: p1 and p2 match, and p3 is
        // 12x12.
        File p1 = png(dir + "p1.png", 10, 10, 2048);
        File p2 = png(dir + "p2.png", 10, 10, 2048);
        png(dir + "p3.png", 12, 12, 2048);
        GalleryActivity profiles = open(R.id.android_profile);
        assertEquals(1, profiles.duplicateFragment.adapter.getItemCount());
        assertEquals(new HashSet<>(Arrays.asList(p1, p2)), groupFiles(profiles.duplicateFragment.adapter.items.get(0)));

        // voice notes whose container gives a duration and no bitrate
        File[] notes = new File[3];
        for (int i = 0; i < 3; i++) {
            notes[i] = file("WhatsApp/Media/WhatsApp Voice Notes/PTT-" + i + ".opus", 3000);
            // Notes 0 and 1 share duration 4000 and size, while note 2 has 5000. With no bitrate
            // set, only the first two may group.
            ShadowMediaMetadataRetriever.addMetadata(notes[i].getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, i < 2 ? "4000" : "5000");
        }
        GalleryActivity voice = open(R.id.whatsapp_voice_notes);
        assertEquals(1, voice.duplicateFragment.adapter.getItemCount());
        assertEquals(new HashSet<>(Arrays.asList(notes[0], notes[1])), groupFiles(voice.duplicateFragment.adapter.items.get(0)));
    }

    @Test
    public void aRecreatedGalleryWorksOnItsRestoredTabs() throws Exception {
        File a = audio("a.mp3", 3000, "61000", "128000");
        File b = audio("b.mp3", 3000, "61000", "128000");
        // The gallery is built directly with the audio type and then re-created, so the restored
        // fragments replace the ones onCreate made.
        ActivityController<GalleryActivity> controller = Robolectric.buildActivity(GalleryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GalleryActivity.class).putExtra("type", AppConstants.audio)).setup();
        controller.recreate();
        GalleryActivity gallery = controller.get();
        await(() -> gallery.galleryFragment.items != null && gallery.duplicateFragment.adapter != null);
        // a and b match in every property and form the one group.
        assertEquals(new HashSet<>(Arrays.asList(a, b)), groupFiles(gallery.duplicateFragment.adapter.items.get(0)));

        longPress(grid(gallery.galleryFragment), 0);
        shadowOf(gallery).clickMenuItem(R.id.action_delete);
        // Deleting the selected first row through the restored files tab removes exactly one of
        // the two. The grid then relists with one name.
        assertTrue(a.exists() ^ b.exists());
        await(() -> names(gallery).size() == 1);
    }
}
