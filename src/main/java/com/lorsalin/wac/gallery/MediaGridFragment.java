/*
 * Shows, in a swipe-to-refresh grid, the files of one media folder that have duplicates, and lets
 * the user select items or open one in another app. The constructor maps a category to a folder
 * and a type code. onCreateView calls initViews, which sets the column count after the first
 * layout and calls loadMedia; its MediaLoadTask lists the folder off the main thread, groups equal
 * entries with findDuplicates and installs a new ImageAdapter over the groups. Clicks come back
 * through the adapter's ItemListener, and updateSelection keeps selectedNames, selectionEntries,
 * selectedCount and the adapter's toggled positions in step.
 */
package com.lorsalin.wac.gallery;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import com.lorsalin.wac.GalleryActivity;
import com.lorsalin.wac.R;
import com.lorsalin.wac.files.FileEntry;
import com.lorsalin.wac.files.FileList;
import com.lorsalin.wac.helper.AppConstants;
import com.lorsalin.wac.helper.ThumbnailHelper;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Takes its category through a constructor instead of arguments; the folder and media type are
 * saved with the fragment's state, for when the system re-creates it.
 */
@SuppressLint("ValidFragment")
public class MediaGridFragment extends Fragment implements ImageAdapter.ImageHolder.ItemListener {

    RecyclerView recyclerView;
    public ImageAdapter adapter;
    SwipeRefreshLayout swipeRefreshLayout;
    public Boolean selectionActive = false;
    /**
     * Slot list of selected item paths, where the string "null" marks a slot freed by a
     * deselection so later slots keep their 1-based numbers.
     */
    public ArrayList<String> selectedNames = new ArrayList<>();
    /**
     * Adapter positions in the order they were selected; removeSelection drops them again.
     */
    public ArrayList<Integer> selectedPositions = new ArrayList<>();
    /**
     * Adapter position that updateSelection toggles, so callers set it before calling.
     */
    int position;
    int actionType;
    /**
     * Number of slots in selectedNames holding a real path, not counting "null" markers.
     */
    int selectedCount;
    String selectedPath;
    String lastSelected;
    /**
     * Maps each selected path to its 1-based slot in selectedNames; filled by initViews and
     * cleared by reloadMedia.
     */
    ArrayList<SelectionEntry> selectionEntries;
    /**
     * 1-based slot found by the last deselection, used to place its "null" marker.
     */
    private int selectedIndex;

    String folderPath = "";
    int mediaType = 0;

    public MediaGridFragment() {
        // Used by the system when it re-creates the fragment; onCreate takes back the saved
        // folder and media type.
    }

    @SuppressLint("ValidFragment")
    public MediaGridFragment(String category) {

        // An unmatched category leaves folderPath empty and mediaType 0, for which the load task
        // skips grouping.
        if (category.equalsIgnoreCase(AppConstants.images)) {
            folderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Images";
            mediaType = 1;
        } else if (category.equalsIgnoreCase(AppConstants.profiles)) {
            folderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Profile Photos";
            mediaType = 7;
        } else if (category.equalsIgnoreCase(AppConstants.wallpaper)) {
            folderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WallPaper";
            mediaType = 6;
        } else if (category.equalsIgnoreCase(AppConstants.audio)) {
            folderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Audio";
            mediaType = 4;
        } else if (category.equalsIgnoreCase(AppConstants.voice)) {
            folderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Voice Notes";
            mediaType = 5;
        }
    }

    /**
     * Builds a flag string from this process's access to the file; for example, readable and
     * writable but not executable gives "rw", and no access gives an empty string.
     */
    public static String getPermissionString(File file) {
        String str = "";
        if (file.canRead()) {
            str = str + "r";
        }
        if (file.canWrite()) {
            str = str + "w";
        }
        if (file.canExecute()) {
            str = str + "x";
        }
        return str;
    }

