/*
 * Shows the files of one fixed media folder under external storage as a thumbnail grid, where a
 * tap opens a file and a long press starts multi-selection. The constructor picks the folder and
 * mediaType. LoadTask scans and date-sorts that folder off the UI thread and hands the list to
 * refreshGrid, which copies it into the paths and names lists, builds a ThumbAdapter over
 * MediaEntry objects and resets all selection state. Taps and long presses come back through the
 * ThumbListener callbacks, which either open a viewer or call toggleSelection. Selection state is
 * shared by selectedPaths, selectedCount and pathStack, and GalleryActivity's static delete and
 * share menu items are shown or hidden to match it.
 */
package com.lorsalin.wac.gallery;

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

import com.lorsalin.wac.GalleryActivity;
import com.lorsalin.wac.R;
import com.lorsalin.wac.ShowAudio;
import com.lorsalin.wac.ShowDp;
import com.lorsalin.wac.ShowImages;
import com.lorsalin.wac.files.FileEntry;
import com.lorsalin.wac.files.FileList;
import com.lorsalin.wac.helper.AppConstants;
import com.lorsalin.wac.helper.ThumbnailHelper;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

@SuppressLint("ValidFragment")
public class GalleryFragment extends Fragment implements ThumbAdapter.ThumbHolder.ThumbListener {
    /**
     * Files from the last finished scan, newest first. Its indices match adapter positions because
     * buildItems copies it in order, so removeAt and the viewer intents can index it by adapter
     * position.
     */
    public ArrayList<FileEntry> items;
    /**
     * Paths of the selected files. A deselection leaves the literal string "null" at the freed
     * index so that the positions stored in pathStack stay valid, which means the size can exceed
     * selectedCount.
     */
    public ArrayList<String> selectedPaths=new ArrayList<>();

    /**
     * True while taps toggle selection instead of opening files. A long press sets it; removing
     * the last selection or a reload clears it.
     */
    public Boolean selectMode=false;
    ThumbAdapter adapter;
    /**
     * Parallel lists rebuilt by refreshGrid from items; buildItems pairs them by index.
     */
    ArrayList<String> paths=new ArrayList<String>();
    ArrayList<String> names=new ArrayList<>();
    /**
     * Holds one PathEntry per selected file with its 1-based index in selectedPaths;
     * toggleSelection searches it by path to find which slot to free.
     */
    ArrayList<PathEntry> pathStack;
    RelativeLayout emptyView;
    /**
     * Adapter position of the last tapped item. toggleSelection reads this field, not its own
     * arguments, to flip the adapter's selection, so callers must set it first.
     */
    int position;
    String folder="";
    /**
     * Kind of media, set from the mode string: 1 images, 4 audio, 5 voice notes, 6 wallpaper, 7
     * profile photos, 8 documents, and 0 when no mode matched.
     */
    int mediaType=0;
    RecyclerView recyclerView;
    View rootView;
    String title;
    SwipeRefreshLayout refreshLayout;
    /**
     * Plain file path of the item being toggled; on deselection it is matched against pathStack.
     */
    String currentPath;
    String pendingPath;
    int action;
    /**
     * 1-based slot of the entry being deselected, taken from its PathEntry.
     */
    private int stackIndex;
    /**
     * Count of real selections in selectedPaths, not counting the "null" placeholders.
     */
    int selectedCount;


    public GalleryFragment(){
        // Used by the system when it re-creates the fragment; onCreate takes back the saved folder
        // and media type.
    }

