package com.lorsalin.wac;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** External storage in a folder of the test's, as the device would hand it to the app. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * A fresh folder for each test, deleted afterwards, so no files carry over between tests.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    File storage;
    LegacyMediaStore mediaStore;

    @Before
    public void mountStorage() {
        storage = tmp.getRoot();
        // From here on the app's external storage is this folder, reported as mounted.
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registered under the media store authority, so the app's inserts land here instead of in
        // Robolectric's provider.
        mediaStore = Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
    }

    /**
     * The device's media store as an app that targets SDK 25 (legacy storage) sees it: rows are
     * added by file path (_data), which Robolectric's own media provider refuses as for newer apps.
     */
    public static class LegacyMediaStore extends ContentProvider {
        /**
         * Counts inserts, so each returned URI has a new id, starting at 1.
         */
        long lastId;
        /** Each inserted row as its table and path. */
        final java.util.List<String> rows = new java.util.ArrayList<>();

        @Override public boolean onCreate() { return true; }
        /**
         * Every query finds no rows but has the columns asked for.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return new MatrixCursor(projection); }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(uri + " " + values.getAsString(MediaStore.MediaColumns.DATA));
            return ContentUris.withAppendedId(uri, ++lastId);
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Selecting a file that is no image puts no row among the images. */
    void assertNoImageRows() {
        // Fails on the first row inserted under the external images table.
        for (String row : mediaStore.rows) org.junit.Assert.assertFalse(row, row.startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
    }

    /** Writes a file of the given size below external storage, last modified at the given time. */
    File file(String path, int size, long modified) throws IOException {
        File f = new File(storage, path);
        f.getParentFile().mkdirs();
        // Zero bytes of the given length; only the size matters to these tests.
        Files.write(f.toPath(), new byte[size]);
        // The time decides the newest-first order the screens list in.
        f.setLastModified(modified);
        return f;
    }

    File file(String path, int size) throws IOException {
        return file(path, size, System.currentTimeMillis());
    }

    void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Starts the screen a home card opens, as the user reaches it. */
    <T extends Activity> T openFromHome(int card) throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The card's click starts the screen. next() then builds it from the intent MainActivity
        // sent.
        main.findViewById(card).performClick();
        return next(main);
    }

    /** Starts the activity the given one started last, its intent sent across as the system does. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // A round trip through a Parcel, so only what survives the trip between processes reaches
        // the activity.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds, so reading starts at the first byte written.
        parcel.setDataPosition(0);
        Intent sent = Intent.CREATOR.createFromParcel(parcel);
        // setup() runs create, start and resume, as a real launch does.
        return Robolectric.buildActivity((Class<T>) Class.forName(sent.getComponent().getClassName()), sent).setup().get();
    }

    /** The view of a list's row, the list laid out as on screen. */
    static View itemView(RecyclerView list, int position) {
        // Measured and laid out at 300 x 2000 px so rows get bound. Without a layout,
        // findViewHolderForAdapterPosition returns null and this throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 300, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A user's tap and long press on a list's row, with the frames that follow them. */
    static void tap(RecyclerView list, int position) {
        itemView(list, position).performClick();
        // Runs the work the click posted before the test looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void longPress(RecyclerView list, int position) {
        itemView(list, position).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The intent a share sent, out of its chooser. */
    static Intent shared(Activity from) {
        Intent chooser = shadowOf(from).getNextStartedActivity();
        // Every share goes through a chooser; the intent inside it is the one actually sent.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** Pulls a list down to refresh it, as the gesture ends. */
    static void pullToRefresh(View swipeRefreshLayout) throws Exception {
        // Calls the private listener by reflection, as the end of a pull-down would; the spinner
        // itself is not driven.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipeRefreshLayout)).onRefresh();
    }

    /** The latest dialog (AppCompat's AlertDialog) and one of its texts. */
    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String dialogText(int id) {
        return ((TextView) latestDialog().findViewById(id)).getText().toString();
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's background threads and the main looper run until the condition holds. */
    static void await(BooleanSupplier done) {
        await(done, Duration.ofMillis(1300));
    }

    /**
     * As above, the main looper's clock moving by the given step; with a zero step a result comes
     * before every delayed message, as on a phone whose main thread is busy.
     */
    static void await(BooleanSupplier done, Duration step) {
        // Ten seconds of wall time at most.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                // Gives the app's background threads real time between looper steps.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(step);
        }
    }

    /**
     * Lets a rescan's result come before the spinner that its start posted 10 ms later, as on a
     * phone whose main thread is busy with the summary dialog, then lays the relisted rows out.
     */
    static void awaitRelisted(BooleanSupplier done, RecyclerView list, int rows) {
        // Zero step: the rescan's result is handled while the spinner's delayed post still waits.
        await(done, Duration.ZERO);
        // Then 1300 ms of looper time flushes the delayed posts, spinner included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        // Lays the list out up to the last expected row; fails if that row is not bound.
        itemView(list, rows - 1);
        // Exactly the expected rows are on screen, none left over from the old listing.
        assertEquals(rows, list.getChildCount());
    }
}
