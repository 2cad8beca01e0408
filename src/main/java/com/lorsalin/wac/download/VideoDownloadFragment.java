/*
 * Shows the video or animated-GIF files of one fixed folder under external storage as a grid, with
 * pull-to-refresh and a multi-selection mode. The one-argument constructor picks rootPath and
 * mediaType, and onSaveInstanceState and onCreate carry them across re-creation; onCreateView then
 * runs initViews, which starts a ScanTask. The task scans the folder off the main thread with
 * scanVideos and sorts the files newest first. Back on the main thread it stores the result in
 * videos and rebuilds the adapter through refreshVideoList. A tap either toggles selection, which
 * is kept jointly in selectedPaths, selectedEntries, selectedCount and GalleryVideoActivity's
 * static menu items, or opens ShowVideo with the whole list.
 */
package com.lorsalin.wac.download;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.lorsalin.wac.GalleryVideoActivity;
import com.lorsalin.wac.R;
import com.lorsalin.wac.ShowVideo;
import com.lorsalin.wac.files.FileEntry;
import com.lorsalin.wac.files.FileList;
import com.lorsalin.wac.gallery.MediaEntry;
import com.lorsalin.wac.helper.AppConstants;
import com.lorsalin.wac.helper.ThumbnailHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Lint is silenced for the one-argument constructor below, which the system never calls when it
 * re-creates the fragment.
 */
@SuppressLint("ValidFragment")
public class VideoDownloadFragment extends Fragment implements VideoAdapter.VideoHolder.VideoItemClickListener{
    View rootView;
    SwipeRefreshLayout swipeRefreshLayout;
    RecyclerView videoRecyclerView;
    /**
     * Scan result, newest first. ShowVideo receives it whole and a click position indexes it,
     * which matches the grid because the adapter models are built from it in the same order.
     */
    public ArrayList<FileEntry> videos;
    /**
     * Adapter position of the last click. updateSelection toggles this row, so it must be set
     * before that call.
     */
    int clickedPosition;
    String currentPath,lastSelectedPath;
    int actionType;
    /**
     * Selected paths in selection order. A deselected slot is overwritten with the literal string
     * "null" instead of being removed, so the other stored positions stay valid; the next
     * selection fills the first such slot.
     */
    public ArrayList<String> selectedPaths = new ArrayList<String>();
    /**
     * Count of real, non-placeholder entries in selectedPaths.
     */
    int selectedCount;
    private int selectedPosition;
    VideoAdapter adapter;
    String appName;
    RelativeLayout mainLayout;
    RelativeLayout noVideoLayout;

    /**
     * Links each selected item's path to its 1-based slot in selectedPaths, so a deselect can find
     * which slot to blank. Created in initViews.
     */
    ArrayList<SelectedVideo> selectedEntries;
    ArrayList<String> videoPaths = new ArrayList<>();
    ArrayList<String> videoTitles = new ArrayList<>();
    /**
     * When true, taps toggle selection instead of opening the player. A long press turns it on,
     * and updateSelection turns it off when the count reaches zero.
     */
    public Boolean selectionMode = false;
    String rootPath = "";

    /**
     * Passed on as the type for each scanned file's stamp: 2 for the video folder, 3 for the GIF
     * folder, 0 otherwise.
     */
    int mediaType = 0;

    class SelectedVideo{
        String path;
        int position;

        public SelectedVideo(String path, int position) {
            this.path = path;
            this.position = position;
        }
    }

    public VideoDownloadFragment(){
        // Used by the system when it re-creates the fragment; onCreate takes back the saved folder
        // and media type.
    }

    @SuppressLint("ValidFragment")
    public VideoDownloadFragment(String s){

        // Matching ignores case; any other string leaves rootPath empty and mediaType 0.
        if(s.equalsIgnoreCase(AppConstants.videos)){
            rootPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/WhatsApp/Media/WhatsApp Video";
            mediaType = 2;
        }else if(s.equalsIgnoreCase(AppConstants.animatedGif)){

            rootPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/WhatsApp/Media/WhatsApp Animated Gifs";
            mediaType = 3;
        }

    }

