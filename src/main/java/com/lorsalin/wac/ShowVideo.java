/*
 * Shows video files handed over by the caller as swipeable pages in a full-screen pager, titled
 * "n/total". onCreate reads the start index and the FileEntry list from the launching Intent and
 * builds the pager over that list. A page-change listener keeps currentPosition, currentPath and
 * the title in step with swipes. The menu shares the shown video through a chooser or deletes it.
 * A delete takes the entry out of the list the VideoPagerAdapter holds and posts an Index event
 * with the removed index, then rebuilds the pager or closes when nothing is left.
 */
package com.lorsalin.wac;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.lorsalin.wac.model.Index;
import com.lorsalin.wac.files.FileEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ShowVideo extends AppCompatActivity {
    /**
     * Zero-based index of the shown page; titles display it plus one.
     */
    int currentPosition;
    ViewPager viewPager;
    VideoPagerAdapter pagerAdapter;
    String currentPath;
    Toolbar toolbar;
    String appName;
    /**
     * List from the "list" extra; the adapter pages over this same list, so removals here reach
     * the pager.
     */
    List<FileEntry> items;

    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //Showing the content as fullscreen
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Both window settings precede setContentView, because a feature request after content is
        // added is rejected.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_view);

        appName = getResources().getString(R.string.app_name);
        viewPager = (ViewPager) findViewById(R.id.pager);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The caller must send a non-empty list with "pos" inside it (0 when absent);
        // items.get(currentPosition) below throws otherwise.
        currentPosition = getIntent().getIntExtra("pos", 0);
        //Getting the list items
        items = (ArrayList<FileEntry>) getIntent().getSerializableExtra("list");

        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);

            // Example: pos 4 in a list of ten videos gives "5/10".
            getSupportActionBar().setTitle((currentPosition + 1) + "/" + items.size());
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

        currentPath = items.get(currentPosition).getPath();

        pagerAdapter = new VideoPagerAdapter(this, items);
        viewPager.setAdapter(pagerAdapter);
        // Opens on the page the caller chose; true animates the move.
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
                // Reads from the adapter's own list, so the index and the path name the same
                // video.
                currentPath = items.get(viewPager.getCurrentItem()).getPath();
                if (toolbar != null) {
                    toolbar.setTitle((currentPosition + 1) + "/" + items.size());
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

        // The up arrow closes the viewer.
        if (id == android.R.id.home) {
            finish();
        }

        switch (item.getItemId()) {
            case R.id.action_share:

                File file;
                currentPath = items.get(viewPager.getCurrentItem()).getPath();
                Log.e("SHARE_PATH", currentPath);

                Intent shareIntent;
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, "#" + appName);
                shareIntent.setType("video/*");

                // A file: URI for the stored path, sent with a read grant to the app chosen below.
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(currentPath)));

                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // The user picks the receiving app from a chooser each time.
                startActivity(Intent.createChooser(shareIntent, getString(R.string.Share_videos_using)));

                break;
            case R.id.action_delete:

                currentPath = items.get(viewPager.getCurrentItem()).getPath();
                file = new File(currentPath);
                // A file that could not be deleted stays listed, and no event is posted for it.
                if (!file.delete() && file.exists()) break;
                // This line is also reached when delete returns false because the file was already
                // gone: exists() is then false, so the entry still leaves the list.
                items.remove(viewPager.getCurrentItem());
                // Posted before the adapter is replaced, so getCurrentItem() still gives the
                // removed video's index, e.g. 0 after deleting the first.
                EventBus.getDefault().post(new Index(viewPager.getCurrentItem()));
                if (items.size() != 0) {
                    // A new adapter over the shortened list drops the removed page from the pager.
                    pagerAdapter = new VideoPagerAdapter(this, items);
                    viewPager.setAdapter(pagerAdapter);
                    // Example: deleting index 5 of six leaves five; setCurrentItem(5) lands on
                    // index 4, which currentPosition takes, giving "5/5".
                    viewPager.setCurrentItem(currentPosition, true);
                    // the pager stays on the last page when the deleted one was last
                    currentPosition = viewPager.getCurrentItem();

                    currentPath = items.get(viewPager.getCurrentItem()).getPath();
                    if (toolbar != null) {
                        toolbar.setTitle((currentPosition + 1) + "/" + items.size());
                    }
                } else {
                    // No video is left, so the viewer closes.
                    finish();
                }
                break;
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }

        // Every id also reaches the default activity handling, whose result is returned.
        return super.onOptionsItemSelected(item);
    }
}
