/*
 * Shows one media type, named by the launching intent's "type" extra, in two tabs: the type's own
 * files in GalleryFragment and its duplicate groups in MediaGridFragment. The action bar's share
 * and delete items work on the selection of whichever tab is current. A delete on the first tab
 * happens at once, while the duplicates tab and the floating button go through a confirmation
 * dialog. Every delete path adds to freedKb and deletedCount, which showDeletionSummary reports
 * and then zeroes. Position events on the default EventBus remove entries from the first tab, and
 * a banner and an interstitial ad load at start.
 */
package com.lorsalin.wac;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import com.lorsalin.wac.files.FileEntry;
import com.lorsalin.wac.gallery.GalleryFragment;
import com.lorsalin.wac.gallery.MediaGridFragment;
import com.lorsalin.wac.helper.AppConstants;
import com.lorsalin.wac.model.Position;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The gallery types (images, profile photos, wallpaper, audio, voice notes): their files on the
 * first tab and their duplicate groups on the second.
 */
public class GalleryActivity extends AppCompatActivity {

	private AdView adView;
	/**
	 * Both fields start as the fragments built in onCreate. GalleryPagerAdapter.instantiateItem
	 * then reassigns them to the fragments the pager really shows, and every share, delete and
	 * event handler reads them through these fields.
	 */
	GalleryFragment galleryFragment;
	MediaGridFragment duplicateFragment;
	String appName;

	TabLayout tabLayout;
	ViewPager viewPager;
	FloatingActionButton fab;
	String type = "";

	/**
	 * Each file adds its length divided by 1024, rounded down, and only after its delete succeeds.
	 * A 1500-byte file therefore adds 1 KB, and a 1000-byte file adds 0.
	 */
	long freedKb = 0;
	int deletedCount = 0;

	/**
	 * These are static and reassigned in onCreateOptionsMenu, so they hold the items of whichever
	 * GalleryActivity built its menu last. The tests read their visibility through the class.
	 */
	public static MenuItem deleteMenuItem,shareMenuItem;

	InterstitialAd interstitialAd;
	AdRequest adRequest;

	/**
	 * The fragments and titles live in two parallel lists filled by addFragment, so index i of
	 * each list belongs to page i.
	 */
	class GalleryPagerAdapter extends FragmentPagerAdapter {
		private final List<Fragment> fragments = new ArrayList<>();
		private final List<String> titles = new ArrayList<>();

		public GalleryPagerAdapter(FragmentManager supportFragmentManager) {
			super(supportFragmentManager);
		}

		/**
		 * FragmentPagerAdapter calls this only when its fragment manager holds no fragment for
		 * page i. After a re-creation, the fragment passed to addFragment may therefore never be
		 * attached.
		 */
		public Fragment getItem(int i) {
			return fragments.get(i);
		}

		public void addFragment(Fragment fragment, String str) {
			fragments.add(fragment);
			titles.add(str);
		}

		public int getCount() {
			return fragments.size();
		}

		public CharSequence getPageTitle(int i) {
			return titles.get(i);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int i) {
			// After a re-creation the pager hands back the fragment the system restored, not the
			// new one, so the fields follow what it shows.
			Fragment fragment = (Fragment) super.instantiateItem(container, i);
			// Page 0 is the files tab and page 1 the duplicates tab, in the order setupViewPager
			// adds them. The casts depend on that order.
			if (i == 0) {
				galleryFragment = (GalleryFragment) fragment;
			} else {
				duplicateFragment = (MediaGridFragment) fragment;
			}
			return fragment;
		}
	}

	/**
	 * Tab order is fixed here: the type's files first, duplicates second.
	 */
	private void setupViewPager(ViewPager viewPager) {
		GalleryPagerAdapter adapter = new GalleryPagerAdapter(getSupportFragmentManager());
		adapter.addFragment(galleryFragment, type);
		adapter.addFragment(duplicateFragment, getString(R.string.Duplicated));
		viewPager.setAdapter(adapter);
		// setupWithViewPager builds the tabs from getPageTitle, so the first tab is labelled with
		// the type string itself.
		tabLayout.setupWithViewPager(this.viewPager);
	}
	@Override
	public void onBackPressed() {
		// Back does not call super. The interstitial shows only if it has finished loading, and
		// the activity closes either way without waiting for the ad.
		showInterstitialAd();
		finish();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_mygallery);
		// The activity registers here and unregisters in onDestroy, so Position events sent while
		// a viewer opened from this screen is in front still reach it and update the first tab.
		EventBus.getDefault().register(this);
		// The intent must carry the "type" extra. The same string picks what both fragments load
		// and becomes the title and the first tab's label.
		type = getIntent().getExtras().getString("type");
		appName = getResources().getString(R.string.app_name);

