/*
 * Shows how many files and bytes sit in each WhatsApp media folder and in the Databases folder on
 * external storage, and opens a browsing screen for each category. A scan starts on a new thread
 * from onCreate or onRestart when both storage permissions are held, after a permission grant, and
 * after the databases are deleted. ScanTask measures the folders one after another through
 * measureFolder, which leaves each result in the shared fileCount and sizeBytes fields and adds it
 * to the running totals. Each result goes straight to animateStats, which posts to the main-thread
 * handler so that TextAnimator counts the card texts up from zero; the totals go last through
 * animateStatsWithUnit. The rest of the screen is the navigation drawer, the ad banner, the exit
 * confirmation and the card click handlers.
 */
package com.lorsalin.wac;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.lorsalin.wac.helper.AppConstants;
import com.lorsalin.wac.helper.TextAnimator;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import java.io.File;

public class MainActivity extends AppCompatActivity {

    boolean initialized = false;
    /**
     * Result of the latest measureFolder call, written and then read by the scan thread; each
     * animateStats call has to come right after its own measureFolder, before the next folder
     * overwrites these.
     */
    long fileCount = 0;
    long sizeBytes = 0;
    /**
     * Sums over every folder found in the current scan; each measureFolder call that finds its
     * folder adds its figures here.
     */
    long totalFileCount = 0;
    long totalSizeBytes = 0;
    TextView imageFiles;
    TextView videoFiles;
    TextView gifFiles;
    TextView audioFiles;
    TextView totalSize;
    TextView totalFiles;
    /**
     * Receives only the unit text (KB, MB or GB) for the total, while totalSize gets the number.
     */
    TextView totalSizeWord;
    TextView wallpaperFiles;
    TextView profileFiles;
    TextView documentFiles;
    TextView databaseFiles;
    TextView voiceNoteFiles;
    /**
     * The SubTitle views show a category's size and the matching Files views its count; both are
     * filled by the scan, never read back.
     */
    TextView profileSubTitle;
    TextView imageSubTitle;
    TextView videoSubTitle;
    TextView gifSubTitle;
    TextView wallpaperSubTitle;
    TextView audioSubTitle;
    TextView voiceNoteSubTitle;
    TextView databaseSubTitle;
    TextView documentSubTitle;
    Toolbar toolbar;
    /**
     * Main-looper handler created in onCreate; the scan thread posts every view update through it,
     * so it must exist before the first startScan call.
     */
    Handler handler;
    /**
     * Static, so it keeps its value across recreations of this activity within the same process;
     * it only changes which log line onCreate writes.
     */
    static boolean firstRun = false;
    /**
     * Set to this activity's Resources in onCreate and stays null until then.
     */
    public static Resources resources;
    /**
     * A single instance reused by every startScan call, so its synchronized run method always
     * locks on the same object.
     */
    Runnable scanTask = new ScanTask();


    /**
     * Counts the files below a folder, skipping hidden folders and .nomedia files.
     */
    public static long countFiles(String path) {
        int count = 0;
        File[] files = new File(path).listFiles();
        // A folder that cannot be listed (or a file in its place) gives null and counts nothing.
        if (files == null) return count;
        // Worked example: three photos, a .nomedia file, a hidden .Statuses folder holding five
        // files and a Sent folder holding two give 3 + 0 + 0 + 2 = 5. Hidden plain files still
        // count, and only a file named .nomedia in any letter case is left out.
        for (File item : files) {
            if (item.isDirectory() && !item.isHidden()) {
                count += countFiles(item.getAbsolutePath());
            } else if (item.isFile() && !item.getName().equalsIgnoreCase(".nomedia")) {
                count++;
            }
        }
        return count;
    }

    /**
     * Sums file lengths with the same walk rules as countFiles, so size and count describe the
     * same set of files; a missing or unlistable folder gives 0. For example, a.jpg of 2,000
     * bytes, b.jpg of 500 bytes and a .nomedia file give 2,500.
     */
    public static long computeSize(String path) {
        long size = 0;
        File[] files = new File(path).listFiles();
        if (files == null) return size;
        for (File item : files) {
            if (item.isDirectory() && !item.isHidden()) {
                size += computeSize(item.getAbsolutePath());
            } else if (item.isFile() && !item.getName().equalsIgnoreCase(".nomedia")) {
                size += item.length();
            }
        }
        return size;
    }

