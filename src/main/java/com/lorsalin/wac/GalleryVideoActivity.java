/*
 * Shows two pager tabs, one for saved videos and one for groups of duplicate files, and lets the
 * user share or delete files from either. Tab 0 is backed by videoFragment and tab 1 by
 * duplicateFragment, and the toolbar actions and floating button branch on the pager's current
 * item to pick which fragment to act on. Every deletion path adds to freedKb and deletedCount and
 * then calls showDeletionSummary, which reports both totals and resets them. Banner and
 * interstitial ads are loaded in onCreate, and the interstitial is shown on back press. The
 * event-bus registration made in onCreate is undone in onDestroy.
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
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.CheckBox;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import com.lorsalin.wac.model.Index;
import com.lorsalin.wac.files.FileEntry;
import com.lorsalin.wac.download.DuplicateFragment;
import com.lorsalin.wac.download.VideoDownloadFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The animation callbacks below are empty, so implementing the listener adds no behaviour.
 */
public class GalleryVideoActivity extends AppCompatActivity implements Animation.AnimationListener{

	private AdView adView ;
	VideoDownloadFragment videoFragment;
	DuplicateFragment duplicateFragment;
	String appName;

	Toolbar toolbar;
	TabLayout tabLayout;
	ViewPager viewPager;
	FloatingActionButton fab;
	String type = "";

	/**
	 * Shared by all deletion paths and zeroed only by showDeletionSummary, so each summary covers
	 * just the deletions since the previous summary.
	 */
	long freedKb = 0;
	int deletedCount = 0;
	
	/**
	 * Static, so they hold the items of the most recently inflated menu and stay null until
	 * onCreateOptionsMenu runs.
	 */
	public static MenuItem deleteMenuItem,shareMenuItem;

	InterstitialAd interstitialAd;
	AdRequest adRequest;

	/**
	 * Keeps fragments and titles in two parallel lists filled together by addFragment, so index i
	 * in both refers to the same page and getCount follows the fragment list.
	 */
	class GalleryPagerAdapter extends FragmentPagerAdapter {
		private final List<Fragment> fragments = new ArrayList<>();
		private final List<String> titles = new ArrayList<>();