		// These instances are used on a first start. After a re-creation, instantiateItem swaps in
		// the restored ones.
		galleryFragment = new GalleryFragment(type);
		duplicateFragment = new MediaGridFragment(type);
		tabLayout = (TabLayout) findViewById(R.id.tab_request);
		viewPager = (ViewPager) findViewById(R.id.viewpager_video);
		fab = (FloatingActionButton) findViewById(R.id.fab_delete);

		setTitle(type);
		// Any exception from the action bar call is only logged, and the up arrow is then left
		// off.
		try{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		catch (Exception e){
			e.printStackTrace();
		}
		adView = (AdView) findViewById(R.id.adView);
		AdRequest request = new AdRequest.Builder()
				.addTestDevice("5A7D3B7E406FD3CD9005DD6F31EC794F")
				.build();
		adView.loadAd(request);
		// The banner is made visible only from onAdLoaded, so a failed load leaves it as the
		// layout declares it.
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				adView.setVisibility(View.VISIBLE);
			}
		});
		// This has to run after the fragments and tabLayout are set above, because setupViewPager
		// adds those fragments and links the tabs.
		setupViewPager(viewPager);
		loadInterstitialAd();
		// The button deletes duplicates, so it shows on the duplicates tab only.
		fab.hide();
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDuplicateDialog(true);
			}
		});
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// Position 0 is the files tab; any other position is the duplicates tab. Swiping
				// the pager also selects tabs here, because the tabs are linked to it, and so does
				// setCurrentItem.
				if (tab.getPosition() == 0) {
					fab.hide();
				} else {
					fab.show();
				}
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.mygallery, menu);
		// The items are stored each time the menu is inflated, so a later inflate replaces what
		// the static fields hold.
		deleteMenuItem=menu.findItem(R.id.action_delete);
		shareMenuItem=menu.findItem(R.id.action_share);
		return true;
	}

	/**
	 * Position events from the viewers remove the file at event.position from the first tab.
	 */
	@Subscribe
	public void onDeleteEvent(Position event) {
		// EventBus's default thread mode delivers the event on the posting thread. event.position
		// indexes the first tab's current list.
		galleryFragment.removeAt(event.position);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Without this, the default bus would keep the finished activity and keep delivering
		// events to it.
		EventBus.getDefault().unregister(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up closes the screen without the interstitial that back shows.
				finish();
				break;
			case R.id.action_share:
				// On the first tab the files come from galleryFragment.selectedPaths, and on the
				// second from duplicateFragment.selectedNames. Entries equal to "null" in any case
				// are skipped below.
				List<String> paths = viewPager.getCurrentItem() == 0 ? galleryFragment.selectedPaths : duplicateFragment.selectedNames;
				boolean audio = type.equalsIgnoreCase(AppConstants.audio) || type.equalsIgnoreCase(AppConstants.voice);
				Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.Downloaded_using) + ' ' + appName + ' ' + getString(R.string.android_application));
				intent.setType(audio ? "audio/*" : "image/*");
				ArrayList<Uri> uris = new ArrayList<>();
				for (String path : paths) {
					if (!path.equalsIgnoreCase("null")) {
						uris.add(Uri.fromFile(new File(path)));
					}
				}
				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				// The send intent is wrapped in a chooser, so the intent a receiver gets sits
				// inside the chooser's EXTRA_INTENT.
				startActivity(Intent.createChooser(intent, getString(audio ? R.string.Share_audio_using : R.string.Share_images_using)));
				break;
			case R.id.action_delete:
				// The first tab deletes its selection straight away, with no confirmation. The
				// duplicates tab asks first, without removeAll, so only the selected groups are
				// affected.
				if (viewPager.getCurrentItem() == 0) {
					for (String path : galleryFragment.selectedPaths) {
						// "null" marks a slot freed by a deselection
						if (!path.equalsIgnoreCase("null")) {
							File file = new File(path);
							// only a file that was deleted counts
							long kb = file.length() / 1024;
							// The size was read before this call because File.length() returns 0
							// once the file is gone.
							if (file.delete()) {
								freedKb += kb;
								deletedCount++;
							}
						}
					}
					// reload rescans the folder so the grid drops the deleted paths. The summary
					// appears immediately, without waiting for that rescan.
					galleryFragment.reload();
					showDeletionSummary();
				} else {
					showDuplicateDialog(false);
				}
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Deletes the duplicates of every group (removeAll) or of the selected groups; with the box
	 * ticked the last copy of each group is kept.
	 */
	private void showDuplicateDialog(final boolean removeAll){
		View checkBoxView = getLayoutInflater().inflate(R.layout.dialog_duplicate,null);
		// The checkbox is read when the positive button is pressed, not when the dialog is built,
		// so the state the user leaves it in decides what is deleted.
		final CheckBox keepOneCopy = (CheckBox) checkBoxView.findViewById(R.id.check_box1);
		new AlertDialog.Builder(GalleryActivity.this)
				.setTitle(getString(R.string.Delete_Duplicates))
				.setView(checkBoxView)
				.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ArrayList<FileEntry> groups = new ArrayList<>();
						if (removeAll) {
							// With removeAll, every group in the adapter is taken. Otherwise
							// selectedPositions are indexes into the same adapter.items list.
							groups.addAll(duplicateFragment.adapter.items);
						} else {
							for (int pos : duplicateFragment.selectedPositions) {
								groups.add(duplicateFragment.adapter.items.get(pos));
							}
						}
						for (FileEntry entry : groups) {
							ArrayList<FileEntry> duplicates = entry.getFiles();
							// With the box ticked, a group of 3 copies deletes indexes 0 and 1 and
							// keeps index 2. Unticked, all 3 are deleted, so the group disappears
							// entirely.
							int len = keepOneCopy.isChecked() ? duplicates.size() - 1 : duplicates.size();
							for (int i = 0; i < len; i++) {
								File file = new File(duplicates.get(i).getPath());
								// The length is read before the delete, as on the first tab. For
								// example, two deleted 2048-byte copies add 4 KB.
								long kb = file.length() / 1024;
								if (file.delete()) {
									freedKb = freedKb + kb;
									deletedCount++;
								}
							}
						}
						// reloadMedia rebuilds the groups from disk, so groups left with a single
						// copy disappear from the grid.
						duplicateFragment.reloadMedia();
						dialog.dismiss();
						showDeletionSummary();
					}
				})
				.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();
	}

	/**
	 * Reports and then resets the running totals (kept in KB), so each delete action shows only
	 * its own count.
	 */
	private void showDeletionSummary(){
		String summary;
		// Below 1024 KB the figure is in KB; otherwise it is whole MB by integer division. So 2048
		// KB shows "2 MB" and 3000 KB also shows "2 MB".
		if (freedKb < 1024){
			summary = deletedCount + " files where deleted, you free  " + freedKb + " KB from your device.";
		}
		else {
			summary = deletedCount + " files where deleted, you free  " + (freedKb / 1024) + " MB from your device.";
		}
		new AlertDialog.Builder(this)
				.setTitle("Delete Informatiom")
				.setMessage(summary)
				.setPositiveButton("ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
		// The message string is already built, so zeroing the totals here does not change the
		// dialog that is showing.
		freedKb = 0;
		deletedCount = 0;
	}
	private void loadInterstitialAd(){
		// This runs once from onCreate. The request is kept in adRequest, and the ad is built on
		// the application context with the unit id from resources.
		adRequest = new AdRequest.Builder()
				.addTestDevice("5A7D3B7E406FD3CD9005DD6F31EC794F")
				.build();
		interstitialAd = new InterstitialAd(getApplicationContext());
		interstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_full_screen));
		interstitialAd.loadAd(adRequest);
	}
	private void showInterstitialAd(){
		// Checking isLoaded means back never waits for or retries an ad that has not arrived.
		if(interstitialAd.isLoaded()){
			interstitialAd.show();
		}
	}
}