    /**
     * Each scan clears the running totals as it begins, and scans run one at a time, so a rescan
     * after returning to the screen or after deleting databases starts again from zero.
     */
    private void startScan() {
        new Thread(scanTask).start();
    }

    /**
     * True only when both write and read storage are granted; onCreate and onRestart start a scan
     * only behind this check.
     */
    private boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Animates the file count and the size of a category on the UI thread,
     * showing the size value and its unit in separate views.
     */
    public void animateStatsWithUnit(final TextView countView, final TextView sizeView, final TextView unitView, String name, long countValue, final long sizeValue) {
        // The runnable runs after a 10 ms delay on the main thread, because the caller is the scan
        // thread and views may only be changed from the UI thread. Both animators start together
        // and run for 1.2 seconds from zero up to the final values.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new TextAnimator.Builder()
                        .setTextView(countView)
                        .setStartValue(0L)
                        .setEndValue(countValue)
                        .setDuration(1200L)
                        .setListener(new CountUpdater())
                        .build()
                        .start();
                new TextAnimator.Builder()
                        .setTextView(sizeView)
                        .setStartValue(0L)
                        .setEndValue(sizeValue)
                        .setDuration(1200L)
                        .setListener(new SizeUpdater())
                        .build()
                        .start();
            }

            class CountUpdater implements TextAnimator.AnimatorCallback {
                @Override
                public void onUpdate(ValueAnimator animator) {
                    // The animated value is turned to text, parsed as a float and truncated, so an
                    // in-between value of 41.8 shows as "41 Files".
                    if (countView != null) countView.setText(((int) Float.valueOf(animator.getAnimatedValue().toString()).floatValue()) + " Files");
                }

            }

