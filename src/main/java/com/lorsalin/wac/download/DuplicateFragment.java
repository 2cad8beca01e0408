/*
 * Finds groups of duplicate media files in one fixed folder under external storage and shows the
 * head of each group in a grid. A tap either opens the file in a video viewer or, once a long
 * press has started selection, toggles the item. On view creation initViews sizes the grid and
 * starts a ScanTask, whose worker thread runs scanFolder and findDuplicates and whose main-thread
 * step installs a fresh ImageAdapter over the groups. Selection is kept in step across the
 * adapter's selected set and the fields selectedPaths, selectedPositions, pathEntries and
 * selectedCount, which updateSelection and reloadDuplicates change together. Callers set
 * selectedPosition before updateSelection runs, because that method toggles the adapter at that
 * position.
 */
package com.lorsalin.wac.download;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lorsalin.wac.GalleryVideoActivity;
import com.lorsalin.wac.R;
import com.lorsalin.wac.helper.AppConstants;
import com.lorsalin.wac.helper.ThumbnailHelper;
import com.lorsalin.wac.files.FileEntry;
import com.lorsalin.wac.files.FileList;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;

@SuppressLint("ValidFragment")
public class DuplicateFragment extends Fragment implements ImageAdapter.ImageHolder.ImageItemClickListener {
    public ImageAdapter adapter;
    /**
     * Becomes true on a long press; while true, taps select or deselect items instead of opening
     * them.
     */
    public Boolean selectionActive = false;
    /**
     * Selected paths in slot order. A deselected slot is filled with the literal string "null" so
     * later slots keep their indexes, and a new selection reuses the first such slot.
     */
    public ArrayList<String> selectedPaths = new ArrayList<>();
    /**
     * Adapter positions in the order they were selected; deselectItem removes one entry per
     * deselection.
     */
    public ArrayList<Integer> selectedPositions = new ArrayList<>();
    /**
     * Empty until the String constructor or onCreate sets it; an empty path does not exist, so
     * scanFolder returns no entries for it.
     */
    String folderPath = "";
    /**
     * Passed to the scan as the stamp type: 2 for videos, 3 for animated GIFs, and 0 when the type
     * matches neither.
     */
    int mediaType = 0;
    RecyclerView recyclerView;
    SwipeRefreshLayout swipeRefresh;
    RelativeLayout mainLayout;
    String currentPath, selectedPath;
    /**
     * Number of real, non-"null" paths in selectedPaths; reaching zero ends selection mode.
     */
    int selectedCount;
    int mode, selectedPosition;
    /**
     * Links each selected path to its 1-based slot in selectedPaths, so a later deselection can
     * find and blank that slot.
     */
    ArrayList<PathEntry> pathEntries;
    /**
     * 1-based slot found by the most recent deselection in updateSelection.
     */
    private int lastIndex;

    public DuplicateFragment() {
        // Used by the system when it re-creates the fragment; onCreate takes back the saved
        // folder and media type.
    }

    @SuppressLint("ValidFragment")
    public DuplicateFragment(String type) {
        if (type.equalsIgnoreCase(AppConstants.videos)) {
            folderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Video";
            mediaType = 2;
        } else if (type.equalsIgnoreCase(AppConstants.animatedGif)) {
            folderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Animated Gifs";
            mediaType = 3;
        }
    }

    /**
     * Returns a string containing the file permissions (r, w, x) the
     * current user has on the file
     *
     * @param file - File to check permissions of
     * @return string containing user permissions on the current file
     */
    public static String permissionsOf(File file) {
        // Letters are appended in r, w, x order, so a readable, writable, non-executable file
        // gives "rw" and an inaccessible one gives "".
        String permissions = "";

        if (file.canRead()) {
            permissions = permissions + "r";
        }

        if (file.canWrite()) {
            permissions = permissions + "w";
        }

        if (file.canExecute()) {
            permissions = permissions + "x";
        }

        return permissions;
    }