    /**
     * Maps a mode constant, compared ignoring case, to a folder under the external storage root
     * and a mediaType. A mode that matches none leaves folder empty and mediaType at 0.
     */
    @SuppressLint("ValidFragment")
    public GalleryFragment(String mode){
        if(mode.equalsIgnoreCase(AppConstants.images)){
            folder= Environment.getExternalStorageDirectory().getAbsolutePath()+"/WhatsApp/Media/WhatsApp Images";
            mediaType=1;
        }
        else if(mode.equalsIgnoreCase(AppConstants.profiles)){
            folder= Environment.getExternalStorageDirectory().getAbsolutePath()+"/WhatsApp/Media/WhatsApp Profile Photos";
            mediaType=7;
        }
        else if(mode.equalsIgnoreCase(AppConstants.wallpaper)){
            folder= Environment.getExternalStorageDirectory().getAbsolutePath()+"/WhatsApp/Media/WallPaper";
            mediaType=6;
        }
        else if(mode.equalsIgnoreCase(AppConstants.audio)){
            folder= Environment.getExternalStorageDirectory().getAbsolutePath()+"/WhatsApp/Media/WhatsApp Audio";
            mediaType=4;
        }
        else if(mode.equalsIgnoreCase(AppConstants.voice)) {
            folder=Environment.getExternalStorageDirectory().getAbsolutePath()+"/WhatsApp/Media/WhatsApp Voice Notes";
            mediaType=5;
        }
        else if(mode.equalsIgnoreCase(AppConstants.documents)){
            folder= Environment.getExternalStorageDirectory().getAbsolutePath()+"/WhatsApp/Media/WhatsApp Documents";
            mediaType=8;
        }
    }

    /**
     * Appends r, w and x in that order for each access the file allows. For example, a readable
     * and writable but not executable file gives "rw", and a file with no access gives an empty
     * string.
     */
    public static String getPermissions(File file) {
        String perm = "";
        if (file.canRead()) {
            perm+=("r");
        }
        if (file.canWrite()) {
            perm+=("w");
        }
        if (file.canExecute()) {
            perm+=("x");
        }
        return perm;
    }

