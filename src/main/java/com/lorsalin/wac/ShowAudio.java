/*
 * Shows audio files handed over by the caller as swipeable pages in a full-screen pager, with a
 * toolbar title such as "3/5" counting the page. onCreate reads the start index and the FileEntry
 * list from the launching Intent and builds the pager over that list. A page-change listener then
 * keeps currentPosition, currentPath and the title in step with swipes. The options menu shares
 * the shown file through a chooser or deletes it. A delete removes the entry from the same list
 * the adapter holds, posts a Position event with the removed index, and rebuilds the pager or
 * closes when nothing is left.
 */
package com.lorsalin.wac;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.lorsalin.wac.model.Position;
import com.lorsalin.wac.files.FileEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ShowAudio extends AppCompatActivity {
    /**
     * Zero-based index of the page on screen; every title shows it plus one.
     */
    int currentPosition;
    ViewPager viewPager;
    AudioPagerAdapter pagerAdapter;
    /**
     * Path of the shown entry; share and delete read it again from the pager before they use it.
     */
    String currentPath;
    Toolbar toolbar;
    String appName;
    /**
     * List from the "list" extra; it is also the adapter's data, so a removal here changes what
     * the pager holds.
     */
    List<FileEntry> items;
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //Showing the content as fullscreen
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Both window settings come before setContentView, as Android rejects a feature request
        // once content has been added.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_view);

        appName = getResources().getString(R.string.app_name);
        viewPager = (ViewPager) findViewById(R.id.pager);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The caller must send a list with at least one entry and a "pos" inside it: a missing
        // "pos" gives 0, and items.get(currentPosition) below throws for an index out of range.
        currentPosition = getIntent().getIntExtra("pos", 0);
        //Getting the data
        items = (ArrayList<FileEntry>) getIntent().getSerializableExtra("list");

        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
            // Example: pos 2 in a five-entry list gives the title "3/5".
            getSupportActionBar().setTitle((currentPosition + 1) + "/" + items.size());
        }

        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();
        // The ad view is made visible by the listener below only once an ad has loaded.
        adView.loadAd(adRequest);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }
        });

        currentPath = items.get(currentPosition).getPath();

        pagerAdapter = new AudioPagerAdapter(this, items);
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
                // Reads from items, the list the adapter shows, so the index and the path refer to
                // the same entry.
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

                Intent shareIntent;
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, "#" + appName);

                shareIntent.setType("audio/*");

                // Uri.fromFile gives a file: URI for the path, and the read-grant flag goes with
                // the Intent to the app the user picks.
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(currentPath)));

                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // The chooser asks the user for the receiving app each time.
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
                // Posted before the adapter is replaced, so getCurrentItem() still returns the
                // index the removed entry had, e.g. 2 when the third of five entries was deleted.
                EventBus.getDefault().post(new Position(viewPager.getCurrentItem()));
                if (items.size() != 0) {
                    // A new adapter over the shortened list makes the pager drop the removed page.
                    pagerAdapter = new AudioPagerAdapter(this, items);
                    viewPager.setAdapter(pagerAdapter);
                    // Example: deleting index 4 of five leaves four entries; setCurrentItem(4)
                    // lands on index 3, which currentPosition copies, giving "4/4".
                    viewPager.setCurrentItem(currentPosition, true);
                    // the pager stays on the last page when the deleted one was last
                    currentPosition = viewPager.getCurrentItem();

                    currentPath = items.get(viewPager.getCurrentItem()).getPath();
                    if (toolbar != null) {
                        toolbar.setTitle((currentPosition + 1) + "/" + items.size());
                    }
                } else {
                    // The last entry is gone, so the viewer closes.
                    finish();
                }
                break;
            case android.R.id.home:
                finish();
                break;
        }

        // Every id, handled above or not, is also passed to the default activity handling, which
        // gives the return value.
        return super.onOptionsItemSelected(item);
    }
}