    /**
     * Gets ArrayList of files contained in a folder. includeHidden is used
     * to include or exclude hidden files in the ArrayList.
     *
     * @param filePath      - Path to the folder
     * @param type          - Media type passed on to each entry's stamp
     * @param recursive     - Scan visible subfolders too? Yes = true
     * @param includeHidden - Show hidden files? Yes = true
     * @param thumbnail     - Compute each entry's stamp with ThumbnailHelper? Yes = true
     * @return ArrayList of FileEntry objects representing files within the path
     */
    public static ArrayList<FileEntry> scanFolder(String filePath, int type,boolean recursive,
                                                  boolean includeHidden, boolean thumbnail) {
        File filesList = new File(filePath);
        ArrayList<FileEntry> files = new ArrayList<FileEntry>();
        try {
            if (filesList.exists()) {
                // listFiles returns null for a path that is not a readable directory; the
                // exception this causes is caught below, and the entries gathered so far are
                // returned.
                for (File fl : filesList.listFiles()) {
                    // Recurse into visible subfolders when requested
                    if (fl.isDirectory() && !fl.isHidden() && recursive) {
                        // Recursion passes recursive=false, so only one level of subfolders is scanned
                        // and hidden files are dropped there.
                        files.addAll(scanFolder(fl.getPath(), type,false, false, thumbnail));
                    } else {
                        // Dot-prefixed names are skipped here, before the includeHidden check
                        // below is reached.
                        if (fl.getName().startsWith(".")) {
                            continue;
                        }
                        FileEntry fe = new FileEntry(fl.getName(), fl.getPath(),
                                permissionsOf(fl), fl.lastModified(),
                                fl.isDirectory(), thumbnail);

                        // The stamp is what findDuplicates compares. With thumbnail true it comes
                        // from ThumbnailHelper.extract; otherwise it holds only the byte length
                        // and the type.
                        if (thumbnail) {
                            fe.setStamp(ThumbnailHelper.extract(fl, type));
                        } else {
                            fe.setStamp(new FileList.FileStamp(0, 0, fl.length(), type));
                        }
                        fe.setByStamp(thumbnail);
                        // The entry adds itself to its own file list, so a group head counts
                        // itself and a group of one has size 1.
                        fe.addFile(fe);

                        // Skip hidden files unless includeHidden is true
                        if (!fl.isHidden() || includeHidden) {
                            files.add(fe);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A failure part way through is logged, and the partial list is returned rather than
            // thrown.
            e.printStackTrace();
        }

        return files;
    }

    /**
     * Groups equal entries (equal stamps) and keeps the first entry seen of each as the group
     * head. Only groups with more than one member are returned, in order of first appearance.
     */
    public static ArrayList<FileEntry> findDuplicates(ArrayList<FileEntry> images) {
        // Keys are matched through FileEntry's equals and hashCode, and LinkedHashMap keeps
        // first-seen order. For example, stamps A, B, A give A with two files and B with one, and
        // only A is returned.
        LinkedHashMap<FileEntry, FileEntry> hashes = new LinkedHashMap<>();
        ArrayList<FileEntry> duplicates = new ArrayList<>();
        for (FileEntry img : images) {
            if (hashes.containsKey(img)) {
                hashes.get(img).addFile(img);
            } else {
                hashes.put(img, img);
            }
        }

        for (FileEntry hash : hashes.keySet()) {
            if (hashes.get(hash).getFiles().size() > 1) {
                duplicates.add(hashes.get(hash));
            }
        }

        return duplicates;
    }

    private void initViews(View v) {
        // Called from onCreateView, so the views found here belong to the freshly inflated layout.
        mainLayout = (RelativeLayout) v.findViewById(R.id.rel_main);
        swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh_layout);
        recyclerView = (RecyclerView) v.findViewById(R.id.my_recycler_view_allimage);
        recyclerView.setHasFixedSize(true);
        // Created only here, so updateSelection and reloadDuplicates need onCreateView to have run
        // first.
        pathEntries = new ArrayList<>();

        // for set column width according to screen size
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                // Remove after the first run so it doesn't fire forever
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // The measured width is known only after layout, which is why this runs in a
                // global layout listener.
                int recyclerViewWidth = recyclerView.getMeasuredWidth();
                float itemWidth = getResources().getDimension(R.dimen.column_width_category);
                // The width is divided as a float and then floored. A 1080 px list with 250 px
                // columns gives 4.32, so 4 columns. A width under one column, or zero, gives 0,
                // which falls back to 4 columns below.
                int newSpanCount = (int) Math.floor(recyclerViewWidth / itemWidth);
                Log.i("newSpanCount", newSpanCount + "");
                if (newSpanCount == 0) {
                    recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 4));
                } else {
                    recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), newSpanCount));
                }
            }
        });

        // The scan starts here. The delayed post turns the spinner on, and StopRefreshRunnable
        // turns it off when the result arrives.
        new ScanTask(folderPath, mediaType).execute();
        swipeRefresh.postDelayed(new StartRefreshRunnable(), 10);
        swipeRefresh.setOnRefreshListener(new RefreshListener());
    }

    private void updateSelection(String path, int mode) {
        // Flips the adapter's selection at the position the caller stored in selectedPosition
        // before this call.
        adapter.toggleSelection(selectedPosition);
        if (mode == 1) {
            boolean nullAvailable = false;
            int freeSlot = 0;
            for (int k = 0; k < selectedPaths.size(); k++) {
                // Looks for the first slot blanked by an earlier deselection.
                if (selectedPaths.get(k).equalsIgnoreCase("null")) {
                    nullAvailable = true;
                    freeSlot = k;
                    break;
                }
            }
            if (nullAvailable == true) {
                // Removes the first "null", which is the one at freeSlot, so the insert at freeSlot
                // puts the new path back in the same slot.
                selectedPaths.remove("null");
                selectedCount++;
                selectedPaths.add(freeSlot, path);
                // freeSlot becomes 1-based. For example, ["a","null","c"] with path p gives
                // ["a","p","c"] and slot 2.
                freeSlot++;
            } else {
                selectedPaths.add(path);
                selectedCount++;
                // With no gap the path lands at index selectedCount-1, so its 1-based slot equals
                // the new count.
                freeSlot = selectedCount;
            }
            // Stores selectedPath, which selectItem sets to the same value as path, together with
            // its 1-based slot.
            pathEntries.add(new PathEntry(selectedPath, freeSlot));
        } else if (mode == 0) {
            String tempPath = path;
            for (int i = 0; i < pathEntries.size(); i++) {
                // Matches the tapped item's path, which the caller put in selectedPath,
                // case-insensitively against the stored entries.
                if (selectedPath.equalsIgnoreCase(pathEntries.get(i).path)) {
                    lastIndex = pathEntries.get(i).position;
                    // The path actually stored in that slot replaces the path argument.
                    tempPath = selectedPaths.get(lastIndex - 1);
                    pathEntries.remove(i);
                    break;
                }
            }
            selectedCount--;
            // Removes the first equal string and puts "null" back in the same slot, so the
            // positions in other PathEntry objects still point at their paths. For example,
            // deselecting p at slot 2 in ["a","p","c"] gives ["a","null","c"].
            selectedPaths.remove(tempPath);
            selectedPaths.add(lastIndex - 1, "null");
        }

        // Once nothing is selected, the lists are cleared, dropping any "null" gaps, and taps open
        // files again.
        if (selectedCount == 0) {
            // Static menu items on the activity; delete and share are shown only while something
            // is selected.
            GalleryVideoActivity.deleteMenuItem.setVisible(false);
            GalleryVideoActivity.shareMenuItem.setVisible(false);
            selectedPaths.clear();
            selectedPositions.clear();
            selectionActive = false;
        } else {
            GalleryVideoActivity.deleteMenuItem.setVisible(true);
            GalleryVideoActivity.shareMenuItem.setVisible(true);
        }
    }

    /**
     * Looks up the video content URI for a file path and inserts a new MediaStore row when none
     * exists. Returns null when the file is missing.
     */
    private Uri queryMediaUri(File file) {
        Uri uri = null;
        String absolutePath = file.getAbsolutePath();

        ContentResolver resolver = getActivity().getContentResolver();
        // Looks up the row in the external video table whose DATA column equals the absolute path.
        // The Images constants name the same shared _ID and DATA columns.
        Cursor cursor = resolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=? ",
                new String[]{absolutePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            int id = cursor.getInt(columnIndex);

            Uri baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            // The content URI is the video table URI with the row id appended.
            uri = Uri.withAppendedPath(baseUri, "" + id);

        } else {
            // With no row found, a new one holding only the path is inserted and its URI returned;
            // a missing file leaves the result null.
            if (file.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, absolutePath);

                uri = getActivity().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            }
        }
        // Closed on both branches, after the id has been read.
        if (cursor != null) {
            cursor.close();
        }
        return uri;
    }

    private void selectItem(int position) {
        // The item path is parsed as a Uri and reduced to its path part, which is the form
        // pathEntries matches against.
        Uri sourceUri = Uri.parse(adapter.getItems().get(position).getPath());
        selectedPath = sourceUri.getPath();
        mode = 1;
        // Ensures a MediaStore row exists for the file, inserting one if needed, before the
        // selection is recorded.
        queryMediaUri(new File(selectedPath));
        updateSelection(selectedPath, mode);
    }

    /**
     * Rescans and resets every selection field. The adapter built by the new scan starts with
     * nothing selected, which matches the cleared lists.
     */
    public void reloadDuplicates() {
        new ScanTask(folderPath, mediaType).execute();
        swipeRefresh.postDelayed(new StartRefreshRunnable(), 10);
        swipeRefresh.setOnRefreshListener(new RefreshListener());
        GalleryVideoActivity.deleteMenuItem.setVisible(false);
        GalleryVideoActivity.shareMenuItem.setVisible(false);
        selectedPaths.clear();
        selectedPositions.clear();
        selectedCount = 0;
        pathEntries.clear();
        selectionActive = false;
    }

    @Override
    public void onItemClick(int position) {
        if (selectionActive) {
            this.selectedPosition = position;
            if (adapter.isSelected(position)) {
                mode = 0;
                // Passes the last stored path. updateSelection replaces it with the stored path of
                // the matching PathEntry when one exists.
                currentPath = selectedPaths.get(selectedCount - 1);
                selectedPath = Uri.parse(adapter.getItems().get(position).getPath()).getPath();

                updateSelection(currentPath, mode);
                // Runs after updateSelection, which has already toggled this position off in the
                // adapter.
                deselectItem(position);
            } else {
                selectItem(position);
                // Recorded after selectItem has toggled the position on in the adapter.
                selectedPositions.add(position);

            }
        } else {
            // Open video
            if (Build.VERSION.SDK_INT >= 24) {
                try {
                    Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                    m.invoke(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Grants read and write access on the URI to whichever app handles video; if none is
            // installed, a toast is shown instead.
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.setDataAndType(Uri.fromFile(new File(adapter.items.get(position).getPath())), "video/*");
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getActivity(), "No application found to open this file.", Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

    @Override
    public boolean onItemLongClick(int pos) {
        // Toggles the item the same way a tap does in selection mode, then sets selectionActive
        // and returns true so the press counts as handled.
        this.selectedPosition = pos;
        if (adapter.isSelected(pos)) {
            mode = 0;
            currentPath = selectedPaths.get(selectedCount - 1);
            selectedPath = Uri.parse(adapter.getItems().get(pos).getPath()).getPath();

            updateSelection(currentPath, mode);
            deselectItem(pos);
        } else {
            selectItem(pos);
            selectedPositions.add(pos);
        }
        selectionActive = true;
        return true;
    }

    public void deselectItem(int position) {
        for (int i = 0; i < selectedPositions.size(); i++) {
            // selectedPositions holds Integers, so remove(i) with an int removes by list index,
            // not by value, and only the first match is removed.
            if (position == selectedPositions.get(i)) {
                selectedPositions.remove(i);
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            folderPath = savedInstanceState.getString("folderPath");
            mediaType = savedInstanceState.getInt("mediaType");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("folderPath", folderPath);
        outState.putInt("mediaType", mediaType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; initViews starts the scan before the view is returned.
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.img_download, null);
        initViews(v);
        return v;
    }

    /**
     * Pairs a selected file path with its 1-based slot in selectedPaths.
     */
    class PathEntry {
        String path;
        int position;

        public PathEntry(String path, int position) {
            this.path = path;
            this.position = position;
        }
    }

    /**
     * Scans off the main thread and hands the groups to a new adapter on the main thread. Each
     * execute builds a new adapter, which starts with an empty selection.
     */
    public class ScanTask extends AsyncTask<String, Void, ScanResult> {
        String folderPath;
        int mediaType;

        public ScanTask(String folderPath, int mediaType) {
            this.folderPath = folderPath;
            this.mediaType = mediaType;
        }

        protected ScanResult scanInBackground(String... params) {
            // Scans subfolders one level deep, with hidden files included and stamps taken from
            // thumbnails.
            ArrayList<FileEntry> images = scanFolder(folderPath, mediaType, true, true, true);
            ArrayList<FileEntry> duplicates = findDuplicates(images);

            ScanResult result = new ScanResult();
            result.images = images;
            result.duplicates = duplicates;

            return result;
        }

        /**
         * Runs on the main thread through onPostExecute; only the duplicate groups reach the
         * adapter.
         */
        protected void publishResult(ScanResult result) {
            super.onPostExecute(result);
            Log.d("Duplicate Entry", result.duplicates.size() + "");

            // Replaces the fragment's adapter field, which the runnables below then read.
            adapter = new ImageAdapter(getActivity(), result.duplicates, DuplicateFragment.this);
            recyclerView.setAdapter(adapter);
            swipeRefresh.post(new StopRefreshRunnable());

        }

        @Override
        protected ScanResult doInBackground(String... params) {
            return scanInBackground(params);
        }

        @Override
        protected void onPostExecute(ScanResult result) {
            publishResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Show the progress bar
            swipeRefresh.postDelayed(new ShowProgressRunnable(), 10);

        }

        /**
         * Hides the spinner and turns selection mode on in the new adapter, so its item views are
         * enabled as they attach.
         */
        class StopRefreshRunnable implements Runnable {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
                swipeRefresh.setEnabled(true);
                swipeRefresh.setClickable(true);
                if (adapter != null) {
                    adapter.setSelectionMode(true);
                }
            }
        }

        /**
         * Shows the spinner and turns the adapter's selection mode off while a scan runs.
         */
        class ShowProgressRunnable implements Runnable {
            @Override
            public void run() {
                swipeRefresh.setClickable(true);
                swipeRefresh.setRefreshing(true);
                if (adapter != null) {
                    adapter.setSelectionMode(false);
                }
            }
        }

    }


    /**
     * Carries the scanned entries and their duplicate groups from the worker thread to
     * publishResult.
     */
    class ScanResult {
        ArrayList<FileEntry> images;
        ArrayList<FileEntry> duplicates;
    }

    class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {

        @Override
        public void onRefresh() {
            // A pull to refresh rescans and, as the new adapter has no selection, clears the
            // selection fields with reloadDuplicates.
            reloadDuplicates();
        }

    }

    /**
     * Turns the spinner on when posted from initViews or reloadDuplicates.
     */
    class StartRefreshRunnable implements Runnable {
        @Override
        public void run() {
            swipeRefresh.setRefreshing(true);
            swipeRefresh.setEnabled(true);
        }
    }
}
