/*
 * Shows image files handed over by the caller as swipeable pages in a full-screen ViewPagerFixed,
 * with the toolbar title counting the page as "n/total". onCreate takes the start index and the
 * FileEntry list from the launching Intent, and a page-change listener keeps currentPosition,
 * currentPath and the title in step with swipes. The menu shares the shown image through a chooser
 * or deletes it. A delete takes the entry out of the list the ImagePagerAdapter holds and posts a
 * Position event with the removed index. It then rebuilds the pager, or closes the viewer when the
 * list is empty.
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
import com.lorsalin.wac.helper.ViewPagerFixed;
import com.lorsalin.wac.files.FileEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ShowImages extends AppCompatActivity {
    /**
     * Zero-based index of the shown page; the title displays it plus one.
     */
    int currentPosition;
    ViewPagerFixed viewPager;
    ImagePagerAdapter pagerAdapter;
    String currentPath;
    Toolbar toolbar;
    String appName;
    /**
     * List from the "list" extra, shared with the adapter, so a removal here changes the pages
     * too.
     */
    List<FileEntry> items;
    private AdView adView;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //Showing the content as fullscreen
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Both window settings are made before setContentView, since a feature request after
        // content is added is rejected.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.img_view);

        appName = getResources().getString(R.string.app_name);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        viewPager = (ViewPagerFixed) findViewById(R.id.pager);
        // A missing "pos" gives 0; the list must hold that index for the pager and title to match.
        currentPosition = getIntent().getIntExtra("pos", 0);
        //Getting the data
        items = (ArrayList<FileEntry>) getIntent().getSerializableExtra("list");

        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
            // Example: pos 0 in a list of three images gives "1/3".
            getSupportActionBar().setTitle((currentPosition + 1) + "/" + items.size());
        }

        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();
        // The ad view is shown by the listener below only after an ad loads.
        adView.loadAd(adRequest);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }
        });

        pagerAdapter = new ImagePagerAdapter(this, items);
        viewPager.setAdapter(pagerAdapter);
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

                shareIntent.setType("image/*");

                // A file: URI for the stored path, passed with a read grant to the app chosen
                // below.
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(currentPath)));

                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // The user picks the receiving app from a chooser each time.
                startActivity(Intent.createChooser(shareIntent, getString(R.string.Share_images_using)));

                break;
            case R.id.action_delete:

                currentPath = items.get(viewPager.getCurrentItem()).getPath();
                file = new File(currentPath);
                // A file that could not be deleted stays listed, and no event is posted for it.
                if (!file.delete() && file.exists()) break;
                // This line is also reached when delete returns false because the file was already
                // missing: exists() is then false, so the entry is still removed.
                items.remove(viewPager.getCurrentItem());
                // The adapter has not been replaced yet, so getCurrentItem() still returns the
                // removed entry's index, e.g. 1 after deleting the second image.
                EventBus.getDefault().post(new Position(viewPager.getCurrentItem()));
                if (items.size() != 0) {
                    // A fresh adapter over the shortened list drops the removed page from the
                    // pager.
                    pagerAdapter = new ImagePagerAdapter(this, items);
                    viewPager.setAdapter(pagerAdapter);
                    // Example: deleting index 2 of three leaves two; setCurrentItem(2) lands on
                    // index 1, currentPosition takes 1, and the title reads "2/2".
                    viewPager.setCurrentItem(currentPosition, true);
                    // the pager stays on the last page when the deleted one was last
                    currentPosition = viewPager.getCurrentItem();

                    currentPath = items.get(viewPager.getCurrentItem()).getPath();
                    if (toolbar != null) {
                        toolbar.setTitle((currentPosition + 1) + "/" + items.size());
                    }
                } else {
                    // The last image is gone, so the viewer closes.
                    finish();
                }
                break;
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }

        // Every id also goes to the default activity handling, which gives the return value.
        return super.onOptionsItemSelected(item);
    }
}
