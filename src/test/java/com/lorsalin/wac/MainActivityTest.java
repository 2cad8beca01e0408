/*
 * Robolectric tests that drive MainActivity against files written into the test storage folder.
 * Each test lays out a WhatsApp-style tree, grants storage access, and starts or rebuilds the
 * activity. It then waits for the background scan to fill the total-files text, idles the main
 * looper, and checks card texts, dialogs and started intents. Helpers such as file, await, text,
 * click and latestDialog come from the base class. startScanned and awaitScan hold the
 * start-then-wait order that most tests share.
 */
package com.lorsalin.wac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class MainActivityTest extends AppTestBase {
    static final String STORE = "https://play.google.com/store/apps/details?id=com.lorsalin.wac";

    /**
     * Storage is granted before setupActivity so the activity scans at once instead of asking for
     * permission, as scanWaitsForThePermissionGrant shows when the grant is missing; the returned
     * activity has finished its first scan.
     */
    MainActivity startScanned() {
        grantStorage();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        awaitScan(main);
        return main;
    }

    /**
     * The scan counts as done once the total-files text is no longer empty; advancing the paused
     * main looper by 1300 ms then runs tasks posted to it in that window before any assertion
     * reads the views.
     */
    static void awaitScan(MainActivity main) {
        await(() -> !text(main, R.id.txt_total_files).isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
    }

    @Test
    public void scanShowsEachCardAndTheTotal() throws Exception {
        file("WhatsApp/Media/WhatsApp Images/a.jpg", 1024);
        file("WhatsApp/Media/WhatsApp Images/b.jpg", 2048);
        file("WhatsApp/Media/WhatsApp Video/v.mp4", 2048);
        file("WhatsApp/Media/WhatsApp Animated Gifs/g.mp4", 1024);
        file("WhatsApp/Media/WhatsApp Documents/d.pdf", 1024);
        file("WhatsApp/Media/WhatsApp Audio/s.mp3", 1024);
        file("WhatsApp/Media/WhatsApp Voice Notes/n.opus", 1024);
        file("WhatsApp/Media/WallPaper/w.jpg", 1024);
        file("WhatsApp/Media/WhatsApp Profile Photos/p.jpg", 1024);
        file("WhatsApp/Databases/msgstore.db", 512);

        MainActivity main = startScanned();

        // Each row is {count view, size view, file count, size in KB}; for example images hold
        // a.jpg (1024 bytes) and b.jpg (2048 bytes), so the card shows 2 Files and 3.00 KB.
        int[][] cards = {
                {R.id.txt_img_files, R.id.whatsapp_images_sub_title_text, 2, 3},
                {R.id.txt_video_files, R.id.whatsapp_video_sub_title_text, 1, 2},
                {R.id.txt_gif_files, R.id.whatsapp_animated_gif_sub_title_text, 1, 1},
                {R.id.txt_doc_files, R.id.whatsapp_documents_sub_title_text, 1, 1},
                {R.id.txt_audio_file, R.id.whatsapp_audio_sub_title_text, 1, 1},
                {R.id.txt_voice_note, R.id.whatsapp_voice_sub_title_text, 1, 1},
                {R.id.txt_wallpaper_files, R.id.whatsapp_wallpaper_sub_title_text, 1, 1},
                {R.id.txt_profile_files, R.id.whatsapp_dp_sub_title_text, 1, 1}};
        for (int[] card : cards) {
            assertEquals(card[2] + " Files", text(main, card[0]));
            assertEquals(card[3] + ".00 KB", text(main, card[1]));
        }
        // Databases sits outside Media, so it is checked on its own: 512 bytes shows as 0.50 KB.
        assertEquals("1 Files", text(main, R.id.txt_db_files));
        assertEquals("0.50 KB", text(main, R.id.whatsapp_databases_sub_title_text));
        assertEquals("10 Files", text(main, R.id.txt_total_files));
        // Ten files of 1024 × 6 + 2048 × 2 + 512 = 11776 bytes give 11.50 KB; the total's number
        // and unit live in two separate views.
        assertEquals("11.50", text(main, R.id.txt_total_size));
        assertEquals("KB", text(main, R.id.txt_total_size_word));
    }

    @Test
    public void countingSkipsNomediaAndHiddenFoldersAndEntersNestedOnes() throws Exception {
        file("WhatsApp/Media/WhatsApp Images/a.jpg", 1024);
        // .nomedia and .Thumbs/t.jpg are 4096 bytes each, so counting either would push the images
        // size past 3.00 KB.
        file("WhatsApp/Media/WhatsApp Images/.nomedia", 4096);
        // Files in Sent and in Sent/deep must be reached, so the walk goes into subfolders at any
        // depth.
        file("WhatsApp/Media/WhatsApp Images/Sent/b.jpg", 1024);
        file("WhatsApp/Media/WhatsApp Images/Sent/deep/c.jpg", 1024);
        file("WhatsApp/Media/WhatsApp Images/.Thumbs/t.jpg", 4096);

        MainActivity main = startScanned();

        assertEquals("3 Files", text(main, R.id.txt_img_files));
        assertEquals("3.00 KB", text(main, R.id.whatsapp_images_sub_title_text));
        // a missing folder shows nothing and adds nothing
        assertEquals("0 Files", text(main, R.id.txt_audio_file));
        assertEquals("0.00 KB", text(main, R.id.whatsapp_audio_sub_title_text));
        assertEquals("3 Files", text(main, R.id.txt_total_files));
        assertEquals("3.00", text(main, R.id.txt_total_size));
    }

    @Test
    public void aFolderThatCannotBeListedCountsNothing() throws Exception {
        file("WhatsApp/Media/WhatsApp Images/a.jpg", 1024);
        // a file where the folder belongs lists as null, as an unreadable folder does
        file("WhatsApp/Media/WallPaper", 1024);

        MainActivity main = startScanned();

        // WallPaper is a plain file here, so its card stays at zero and its 1024 bytes stay out of
        // the total of 1 file.
        assertEquals("0 Files", text(main, R.id.txt_wallpaper_files));
        assertEquals("1 Files", text(main, R.id.txt_total_files));
    }

    @Test
    public void aRescanStartedWhileOneRunsShowsTheRightFigures() throws Exception {
        // Five folders of 2000 one-byte files make each walk long enough that the restarts below
        // begin new scans while earlier ones are still running.
        String[] folders = {"Media/WhatsApp Images", "Media/WhatsApp Video", "Media/WhatsApp Audio", "Media/WallPaper", "Databases"};
        for (String folder : folders) {
            new File(storage, "WhatsApp/" + folder).mkdirs();
            for (int i = 0; i < 2000; i++) Files.write(new File(storage, "WhatsApp/" + folder + "/" + i).toPath(), new byte[1]);
        }
        grantStorage();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // the user leaves and comes back twice while the rescans walk the folders
        controller.pause().stop().restart().start().resume();
        controller.pause().stop().restart().start().resume();
        MainActivity main = controller.get();

        // Final figures are 5 × 2000 = 10000 files in total, with 2000 under Databases.
        await(() -> text(main, R.id.txt_total_files).equals("10000 Files") && text(main, R.id.txt_db_files).equals("2000 Files"));
        // The extra second and looper time let any older scan still running post its figures, so
        // an old result that overwrote the newer one would fail the checks below.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        assertEquals("10000 Files", text(main, R.id.txt_total_files));
        assertEquals("2000 Files", text(main, R.id.txt_img_files));
    }

    @Test
    public void sizesSwitchUnitsPastEach1024() throws Exception {
        // 1L << 30 is 1073741824 bytes, exactly 1024 MB.
        sparse("WhatsApp/Media/WhatsApp Images/one-gb.jpg", 1L << 30);
        sparse("WhatsApp/Media/WhatsApp Video/two-gb.mp4", 2L << 30);
        sparse("WhatsApp/Media/WhatsApp Audio/five-mb.mp3", 5L << 20);
        // (1L << 20) - 1024 is 1047552 bytes, which is 1023 KB, one KB short of a megabyte.
        sparse("WhatsApp/Media/WhatsApp Documents/just-under-mb.pdf", (1L << 20) - 1024);

        MainActivity main = startScanned();

        // exactly 1 GB is not past 1024 MB, so it stays in MB
        assertEquals("1024.00 MB", text(main, R.id.whatsapp_images_sub_title_text));
        assertEquals("2.00 GB", text(main, R.id.whatsapp_video_sub_title_text));
        assertEquals("5.00 MB", text(main, R.id.whatsapp_audio_sub_title_text));
        assertEquals("1023.00 KB", text(main, R.id.whatsapp_documents_sub_title_text));
        // 1 GB + 2 GB + 5 MB + 1023 KB is about 3077.999 MB, or 3.006 GB, shown with two decimals
        // as 3.01.
        assertEquals("3.01", text(main, R.id.txt_total_size));
        assertEquals("GB", text(main, R.id.txt_total_size_word));
    }

    /**
     * Sets the length of an empty file instead of writing its contents, so gigabyte sizes need no
     * large buffer; file(path, 0) creates the file first.
     */
    void sparse(String path, long length) throws Exception {
        try (java.io.RandomAccessFile f = new java.io.RandomAccessFile(file(path, 0), "rw")) {
            f.setLength(length);
        }
    }

    @Test
    public void scanWaitsForThePermissionGrant() throws Exception {
        file("WhatsApp/Media/WhatsApp Images/a.jpg", 1024);
        // Storage is not granted here, so setup ends with a permission request instead of a scan.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked[0]);

        main.onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_DENIED});
        // coming back to the screen without the permission does not scan either
        controller.pause().stop().restart().start().resume();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        // An empty text means no scan ever wrote the card; a scan that found nothing would show 0
        // Files.
        assertEquals("", text(main, R.id.txt_img_files));

        // The grant is put in place before the GRANTED callback so the permission state agrees
        // with the callback when the activity starts its scan.
        grantStorage();
        main.onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        awaitScan(main);
        assertEquals("1 Files", text(main, R.id.txt_img_files));
    }

    @Test
    public void databasesCardDeletesEverythingBelowDatabasesOnYes() throws Exception {
        File db = file("WhatsApp/Databases/msgstore.db", 1024);
        File nested = file("WhatsApp/Databases/backup/old/msgstore-1.db", 1024);
        file("WhatsApp/Media/WhatsApp Images/a.jpg", 1024);
        MainActivity main = startScanned();
        assertEquals("2 Files", text(main, R.id.txt_db_files));

        // The first tap is declined with the negative button and both files must survive; the
        // second tap confirms.
        main.findViewById(R.id.whatsapp_databases).performClick();
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(db.exists() && nested.exists());

        main.findViewById(R.id.whatsapp_databases).performClick();
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // The whole Databases folder goes, nested backup/old included, while Media stays; the card
        // and total update asynchronously, hence the waits.
        assertFalse(new File(storage, "WhatsApp/Databases").exists());
        await(() -> text(main, R.id.txt_db_files).equals("0 Files"));
        await(() -> text(main, R.id.txt_total_files).equals("1 Files"));
        assertTrue(new File(storage, "WhatsApp/Media/WhatsApp Images/a.jpg").exists());
    }

    @Test
    public void drawerOpensFromTheToggleAndItsItemsWork() throws Exception {
        MainActivity main = startScanned();
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        // The drawer toggle is found as the toolbar child that is not a TextView, so each such
        // child is clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (!(toolbar.getChildAt(i) instanceof TextView)) toolbar.getChildAt(i).performClick();
        }
        // the drawer slides open as frames are drawn
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(320, 470, android.graphics.Bitmap.Config.ARGB_8888));
        // Up to 30 steps of 50 ms give the drawer animation time, and drawing the decor view each
        // step advances it.
        for (int frame = 0; frame < 30 && !main.drawer.isDrawerOpen(); frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            main.getWindow().getDecorView().draw(canvas);
        }
        assertTrue(main.drawer.isDrawerOpen());
        View header = main.drawer.getHeader();
        // The header sits inside the list's first item, so the named entries start at position 1.
        assertEquals(itemView(main.drawer.getRecyclerView(), 0), header.getParent());
        android.widget.ImageView banner = (android.widget.ImageView) header.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_account_header_background);
        assertEquals(R.drawable.clean_banner, shadowOf(banner.getDrawable()).getCreatedFromResId());

        RecyclerView list = main.drawer.getRecyclerView();
        String[] names = {"Media Cleaner", "Home", "Recommend to Friends", "Rate Us", "Exit"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ((TextView) itemView(list, i + 1).findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_name)).getText().toString());
        }

        // Position 3 is Recommend to Friends, a plain-text share whose text ends with the store
        // listing link.
        itemView(list, 3).performClick();
        Intent send = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(STORE));

        // with no store app the listing opens as a web link
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities(true) only intents with a registered ResolveInfo can start; first
        // only the https listing resolves, then the market: link is added and is chosen over it.
        addResolver(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE)));
        itemView(list, 4).performClick();
        assertEquals(Uri.parse(STORE), shadowOf(main).getNextStartedActivity().getData());
        addResolver(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.lorsalin.wac")));
        itemView(list, 4).performClick();
        assertEquals("market://details?id=com.lorsalin.wac", shadowOf(main).getNextStartedActivity().getDataString());

        // Position 5 is Exit, which asks first in a dialog titled Exit App.
        itemView(list, 5).performClick();
        assertEquals("Exit App", dialogText(android.support.v7.appcompat.R.id.alertTitle));
    }

    /**
     * Registers a made-up activity for the intent with the shadow package manager so the intent
     * counts as resolvable.
     */
    static void addResolver(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "store";
        info.activityInfo.name = "store.Listing";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void backAsksBeforeLeaving() throws Exception {
        MainActivity main = startScanned();

        // Each of the three presses tests one button of the same dialog: negative stays, neutral
        // opens the market: listing, positive finishes.
        main.onBackPressed();
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());

        main.onBackPressed();
        click(latestDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals("market://details?id=com.lorsalin.wac", shadowOf(main).getNextStartedActivity().getDataString());

        main.onBackPressed();
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void eachCardOpensItsScreenWithItsType() throws Exception {
        MainActivity main = startScanned();
        // Each row is {card view, expected activity, type extra}; pictures and audio share
        // GalleryActivity, while video and GIFs share GalleryVideoActivity.
        Object[][] cards = {
                {R.id.android_image, GalleryActivity.class, "WhatsApp Images"},
                {R.id.android_profile, GalleryActivity.class, "WhatsApp Profile Photos"},
                {R.id.whatsapp_wallpaper, GalleryActivity.class, "WallPaper"},
                {R.id.whatsapp_audio, GalleryActivity.class, "WhatsApp Audio"},
                {R.id.whatsapp_voice_notes, GalleryActivity.class, "WhatsApp Voice Notes"},
                {R.id.whatsapp_video, GalleryVideoActivity.class, "WhatsApp Video"},
                {R.id.whatsapp_animated_gif, GalleryVideoActivity.class, "WhatsApp Animated Gifs"},
                {R.id.android_documents, DocumentActivity.class, "WhatsApp Documents"}};
        for (Object[] card : cards) {
            main.findViewById((Integer) card[0]).performClick();
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(((Class<?>) card[1]).getName(), started.getComponent().getClassName());
            assertEquals(card[2], started.getStringExtra("type"));
        }
        // Each loop pass takes one started intent, so an empty queue here shows that no card
        // started a second activity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void comingBackRescans() throws Exception {
        File a = file("WhatsApp/Media/WhatsApp Images/a.jpg", 1024);
        file("WhatsApp/Media/WhatsApp Images/b.jpg", 1024);
        grantStorage();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        awaitScan(main);
        assertEquals("2 Files", text(main, R.id.txt_img_files));

        // a.jpg is deleted while the activity is stopped, so only a scan made on coming back can
        // show 1 file.
        controller.pause().stop();
        a.delete();
        controller.restart().start().resume();
        await(() -> text(main, R.id.txt_img_files).equals("1 Files"));
        assertEquals("1 Files", text(main, R.id.txt_total_files));
    }
}