            class SizeUpdater implements TextAnimator.AnimatorCallback {
                @Override
                public void onUpdate(ValueAnimator animator) {
                    float bytes = Float.valueOf(animator.getAnimatedValue().toString());
                    if (sizeView != null) {
                        // Picks the unit from the current animated value, so the unit can change
                        // while the count runs up. For example, 2,147,483,648 bytes is 2048 MB,
                        // above 1024, and shows 2.00 GB.
                        if ((bytes / 1024 / 1024) > 1024) {
                            // String.format uses the device's default locale, so the decimal
                            // separator may be a comma.
                            sizeView.setText(String.format("%.2f", bytes / 1024 / 1024 / 1024));
                            // unitView is written next to sizeView without its own null check, so
                            // callers pass all three views.
                            unitView.setText("GB");
                        } else if ((bytes / 1024) < 1024) {
                            sizeView.setText(String.format("%.2f", bytes / 1024));
                            unitView.setText("KB");
                        } else {
                            sizeView.setText(String.format("%.2f", bytes / 1024 / 1024));
                            unitView.setText("MB");
                        }
                    }
                }
            }

        }, 10);
    }

    /**
     * The same animation as animateStatsWithUnit, but the unit is appended to the size text
     * itself; the scan uses it for every per-folder card.
     */
    public void animateStats(final TextView countView, final TextView sizeView, String name, long countValue, final long sizeValue) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new TextAnimator.Builder()
                        .setTextView(countView)
                        .setStartValue(0L)
                        .setEndValue(countValue)
                        .setDuration(1200L)
                        .setListener(new CountUpdater())
                        .build()
                        .start();
                new TextAnimator.Builder()
                        .setTextView(sizeView)
                        .setStartValue(0L)
                        .setEndValue(sizeValue)
                        .setDuration(1200L)
                        .setListener(new SizeUpdater())
                        .build()
                        .start();
            }

            class CountUpdater implements TextAnimator.AnimatorCallback {
                @Override
                public void onUpdate(ValueAnimator animator) {
                    if (countView != null) countView.setText(((int) Float.valueOf(animator.getAnimatedValue().toString()).floatValue()) + " Files");
                }

            }

            class SizeUpdater implements TextAnimator.AnimatorCallback {
                @Override
                public void onUpdate(ValueAnimator animator) {
                    float bytes = Float.valueOf(animator.getAnimatedValue().toString());
                    if (sizeView != null) {
                        // Exactly 1 GB, 1,073,741,824 bytes, is 1024 MB, which is not above 1024,
                        // and its 1,048,576 KB is not below 1024, so it shows as "1024.00 MB"; 1.5
                        // GB shows as "1.50 GB".
                        if ((bytes / 1024 / 1024) > 1024) {
                            sizeView.setText(String.format("%.2f", bytes / 1024 / 1024 / 1024) + " GB");
                        } else if ((bytes / 1024) < 1024) {
                            sizeView.setText(String.format("%.2f", bytes / 1024) + " KB");
                        } else {
                            sizeView.setText(String.format("%.2f", bytes / 1024 / 1024) + " MB");
                        }
                    }
                }
            }

        }, 10);
    }

    /**
     * Measures nine fixed folders in order on a background thread and queues one card animation
     * per folder, then one for the totals.
     */
    class ScanTask implements Runnable {
        @Override
        public synchronized void run() {
            totalFileCount = 0;
            totalSizeBytes = 0;

            // Every path hangs off the primary external storage root; measureFolder reports a
            // missing folder as 0 files and 0 bytes.
            String SDPath = Environment.getExternalStorageDirectory().getAbsolutePath();

            // fileCount and sizeBytes are copied into the call's arguments at this point, so the
            // next measureFolder cannot change figures already queued for a card.
            measureFolder(SDPath + "/WhatsApp/Media/WhatsApp Images");
            animateStats(imageFiles, imageSubTitle, "Images", fileCount, sizeBytes);

            measureFolder(SDPath + "/WhatsApp/Media/WhatsApp Video");
            animateStats(videoFiles, videoSubTitle, "Videos", fileCount, sizeBytes);

            measureFolder(SDPath + "/WhatsApp/Media/WhatsApp Animated Gifs");
            animateStats(gifFiles, gifSubTitle, "Gif", fileCount, sizeBytes);

            measureFolder(SDPath + "/WhatsApp/Media/WhatsApp Documents");
            animateStats(documentFiles, documentSubTitle, "Document", fileCount, sizeBytes);

            measureFolder(SDPath + "/WhatsApp/Media/WhatsApp Audio");
            animateStats(audioFiles, audioSubTitle, "Audio", fileCount, sizeBytes);

            measureFolder(SDPath + "/WhatsApp/Media/WhatsApp Voice Notes");
            animateStats(voiceNoteFiles, voiceNoteSubTitle, "Voice Note", fileCount, sizeBytes);

            measureFolder(SDPath + "/WhatsApp/Media/WallPaper");
            animateStats(wallpaperFiles, wallpaperSubTitle, "WallPaper", fileCount, sizeBytes);

            measureFolder(SDPath + "/WhatsApp/Media/WhatsApp Profile Photos");
            animateStats(profileFiles, profileSubTitle, "DP", fileCount, sizeBytes);

            // Databases sits outside Media and is the same folder the database card deletes.
            measureFolder(SDPath + "/WhatsApp/Databases");
            animateStats(databaseFiles, databaseSubTitle, "DataBases", fileCount, sizeBytes);

            // Runs only after all nine folders, because each measureFolder call adds its figures
            // into the totals passed here.
            animateStatsWithUnit(totalFiles, totalSize, totalSizeWord, "Total", totalFileCount, totalSizeBytes);
        }
    }

    /**
     * Deletes the children before the folder itself, since File.delete fails on a directory that
     * is not empty; a plain file goes straight to delete.
     */
    void deleteRecursively(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursively(child);
            }
        }
        fileOrDirectory.delete();
    }

    /**
     * Clears the per-folder figures first, so a missing folder reports zero instead of the
     * previous folder's numbers. For an existing folder it walks the tree twice, once to count and
     * once to sum sizes, then adds both results into the totals.
     */
    void measureFolder(String path) {
        File f = new File(path);
        fileCount = 0;
        sizeBytes = 0;
        if (f.exists()) {
            fileCount = countFiles(path);
            sizeBytes = computeSize(path);
            totalFileCount += fileCount;
            totalSizeBytes += sizeBytes;
        }
    }

    @Override
    public void onBackPressed() {
        // Back never exits at once: the activity finishes only through super.onBackPressed from
        // the Yes button. The drawer's Exit item calls this method, so it gets the same dialog.
        new AlertDialog.Builder(this)
                .setTitle("Exit App")
                .setMessage("Are you sure you want to exit?")

                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //Stop the activity
                        MainActivity.super.onBackPressed();
                    }

                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })

                .setNeutralButton("RATE 5 STAR", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // A market URI is handled by an installed store app; when no
                                    // app takes it, startActivity throws ActivityNotFoundException
                                    // and the store's web page is opened instead.
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                                    startActivity(intent);

                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                                }
                                dialog.dismiss();
                            }
                        }
                )
                .show();
    }


    Drawer drawer;
    AccountHeader accountHeader;

    CardView imageCard;
    CardView audioCard;
    CardView videoCard;
    CardView profileCard;
    CardView wallpaperCard;
    CardView voiceNoteCard;
    CardView documentCard;
    CardView databaseCard;
    CardView gifCard;
    String appName;

    private AdView adView;

    /**
     * Order matters here: the count views and the handler are assigned before startScan, since the
     * scan thread posts updates into them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_main);
        resources = getResources();

        new DrawerBuilder()
                .withActivity(this)
                .build();

        appName = getResources().getString(R.string.app_name);

        /*
        * Runtime permission handling
        * */

        int permissionStatus = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Write and read are requested one at a time, both with request code 0. When the system
        // asks for a rationale, only a toast appears and no request is made for that permission.
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                Toast.makeText(this, "Please Allow Permission For Write Storage", Toast.LENGTH_SHORT).show();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        0);
            }
        }

        permissionStatus = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE);

        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {

                Toast.makeText(this, "Please Allow Permission For Read Storage", Toast.LENGTH_SHORT).show();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        0);
            }
        }

        /*
        * Initializing Toolbar
        * */

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar is optional in the layout; when it is present it also serves as the action
        // bar and shows the menu icon as its home button.
        if (toolbar != null) {
            toolbar.setTitle(appName);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_black_24dp);
        }


        // Used only as a banner image over the drawer: profile images and the profile selection
        // list are switched off.
        accountHeader = new AccountHeaderBuilder()
                .withActivity(this)
                .withHeaderBackground(R.drawable.clean_banner)
                .withProfileImagesVisible(false)
                .withSelectionListEnabled(false)
                .withSelectionListEnabledForSingleProfile(false)
                .withSelectionFirstLineShown(false)
                .withSelectionSecondLineShown(false)
                .build();


        // withSelectedItem(-1L) highlights no entry, and each item is non-selectable, so the
        // drawer works as a list of actions rather than a list of pages.
        drawer = new DrawerBuilder()
                .withActivity(this)
                .withSelectedItem(-1L)
                .withActionBarDrawerToggle(true)
                .withAccountHeader(accountHeader)
                .withActionBarDrawerToggleAnimated(true)
                .withCloseOnClick(true)
                .withTranslucentStatusBar(false)
                .withHasStableIds(true)
                .withToolbar(toolbar)
                .addDrawerItems(
                        new PrimaryDrawerItem().withSelectable(false).withName(R.string.app_name),

                        new PrimaryDrawerItem().withSelectable(false).withName(getString(R.string.Home)).withIcon(R.drawable.ic_home_black_24dp).withOnDrawerItemClickListener(
                                new Drawer.OnDrawerItemClickListener() {
                                    @Override
                                    public boolean onItemClick(View view, int i, IDrawerItem abstractDrawerItem) {

                                        // Returning false leaves the click unconsumed, so the
                                        // drawer's default handling, including withCloseOnClick,
                                        // still closes it.
                                        return false;
                                    }
                                }
                        ),

                        new PrimaryDrawerItem().withSelectable(false).withName(getString(R.string.Recommend_to_Frinds)).withIcon(R.drawable.ic_share_black_24dp).withOnDrawerItemClickListener(
                                new Drawer.OnDrawerItemClickListener() {
                                    @Override
                                    public boolean onItemClick(View view, int i, IDrawerItem abstractDrawerItem) {


                                        String applicationPackageName = getPackageName();

                                        // Shares a plain-text message with this app's store page
                                        // link through any app that accepts ACTION_SEND text.
                                        String stringToShow = "Check out App at: https://play.google.com/store/apps/details?id=" + applicationPackageName;
                                        Intent sendIntent = new Intent();
                                        sendIntent.setAction(Intent.ACTION_SEND);
                                        sendIntent.putExtra(Intent.EXTRA_TEXT, stringToShow);
                                        sendIntent.setType("text/plain");
                                        startActivity(sendIntent);
                                        return false;
                                    }
                                }
                        ),

                        new PrimaryDrawerItem().withSelectable(false).withName(getString(R.string.Rate_Us)).withIcon(R.drawable.ic_thumb_up_black_24dp).withOnDrawerItemClickListener(
                                new Drawer.OnDrawerItemClickListener() {
                                    @Override
                                    public boolean onItemClick(View view, int i, IDrawerItem abstractDrawerItem) {


                                        String applicationPackageName = getPackageName();

                                        // Same store-app-then-web fallback as the Rate button in
                                        // the exit dialog.
                                        try {
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + applicationPackageName));
                                            startActivity(intent);

                                        } catch (ActivityNotFoundException anfe) {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + applicationPackageName)));
                                        }
                                        return false;
                                    }
                                }
                        ),
                        new PrimaryDrawerItem().withSelectable(false).withName(getString(R.string.Exit)).withIcon(R.drawable.ic_exit_to_app_black_24dp).withOnDrawerItemClickListener(
                                new Drawer.OnDrawerItemClickListener() {
                                    @Override
                                    public boolean onItemClick(View view, int i, IDrawerItem abstractDrawerItem) {
                                        // Goes through the exit confirmation dialog instead of
                                        // finishing directly.
                                        onBackPressed();

                                        return false;
                                    }
                                }
                        )

                ).withSavedInstance(savedInstanceState).build();


        /**
         * AdMob initialization.
         */
        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("TEST_DEVICE_ID_PLACEHOLDER")
                .build();

        // The banner is made visible only once an ad has loaded; until then it keeps whatever
        // visibility the layout gives it.
        adView.loadAd(adRequest);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }
        });


        /*
        * Initializing Card View
        * */

        //Image
        imageFiles = (TextView) findViewById(R.id.txt_img_files);
        imageSubTitle = (TextView) findViewById(R.id.whatsapp_images_sub_title_text);

        //Video
        videoFiles = (TextView) findViewById(R.id.txt_video_files);
        videoSubTitle = (TextView) findViewById(R.id.whatsapp_video_sub_title_text);

        //GIF
        gifSubTitle = (TextView) findViewById(R.id.whatsapp_animated_gif_sub_title_text);
        gifFiles = (TextView) findViewById(R.id.txt_gif_files);

        //Audio
        audioFiles = (TextView) findViewById(R.id.txt_audio_file);
        audioSubTitle = (TextView) findViewById(R.id.whatsapp_audio_sub_title_text);

        //Profile
        profileFiles = (TextView) findViewById(R.id.txt_profile_files);
        profileSubTitle = (TextView) findViewById(R.id.whatsapp_dp_sub_title_text);

        //Voice Note
        voiceNoteFiles = (TextView) findViewById(R.id.txt_voice_note);
        voiceNoteSubTitle = (TextView) findViewById(R.id.whatsapp_voice_sub_title_text);

        //WallPaper
        wallpaperFiles = (TextView) findViewById(R.id.txt_wallpaper_files);
        wallpaperSubTitle = (TextView) findViewById(R.id.whatsapp_wallpaper_sub_title_text);

        //Database
        databaseFiles = (TextView) findViewById(R.id.txt_db_files);
        databaseSubTitle = (TextView) findViewById(R.id.whatsapp_databases_sub_title_text);

        //Documents
        documentFiles = (TextView) findViewById(R.id.txt_doc_files);
        documentSubTitle = (TextView) findViewById(R.id.whatsapp_documents_sub_title_text);

        //For Total
        totalSize = (TextView) findViewById(R.id.txt_total_size);
        totalFiles = (TextView) findViewById(R.id.txt_total_files);
        totalSizeWord = (TextView) findViewById(R.id.txt_total_size_word);

        imageCard = (CardView) findViewById(R.id.android_image);
        audioCard = (CardView) findViewById(R.id.whatsapp_audio);
        videoCard = (CardView) findViewById(R.id.whatsapp_video);
        profileCard = (CardView) findViewById(R.id.android_profile);
        wallpaperCard = (CardView) findViewById(R.id.whatsapp_wallpaper);
        voiceNoteCard = (CardView) findViewById(R.id.whatsapp_voice_notes);
        documentCard = (CardView) findViewById(R.id.android_documents);
        databaseCard = (CardView) findViewById(R.id.whatsapp_databases);
        gifCard = (CardView) findViewById(R.id.whatsapp_animated_gif);


        // Only decides which log line is written; nothing else here depends on firstRun.
        if (firstRun) {
            Log.e("first", "first if " + firstRun);
        } else {
            firstRun = true;
            Log.e("first", "first else " + firstRun);
        }


        handler = new Handler(Looper.getMainLooper());

        // Without both permissions no scan starts here; onRequestPermissionsResult starts one
        // after a grant.
        if (hasStoragePermission()) {
            startScan();
        }


        /*
        * Click Listener For CardViews
        * */

        //Image CardView

        imageCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Each card passes its category to the next screen in the "type" extra: images,
                // profile photos, audio, wallpapers and voice notes go to GalleryActivity, videos
                // and GIFs to GalleryVideoActivity, and documents to DocumentActivity.
                Intent intent = new Intent(MainActivity.this, GalleryActivity.class);
                intent.putExtra("type", AppConstants.images);
                startActivity(intent);

            }
        });

        //Profile CardView

        profileCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                Intent intent = new Intent(MainActivity.this, GalleryActivity.class);
                intent.putExtra("type", AppConstants.profiles);
                startActivity(intent);

            }
        });

        //Video CardView

        videoCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                Intent intent = new Intent(MainActivity.this, GalleryVideoActivity.class);
                intent.putExtra("type", AppConstants.videos);
                startActivity(intent);

            }
        });


        //Audio CardView

        audioCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                Intent intent = new Intent(MainActivity.this, GalleryActivity.class);
                intent.putExtra("type", AppConstants.audio);
                startActivity(intent);

            }
        });


        //WallPaper CardView

        wallpaperCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                Intent intent = new Intent(MainActivity.this, GalleryActivity.class);
                intent.putExtra("type", AppConstants.wallpaper);
                startActivity(intent);

            }
        });


        //Voice CardView

        voiceNoteCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                Intent intent = new Intent(MainActivity.this, GalleryActivity.class);
                intent.putExtra("type", AppConstants.voice);
                startActivity(intent);
            }
        });


        //GIF CardView
        gifCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                Intent intent = new Intent(MainActivity.this, GalleryVideoActivity.class);
                intent.putExtra("type", AppConstants.animatedGif);
                startActivity(intent);

            }
        });


        //Document CardView

        documentCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                Intent intent = new Intent(MainActivity.this, DocumentActivity.class);
                intent.putExtra("type", AppConstants.documents);
                startActivity(intent);

            }
        });

        //Database CardView

        databaseCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The database card asks for confirmation instead of opening a screen, because its
                // action deletes files.
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle(getString(R.string.Delete_All_Database));
                builder.setMessage(getString(R.string.Are_You_Sure));

                builder.setPositiveButton(getString(R.string.YES), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Targets the whole Databases folder, the same one the scan measures last.
                        String databasePath = Environment.getExternalStorageDirectory() + "/WhatsApp/Databases";

                        final File databaseFolder = new File(databasePath);

                        // Any exception while deleting is printed and dropped, and the rescan
                        // below runs either way, so the cards show whatever remains.
                        try {
                            if (databaseFolder.exists()) {
                                deleteRecursively(databaseFolder);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Starts a fresh scan thread without checking permissions first; if a scan
                        // is already running, this one waits for it on the ScanTask lock.
                        startScan();
                        dialog.dismiss();

                    }
                });


                builder.setNegativeButton(getString(R.string.NO), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Both requests in onCreate use code 0 and ask for one permission each, so a grant of
        // either one starts a scan; other request codes are ignored.
        switch (requestCode) {
            case 0:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, scan the folders
                    startScan();

                }
                return;
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Rescans whenever the activity comes back to the foreground, so changes made in other
        // screens show up in the figures; as in onCreate, only with both permissions.
        if (hasStoragePermission()) {
            startScan();
        }
    }
}
