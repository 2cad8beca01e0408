/*
 * Lists the document files in a fixed folder under external storage, newest first, in a
 * RecyclerView with pull-to-refresh. Tapping a file opens it in another app, and the user can
 * select files to share or delete. A background FileLoadTask scans and sorts the folder, then
 * refreshList rebuilds the parallel path and name lists and a fresh DocAdapter on the main thread,
 * which resets all selection state. Selection is spread across selectedPaths, selectedCount and
 * selectionEntries, which updateSelection keeps in step. Deletions add up freed size and count,
 * report them in a dialog, then reload the list.
 */
package com.lorsalin.wac;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.lorsalin.wac.docs.DocAdapter;
import com.lorsalin.wac.gallery.MediaEntry;
import com.lorsalin.wac.gallery.ThumbAdapter;
import com.lorsalin.wac.helper.ThumbnailHelper;
import com.lorsalin.wac.files.FileEntry;
import com.lorsalin.wac.files.FileList;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DocumentActivity extends AppCompatActivity implements DocAdapter.DocViewHolder.ItemActionListener, ThumbAdapter.ThumbHolder.ThumbListener {
    /**
     * Built in setupAds and used only for the interstitial; the banner gets its own request in
     * onCreate.
     */
    AdRequest adRequest;
    RelativeLayout emptyView;
    DocAdapter adapter;
    /**
     * Null until the first FileLoadTask completes; each completed load replaces it, and adapter
     * positions index into it in the same order.
     */
    public ArrayList<FileEntry> documents;
    /**
     * Assigned in onCreateOptionsMenu; refreshList, updateSelection and resetAfterDelete toggle
     * their visibility, so those run against whatever menu was last inflated.
     */
    public static MenuItem shareMenuItem, deleteMenuItem;
    /**
     * Paths in selection slots; an entry equal to "null" in any case marks a slot freed by
     * deselection, and slot index plus one is the position stored in a SelectionEntry.
     */
    public ArrayList<String> selectedPaths = new ArrayList<>();
    InterstitialAd interstitialAd;
    FloatingActionButton fab;
    private AdView adView;
    String type = "";
    SwipeRefreshLayout swipeRefresh;
    RecyclerView recyclerView;
    String appName;
    /**
     * Filled by refreshList in the same order as names, so index i of each describes the same
     * document.
     */
    ArrayList<String> paths = new ArrayList<>();
    ArrayList<String> names = new ArrayList<>();
    public Boolean selectionMode = false;
    String folderPath = "";
    int mediaType = 0;

    /**
     * Builds the flags in fixed order r, w, x; a readable, writable, non-executable file gives
     * "rw" and a file with no access gives an empty string.
     */
    public static String getPermissions(File file) {
        String permissions = "";
        if (file.canRead()) permissions += "r";
        if (file.canWrite()) permissions += "w";
        if (file.canExecute()) permissions += "x";
        return permissions;
    }

    /**
     * Lists the entries of folderPath, skipping names that start with a dot. If listFiles returns
     * null, the loop throws, the exception is caught and the entries collected so far are
     * returned. With details false, hidden files are also left out.
     */
    public static ArrayList<FileEntry> scanFiles(String folderPath, int mediaType, boolean recursive, boolean details, boolean thumbs) {
        ArrayList<FileEntry> list = new ArrayList<>();
        File mainFolder = new File(folderPath);
        try {
            if (mainFolder.exists()) {
                File[] files = mainFolder.listFiles();
                for (File file : files) {
                    // Visible subfolders are expanded only at the top level; the nested call
                    // passes recursive false, so folders one level down fall to the else branch
                    // and are listed as entries themselves.
                    if (file.isDirectory() && !file.isHidden() && recursive) {
                        list.addAll(scanFiles(file.getPath(), mediaType, false, false, thumbs));
                    } else if (!file.getName().startsWith(".")) {
                        FileEntry entry = new FileEntry(file.getName(), file.getPath(), getPermissions(file), file.lastModified(), file.isDirectory(), thumbs);
                        if (thumbs) {
                            // With thumbs on, the stamp comes from ThumbnailHelper.extract for the
                            // given media type instead of being built from the file length.
                            FileList.FileStamp stamp = ThumbnailHelper.extract(file, mediaType);
                            entry.setStamp(stamp);
                        } else {
                            // Without thumbnails the stamp carries only the file size and type;
                            // the first two fields are 0.
                            FileList.FileStamp stamp = new FileList.FileStamp(0, 0, file.length(), mediaType);
                            entry.setStamp(stamp);
                        }
                        entry.setByStamp(thumbs);
                        entry.addFile(entry);
                        if (!file.isHidden() || details) {
                            list.add(entry);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Applies the pending toggle: 1 selects path, 0 deselects the item at currentPath. Example:
     * selectedPaths [a, "null", c] with count 2, selecting d removes the first "null", inserts d
     * at index 1 giving [a, d, c], stores position 2 and makes count 3. Deselecting d then looks
     * up its entry (position 2), removes d and puts "null" back at index 1.
     */
    private void updateSelection(String path, int pendingAction) {
        // Uses currentPosition, so every caller must set it to the tapped adapter position before
        // calling.
        adapter.toggleSelection(currentPosition);
        int position = selectedCount;
        if (pendingAction == 1) {
            int nullIndex = position;
            boolean found = false;
            for (int i = 0; i < selectedPaths.size(); i++) {
                if (selectedPaths.get(i).equalsIgnoreCase("null")) {
                    found = true;
                    nullIndex = i;
                    break;
                }
            }
            if (found) {
                // reuse the first slot freed by a deselection
                selectedPaths.remove("null");
                position = nullIndex + 1;
                selectedCount++;
                selectedPaths.add(nullIndex, path);
            } else {
                selectedPaths.add(path);
                selectedCount++;
                position = selectedCount;
            }
            // The 1-based position lets a later deselection find this path's slot in
            // selectedPaths.
            selectionEntries.add(new SelectionEntry(currentPath, position));
        } else if (pendingAction == 0) {
            // If no SelectionEntry matches currentPath, the path argument is removed and "null" is
            // inserted at the selectedPosition left by an earlier call.
            String lastPath = path;
            for (int i = 0; i < selectionEntries.size(); i++) {
                if (currentPath.equalsIgnoreCase(selectionEntries.get(i).path)) {
                    selectedPosition = selectionEntries.get(i).position;
                    lastPath = selectedPaths.get(selectedPosition - 1);
                    selectionEntries.remove(i);
                    break;
                }
            }
            selectedCount--;
            selectedPaths.remove(lastPath);
            // keep the slot so the stored positions stay valid
            selectedPaths.add(selectedPosition - 1, "null");
        }
        // When the last real selection goes, the list, including its "null" slots, is emptied and
        // selection mode ends.
        if (selectedCount == 0) {
            deleteMenuItem.setVisible(false);
            shareMenuItem.setVisible(false);
            selectedPaths.clear();
            selectionMode = false;
        } else {
            deleteMenuItem.setVisible(true);
            shareMenuItem.setVisible(true);
        }
    }

    /**
     * Looks up the MediaStore files row (documents are not images) whose DATA column equals the
     * absolute path. If there is none and the file exists, a row is inserted. Returns null when
     * there is no row and no file.
     */
    private Uri findMediaUri(File file) {
        Uri uri = null;
        String filePath = file.getAbsolutePath();
        Uri filesUri = MediaStore.Files.getContentUri("external");
        Cursor cur = getContentResolver().query(filesUri, new String[]{
                        MediaStore.Images.Media._ID
                }, MediaStore.Images.ImageColumns.DATA + "=? ",
                new String[]{filePath}, null);
        // Only the first matching row is used.
        if (cur != null && cur.moveToFirst()) {
            int id = cur.getInt(cur.getColumnIndex(MediaStore.MediaColumns._ID));
            uri = Uri.withAppendedPath(filesUri, "" + id);
        } else if (file.exists()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, filePath);
            // insert returns the new row's content URI, or null if the provider rejects it.
            uri = getContentResolver().insert(filesUri, values);
        }
        if (cur != null) {
            cur.close();
        }
        return uri;
    }

    /**
     * Plain filesystem path of the item being toggled, obtained through Uri.getPath; set before
     * each updateSelection call and compared to SelectionEntry paths ignoring case.
     */
    String currentPath;

    /**
     * Runs the folder scan off the main thread. onPreExecute posts RefreshStartTask,
     * doInBackground scans and sorts, and onPostExecute stores the result in documents, rebuilds
     * the list and posts RefreshDoneTask.
     */
    public class FileLoadTask extends AsyncTask<String, Object, LoadResult> {
        String folderPath;
        /**
         * Taken from the constructor; the execute parameters are ignored.
         */
        int mediaType;

        public FileLoadTask(String folderPath, int mediaType) {
            super();
            this.folderPath = folderPath;
            this.mediaType = mediaType;
        }

        protected LoadResult loadFiles(String... args) {
            // Recursive, with hidden files allowed at the top level and without thumbnails, so
            // every stamp carries only size and type.
            ArrayList<FileEntry> files = scanFiles(folderPath, mediaType, true, true, false);
            sortByDate(files);
            LoadResult result = new LoadResult();
            result.files = files;
            return result;
        }

        protected void publishResults(LoadResult result) {
            super.onPostExecute(result);
            documents = result.files;
            refreshList();
            swipeRefresh.post(new RefreshDoneTask());
        }

        @Override
        protected LoadResult doInBackground(String... params) {
            return loadFiles(params);
        }

        @Override
        protected void onPostExecute(LoadResult result) {
            publishResults(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            swipeRefresh.postDelayed(new RefreshStartTask(), 10);
        }

        /**
         * Shows the spinner and makes the current adapter unselectable while a load runs.
         */
        class RefreshStartTask implements Runnable {
            @Override
            public void run() {
                swipeRefresh.setClickable(true);
                swipeRefresh.setRefreshing(true);
                if (adapter != null) {
                    adapter.setSelectable(false);
                }
            }
        }

        /**
         * Ends the spinner and allows selection again on the adapter that refreshList just
         * created.
         */
        class RefreshDoneTask implements Runnable {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
                swipeRefresh.setEnabled(true);
                swipeRefresh.setClickable(true);
                if (adapter != null)
                    adapter.setSelectable(true);
            }
        }
    }

    /**
     * Pairs a selected path with its 1-based slot in selectedPaths.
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
     * Called after currentPosition is set by onItemClick or onItemLongClick, which updateSelection
     * needs for the adapter toggle.
     */
    private void selectItem(int position) {
        currentPath = Uri.parse(adapter.getItems().get(position).getPath()).getPath();
        pendingAction = 1;
        File file = new File(currentPath);
        // The returned URI is discarded; the call still inserts a MediaStore row when none exists
        // and the file does.
        findMediaUri(file);
        updateSelection(currentPath, pendingAction);
    }

    @Override
    public void onItemClick(int position) {
        if (selectionMode) {
            currentPosition = position;
            if (adapter.isSelected(position)) {
                pendingAction = 0;
                // lastSelectedPath is used by updateSelection only when no SelectionEntry matches
                // currentPath; it throws IndexOutOfBoundsException if selectedCount is 0.
                lastSelectedPath = selectedPaths.get(selectedCount - 1);
                currentPath = Uri.parse(adapter.getItems().get(position).getPath()).getPath();
                updateSelection(lastSelectedPath, pendingAction);
            } else {
                selectItem(position);
            }
        } else {
            try {
                // Adapter items are built from documents in the same order, so the position maps
                // straight into documents.
                String docPath = documents.get(position).getPath();
                Intent target;
                target = new Intent(Intent.ACTION_VIEW);
                // Matching uses contains, so a .docx path already matches ".doc" and a .pptx path
                // ".ppt"; a path with none of the extensions leaves the intent without data or
                // type. Any exception from startActivity, such as when no app handles the intent,
                // shows the toast.
                if (docPath.contains(".doc") || docPath.contains(".docx")) {
                    // Word document
                    target.setDataAndType(Uri.fromFile(new File(docPath)), "application/msword");
                } else if (docPath.contains(".ppt") || docPath.contains(".pptx")) {
                    // PowerPoint file
                    target.setDataAndType(Uri.fromFile(new File(docPath)), "application/vnd.ms-powerpoint");
                } else if (docPath.contains(".pdf")) {
                    // PDF file
                    target.setDataAndType(Uri.fromFile(new File(docPath)), "application/pdf");
                } else if (docPath.contains(".txt")) {
                    // Text file
                    target.setDataAndType(Uri.fromFile(new File(docPath)), "text/plain");
                }
                // The viewer is not kept in the back stack once the user leaves it.
                target.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(target);
            } catch (Exception e) {
                Toast.makeText(DocumentActivity.this, "No App Found For View This File", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Toggles the item like a click in selection mode and consumes the event. selectionMode is set
     * after updateSelection, so it ends true even when that call just cleared the last selection.
     */
    @Override
    public boolean onItemLongClick(int position) {
        currentPosition = position;
        if (adapter.isSelected(position)) {
            pendingAction = 0;
            lastSelectedPath = selectedPaths.get(selectedCount - 1);
            currentPath = Uri.parse(adapter.getItems().get(position).getPath()).getPath();
            updateSelection(lastSelectedPath, pendingAction);
        } else {
            selectItem(position);
        }
        selectionMode = true;
        return true;
    }

    /**
     * Starts a fresh load; loadDocuments has already cleared the selection, and clearing again
     * here is harmless.
     */
    public void resetAfterDelete() {
        loadDocuments();
        deleteMenuItem.setVisible(false);
        shareMenuItem.setVisible(false);
        selectedPaths.clear();
        selectionMode = false;
    }

    public ArrayList<String> getSelectedPaths() {
        return selectedPaths;
    }

    @Override
    public void onBackPressed() {
        // The interstitial appears only if it finished loading; finish runs either way.
        showInterstitial();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.doc_activity);
        appName = getResources().getString(R.string.app_name);
        // The launching intent must carry a "type" extra; it becomes the screen title.
        type = getIntent().getExtras().getString("type");
        fab = (FloatingActionButton) findViewById(R.id.fab_delete);
        setTitle(type);
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        adView = (AdView) findViewById(R.id.adView);
        // Banner request with one registered test device.
        AdRequest request = new AdRequest.Builder().addTestDevice("5A7D3B7E406FD3CD9005DD6F31EC794F").build();
        adView.loadAd(request);
        // prepare interstitial ads
        setupAds();
        // fab delete
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelete();
            }
        });
        // The documents folder is fixed relative to the external storage root; mediaType 0 goes to
        // the scan and the adapter.
        folderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Documents";
        mediaType = 0;
        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mygallery, menu);
        // Stored in the static fields that the selection and reload code toggle.
        deleteMenuItem = menu.findItem(R.id.action_delete);
        shareMenuItem = menu.findItem(R.id.action_share);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                finish();
            } else if (id == R.id.action_delete) {
                Log.i("images", "" + getSelectedPaths());
                // Slots holding "null" are skipped; each real path is deleted and counted only if
                // delete succeeds.
                for (int i = 0; i < selectedPaths.size(); i++) {
                    if (!selectedPaths.get(i).equalsIgnoreCase("null")) {
                        File file = new File(selectedPaths.get(i));
                        // Sizes are summed in whole KB, so each file under 1024 bytes adds 0.
                        // A file that could not be deleted is not counted.
                        long kb = file.length() / 1024;
                        if (file.delete()) {
                            freedKb += kb;
                            deletedCount++;
                        }
                    }
                }
                // showDeleteResult reads and then resets the counters before resetAfterDelete
                // reloads the list.
                showDeleteResult();
                resetAfterDelete();
            } else if (id == R.id.action_share) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.Downloaded_using) + " " + appName + " " + getString(R.string.android_application));
                // documents of any type
                shareIntent.setType("*/*");
                ArrayList<Uri> files = new ArrayList<Uri>();
                // Each real selection is sent as a file URI in EXTRA_STREAM along with the text in
                // EXTRA_TEXT.
                for (String path : selectedPaths) {
                    // "null" marks a slot freed by a deselection
                    if (path.equalsIgnoreCase("null")) continue;
                    File file = new File(path);
                    Uri uri = Uri.fromFile(file);
                    files.add(uri);
                }
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(shareIntent, getString(R.string.Share_audio_using)));
            }
        } catch (IndexOutOfBoundsException e) {
            // Only index errors from the selection lists are caught; they appear as a toast and
            // the item counts as handled.
            Toast.makeText(DocumentActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sorts in place and returns the same list, holding its monitor during the sort.
     */
    ArrayList<FileEntry> sortByDate(ArrayList<FileEntry> items) {
        synchronized (items) {
            Collections.sort(items, new DateComparator());
        }
        return items;
    }

    class LoadResult {
        ArrayList<FileEntry> files;
    }

    /**
     * Each swipe starts a new load; the selection is cleared when refreshList runs on completion.
     */
    class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh() {
            new FileLoadTask(folderPath, mediaType).execute();
        }
    }

    /**
     * Clears the selection at once, and refreshList clears it again when the load finishes.
     */
    private void loadDocuments() {
        new FileLoadTask(folderPath, mediaType).execute();
        selectedPaths.clear();
        selectionMode = false;
    }

    // newest first
    class DateComparator implements Comparator {

        /**
         * Returns -1 when the first file is newer. For dates 200 and 100 the result is -1, so the
         * 200 file sorts first; equal dates return 0 and Collections.sort, being stable, keeps
         * scan order.
         */
        public int compareDates(FileEntry firstFile, FileEntry secondFile) {
            if (secondFile.getDate() < firstFile.getDate()) return -1;
            if (secondFile.getDate() == firstFile.getDate()) return 0;
            return 1;
        }

        @Override
        public int compare(Object object1, Object object2) {
            return compareDates((FileEntry) object1, (FileEntry) object2);
        }
    }

    /**
     * Shows the spinner on first open, before the delayed first load.
     */
    class ShowRefreshTask implements Runnable {
        @Override
        public void run() {
            swipeRefresh.setRefreshing(true);
            swipeRefresh.setEnabled(true);
        }
    }

    /**
     * The interstitial uses the application context and an ad unit id from resources; it is loaded
     * once here and shown only on back press.
     */
    private void setupAds() {
        adRequest = new AdRequest.Builder().addTestDevice("5A7D3B7E406FD3CD9005DD6F31EC794F").build();
        interstitialAd = new InterstitialAd(getApplicationContext());
        interstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_full_screen));
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Created in initViews, which must run before any refreshList clears it.
     */
    ArrayList<SelectionEntry> selectionEntries;
    /**
     * selectedCount counts real selected paths, not "null" slots; pendingAction is 1 to select and
     * 0 to deselect.
     */
    int selectedCount, pendingAction;
    String lastSelectedPath;
    /**
     * Adapter position of the item being toggled, read by updateSelection.
     */
    int currentPosition;
    private void showInterstitial() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    /**
     * Sets up the list and swipe listener, shows the spinner after 10 ms and starts the first load
     * 300 ms later through a Handler on the main thread.
     */
    private void initViews() {
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        recyclerView = (RecyclerView) findViewById(R.id.my_recycler_view_allimage);
        emptyView = (RelativeLayout) findViewById(R.id.lyout_noimage);
        selectionEntries = new ArrayList<>();
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        swipeRefresh.postDelayed(new ShowRefreshTask(), 10);
        swipeRefresh.setOnRefreshListener(new RefreshListener());
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadDocuments();
            }
        }, 300);


    }

    /**
     * 1-based slot of the last deselected item; it keeps its value between calls.
     */
    private int selectedPosition;

    /**
     * Deletes every file in the current documents list, not just the selection. Files already gone,
     * or that could not be deleted, are not counted.
     */
    private void confirmDelete() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.Delete_All_Documents))
                .setMessage(getString(R.string.Are_You_Sure))
                .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Iterates the loaded documents, so it runs only after a load has set
                        // documents.
                        for (int i = 0; i < documents.size(); i++) {
                            FileEntry entry = documents.get(i);
                            File file = new File(entry.getPath());
                            // Length is read before delete because a deleted file reports 0.
                            long kb = file.length() / 1024;
                            if (file.delete()) {
                                freedKb += kb;
                                deletedCount++;
                            }
                        }
                        showDeleteResult();
                        resetAfterDelete();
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
     * Running totals for one delete pass; showDeleteResult resets them to 0.
     */
    long freedKb = 0;
    int deletedCount = 0;

    /**
     * Totals under 1024 KB are shown in KB; otherwise integer division gives MB, so 3500 KB shows
     * as 3 MB. show() does not block, so the counters reset as soon as the dialog appears.
     */
    private void showDeleteResult() {
        String message = "";
        if (freedKb < 1024) {
            message = deletedCount + " files where deleted, you free  " + freedKb + " KB from your device.";
        } else {
            freedKb /= 1024;
            message = deletedCount + " files where deleted, you free  " + freedKb + " MB from your device.";
        }
        new AlertDialog.Builder(this)
                .setTitle("Delete Informatiom")
                .setMessage(message)
                .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
        freedKb = 0;
        deletedCount = 0;
    }

    /**
     * Runs on the main thread after each load. It drops every selection record and builds a new
     * selectable adapter from documents.
     */
    private void refreshList() {
        paths.clear();
        names.clear();
        deleteMenuItem.setVisible(false);
        shareMenuItem.setVisible(false);
        selectedPaths.clear();
        selectedCount = 0;
        selectionEntries.clear();
        selectionMode = false;
        for (int i = 0; i < documents.size(); i++) {
            paths.add(documents.get(i).getPath());
            // buildAdapterItems uses the file names as display names.
            names.add(documents.get(i).getName());
        }
        // With no documents, the empty-state view replaces the list.
        if (paths.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
        // A new adapter is built on every reload; paths and names must have equal length by
        // index.
        adapter = new DocAdapter(this, buildAdapterItems(), this, mediaType);
        recyclerView.setAdapter(adapter);
        adapter.setSelectable(true);

    }

    /**
     * Pairs the name and path at each index into one MediaEntry, in documents order.
     */
    private ArrayList<MediaEntry> buildAdapterItems() {
        ArrayList<MediaEntry> items = new ArrayList<MediaEntry>();
        for (int i = 0; i < names.size(); i++) {
            MediaEntry entry = new MediaEntry();
            entry.setPath(paths.get(i));
            entry.setName(names.get(i));
            items.add(entry);
        }
        return items;
    }
}