    /**
     * Lists the files under path as FileEntry objects, each with a stamp computed from the file
     * when byStamp is set.
     */
    public static ArrayList<FileEntry> listMediaFiles(String path, int type, boolean recursive, boolean includeHidden, boolean byStamp) {
        File file = new File(path);
        ArrayList<FileEntry> entries = new ArrayList<>();
        try {
            if (file.exists()) {
                // If listFiles returns null, the NullPointerException is caught below and the list
                // is returned as collected so far.
                for (File child : file.listFiles()) {
                    // Only visible subfolders are descended into, and the nested call passes
                    // false, so only one level below path is read. A folder that is not descended
                    // into falls to the else branch and is listed as an entry itself.
                    if (child.isDirectory() && !child.isHidden() && recursive) {
                        entries.addAll(listMediaFiles(child.getPath(), type, false, false, byStamp));
                    } else {
                        // Dot-named files are skipped whatever includeHidden says.
                        if (!child.getName().startsWith(".")) {
                            FileEntry fileEntry = new FileEntry(child.getName(), child.getPath(), getPermissionString(child), child.lastModified(), child.isDirectory(), byStamp);
                            // With byStamp set, ThumbnailHelper computes the stamp; otherwise the
                            // stamp carries only the file length and type.
                            if (byStamp) {
                                fileEntry.setStamp(ThumbnailHelper.extract(child, type));
                            } else {
                                fileEntry.setStamp(new FileList.FileStamp(0, 0, child.length(), type));
                            }
                            fileEntry.setByStamp(byStamp);
                            // Each entry starts as a member of its own file group, which
                            // findDuplicates relies on when it counts group sizes.
                            fileEntry.addFile(fileEntry);
                            if (!child.isHidden() || includeHidden) {
                                entries.add(fileEntry);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception is only printed, so the caller gets the entries gathered before it.
            e.printStackTrace();
        }
        return entries;
    }

    /**
     * Groups equal entries (equal stamps) as duplicates. The first entry seen of a group becomes
     * its representative, and the LinkedHashMap keeps groups in first-seen order.
     */
    public static ArrayList<FileEntry> findDuplicates(ArrayList<FileEntry> entries) {
        LinkedHashMap<FileEntry, FileEntry> byHash = new LinkedHashMap<>();
        ArrayList<FileEntry> duplicates = new ArrayList<>();
        Iterator<FileEntry> it = entries.iterator();
        while (it.hasNext()) {
            FileEntry next = it.next();
            // The lookup goes through FileEntry's equals and hashCode, so the first entry of a
            // group stays the key and later equal entries are added to its files.
            if (byHash.containsKey(next)) {
                byHash.get(next).addFile(next);
            } else {
                byHash.put(next, next);
            }
        }
        Iterator<FileEntry> keyIterator = byHash.keySet().iterator();
        while (keyIterator.hasNext()) {
            FileEntry key = keyIterator.next();
            // Because each entry already holds itself, a size above one means a later equal entry
            // joined. For example, three equal entries give one group, and a lone entry gives
            // none.
            if (byHash.get(key).getFiles().size() > 1) {
                duplicates.add(byHash.get(key));
            }
        }
        return duplicates;
    }

    private void initViews(View view) {

        recyclerView = (RecyclerView) view.findViewById(R.id.my_recycler_view_allimage);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        recyclerView.setHasFixedSize(true);
        selectionEntries = new ArrayList<>();
        // The width is only known after layout, so the span count is set from the first global
        // layout and the listener then removes itself to run once.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                int viewWidth = recyclerView.getMeasuredWidth();
                float cardViewWidth = getResources().getDimension(R.dimen.column_width_category);

                // Floating-point division: a width of 1080 px with 300 px columns gives 3.6,
                // floored to 3 columns.
                int newSpanCount = (int) Math.floor(viewWidth / cardViewWidth);

                Log.i("newSpanCount", newSpanCount + "");

                // Zero columns, when the view is narrower than one column or not yet measured,
                // falls back to 4.
                if (newSpanCount == 0) {
                    recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 4));
                } else {
                    recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), newSpanCount));
                }
            }
        });

        // Loading starts at once, before the layout listener has set a layout manager.
        loadMedia();
    }

    /**
     * Action 1 selects name into the first free slot and action 0 frees the slot that selectedPath
     * was recorded under. Both toggle the adapter at position and then show or hide
     * GalleryActivity's static delete and share menu items.
     */
    private void updateSelection(String name, int action) {
        adapter.toggleSelection(position);
        if (action == 1) {
            int index = 0;
            boolean foundEmptySlot;
            // Finds the first "null" marker. If there is none, index is reset and the name is
            // appended.
            while (true) {
                if (index >= selectedNames.size()) {
                    foundEmptySlot = false;
                    index = 0;
                    break;
                } else if (selectedNames.get(index).equalsIgnoreCase("null")) {
                    foundEmptySlot = true;
                    break;
                } else {
                    index++;
                }
            }
            int entryPosition;
            if (foundEmptySlot) {
                // reuse the slot left free by an earlier deselection
                selectedNames.remove("null");
                entryPosition = index + 1;
                selectedCount++;
                selectedNames.add(index, name);
            } else {
                selectedNames.add(name);
                selectedCount++;
                entryPosition = selectedCount;
            }
            // Records the 1-based slot against the path so that deselection can find it again.
            selectionEntries.add(new SelectionEntry(selectedPath, entryPosition));
        } else if (action == 0) {
            String removedName = name;
            int index = 0;
            // The name passed in is only a fallback; the real one is read from the slot recorded
            // for selectedPath.
            while (true) {
                if (index >= selectionEntries.size()) {
                    break;
                } else if (selectedPath.equalsIgnoreCase(selectionEntries.get(index).path)) {
                    selectedIndex = selectionEntries.get(index).position;
                    removedName = selectedNames.get(selectedIndex - 1);
                    selectionEntries.remove(index);
                    break;
                } else {
                    index++;
                }
            }
            selectedCount--;
            selectedNames.remove(removedName);
            // The marker keeps later slots in place. For example, deselecting d at slot 2 turns
            // [a, d, c] into [a, "null", c].
            selectedNames.add(selectedIndex - 1, "null");
        }
        // With nothing left selected, the menu items are hidden and selection mode ends.
        if (selectedCount == 0) {
            GalleryActivity.deleteMenuItem.setVisible(false);
            GalleryActivity.shareMenuItem.setVisible(false);
            selectedNames.clear();
            selectedPositions.clear();
            selectionActive = false;
        } else {
            GalleryActivity.deleteMenuItem.setVisible(true);
            GalleryActivity.shareMenuItem.setVisible(true);
        }
    }

    private void loadMedia() {
        // Starts listing and grouping in the background; the grid is filled when the task
        // finishes.
        new MediaLoadTask(folderPath, mediaType).execute();

        // Posted with a delay so that the spinner is switched on after the layout has been
        // attached.
        swipeRefreshLayout.postDelayed(new InitialRefreshRunnable(), 10);

        swipeRefreshLayout.setOnRefreshListener(new RefreshListener());

    }

    /**
     * The item's path serves as its name in selectedNames.
     */
    private void selectItem(int pos) {
        selectedPath = adapter.items.get(pos).getPath();
        actionType = 1;

        updateSelection(selectedPath, 1);
    }

    /**
     * The new adapter is built without selections, so every list and counter here is cleared to
     * match.
     */
    public void reloadMedia() {
        new MediaLoadTask(folderPath, mediaType).execute();

        GalleryActivity.deleteMenuItem.setVisible(false);
        GalleryActivity.shareMenuItem.setVisible(false);
        selectedNames.clear();
        selectedPositions.clear();
        selectedCount = 0;
        selectionEntries.clear();
        selectionActive = false;
    }

    @Override
    public void onItemClick(int pos) {
        if (selectionActive) {
            position = pos;
            // In selection mode a click toggles the item, just as a long click does.
            if (adapter.isSelected(pos)) {
                actionType = 0;
                // Needs selectedCount of at least 1; the value is replaced inside updateSelection
                // when the path is found.
                lastSelected = selectedNames.get(selectedCount - 1);
                selectedPath = adapter.items.get(pos).getPath();
                updateSelection(lastSelected, actionType);
                removeSelection(pos);
            } else {
                selectItem(pos);
                selectedPositions.add(position);
            }
        } else {
            if (Build.VERSION.SDK_INT >= 24) {
                try {
                    Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                    m.invoke(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (mediaType == 4 || mediaType == 5) {

                Intent intent = new Intent();
                intent.setAction(android.content.Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.setDataAndType(Uri.fromFile(new File(adapter.items.get(pos).getPath())), "audio/*");
                try {
                    startActivity(intent);
                } catch (android.content.ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), "No application found to open this file.", Toast.LENGTH_LONG).show();
                }

            } else {

                if (Build.VERSION.SDK_INT >= 24) {
                    try {
                        Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                        m.invoke(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                Intent intent = new Intent();
                intent.setAction(android.content.Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.setDataAndType(Uri.fromFile(new File(adapter.items.get(pos).getPath())), "image/*");
                try {
                    startActivity(intent);
                } catch (android.content.ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), "No application found to open this file.", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public boolean onItemLongClick(int pos) {

        // Toggles the item like a click in selection mode, and then always turns selection mode
        // on.
        position = pos;
        if (adapter.isSelected(pos)) {
            actionType = 0;
            lastSelected = selectedNames.get(selectedCount - 1);
            selectedPath = adapter.items.get(pos).getPath();
            updateSelection(lastSelected, actionType);
            removeSelection(pos);
        } else {
            selectItem(pos);
            selectedPositions.add(position);
        }

        selectionActive = true;

        // Returning true marks the long click as consumed.
        return true;
    }

    public void removeSelection(int pos) {
        // Searches by value because List.remove(int) removes by index; only the first match is
        // dropped.
        for (int i = 0; i < selectedPositions.size(); i++) {
            if (pos == selectedPositions.get(i)) {
                selectedPositions.remove(i);
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores what the category constructor set, since the system re-creates the fragment
            // through the empty constructor.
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
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.img_download, null);

        initViews(root);

        return root;
    }

    class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh() {
            // The new adapter has no selection, so the fragment's is reset with it.
            reloadMedia();
        }
    }

    /**
     * Lists and groups the folder on a background thread, then, on the UI thread, replaces the
     * adapter and hides the spinner.
     */
    public class MediaLoadTask extends AsyncTask<String, Void, LoadResult> {
        String folderPath;
        int mediaType;

        public MediaLoadTask(String folderPath, int mediaType) {
            this.folderPath = folderPath;
            this.mediaType = mediaType;
        }

        protected LoadResult loadInBackground(String... params) {
            // Reads one level of subfolders, includes hidden files and computes a stamp for each
            // file.
            ArrayList<FileEntry> files = MediaGridFragment.listMediaFiles(folderPath, mediaType, true, true, true);

            ArrayList<FileEntry> duplicates = new ArrayList<>();
            // Reads the fragment's field, not the task's copy; both hold the same value, passed in
            // by loadMedia or reloadMedia.
            if (MediaGridFragment.this.mediaType != 0) {
                // Every gallery type is grouped (images, wallpaper and profile photos by image
                // bounds, audio and voice notes by audio metadata); an unmatched category gives
                // an empty list.
                duplicates = MediaGridFragment.findDuplicates(files);
            }

            LoadResult result = new LoadResult();
            result.allFiles = files;
            result.duplicates = duplicates;

            return result;
        }

        protected void deliverResult(LoadResult result) {
            super.onPostExecute(result);
            // The grid shows only the duplicate groups; result.allFiles is not shown here.
            adapter = new ImageAdapter(getActivity(), result.duplicates, MediaGridFragment.this, MediaGridFragment.this.mediaType);
            recyclerView.setAdapter(adapter);
            swipeRefreshLayout.post(new HideSpinnerRunnable());
        }

        @Override
        protected LoadResult doInBackground(String[] params) {
            return loadInBackground(params);
        }

        @Override
        protected void onPostExecute(LoadResult result) {
            deliverResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // While loading, the spinner is shown and the current adapter, if any, gets
            // setSelectionMode(false); HideSpinnerRunnable passes true to the new one.
            swipeRefreshLayout.postDelayed(new ShowSpinnerRunnable(), 10);
        }

        class ShowSpinnerRunnable implements Runnable {
            @Override
            public void run() {
                swipeRefreshLayout.setClickable(true);
                swipeRefreshLayout.setRefreshing(true);
                if (adapter != null) {
                    adapter.setSelectionMode(false);
                }
            }
        }

        class HideSpinnerRunnable implements Runnable {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
                swipeRefreshLayout.setEnabled(true);
                swipeRefreshLayout.setClickable(true);
                if (adapter != null) {
                    adapter.setSelectionMode(true);
                }
            }
        }

    }

    /**
     * Carries both lists from the background thread to the UI thread.
     */
    class LoadResult {
        ArrayList<FileEntry> duplicates;
        ArrayList<FileEntry> allFiles;
    }

    /**
     * Pairs a selected path with its 1-based slot in selectedNames.
     */
    class SelectionEntry {
        String path;
        int position;

        public SelectionEntry(String path, int position) {
            this.path = path;
            this.position = position;
        }
    }


    /**
     * Shows the spinner for the first load, which was started without going through a refresh
     * gesture.
     */
    class InitialRefreshRunnable implements Runnable {
        @Override
        public void run() {
            swipeRefreshLayout.setRefreshing(true);
            swipeRefreshLayout.setEnabled(true);
        }
    }
}