		public GalleryPagerAdapter(FragmentManager supportFragmentManager) {
			super(supportFragmentManager);
		}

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
			// Works only with the two pages added in setupViewPager: position 0 must be a
			// VideoDownloadFragment and every other position is cast to DuplicateFragment.
			if (i == 0) {
				videoFragment = (VideoDownloadFragment) fragment;
			} else {
				duplicateFragment = (DuplicateFragment) fragment;
			}
			return fragment;
		}
	}

	/**
	 * The order of addFragment fixes the tab positions, video at 0 and duplicates at 1, which
	 * every getCurrentItem check in this class relies on; tabs are linked after setAdapter so they
	 * take their titles from getPageTitle.
	 */
	private void setupViewPager(ViewPager viewPager) {
		GalleryPagerAdapter adapter = new GalleryPagerAdapter(getSupportFragmentManager());
		adapter.addFragment(videoFragment, getString(R.string.video));
		adapter.addFragment(duplicateFragment, getString(R.string.Duplicated));
		viewPager.setAdapter(adapter);
		tabLayout.setupWithViewPager(this.viewPager);
	}
	@Override
	public void onBackPressed() {
		showInterstitialAd();
		finish();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_mygallery);
		// Paired with the unregister in onDestroy.
		EventBus.getDefault().register(this);
		// The launching intent must carry extras; the "type" value is handed to both fragments and
		// later used as the title.
		type = getIntent().getExtras().getString("type");
		appName = getResources().getString(R.string.app_name);

		// After a re-creation, instantiateItem swaps these references for the fragments the system
		// restored.
		videoFragment = new VideoDownloadFragment(type);
		duplicateFragment = new DuplicateFragment(type);
		tabLayout = (TabLayout) findViewById(R.id.tab_request);
		viewPager =   (ViewPager) findViewById(R.id.viewpager_video);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		fab = (FloatingActionButton) findViewById(R.id.fab_delete);

		setTitle(getString(R.string.whatsapp_Videos));
		// When the theme provides no action bar the call fails, and the exception is only printed
		// so setup continues.
		try{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		catch (Exception e){
			e.printStackTrace();
		}
		//Ad View
		adView = (AdView) findViewById(R.id.adView);
		AdRequest request = new AdRequest.Builder()
				.addTestDevice("5A7D3B7E406FD3CD9005DD6F31EC794F")
				.build();
		adView.loadAd(request);
		// Show the banner once an ad has loaded
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				adView.setVisibility(View.VISIBLE);
			}
		});
		// Needs the tab layout, the pager and both fragments, so it must run after the lookups
		// above.
		setupViewPager(viewPager);
		loadInterstitialAd();
				// Hidden at start because the pager opens on tab 0, and only the duplicates tab
				// shows the button; the next line replaces the title set earlier with the type.
				fab.hide();
				setTitle(type);
				fab.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// On the video tab the button deletes every video after confirmation; on
						// the duplicates tab it opens the duplicate dialog over all groups.
						if(viewPager.getCurrentItem() == 0){
							showDeleteAllDialog();
						}
						else if(viewPager.getCurrentItem() == 1){
							showDuplicateDialog(true);
						}
					}
				});
				// All three callbacks apply the same rule to the tab they receive, hiding on
				// position 0 and showing otherwise, so the button ends in whatever state the last
				// callback set.
				tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
					@Override
					public void onTabSelected(TabLayout.Tab tab) {
						if (tab.getPosition() == 0) {
							fab.hide();
						} else {
							fab.show();
						}
					}

					@Override
					public void onTabUnselected(TabLayout.Tab tab) {
						if (tab.getPosition() == 0) {
							fab.hide();
						} else {
							fab.show();
						}
					}

					@Override
					public void onTabReselected(TabLayout.Tab tab) {
						if (tab.getPosition() == 0) {
							fab.hide();
						} else {
							fab.show();
						}
					}
				});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.mygallery, menu);
		deleteMenuItem=menu.findItem(R.id.action_delete);
		shareMenuItem=menu.findItem(R.id.action_share);
		return true;
	}


	@Subscribe
	public void onDeleteVideoEvent(Index event) {
		videoFragment.removeVideo(event.value);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Every case, including home, still falls through to the superclass call at the end.
		switch (id) {
			case android.R.id.home:
			{
				finish();
				break;
			}
			case R.id.action_share:
			{
				// Video shares go out as video/mp4 with the read-permission flag, while the
				// duplicates tab shares as image/jpeg without that flag.
				if (this.viewPager.getCurrentItem() == 0) {
					Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
					intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.Downloaded_using) + ' ' + appName + ' '+getString(R.string.android_application));
					intent.setType("video/mp4");

					ArrayList<Uri> uris = new ArrayList<>();
					for (int i = 0; i < this.videoFragment.selectedPaths.size(); i++) {
						// "null" marks a slot freed by a deselection
						if (!videoFragment.selectedPaths.get(i).equalsIgnoreCase("null"))
							uris.add(Uri.fromFile(new File(this.videoFragment.selectedPaths.get(i))));
					}
					intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					startActivity(Intent.createChooser(intent,getString(R.string.Share_videos_using)));
				} else if (this.viewPager.getCurrentItem() == 1) {
					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
					sendIntent.putExtra(Intent.EXTRA_TEXT,  getString(R.string.Downloaded_using) + ' ' + appName + ' '+getString(R.string.android_application));
					sendIntent.setType("image/jpeg");

					ArrayList<Uri> uris = new ArrayList<>();
					for (String selectedPath : this.duplicateFragment.selectedPaths) {
						if (!selectedPath.equalsIgnoreCase("null"))
							uris.add(Uri.fromFile(new File(selectedPath)));
					}
					sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
					startActivity(Intent.createChooser(sendIntent, getString(R.string.Share_images_using)));
				}
				break;
			}
			case R.id.action_delete:
				// On the video tab the selected files are deleted at once with no confirmation; on
				// the duplicates tab the dialog is limited to the selected groups.
				if (viewPager.getCurrentItem() == 0) {
						Log.i("images", "" + videoFragment.selectedPaths);
						for (int i = 0; i < videoFragment.selectedPaths.size(); i++) {
							if (!videoFragment.selectedPaths.get(i).equalsIgnoreCase("null")) {
								File file = new File(videoFragment.selectedPaths.get(i));
								// Only a file that was deleted counts, with the size it had.
								long kb = file.length() / 1024;
								if (file.delete()) {
									freedKb += kb;
									deletedCount++;
								}
							}
						}
					videoFragment.reloadVideos();
					showDeletionSummary();
				}
				else if(this.viewPager.getCurrentItem() == 1){
					showDuplicateDialog(false);
				}
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
	}



	@Override
	public void onAnimationStart(Animation animation) {

	}

	@Override
	public void onAnimationEnd(Animation animation) {

	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}
	/**
	 * With removeAll true every group in the adapter is processed, otherwise only the groups at
	 * selectedPositions. For a group of three copies, a checked box deletes the first two and
	 * keeps the third; an unchecked box deletes all three.
	 */
	private void showDuplicateDialog(final boolean removeAll){
		LayoutInflater inflater = this.getLayoutInflater();
		View checkBoxView = inflater.inflate(R.layout.dialog_duplicate,null);
		final CheckBox keepOneCopy = (CheckBox) checkBoxView.findViewById(R.id.check_box1);
		new AlertDialog.Builder(GalleryVideoActivity.this)
				.setTitle(getString(R.string.Delete_Duplicates))
				.setView(checkBoxView)
				.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ArrayList<FileEntry> currentList ;
						if (removeAll){
							// Copied, so the loop below walks a fixed list even though
							// reloadDuplicates runs afterwards.
							currentList = new ArrayList<>(duplicateFragment.adapter.items);
						}
						else {
							ArrayList<FileEntry> list = new ArrayList<>();
							for (int i = 0 ;i < duplicateFragment.selectedPositions.size() ; i ++){
								int pos = duplicateFragment.selectedPositions.get(i);
								list.add(duplicateFragment.adapter.items.get(pos));
							}
							currentList = new ArrayList<>(list);
						}
						int len ;
						for (FileEntry entry: currentList) {
							// Read at click time, so the box state when Delete is pressed decides
							// for every group.
							boolean keepLast = keepOneCopy.isChecked();
							ArrayList<FileEntry> duplicates = entry.getFiles();
							// When checked, the last copy of each duplicate group is kept
							if (keepLast){
								len = duplicates.size() - 1 ;
							}
							else {
								len = duplicates.size();
							}
							for (int i = 0 ; i < len; i ++){
								File file = new File(duplicates.get(i).getPath());
								// Files already gone, or that could not be deleted, add to neither
								// the count nor the freed size.
								// freedKb is a running total in kilobytes: each
								// file adds length/1024, so a 1500-byte file adds 1 and
								// anything under 1024 bytes adds 0.
								long kb = file.length() / 1024;
								if (file.delete()){
									freedKb = freedKb + kb;
									deletedCount ++;
								}
							}
						}
						// The list is reloaded before the summary so the tab no longer shows
						// deleted files.
						duplicateFragment.reloadDuplicates();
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
	 * Confirms, then deletes every entry in videoFragment.videos regardless of selection.
	 */
	private void showDeleteAllDialog(){
		new AlertDialog.Builder(GalleryVideoActivity.this)
				.setTitle("Delete All Video")
				.setMessage("Do you want to delete All Video Entry ?")
				.setPositiveButton(getString(R.string.Delete), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The whole video list is deleted, not just the selection; missing files,
						// and those that could not be deleted, are not counted.
						for (int i = 0; i < videoFragment.videos.size(); i++) {
							File file = new File(videoFragment.videos.get(i).getPath());
							long kb = file.length() / 1024;
							if (file.delete()) {
								freedKb = freedKb + kb;
								deletedCount ++;
							}
						}
						videoFragment.reloadVideos();
						showDeletionSummary();
					}
				})
				.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}
	private void showDeletionSummary(){
		String summary = "";
		// Below 1024 KB the total is shown in KB, otherwise in whole MB by integer division, so
		// 2500 KB shows as 2 MB.
		if (freedKb < 1024){
			summary = deletedCount + " files where deleted, you free  " + freedKb + " KB from your device.";
		}
		else {
			long freeMB = freedKb / 1024;
			summary = deletedCount + " files where deleted, you free  " + freeMB + " MB from your device.";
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
		// Reset after the dialog is built, since it already holds the text, so the next deletion
		// starts counting from zero.
		freedKb = 0;
		deletedCount = 0;
	}
	/**
	 * Each call builds a fresh request and ad object, with the ad unit id read from resources.
	 */
	private void loadInterstitialAd(){
		adRequest = new AdRequest.Builder()
				.addTestDevice("5A7D3B7E406FD3CD9005DD6F31EC794F")
				.build();
		interstitialAd = new InterstitialAd(getApplicationContext());
		interstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_full_screen));
		interstitialAd.loadAd(adRequest);
	}
	private void showInterstitialAd(){
		// If the ad has not loaded yet nothing is shown and no retry is made.
		if(interstitialAd.isLoaded()){
			interstitialAd.show();
		}
	}
}