    /**
     * Lists path one level deep: with recursive set, the files of each non-hidden subfolder are
     * listed through a non-recursive call, so folders two levels down appear as entries and are
     * not opened. Names starting with a dot are always skipped. Any exception, including a null
     * listing, is caught and printed, and the entries gathered up to that point are returned.
     */
    public static ArrayList<FileEntry> scanFiles(String path, int type, boolean recursive, boolean onlyVisibleItems,boolean byStamp) {
        File dir = new File(path);
        ArrayList<FileEntry> result = new ArrayList<FileEntry>();
        File[] files;
        try {
            if(dir.exists()) {
                files = dir.listFiles();
                for (File f : files) {
                    if (f.isDirectory() && !f.isHidden() && recursive) {

                        result.addAll(scanFiles(f.getPath(),type,false,false,byStamp));

                    } else {
                        if (!f.getName().startsWith(".")) {
                            FileEntry item = new FileEntry(f.getName(), f.getPath(), getPermissions(f), f.lastModified(), f.isDirectory(),byStamp);
                            FileList.FileStamp stamp;
                            // With byStamp the stamp comes from ThumbnailHelper; otherwise it
                            // holds only the file length and type. LoadTask always passes false.
                            if(byStamp){
                                stamp = ThumbnailHelper.extract(f,type);
                            }else {
                                stamp = new FileList.FileStamp(0, 0, f.length(), type);
                            }
                            item.setStamp(stamp);
                            item.setByStamp(byStamp);
                            item.addFile(item);
                            // With onlyVisibleItems true, every remaining file is kept even if it
                            // is hidden; the nested calls pass false, so hidden files inside
                            // subfolders are dropped.
                            if (!f.isHidden() || onlyVisibleItems) result.add(item);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Adds or removes one selection and keeps selectedPaths, selectedCount and pathStack in step.
     * Example: selecting A and then B gives [A, B] with stack (A,1),(B,2). Deselecting A frees
     * slot 1, giving ["null", B]. Selecting C then fills that slot, giving [C, B] with C stored at
     * 1.
     */
    private void toggleSelection(String path,int action) {
    	int pos=0;
    	boolean nullLocated=false;
    	String p=path;
        adapter.toggleSelection(position);
        // Add: the new path takes the first "null" slot if there is one, otherwise it goes at the
        // end; pos ends as its 1-based index.
        if (action == 1) {
        	// reuse the first slot freed by a deselection, if any
        	for(int i=0;i<selectedPaths.size();i++){
        		if(selectedPaths.get(i).equalsIgnoreCase("null")){
        			nullLocated=true;
        			pos=i;
        			break;
        		}
        	}
        	if(nullLocated==true){
        		// remove(Object) drops the first "null", which is the one at pos, so the insert
        		// below lands in the same slot.
        		selectedPaths.remove("null");
        		selectedCount++;
        		selectedPaths.add(pos,path);
        		pos++;
        	}else{
        		selectedPaths.add(path);
        		selectedCount++;
        		// With no placeholders left, the list size equals selectedCount, so the 1-based
        		// index of the appended path is the new count.
        		pos=selectedCount;
        	}
        	pathStack.add(new PathEntry(currentPath,pos));
        }
        else if(action==0){
	        	// Remove: the PathEntry for currentPath gives the slot to free. If none matches, p
	        	// stays as the passed path and stackIndex keeps its previous value.
	        	for(int i=0;i<pathStack.size();i++){
	        		if(currentPath.equalsIgnoreCase(pathStack.get(i).path)){
	        			stackIndex=pathStack.get(i).position;
	        			p=selectedPaths.get(stackIndex-1);
	        			pathStack.remove(i);
	        			break;
	        		}
	        	}
	        	selectedCount--;
        		selectedPaths.remove(p);
        		// keep a "null" placeholder so the stored positions stay valid
        		selectedPaths.add(stackIndex-1,"null");
        }
        // Once no real selection is left, the placeholders are dropped and select mode ends, so
        // the next selection starts again at slot 1.
        if (selectedCount == 0) {
            GalleryActivity.deleteMenuItem.setVisible(false);
            GalleryActivity.shareMenuItem.setVisible(false);
            selectedPaths.clear();
            selectMode=false;
        } else {
            GalleryActivity.deleteMenuItem.setVisible(true);
            GalleryActivity.shareMenuItem.setVisible(true);
        }
    }

    /**
     * Looks up the MediaStore image row whose DATA column equals the file's absolute path and
     * builds the content Uri from its _ID. If there is no row and the file exists, it inserts a
     * row and returns the new Uri; otherwise it returns null. The cursor is closed on every path.
     */
    private Uri findOrInsertMediaUri(File f) {
        Uri uri = null;

        String picPath = f.getAbsolutePath();
        ContentResolver resolver = getActivity().getContentResolver();
        String[] projection = new String[]{MediaStore.Images.Media._ID};
        Cursor cursor = resolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, MediaStore.Images.Media.DATA + "=? ", new String[]{
                        picPath}, null);

        if (cursor != null && cursor.moveToFirst()) {
            int idIndex = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
            int imageId = cursor.getInt(idIndex);
            uri = Uri.withAppendedPath(
                    Uri.parse("content://media/external/images/media"),
                    "" + imageId);

        } else if (f.exists()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, picPath);
            uri = getActivity().getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        if (cursor != null) {
            cursor.close();
        }
        return uri;
    }

    /**
     * Marks the tapped item as selected. The MediaStore lookup may insert a row for the file; its
     * Uri is not stored.
     */
    private void selectItem(int position){
        Uri u=Uri.parse(adapter.getItems().get(position).getPath());
        // Uri.parse followed by getPath turns the stored path into a plain path, which is the form
        // pathStack entries are compared against.
        currentPath=u.getPath();
        File file=new File(currentPath);
        action=1;
        findOrInsertMediaUri(file);
        toggleSelection(currentPath,1);
    }

    private void initViews() {

        title=getResources().getString(R.string.app_name);
        refreshLayout=(SwipeRefreshLayout)rootView.findViewById(R.id.swipe_refresh_layout);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.my_recycler_view_allimage);
        emptyView=(RelativeLayout)rootView.findViewById(R.id.lyout_noimage);
        pathStack=new ArrayList<>();
        recyclerView.setHasFixedSize(true);

        // The span count is known only after the grid is measured, so it is set from a layout
        // listener that removes itself on its first call.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    @SuppressLint("NewApi")
                    public void onGlobalLayout() {
                        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        int viewWidth = recyclerView.getMeasuredWidth();
                        float cardViewWidth = getResources().getDimension(R.dimen.column_width_category);
                        // Example: a width of 1080 px and a 260 px column give floor(4.15) = 4
                        // columns. A width below one column gives 0, which falls back to 4 below.
                        int newSpanCount = (int) Math.floor(viewWidth / cardViewWidth);
                        Log.i("newSpanCount",""+newSpanCount);
                        if(newSpanCount==0){
                            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(),4));
                        }
                        else {
                            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), newSpanCount));
                        }

                    }
                });

        loadMedia();

    }

    /**
     * Starts an async scan of the current folder and shows the spinner. The grid and the rest of
     * the selection state are rebuilt by refreshGrid when the scan finishes.
     */
    private void loadMedia(){
        new LoadTask(folder,mediaType).execute();
        refreshLayout.postDelayed(new ShowRefreshRunnable(),10);
        refreshLayout.setOnRefreshListener(new RefreshListener());
        selectedPaths.clear();
        selectMode=false;

    }

    /**
     * Rebuilds the grid from items, which must already be set by LoadTask or removeAt, and resets
     * all selection state and the menu items. Shows the empty view instead of the grid when no
     * files were found.
     */
    private void refreshGrid(){
    	paths.clear();
        names.clear();
        GalleryActivity.deleteMenuItem.setVisible(false);
        GalleryActivity.shareMenuItem.setVisible(false);
        selectedPaths.clear();
        selectedCount=0;
        pathStack.clear();
        selectMode=false;
        for(int a=0;a<items.size();a++){
            paths.add(items.get(a).getPath());
            names.add(items.get(a).getName());
        }
        if(paths.size()==0){
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
        else {
        	emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
        adapter = new ThumbAdapter(getActivity(),buildItems(),this,mediaType);
        recyclerView.setAdapter(adapter);
        // Lets item views be enabled when attached; the spinner runnable turns this off while a
        // load runs.
        adapter.setSelectionMode(true);
    }

    private ArrayList<MediaEntry> buildItems(){
        ArrayList<MediaEntry> entries=new ArrayList<MediaEntry>();
        for(int a=0;a<names.size();a++){
            MediaEntry entry=new MediaEntry();
            entry.setPath(paths.get(a));
            entry.setName(names.get(a));
            entries.add(entry);
        }
        return entries;
    }

    /**
     * Sorts in place, newest first by getDate(). Equal dates compare as 0.
     */
    ArrayList<FileEntry> sortByDate (ArrayList<FileEntry> arrayList){
        synchronized(arrayList) {
            Collections.sort(arrayList, new DateComparator());
            return arrayList;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After re-creation, the no-argument constructor left folder and mediaType at their
        // defaults, so they are restored from the saved state.
        if (savedInstanceState != null) {
            folder = savedInstanceState.getString("folder");
            mediaType = savedInstanceState.getInt("mediaType");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("folder", folder);
        outState.putInt("mediaType", mediaType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView=inflater.inflate(R.layout.img_download, container, false);
        initViews();


        return rootView;

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Public entry point for a rescan; it hides the menu items right away instead of waiting for
     * the scan to finish.
     */
    public void reload(){
        loadMedia();
        GalleryActivity.deleteMenuItem.setVisible(false);
        GalleryActivity.shareMenuItem.setVisible(false);
        selectedPaths.clear();
        selectMode=false;
    }

    /**
     * Removes one entry by index and rebuilds the whole grid, which also clears any selection.
     */
    public void removeAt(int position) {
        items.remove(position);
        refreshGrid();
    }
     /**
      * Returns the live list, which may hold "null" placeholders while a selection is active.
      */
     public ArrayList<String> getSelectedPaths(){
        return selectedPaths;
    }


    @Override
    public void onItemClick(int position) {
        // In select mode a tap flips the selection, and the item's current state decides between
        // add and remove.
        if(selectMode==true) {
            this.position=position;
            if(adapter.isSelected(position)){

            	action=0;
            	// The last slot is only a fallback path; toggleSelection uses the PathEntry
            	// matching currentPath when one exists.
            	pendingPath=selectedPaths.get(selectedCount-1);
                currentPath=Uri.parse(adapter.getItems().get(position).getPath()).getPath();
                toggleSelection(pendingPath,action);


            }
            else {
            selectItem(position);

            }
        }
        else
        {
        	// images open in the image viewer, audio and voice notes in the audio player
        	if(mediaType==1 || mediaType==4 || mediaType==5){
        		 // items holds the FileEntry objects in adapter order, so position indexes both
        		 // lists.
        		 Intent i = new Intent(getActivity(),mediaType==1 ? ShowImages.class : ShowAudio.class);
                i.putExtra("list",items);
                i.putExtra("pos",position);
                startActivity(i);
        	}else if(mediaType==7){
        		// profile photos open in their own viewer, which lists the folder itself
        		startActivity(new Intent(getActivity(),ShowDp.class).putExtra("pos",position));
        	}else {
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
                // documents (mediaType 8) are no images: any viewer may take them
                intent.setDataAndType(Uri.fromFile(new File(adapter.items.get(position).getPath())), mediaType==8 ? "*/*" : "image/*");
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), "No application found to open this file.", Toast.LENGTH_LONG).show();
                }
            }
        }
           }

    @Override
    public boolean onItemLongClick(int position) {
        // A long press flips the item as a tap does in select mode, then turns select mode on so
        // that later taps select instead of opening.
        this.position=position;
        if(adapter.isSelected(position)){

            action=0;
            pendingPath=selectedPaths.get(selectedCount-1);
            currentPath=Uri.parse(adapter.getItems().get(position).getPath()).getPath();
            toggleSelection(pendingPath,action);
        }
        else {
            selectItem(position);
        }
        selectMode=true;
        return true;
    }


    /**
     * Forces the pull-to-refresh spinner on when loadMedia starts a load.
     */
    class ShowRefreshRunnable implements Runnable {

        @Override
        public void run() {
            refreshLayout.setRefreshing(true);
            refreshLayout.setEnabled(true);
        }
    }

    /**
     * Pull-to-refresh starts a fresh scan with the current folder and media type.
     */
    class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh() {
            new LoadTask(folder,mediaType).execute();
        }

    }

    /**
     * Orders FileEntry objects newest first by date.
     */
    class DateComparator implements Comparator{

        public int compareByDate(FileEntry a, FileEntry b)
        {
            // Example: with a dated 200 and b dated 100 the result is -1, so the newer a sorts
            // first.
            return b.getDate() < a.getDate() ? -1 :
                    b.getDate() == a.getDate() ? 0 : 1;

        }



        @Override
        public int compare(Object o, Object o2) {
            return compareByDate((FileEntry) o, (FileEntry) o2);
        }
    }

    /**
     * Carries the scanned list from the worker thread to onPostExecute.
     */
    class LoadResult{

        ArrayList<FileEntry> items;
    }

    /**
     * Scans and sorts on a worker thread in doInBackground, then on the UI thread stores the list
     * in items and rebuilds the grid. Folder and media type are copied at construction, so a load
     * keeps them even if the fragment's fields change.
     */
    public class LoadTask extends AsyncTask<String,Void,LoadResult>{

        String folder;
        int mediaType;
        public LoadTask(String folder,int mediaType) {
            super();

            this.folder=folder;
            this.mediaType=mediaType;
        }

    	/**
    	 * Scans one folder level deep without thumbnail stamps, then sorts the result newest
    	 * first.
    	 */
    	protected LoadResult loadInBackground(String...params) {
            ArrayList<FileEntry>list=scanFiles(folder, mediaType, true, true,false);
            sortByDate(list);
            LoadResult result=new LoadResult();
            result.items=list;
            return result;

        }

        /**
         * Runs on the UI thread and replaces items before refreshGrid reads them.
         */
        protected void publishResult(LoadResult result) {
            super.onPostExecute(result);
            items = result.items;
            refreshGrid();

            refreshLayout.post(new HideSpinnerRunnable());

        }

        @Override
    	protected LoadResult doInBackground(String...params) {
            return loadInBackground(params);
        }

        @Override
        protected void onPostExecute(LoadResult result) {
            publishResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            refreshLayout.postDelayed(new ShowSpinnerRunnable(),10);

        }

        /**
         * Shows the spinner and turns the adapter's selection mode off for the duration of the
         * load; the adapter is still null on the first load.
         */
        class ShowSpinnerRunnable implements Runnable {

            @Override
            public void run() {
                refreshLayout.setClickable(true);
                refreshLayout.setRefreshing(true);
                if(adapter!=null) adapter.setSelectionMode(false);
            }
        }

        /**
         * Stops the spinner and sets the adapter's selection mode back on.
         */
        class HideSpinnerRunnable implements Runnable {

            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
                refreshLayout.setEnabled(true);
                refreshLayout.setClickable(true);
                if(adapter!=null) adapter.setSelectionMode(true);
            }

        }
    }

    /**
     * Links a selected file's path to its 1-based index in selectedPaths.
     */
    class PathEntry{
    	String path;
    	int position;
    	public PathEntry(String path, int position) {
    		this.path=path;
    		this.position=position;
		}

    }


}