    /**
     * Builds the flags in fixed r, w, x order. For example, a file that is readable and writable
     * but not executable gives "rw", and a file with no access gives an empty string.
     */
    public static String getPermissions(File f) {
        String permissions = "";
        if (f.canRead()) {
            permissions += "r";
        }
        if (f.canWrite()) {
            permissions += "w";
        }
        if (f.canExecute()) {
            permissions += "x";
        }
        return permissions;
    }

    /**
     * Descends only one level of subfolders, because the recursive call passes false for recursive
     * and getHidden. Folders found deeper come back as plain entries with isDirectory set.
     */
    public static ArrayList<FileEntry> scanVideos(String path, int type, boolean recursive, boolean getHidden, boolean findThumb) {
        ArrayList<FileEntry> videos = new ArrayList<FileEntry>();
        File folder = new File(path);
        try {
            if(folder.exists()){
                // listFiles returns null when the path is not a readable directory; the resulting
                // exception is caught below and an empty list comes back.
                for(File file : folder.listFiles()){
                    if (file.isDirectory() && !file.isHidden() && recursive) {
                        videos.addAll(scanVideos(file.getPath(), type, false, false, findThumb));
                    } else if (!file.getName().startsWith(".")) {
                        FileEntry video = new FileEntry(file.getName(), file.getPath(),
                                getPermissions(file), file.lastModified(), file.isDirectory(), findThumb);
                        // ScanTask passes false, so its scans take the else branch and record only
                        // the file length and type in the stamp.
                        if (findThumb) {
                            video.setStamp(ThumbnailHelper.extract(file, type));
                        } else {
                            video.setStamp(new FileList.FileStamp(0, 0, file.length(), type));
                        }
                        video.setByStamp(findThumb);
                        video.addFile(video);
                        if (!file.isHidden() || getHidden) {
                            videos.add(video);
                        }
                    }

                }

            }
        } catch (Exception e) {
            // Any failure ends the scan, but the files gathered so far are still returned.
            e.printStackTrace();

        }

        return videos;
    }

    /**
     * Type 1 adds a path and type 0 removes one; either way the adapter row at clickedPosition is
     * toggled first. Trace: selecting A then B gives [A, B] with entries (A,1) and (B,2).
     * Deselecting A gives ["null", B]. Selecting C then fills slot 0, giving [C, B] and the entry
     * (C,1).
     */
    private void updateSelection(String path, int type) {
        adapter.toggleSelection(clickedPosition);
        if (type == 1) {
            boolean freeSpaceFound = false;
            int position = 0;
            for (int i = 0; i < selectedPaths.size(); i++) {
                // Finds the first placeholder; its 1-based index becomes the new entry's position.
                if (selectedPaths.get(i).equalsIgnoreCase("null")) {
                    freeSpaceFound = true;
                    position = i;
                    break;
                }
            }
            if (freeSpaceFound == true) {
                selectedPaths.remove("null");
                selectedPaths.add(position, path);
                position += 1;
                selectedCount += 1;
            } else {
                selectedPaths.add(path);
                selectedCount += 1;
                // With no gap the new path is appended last, so its 1-based position equals the
                // new count.
                position = selectedCount;
            }
            // Records currentPath rather than path; startSelection passes the same value for both.
            selectedEntries.add(new SelectedVideo(currentPath, position));
        } else if (type == 0) {
            // path is only the fallback to remove when currentPath has no recorded entry; callers
            // pass the path at index selectedCount-1.
            String entry = path;
            for (int i = 0; i < selectedEntries.size(); i++) {
                if (currentPath.equalsIgnoreCase(selectedEntries.get(i).path)) {
                    selectedPosition = selectedEntries.get(i).position;
                    entry = selectedPaths.get(selectedPosition - 1);
                    selectedEntries.remove(i);
                    break;
                }
            }
            selectedCount -= 1;
            selectedPaths.remove(entry);
            // Refills the freed slot with the placeholder so the positions stored for the other
            // entries still point at their paths.
            selectedPaths.add(selectedPosition - 1, "null");
        }
        // At zero the list is cleared, which also drops every placeholder, and the activity's
        // shared menu items are hidden.
        if (selectedCount == 0) {
            GalleryVideoActivity.deleteMenuItem.setVisible(false);
            GalleryVideoActivity.shareMenuItem.setVisible(false);
            selectedPaths.clear();
            selectionMode = false;
        } else {
            GalleryVideoActivity.deleteMenuItem.setVisible(true);
            GalleryVideoActivity.shareMenuItem.setVisible(true);
        }

    }

