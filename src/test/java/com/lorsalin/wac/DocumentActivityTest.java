/*
 * Tests the document screen opened from its home card, over files written under the documents
 * folder of the test's external storage. They cover the newest-first listing with per-type icons
 * and refresh, the empty view, and opening a document with a MIME type chosen by extension. They
 * also cover multi-selection share and delete with the size summary, the delete-all button with
 * its confirmation, and a relist dropping an old selection. Every test opens the screen through
 * open(), which waits for the background listing to finish.
 */
package com.lorsalin.wac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsalin.wac.docs.DocAdapter;
import com.lorsalin.wac.gallery.MediaEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class DocumentActivityTest extends AppTestBase {
    /**
     * The path is relative to external storage, which AppTestBase points at the test's temporary
     * folder.
     */
    static final String DOCS = "WhatsApp/Media/WhatsApp Documents/";

    DocumentActivity open() throws Exception {
        DocumentActivity documents = openFromHome(R.id.android_documents);
        // documents is set only once the background listing ends, so waiting on it stops the
        // asserts from reading an empty list.
        await(() -> documents.documents != null);
        return documents;
    }

    /**
     * The names come from the adapter in display order, so list order can be compared directly.
     */
    static List<String> names(DocumentActivity documents) {
        List<String> names = new ArrayList<>();
        for (MediaEntry entry : ((DocAdapter) documents.recyclerView.getAdapter()).getItems()) names.add(entry.getName());
        return names;
    }

    @Test
    public void listsDocumentsNewestFirstWithTheirIcons() throws Exception {
        file(DOCS + "report.pdf", 10, 1000000000000L);
        file(DOCS + "letter.docx", 10, 5000000000000L);
        file(DOCS + "Sent/slides.pptx", 10, 4000000000000L);
        // This file is newer than report.pdf, but it sits two folders down and must not appear by
        // its own name.
        file(DOCS + "Sent/old/notes.doc", 10, 3000000000000L);
        // The folder's time is set after the file is written into it, because writing the file
        // updates the folder's modified time. The folder then sorts between slides (4e12) and
        // report (1e12).
        new File(storage, DOCS + "Sent/old").setLastModified(2000000000000L);
        // A name starting with a dot is expected to be left out of the listing.
        file(DOCS + ".hidden.pdf", 10);
        DocumentActivity documents = open();

        // a folder two levels down is listed as an entry, not entered
        assertEquals(Arrays.asList("letter.docx", "slides.pptx", "old", "report.pdf"), names(documents));
        // An entry of 0 means the row's icon is not checked, which is used for the folder row.
        int[] icons = {R.drawable.doc_icon, R.drawable.ppt_icon, 0, R.drawable.pdf_icon};
        for (int i = 0; i < icons.length; i++) {
            View row = itemView(documents.recyclerView, i);
            assertEquals(names(documents).get(i), ((TextView) row.findViewById(R.id.txt_docname)).getText().toString());
            if (icons[i] != 0) {
                assertEquals(icons[i], shadowOf(((ImageView) row.findViewById(R.id.img_doc)).getDrawable()).getCreatedFromResId());
            }
        }
        assertEquals(View.GONE, documents.emptyView.getVisibility());

        // The new file is given the newest time, so after the refresh it should head the list of
        // five.
        file(DOCS + "new.txt", 10, 6000000000000L);
        pullToRefresh(documents.swipeRefresh);
        await(() -> names(documents).size() == 5);
        assertEquals("new.txt", names(documents).get(0));
    }

    @Test
    public void noDocumentsShowsTheEmptyView() throws Exception {
        DocumentActivity documents = open();
        assertEquals(View.VISIBLE, documents.emptyView.getVisibility());
        assertEquals(View.GONE, documents.recyclerView.getVisibility());
    }

    @Test
    public void tapOpensTheDocumentByItsType() throws Exception {
        // Each extension maps to a MIME type. The .docx and .pptx files share the types of .doc
        // and .ppt.
        String[][] types = {{"a.doc", "application/msword"}, {"b.docx", "application/msword"},
                {"c.ppt", "application/vnd.ms-powerpoint"}, {"d.pptx", "application/vnd.ms-powerpoint"},
                {"e.pdf", "application/pdf"}, {"f.txt", "text/plain"}};
        // The times (10 - i) * 1e11 fall as i grows, so list order matches array order: a.doc at
        // 1e12 first and f.txt at 5e11 last.
        for (int i = 0; i < types.length; i++) file(DOCS + types[i][0], 10, (10 - i) * 100000000000L);
        DocumentActivity documents = open();
        for (int i = 0; i < types.length; i++) {
            tap(documents.recyclerView, i);
            Intent view = shadowOf(documents).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(types[i][1], view.getType());
            assertEquals(Uri.fromFile(new File(storage, DOCS + types[i][0])), view.getData());
        }

        // checkActivities(true) makes startActivity throw when nothing resolves the intent.
        // Tapping row 4 (e.pdf) then has to show the no-app toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(documents.recyclerView, 4);
        assertEquals("No App Found For View This File", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void selectionSharesAndDeletesExactlyTheSelectedDocuments() throws Exception {
        File a = file(DOCS + "a.pdf", 10, 4000000000000L);
        // b and c are 1 MiB each, so deleting both totals 2048 KB, shown as "2 MB".
        File b = file(DOCS + "b.pdf", 1 << 20, 3000000000000L);
        File c = file(DOCS + "c.pdf", 1 << 20, 2000000000000L);
        File d = file(DOCS + "d.pdf", 10, 1000000000000L);
        DocumentActivity documents = open();
        RecyclerView list = documents.recyclerView;

        // A long press selects a. Tapping row 1 adds b, and tapping row 0 removes a, so the first
        // share must carry only b.
        longPress(list, 0);
        assertEquals(View.VISIBLE, itemView(list, 0).findViewById(R.id.img_selectedOverlay).getVisibility());
        assertTrue(DocumentActivity.deleteMenuItem.isVisible() && DocumentActivity.shareMenuItem.isVisible());
        tap(list, 1);
        tap(list, 0);
        shadowOf(documents).clickMenuItem(R.id.action_share);
        assertEquals(Arrays.asList(b), GalleryActivityTest.streams(shared(documents)));
        // Tapping row 2 adds c, so the selection is b and c.
        tap(list, 2);

        shadowOf(documents).clickMenuItem(R.id.action_share);
        Intent sent = shared(documents);
        // documents of any type go to the apps that take them, not to image apps alone
        assertEquals("*/*", sent.getType());
        assertEquals(new HashSet<>(Arrays.asList(b, c)), new HashSet<>(GalleryActivityTest.streams(sent)));
        shadowOf(documents).clickMenuItem(R.id.action_delete);
        // a and d were never selected, or were deselected, and must survive the delete.
        assertTrue(a.exists() && d.exists());
        assertFalse(b.exists() || c.exists());
        assertEquals("2 files where deleted, you free  2 MB from your device.", dialogText(android.R.id.message));
        // The summary is asserted first. Then the relist is awaited, and it must show only the two
        // remaining rows.
        awaitRelisted(() -> names(documents).equals(Arrays.asList("a.pdf", "d.pdf")), list, 2);
    }

    @Test
    public void buttonDeletesAllDocumentsAfterAsking() throws Exception {
        // 2048 + 1024 bytes make 2 + 1 KB, so the summary reads "3 KB". b sits one folder down and
        // is still deleted.
        File a = file(DOCS + "a.pdf", 2048);
        File b = file(DOCS + "Sent/b.doc", 1024);
        DocumentActivity documents = open();

        documents.fab.performClick();
        assertEquals("Delete All Documents", dialogText(android.support.v7.appcompat.R.id.alertTitle));
        // The negative button must leave both files in place.
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(a.exists() && b.exists());

        documents.fab.performClick();
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(a.exists() || b.exists());
        assertEquals("2 files where deleted, you free  3 KB from your device.", dialogText(android.R.id.message));
        // Once both documents are gone, the relisted screen falls back to the empty view.
        await(() -> documents.emptyView.getVisibility() == View.VISIBLE);
    }

    @Test
    public void aRelistDropsTheOldSelectionAndSelectingRegistersNoImage() throws Exception {
        file(DOCS + "a.pdf", 10, 3000000000000L);
        File b = file(DOCS + "b.pdf", 10, 2000000000000L);
        file(DOCS + "c.pdf", 10, 1000000000000L);
        DocumentActivity documents = open();
        RecyclerView list = documents.recyclerView;
        // Rows a, b and c are selected before the refresh.
        longPress(list, 0);
        tap(list, 1);
        tap(list, 2);
        // Selecting documents must not add any row to the image table of the media store.
        assertNoImageRows();

        RecyclerView.Adapter old = list.getAdapter();
        pullToRefresh(documents.swipeRefresh);
        await(() -> list.getAdapter() != old);
        // In the new list, c is selected and then deselected, and b is selected. The share must
        // carry only b, so none of the three earlier selections carried over.
        longPress(list, 2);
        tap(list, 2);
        longPress(list, 1);
        shadowOf(documents).clickMenuItem(R.id.action_share);
        assertEquals(Arrays.asList(b), GalleryActivityTest.streams(shared(documents)));
    }
}
