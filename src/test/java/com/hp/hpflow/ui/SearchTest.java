/*
 * Tests the search screen as a signed-in user reaches it from the library. openSearch must run
 * first in each test: it fills the shared `box` and `library` fields that search() and the
 * assertions use. A search either sets the text and fires the keyboard's search action or sends an
 * Enter key, and searched() waits for the progress text to come and go. Result rows are tapped by
 * name. The kept library controller is then handed the intent the search screen started, so a
 * folder result can be followed back into the library.
 */
package com.hp.hpflow.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.hp.hpflow.FlowTestCase;
import com.hp.hpflow.R;
import com.hp.hpflow.RTFile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stub.host.Host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SearchTest extends FlowTestCase {

    /**
     * Kept as a controller rather than a plain activity, so a test can later deliver a new intent
     * to it and restart and resume it, as the host does when the search screen reopens the
     * library.
     */
    private ActivityController<LibraryActivity> library;

    /** The search box; it leaves the screen while collapsed after each search, as the user types again into it. */
    private EditText box;

    /**
     * Signs in, opens the library (kept, as the host keeps a singleTask activity), the folder if
     * given and the search screen.
     */
    private Activity openSearch(String folder, String shownThere) throws Exception {
        Activity dashboard = signIn();
        dashboard.findViewById(R.id.riptide_home_btn_library).performClick();
        // Built from the intent the dashboard started, rather than followed, so the test keeps a
        // controller it can drive through its lifecycle.
        library = Robolectric.buildActivity(LibraryActivity.class, shadowOf(dashboard).getNextStartedActivity()).setup();
        shown(library.get(), "Projects");
        if (folder != null) {
            // Entering the folder first makes the later search run inside it; the second argument
            // is a name that proves the folder's listing has loaded.
            tap(((LibraryListFragment) library.get().getSupportFragmentManager().findFragmentById(R.id.fileList)).getListView(), folder);
            shown(library.get(), shownThere);
        }
        shadowOf(library.get()).clickMenuItem(R.id.menu_search);
        Activity search = Host.follow(library.get());
        // The library is paused and stopped because the search screen now covers it; this keeps
        // the later restart() and resume() calls in a valid lifecycle order.
        library.pause().stop();
        box = (EditText) search.getWindow().getDecorView().findViewById(R.id.search_edit);
        return search;
    }

    /** Types the term in the search box and presses the keyboard's search action. */
    private void search(String term) {
        box.setText(term);
        // Goes through the editor-action handler; the empty-box test instead sends an Enter key,
        // so both paths that start a search are covered.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** Waits until the search's "Searching" dialog has closed; returns the screen. */
    private static String searched(Activity search) throws Exception {
        String searching = search.getString(R.string.flow_processing_search);
        // Asserting the progress text first keeps the wait below from passing before the search
        // has even begun.
        assertTrue(Host.screen(search).contains(searching));
        waitFor(() -> !Host.screen(search).contains(searching));
        return Host.screen(search);
    }

    private static void shown(Activity activity, String text) throws Exception {
        waitFor(() -> Host.screen(activity).contains(text));
    }

    private static Intent started(Activity activity) throws Exception {
        // A one-element array lets the lambda store the intent it polled, since the lambda may
        // only capture effectively final locals.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    private static void tap(ListView list, String name) {
        int i = 0;
        // Scans the adapter's RTFile rows from the top and stops at the first exact name match, so
        // the name must be present in the list.
        while (!((RTFile) list.getAdapter().getItem(i)).getName().equals(name)) {
            i++;
        }
        shadowOf(list).performItemClick(i);
    }

    @Test
    public void searchOpensDocumentAndFolderResults() throws Exception {
        Activity search = openSearch(null, null);
        // Added after the screen opened, so the result must come from a fresh server query; the
        // name holds a surrogate pair, and the search term is that same pair.
        server.addDocument(null, "root", "Trip \uD83D\uDE42.txt", new byte[1], "Demo User");
        search("\uD83D\uDE42");
        assertTrue(searched(search).contains("Trip \uD83D\uDE42.txt"));
        search("report");
        assertTrue(searched(search).contains("report.pdf"));
        tap((ListView) search.findViewById(android.R.id.list), "report.pdf");
        Intent view = started(search);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The view intent points at a local file whose bytes must equal the server's copy, so the
        // result was downloaded before it was opened.
        assertArrayEquals(server.findDocument("report.pdf").bytes, Files.readAllBytes(new File(view.getData().getPath()).toPath()));

        search("2014");
        assertTrue(searched(search).contains("2014"));
        tap((ListView) search.findViewById(android.R.id.list), "2014");
        // The folder result asks for the library; delivering that intent to the kept controller
        // and bringing it forward mirrors the host's handling of the library.
        library.newIntent(started(search)).restart().resume();
        assertTrue(search.isFinishing());
        shown(library.get(), "notes.txt");
        assertEquals(3, library.get().getSupportActionBar().getNavigationItemCount());
        // Back leaves the opened folder for the one above it, whose listing holds report.pdf.
        library.get().onBackPressed();
        shown(library.get(), "report.pdf");
    }

    @Test
    public void searchAnsweredAfterTheScreenIsGoneChangesNothing() throws Exception {
        Activity search = openSearch(null, null);
        List<Runnable> background = new ArrayList<Runnable>();
        // Queues the background work instead of running it, so the search's reply can be held back
        // until the screen has been destroyed.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        search("report");
        search.finish();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(search);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(search);
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(search);
        // Runs the held search after destruction and then drains the main looper, so any result
        // delivered to the dead screen is handled; the test passes if nothing throws.
        background.get(0).run();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void emptyBoxSearchesNothingNoMatchInFolderOrFailureShowsEmptyText() throws Exception {
        Activity search = openSearch("Projects", "report.pdf");
        String empty = search.getString(R.string.flow_empty_search_result);
        // With the box empty, Enter must not start a search, so no progress text appears.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertFalse(Host.screen(search).contains(search.getString(R.string.flow_processing_search)));

        // welcome.txt lies at the top, outside the folder searched
        box.setText("welcome");
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertTrue(searched(search).contains(empty));

        // With the server down the search fails; report.pdf is in this folder, so its absence
        // shows that the failure shows the empty text rather than a match.
        server.stop();
        search("report");
        String shown = searched(search);
        assertTrue(shown, shown.contains(empty) && !shown.contains("report.pdf"));
    }
}