    /**
     * Looks up the MediaStore video row whose DATA column equals the absolute path; if none exists
     * but the file is on disk, a new row is inserted for it. Returns null when neither applies.
     */
    private Uri findMediaUri(File file) {
        String path = file.getAbsolutePath();
        Uri uri = null;
        // The Images column constants resolve to the same _id and _data column names the video
        // table uses.
        Cursor cursor = getActivity().getContentResolver()
                .query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Images.Media._ID},
                        MediaStore.Images.Media.DATA + "=? ",
                        new String[]{path}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor
                    .getColumnIndex(MediaStore.MediaColumns._ID));
            uri = Uri.withAppendedPath(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "" + id);
        } else if (file.exists()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, path);
            uri = getActivity().getContentResolver().insert(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        }
        // Closed after both branches, since the insert branch can run while the cursor is open but
        // empty.
        if (cursor != null) {
            cursor.close();
        }
        return uri;
    }

    private void initViews(){
        appName = getResources().getString(R.string.app_name);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        mainLayout = (RelativeLayout)rootView.findViewById(R.id.rel_main);
        videoRecyclerView = (RecyclerView)rootView.findViewById(R.id.my_recycler_view_allvideos);
        noVideoLayout = (RelativeLayout)rootView.findViewById(R.id.lyout_novideo);
        selectedEntries = new ArrayList<SelectedVideo>();
        videoRecyclerView.setHasFixedSize(true);


        // The column count needs the measured width, which is known only after layout. The
        // listener removes itself, so it runs once.
        videoRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            // removeOnGlobalLayoutListener needs API level 16, hence this suppression.
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                videoRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int viewWidth = videoRecyclerView.getMeasuredWidth();
                float cellWidth = getResources().getDimension(R.dimen.column_width_category);
                // Float division, then floor. For example, a 1080 px width with 300 px cells gives
                // 3.6, so 3 columns. A view narrower than one cell gives 0, which falls back to 3.
                int noOfColumns = (int) Math.floor(viewWidth / cellWidth);
                if(noOfColumns== 0){
                    videoRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
                }

                else{
                    videoRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), noOfColumns));
                }

            }
        });

        // The first scan starts as soon as the views are bound.
        loadVideos();
    }

    private void loadVideos(){
        // The scan runs asynchronously; the list is replaced only when it finishes, in
        // onScanFinished.
        ScanTask scanTask = new ScanTask(rootPath, mediaType);
        scanTask.execute(new String[0]);
        // Turns the spinner on through the view's message queue, as onPreExecute also does.
        swipeRefreshLayout.postDelayed(new EnableRefreshRunnable(), 10);
        swipeRefreshLayout.setOnRefreshListener(new RefreshListener());
        // selectedCount and selectedEntries are not reset here; refreshVideoList resets them when
        // the scan ends.
        selectedPaths.clear();
        selectionMode = false;

    }
    class EnableRefreshRunnable implements Runnable{

        @Override
        public void run() {
            swipeRefreshLayout.setRefreshing(true);
            swipeRefreshLayout.setEnabled(true);
        }
    }
    /**
     * Rebuilds everything from videos. All selection state is reset and the menu items hidden, so
     * any scan or removal discards the current selection. Paths and titles are copied into
     * parallel lists that buildVideoModels reads by the same index.
     */
    private void refreshVideoList(){
        videoPaths.clear();
        videoTitles.clear();
        GalleryVideoActivity.deleteMenuItem.setVisible(false);
        GalleryVideoActivity.shareMenuItem.setVisible(false);
        selectedPaths.clear();
        selectedCount = 0;
        selectedEntries.clear();
        selectionMode = false;
        for (int i=0; i<videos.size();i++){
            videoPaths.add(videos.get(i).getPath());
            videoTitles.add(videos.get(i).getName());
        }
        if(videoPaths.size() == 0){
            noVideoLayout.setVisibility(View.VISIBLE);
            videoRecyclerView.setVisibility(View.GONE);

        }
        else{
            noVideoLayout.setVisibility(View.GONE);
            videoRecyclerView.setVisibility(View.VISIBLE);
        }
        // The adapter is replaced on every rebuild rather than updated.
        adapter = new VideoAdapter(getActivity(), buildVideoModels(), this);
        videoRecyclerView.setAdapter(adapter);
        adapter.setSelectionMode(true);

    }

    private void startSelection(int position) {
        // Parsing as a URI keeps only the path component; a plain absolute file path comes back as
        // it was.
        currentPath = Uri.parse(adapter.getItems().get(position).getPath()).getPath();
        actionType = 1;

        // Looks up or creates the file's MediaStore video row before the path joins the selection.
        findMediaUri(new File(currentPath));

        updateSelection(currentPath, 1);

    }

    /**
     * Pairs videoPaths and videoTitles by index, so both must have the same length, which
     * refreshVideoList ensures by filling them together.
     */
    private ArrayList<MediaEntry> buildVideoModels()
    {
        ArrayList<MediaEntry> gridVideos = new ArrayList<MediaEntry>();
        for(int i=0;i<videoTitles.size();i++)
        {
            MediaEntry media = new MediaEntry();
            media.setPath(videoPaths.get(i));
            media.setName(videoTitles.get(i));
            gridVideos.add(media);

        }
        return gridVideos;
    }


    class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {

        @Override
        public void onRefresh() {
            // Each pull starts a new scan; the selection is reset only once that scan finishes.
            ScanTask scanTask = new ScanTask(rootPath, mediaType);
            scanTask.execute(new String[0]);
        }
    }

    class StopRefreshRunnable implements Runnable {

        @Override
        public void run() {
            // Posted after the rebuild to hide the spinner and turn the adapter's selection mode
            // back on. StartRefreshRunnable switches that mode off while a scan runs.
            swipeRefreshLayout.setRefreshing(false);
            swipeRefreshLayout.setEnabled(true);
            swipeRefreshLayout.setClickable(true);

            if (adapter != null) {
                adapter.setSelectionMode(true);
            }
        }

    }

    class StartRefreshRunnable implements Runnable {

        @Override
        public void run() {
            swipeRefreshLayout.setClickable(true);
            swipeRefreshLayout.setRefreshing(true);
            if (adapter != null) {
                adapter.setSelectionMode(false);
            }
        }
    }

    @Override
    public void onItemClick(int p) {
        // Outside selection mode, a tap opens ShowVideo with the full list and the tapped index.
        if (selectionMode) {
            clickedPosition = p;
            if (adapter.isSelected(p)) {
                actionType = 0;
                // The path at index selectedCount-1 is only a fallback for updateSelection;
                // currentPath decides what is actually removed.
                lastSelectedPath= selectedPaths.get(selectedCount-1);
                currentPath = Uri.parse(adapter.getItems().get(p).getPath()).getPath();
                updateSelection(lastSelectedPath, actionType);
            } else {
                startSelection(p);
            }
        } else{
            Intent i=new Intent(getActivity(),ShowVideo.class);
            i.putExtra("list",videos);
            i.putExtra("pos", p);
            startActivity(i);
        }


    }

    /**
     * Carries the scanned list from doInBackground to onPostExecute.
     */
    class ScanResult {
        ArrayList<FileEntry> videos;

    }

    class ModifiedTimeComparator implements Comparator {

        /**
         * Orders by date, newest first. With dates 100 and 200, f1=100 gives 1, so the entry dated
         * 200 sorts first.
         */
        public int compareModified(FileEntry f1, FileEntry f2) {
            if (f2.getDate() < f1.getDate()) {
                return -1;
            } else if (f2.getDate() == f1.getDate()) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareModified((FileEntry) lhs, (FileEntry) rhs);
        }
    }

    /**
     * Sorts the given list in place and returns that same list, holding the lock of the list
     * itself.
     */
    ArrayList<FileEntry> sortByModified(ArrayList<FileEntry> videos) {
        synchronized (videos) {
            Collections.sort(videos, new ModifiedTimeComparator());
        }
        return videos;
    }

    public class ScanTask extends AsyncTask<String, Void, ScanResult> {

        String path;
        int type;

        public ScanTask(String path, int type) {
            this.path = path;
            this.type = type;
        }

        /**
         * Runs on the worker thread. It scans one folder level deep with getHidden set and without
         * thumbnail extraction, then sorts newest first.
         */
        protected ScanResult scanInBackground(String... params) {
            ArrayList<FileEntry> videos=scanVideos(path,type, true, true,false);
            sortByModified(videos);

            ScanResult result = new ScanResult();
            result.videos = videos;
            return result;

        }

        /**
         * Runs on the main thread, so it may replace videos and touch views. The previous list is
         * dropped and all selection state is reset.
         */
        protected void onScanFinished(ScanResult result) {
            super.onPostExecute(result);
            videos = result.videos;
            refreshVideoList();
            swipeRefreshLayout.post(new StopRefreshRunnable());
        }

        @Override
        protected ScanResult doInBackground(String... params) {
            // loadVideos and the refresh listener always pass an empty String array.
            return scanInBackground(params);
        }

        @Override
        protected void onPostExecute(ScanResult result) {
            onScanFinished(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the spinner and pauses the adapter's selection mode once the posted runnable
            // runs.
            swipeRefreshLayout.postDelayed(new StartRefreshRunnable(), 10);
        }
    }

    /**
     * Public entry point for the activity. Like the initial load, it clears selectedPaths and
     * leaves selection mode before scanning.
     */
    public void reloadVideos(){
        loadVideos();
    }

    /**
     * A long press toggles the row like a tap in selection mode, then forces selectionMode on even
     * when the toggle left nothing selected. Returning true consumes the event.
     */
    @Override
    public boolean onItemLongClick(int p) {
        clickedPosition = p;
        if (adapter.isSelected(p)) {
            actionType = 0;
            lastSelectedPath = selectedPaths.get(selectedCount - 1);
            currentPath = Uri.parse(adapter.getItems().get(p).getPath()).getPath();
            updateSelection(lastSelectedPath, actionType);
        } else {
            startSelection(p);


        }
        selectionMode = true;
        return true;
    }


    /**
     * position indexes videos. The rebuild that follows resets all selection state and the grid;
     * the file on disk is not touched here.
     */
    public void removeVideo(int position){
        videos.remove(position);
        refreshVideoList();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores what the one-argument constructor set. Without it, a re-created fragment would
        // scan an empty path with type 0.
        if (savedInstanceState != null) {
            rootPath = savedInstanceState.getString("rootPath");
            mediaType = savedInstanceState.getInt("mediaType");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreate.
        outState.putString("rootPath", rootPath);
        outState.putInt("mediaType", mediaType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every new view runs initViews, which starts a fresh scan.
        rootView = inflater.inflate(R.layout.video_download, container, false);
        initViews();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
