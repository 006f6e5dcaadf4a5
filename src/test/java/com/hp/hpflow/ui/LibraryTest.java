/*
 * Tests the dashboard buttons and the library browser: list order, icons, sizes and dates; moving
 * into folders and back; a database copy reused on a later opening; refresh with its progress
 * action view; and the create-folder dialog's checks. The helpers read only the list rows
 * currently laid out in the file-list fragment, matching rows by their Filename text, and open()
 * taps a folder row and waits for a named child to appear.
 */
package com.hp.hpflow.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.hp.hpflow.FlowTestCase;
import com.hp.hpflow.Preferences;
import com.hp.hpflow.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import stub.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LibraryTest extends FlowTestCase {

    @Test
    public void dashboardButtonsOpenLibraryBriefcaseAndSettings() throws Exception {
        Activity dashboard = signIn();
        dashboard.findViewById(R.id.riptide_home_btn_library).performClick();
        // Each button starts its screen from the dashboard, and Host.follow returns the newest
        // one.
        assertTrue(Host.follow(dashboard) instanceof LibraryActivity);
        dashboard.findViewById(R.id.riptide_home_btn_briefcase).performClick();
        assertTrue(Host.follow(dashboard) instanceof LibraryBriefcaseActivity);
        dashboard.findViewById(R.id.riptide_home_btn_settings).performClick();
        assertTrue(Host.follow(dashboard) instanceof Preferences);
    }

    @Test
    public void libraryListsFoldersOpensThemAndClimbsBack() throws Exception {
        Activity dashboard = signIn();
        LibraryActivity library = openLibrary(dashboard);
        // Folders sort before documents, and each group is alphabetical.
        assertEquals("[Projects, Shared with me, Team, welcome.txt]", names(library));
        assertEquals(R.drawable.ic_folder, icon(row(library, "Projects")));
        assertEquals(R.drawable.ic_folder_sharing, icon(row(library, "Team")));
        assertEquals(R.drawable.ic_folder_shared, icon(row(library, "Shared with me")));
        View welcome = row(library, "welcome.txt");
        assertEquals(R.drawable.ic_txt_public, icon(welcome));
        // The sample document is 74 bytes and was modified today, so the label is "Today" rather
        // than a date.
        assertEquals("74 B", ((TextView) welcome.findViewById(R.id.file_size)).getText().toString());
        assertEquals("Today", ((TextView) welcome.findViewById(R.id.last_mod)).getText().toString());

        open(library, "Projects", "report.pdf");
        // Opens 2014 inside Projects; the path shown then includes "2014".
        open(library, "2014", "notes.txt");
        assertTrue(Host.screen(library).contains("2014"));
        // Selecting navigation item 2 brings back the list that holds welcome.txt.
        library.getSupportActionBar().setSelectedNavigationItem(2);
        waitShows(library, "welcome.txt");
        open(library, "Projects", "report.pdf");
        // Home climbs back to that list, and the title shows "Library".
        shadowOf(library).clickMenuItem(android.R.id.home);
        waitShows(library, "welcome.txt");
        assertTrue(Host.screen(library).contains("Library"));

        // A later opening lists the database copy: the server's new folder is not fetched yet.
        server.addFolder("F9", "root", "Archive", "Demo User", false);
        // Back on the root list finishes the library.
        library.onBackPressed();
        assertTrue(library.isFinishing());
        library = openLibrary(dashboard);
        assertEquals("[Projects, Shared with me, Team, welcome.txt]", names(library));
    }

    @Test
    public void aDocumentSixDaysOldShowsItsWeekday() throws Exception {
        // In a zone where it is now 01:30, 23:00 six days back is five days and some hours ago.
        TimeZone zone = TimeZone.getDefault();
        // Offset in milliseconds that makes local time 01:30 (5,400,000 ms). E.g. at 10:00 UTC,
        // now % day is 36,000,000, and the nested mods give 55,800,000 (15.5 h).
        long day = 86400000L, offset = ((5400000L - System.currentTimeMillis() % day) % day + day) % day;
        // Offsets past half a day move down by a day to fit the zone's range: 15.5 h becomes −8.5
        // h, and 10:00 − 8:30 = 01:30.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "night"));
        try {
            Calendar then = Calendar.getInstance();
            then.add(Calendar.DAY_OF_MONTH, -6);
            // 23:xx six days back is less than six full days before 01:30 today, so the label must
            // be the weekday name in the US locale.
            then.set(Calendar.HOUR_OF_DAY, 23);
            server.findDocument("notes.txt").modified = then.getTimeInMillis();
            LibraryActivity library = openLibrary(signIn());
            open(library, "Projects", "2014");
            open(library, "2014", "notes.txt");
            assertEquals(new SimpleDateFormat("EEEE", Locale.US).format(then.getTime()),
                    ((TextView) row(library, "notes.txt").findViewById(R.id.last_mod)).getText().toString());
        } finally {
            // Restores the zone so later tests see the real default.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void refreshFetchesTheFolderAgainAtOnce() throws Exception {
        final LibraryActivity library = openLibrary(signIn());
        // Visiting Projects stores its contents, D2 among them, on the device before the server
        // moves D2.
        open(library, "Projects", "report.pdf");
        shadowOf(library).clickMenuItem(android.R.id.home);
        waitShows(library, "welcome.txt");
        server.addFolder("F9", "root", "Archive", "Demo User", false);
        // moved on the server: a document this device stored under Projects
        server.document("D2").folderId = "root";
        shadowOf(library).clickMenuItem(R.id.menu_refresh);
        // The options menu is read through reflection, because the test only sees its refresh item
        // as an action view while loading.
        final Menu menu = ReflectionHelpers.getField(library, "mOptionsMenu");
        assertNotNull(menu.findItem(R.id.menu_refresh).getActionView());
        // The action view is set while refreshing and cleared when done; the list must show both
        // new server states at once.
        waitShows(library, "Archive");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return menu.findItem(R.id.menu_refresh).getActionView() == null;
            }
        });
        // report.pdf now lists at the root, and Archive sorts first.
        assertEquals("[Archive, Projects, Shared with me, Team, report.pdf, welcome.txt]", names(library));
    }

    @Test
    public void createFolderMakesItInTheCurrentFolder() throws Exception {
        LibraryActivity library = openLibrary(signIn());
        open(library, "Projects", "report.pdf");
        // Opened from inside Projects, so the folder is created there, in F1.
        shadowOf(library).clickMenuItem(R.id.menu_createDir);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's text field has view id 1; the create button stays disabled until the field
        // has text.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ((EditText) dialog.findViewById(1)).setText(" 2013 ");
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The name is trimmed, so " 2013 " is created as "2013".
        waitShows(library, "2013");
        // The create dialog and the progress dialog after it must both have closed.
        assertFalse(dialog.isShowing() || ShadowDialog.getLatestDialog().isShowing());
        assertEquals("F1", server.findFolder("2013").parentId);
        assertEquals("[2013, 2014, report.pdf]", names(library));
    }

    @Test
    public void createFolderRefusesBlankAndIllegalNames() throws Exception {
        LibraryActivity library = openLibrary(signIn());
        // The layout's create-folder button opens the same dialog as the menu item.
        library.findViewById(R.id.library_file_createfolder).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = (EditText) dialog.findViewById(1);
        // A name of spaces only keeps the button disabled.
        name.setText("   ");
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        String error = Html.fromHtml(library.getString(R.string.flow_folder_create_illegal_characters)).toString();
        for (String bad : new String[] { "_root_", "a:b" }) {
            name.setText(bad);
            // Clearing the error first means a leftover error from the previous name can't make
            // the check pass.
            name.setError(null);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(bad, error, String.valueOf(name.getError()));
            // The dialog stays open on an illegal name so it can be edited.
            assertTrue(dialog.isShowing());
        }
        // The server's folder count stays at 4, so neither name was created.
        assertEquals(4, server.folders().size());
    }

    private LibraryActivity openLibrary(Activity dashboard) throws Exception {
        dashboard.findViewById(R.id.riptide_home_btn_library).performClick();
        LibraryActivity library = (LibraryActivity) Host.follow(dashboard);
        // Waits for welcome.txt because it only appears once the root list is loaded.
        waitShows(library, "welcome.txt");
        return library;
    }

    private void waitShows(final Activity activity, final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Host.screen(activity).contains(text);
            }
        });
    }

    private static ListView list(LibraryActivity library) {
        return ((LibraryListFragment) library.getSupportFragmentManager().findFragmentById(R.id.fileList)).getListView();
    }

    private static String names(LibraryActivity library) {
        StringBuilder out = new StringBuilder();
        // Reads only rows that are laid out as children, and joins them in the List.toString
        // style.
        for (int i = 0; i < list(library).getChildCount(); i++) {
            out.append(i == 0 ? "" : ", ").append(((TextView) list(library).getChildAt(i).findViewById(R.id.Filename)).getText());
        }
        return "[" + out + "]";
    }

    private static View row(LibraryActivity library, String name) {
        ListView list = list(library);
        int i = 0;
        // Linear scan of the laid-out rows; the name must be on screen or the scan runs past the
        // last child.
        while (!((TextView) list.getChildAt(i).findViewById(R.id.Filename)).getText().toString().equals(name)) {
            i++;
        }
        return list.getChildAt(i);
    }

    private static int icon(View row) {
        // The shadow drawable gives the resource id it was loaded from, so icons are compared as
        // drawable ids.
        return shadowOf(((ImageView) row.findViewById(R.id.imageView1)).getDrawable()).getCreatedFromResId();
    }

    /** Taps the folder's row and waits until the folder's content shows. */
    private void open(LibraryActivity library, String folder, String content) throws Exception {
        ListView list = list(library);
        // The child index is used as both the position and the id for the item click.
        int position = list.indexOfChild(row(library, folder));
        list.performItemClick(list.getChildAt(position), position, position);
        waitShows(library, content);
    }
}
