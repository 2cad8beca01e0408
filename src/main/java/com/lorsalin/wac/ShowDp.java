/*
 * Pages through the files of a profile-photos folder on external storage in a full-screen pager,
 * newest first. Unlike a viewer fed with a list, it builds its data itself: loadFiles lists and
 * sorts the folder into files, and onCreate opens the page named by the "pos" extra. A page-change
 * listener keeps currentPosition, currentPath and the "n/total" title in step with swipes. Sharing
 * sends the shown file as a JPEG through a chooser. Deleting removes the file and re-reads the
 * folder, so the pager shows what is left on disk and the activity closes once nothing remains.
 */
package com.lorsalin.wac;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.lorsalin.wac.helper.ViewPagerFixed;

import org.apache.commons.io.comparator.LastModifiedFileComparator;

import java.io.File;
import java.util.Arrays;

public class ShowDp extends AppCompatActivity {

    /**
     * files starts as an empty array rather than null, so the length checks work even when no
     * folder was ever read.
     */
    File directory, files[] = new File[0];
    /**
     * Zero-based index into files of the page on screen; titles add one to it.
     */
    int currentPosition;
    ViewPagerFixed viewPager;
    PhotoPagerAdapter pagerAdapter;
    String currentPath;
    Toolbar toolbar;
    String appName;
    private AdView adView;

    /**
     * Refills files from the folder under external storage, creating the folder first. While
     * storage is not mounted it only shows a toast, and directory keeps the path from any earlier
     * load.
     */
    private void loadFiles() {
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.Error_No_SDCARD_Found), Toast.LENGTH_LONG)
                    .show();
        } else {
            directory = new File(Environment.getExternalStorageDirectory(),
                    Utils.MEDIA_DIR + "/" + Utils.PROFILE_PHOTOS_DIR + "/");
            // Creates the folder and any missing parents; an existing folder is left as it is.
            directory.mkdirs();
        }
        // When there is no folder, files keeps its previous contents (none before the first load).
        if (directory != null && directory.isDirectory()) {
            // listFiles returns every entry of the folder, with no filter on type. The sort that
            // follows puts the most recently modified file first, so index 0 is the newest.
            files = directory.listFiles();
            // A folder that cannot be listed gives null: there is nothing to page through.
            if (files == null) files = new File[0];
            //Ordering the files with the bundled file comparator
            Arrays.sort(files, LastModifiedFileComparator.LASTMODIFIED_REVERSE);
        }
    }

    @Override
    public void onBackPressed() {
        // Only defers to the default back handling.
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //Showing the content as fullscreen
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.dp_view);

        appName = getResources().getString(R.string.app_name);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        viewPager = (ViewPagerFixed) findViewById(R.id.pager);
        // Read as an index into files, which loadFiles orders newest first.
        currentPosition = getIntent().getIntExtra("pos", 0);
        //Collecting the list files
        loadFiles();
        if (files.length == 0) {
            // Nothing to show (no storage, or a folder that cannot be listed), so the viewer
            // closes, as it does once its last file is deleted.
            finish();
            return;
        }

        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
            // With pos 0 and seven files the title reads "1/7".
            getSupportActionBar().setTitle((currentPosition + 1) + "/" + files.length);
        }

        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();
        // The listener below makes the ad view visible only once an ad has loaded.
        adView.loadAd(adRequest);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }
        });

        pagerAdapter = new PhotoPagerAdapter(this, files);
        viewPager.setAdapter(pagerAdapter);
        // The pager opens on the requested page; true animates the move.
        viewPager.setCurrentItem(currentPosition, true);
        //Tracking the current item and title when swiped to right or left
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                //unused
            }

            @Override
            public void onPageSelected(int position) {
                currentPosition = position;
                // currentPath is first set here or by a menu action; onCreate leaves it unset.
                currentPath = files[viewPager.getCurrentItem()].getAbsolutePath();
                if (toolbar != null) {
                    toolbar.setTitle((currentPosition + 1) + "/" + files.length);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                //unused
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.single_image, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // The up arrow closes the viewer.
            finish();
        }

        switch (item.getItemId()) {
            case R.id.action_share:

                File file;
                currentPath = files[viewPager.getCurrentItem()].getAbsolutePath();

                Intent shareIntent;
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, "#" + appName);
                // The MIME type is JPEG for every file in the folder.
                shareIntent.setType("image/JPEG");

                // A file: URI built from the absolute path; the flag below grants the receiving
                // app read access.
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(currentPath)));

                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                startActivity(Intent.createChooser(shareIntent, getString(R.string.Share_images_using)));

                break;
            case R.id.action_delete:
                currentPath = files[viewPager.getCurrentItem()].getAbsolutePath();
                file = new File(currentPath);
                // The return value is not checked; the reload below reads back what the folder now
                // holds, so a file that stayed on disk keeps its page.
                file.delete();
                // Re-reads and re-sorts the folder; this viewer posts no event about the deletion.
                loadFiles();
                if (files.length != 0) {
                    // A new adapter over the fresh array replaces the old one, which still holds
                    // the deleted file.
                    pagerAdapter = new PhotoPagerAdapter(this, files);
                    viewPager.setAdapter(pagerAdapter);
                    // Example: deleting the last of four files leaves three; setCurrentItem(3)
                    // lands on index 2, which currentPosition copies, and the title becomes "3/3".
                    viewPager.setCurrentItem(currentPosition, true);
                    // the pager stays on the last page when the deleted one was last
                    currentPosition = viewPager.getCurrentItem();

                    currentPath = files[viewPager.getCurrentItem()].getAbsolutePath();
                    if (toolbar != null) {
                        toolbar.setTitle((currentPosition + 1) + "/" + files.length);
                    }
                } else {
                    // No file is left, so the viewer closes.
                    finish();
                }
                break;
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }

        // Every id also reaches the default activity handling, which gives the return value.
        return super.onOptionsItemSelected(item);
    }
}
