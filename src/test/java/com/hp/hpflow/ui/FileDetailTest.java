/*
 * Tests a document's detail screen: opening it in a viewer, downloading it through the
 * FileDownloader service, deleting it from the server or only locally, sharing its link, the
 * in-use switch, and the failure toasts. detail() goes from sign-in through the library to a named
 * row and returns the screen it starts. It also keeps that library in a field so tests can refresh
 * it later. download() starts the service by hand, because the test environment only records start
 * requests, and keeps its controller for the lifecycle checks.
 */
package com.hp.hpflow.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.Switch;

import androidx.test.platform.app.InstrumentationRegistry;

import com.hp.hpflow.AppContext;
import com.hp.hpflow.FlowTestCase;
import com.hp.hpflow.R;
import com.hp.hpflow.RTFile;
import com.hp.hpflow.transfer.FileDownloader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowResolveInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stub.host.Host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FileDetailTest extends FlowTestCase {

    /**
     * Set by detail(); used by delete tests to refresh the listing after the detail screen closes.
     */
    private FragmentActivity library;

    /**
     * Set by download() so a test can check the service stopped itself and then destroy it.
     */
    private ServiceController<FileDownloader> downloader;

    /** Signs in, opens the library and taps the document; returns its detail screen. */
    private Activity detail(String name) throws Exception {
        Activity dashboard = signIn();
        dashboard.findViewById(R.id.riptide_home_btn_library).performClick();
        library = (FragmentActivity) Host.follow(dashboard);
        // The library loads in the background, so the test waits until the named row is on screen
        // before searching the adapter.
        waitFor(() -> Host.screen(library).contains(name));
        ListView list = ((LibraryListFragment) library.getSupportFragmentManager().findFragmentById(R.id.fileList)).getListView();
        // Searches the adapter items by RTFile name; the name must be listed or the search runs
        // past the items.
        int row = 0;
        while (!((RTFile) list.getItemAtPosition(row)).getName().equals(name)) {
            row++;
        }
        shadowOf(list).performItemClick(row);
        // The item click starts the detail activity, which Host.follow returns.
        return Host.follow(library);
    }

    /**
     * Registers a fake ACTION_VIEW handler for the MIME type. Without one, Open shows the "No
     * application can open" toast instead of starting a viewer.
     */
    private static void viewer(String type) {
        shadowOf(context().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setType(type),
                ShadowResolveInfo.newResolveInfo("Viewer", "org.viewer", "org.viewer.View"));
    }

    private static Intent started(final Activity activity) throws Exception {
        // Peeks without consuming until an intent appears, then takes it, so each call returns one
        // started intent.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void menu(Activity activity, int item) {
        shadowOf(activity).clickMenuItem(item);
        // Idling lets the menu action's dialogs and posted work appear before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private static void click(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Menu "Open" (with a viewer registered); returns the file handed to the viewer. */
    private static File open(Activity detail) throws Exception {
        menu(detail, R.id.menu_open);
        // The viewer intent's data path is the local copy the app downloaded.
        return new File(started(detail).getData().getPath());
    }

    /** Menu "Download", then runs the service the app started; returns the file the screen opens. */
    private File download(Activity detail) throws Exception {
        menu(detail, R.id.menu_download);
        // The test environment records started services without running them, so the recorded
        // intent is built into a live service here, with flags 0 and start id 1.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), start.getComponent().getClassName());
        downloader = Robolectric.buildService(FileDownloader.class, start).create().startCommand(0, 1);
        // After the service finishes, the screen starts the viewer, and that intent gives the
        // downloaded file.
        return new File(started(detail).getData().getPath());
    }

    private static int briefcase() {
        // Counts the documents the app has stored locally.
        return AppContext.getAppContext().getDocumentManager().getBriefcaseFiles().size();
    }

    @Test
    public void openDownloadsTheDocumentAndStartsTheViewer() throws Exception {
        viewer("text/plain");
        Activity detail = detail("welcome.txt");
        assertTrue(Host.screen(detail).contains("Demo User"));
        menu(detail, R.id.menu_open);
        // A progress dialog is shown while the open-triggered download runs.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Intent view = started(detail);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        File file = new File(view.getData().getPath());
        assertEquals("1_welcome.txt", file.getName());
        // The local copy must match the server's bytes exactly.
        assertArrayEquals(server.document("D1").bytes, Files.readAllBytes(file.toPath()));
        assertEquals(1, briefcase());
    }

    @Test
    public void downloadRunsTheDownloaderAndStoresTheDocument() throws Exception {
        Activity detail = detail("welcome.txt");
        File file = download(detail);
        assertArrayEquals(server.document("D1").bytes, Files.readAllBytes(file.toPath()));
        assertEquals(1, briefcase());
        List<String> sent = sent();
        assertTrue(sent.toString(), sent.contains("DOWNLOAD_PROGRESS_MESSAGE") && sent.contains("DOWNLOAD_FINISH"));
        NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        // The success notification is posted with the ticker string's resource id as its
        // notification id.
        assertNotNull(shadowOf(nm).getNotification(R.string.flow_downloader_download_succeeded_ticker));

        // stopped by itself, the service is destroyed and its thread ends
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        // Counts live downloader threads before destroying the service; destroying it must end
        // exactly one.
        int threads = downloaderThreads();
        downloader.destroy();
        waitFor(() -> downloaderThreads() == threads - 1);

        // started without the file's size: every progress shown stays within 0-100
        Robolectric.buildService(FileDownloader.class, new Intent(context(), FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FILE_SYSTEMID, "D1").putExtra(FileDownloader.EXTRA_FILE_NAME, "welcome.txt"))
                .create().startCommand(0, 2);
        waitFor(() -> Collections.frequency(sent(), "DOWNLOAD_FINISH") == 2);
        for (Intent b : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            int percent = b.getIntExtra(FileDownloader.EXTRA_PROGRESS_PERCENT, 0);
            assertTrue(String.valueOf(percent), percent >= 0 && percent <= 100);
        }
    }

    private static List<String> sent() {
        // Collects the actions of every broadcast the application has sent so far, in order.
        List<String> sent = new ArrayList<String>();
        for (Intent b : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            sent.add(b.getAction());
        }
        return sent;
    }

    private static int downloaderThreads() {
        // Counts live threads by name, so it also sees threads left over from earlier runs in the
        // same process.
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            n += t.getName().equals("FileDownloaderThread") ? 1 : 0;
        }
        return n;
    }

    @Test
    public void deleteRemovesTheDocumentFromServerDatabaseAndStorage() throws Exception {
        viewer("text/plain");
        Activity detail = detail("welcome.txt");
        // Opening first stores a local copy, which is what makes the dialog offer "Remove local
        // copy".
        File file = open(detail);
        menu(detail, R.id.menu_delete);
        String shown = Host.screen(detail);
        assertTrue(shown, shown.contains("Remove \"welcome.txt\"?") && shown.contains("Delete from server")
                && shown.contains("Remove local copy") && shown.contains("Cancel"));
        // The positive button deletes from the server as well as the local file and its stored
        // entry.
        click(AlertDialog.BUTTON_POSITIVE);
        waitFor(detail::isFinishing);
        assertEquals("welcome.txt was removed", ShadowToast.getTextOfLatestToast());
        assertNull(server.document("D1"));
        assertFalse(file.exists());
        assertEquals(0, briefcase());
        shadowOf(library).clickMenuItem(R.id.menu_refresh);
        // Waiting for "Team" as well makes sure the refreshed list has loaded, not just been
        // cleared.
        waitFor(() -> Host.screen(library).contains("Team") && !Host.screen(library).contains("welcome.txt"));
    }

    @Test
    public void removeLocalCopyKeepsTheServersDocument() throws Exception {
        viewer("text/plain");
        Activity detail = detail("welcome.txt");
        File file = open(detail);
        menu(detail, R.id.menu_delete);
        // The neutral button removes only the local copy; the server keeps D1.
        click(AlertDialog.BUTTON_NEUTRAL);
        waitFor(detail::isFinishing);
        assertEquals("welcome.txt was removed", ShadowToast.getTextOfLatestToast());
        assertFalse(file.exists());
        assertEquals(0, briefcase());
        assertNotNull(server.document("D1"));
    }

    @Test
    public void shareSendsAndCopiesThePublishedLink() throws Exception {
        // With no published token, sharing must publish the document first, and the token must
        // exist afterwards.
        server.document("D1").publishedToken = null;
        Activity detail = detail("welcome.txt");
        menu(detail, R.id.menu_share);
        assertTrue(Host.screen(detail).contains("Share a link to \"welcome.txt\"?"));
        click(AlertDialog.BUTTON_POSITIVE);
        Intent chooser = started(detail);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the SEND intent whose text carries the share link.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("hpflow://share/D1"));
        assertNotNull(server.document("D1").publishedToken);

        menu(detail, R.id.menu_share);
        // The neutral button copies the link instead; the clip is set after the server answers, so
        // the test polls.
        click(AlertDialog.BUTTON_NEUTRAL);
        final ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        waitFor(clipboard::hasPrimaryClip);
        assertEquals("hpflow://share/D1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void inUseSwitchSetsTheServersStateWhichStaysAfterADownload() throws Exception {
        Activity detail = detail("welcome.txt");
        Switch inUse = (Switch) detail.findViewById(R.id.inuse_link_val);
        assertFalse(inUse.isChecked());
        // Clicking the switch sends the in-use state to the server, and the later download must
        // not reset the switch.
        inUse.performClick();
        waitFor(() -> server.document("D1").inUse);
        download(detail);
        assertTrue(inUse.isChecked());
    }

    @Test
    public void leavingDuringOpenDropsItsProgress() throws Exception {
        viewer("text/plain");
        Activity detail = detail("welcome.txt");
        // Clicks without idling so the progress dialog is still showing; pausing and resuming the
        // screen must dismiss it.
        shadowOf(detail).clickMenuItem(R.id.menu_open);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(detail);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(detail);
        ShadowLooper.idleMainLooper();
        assertFalse(progress.isShowing());
    }

    @Test
    public void anotherDocumentsDownloadLeavesTheShownOne() throws Exception {
        viewer("text/plain");
        // D9 is downloaded by a service started directly for it, as if from its own detail screen.
        server.addDocument("D9", null, "other.txt", "other".getBytes(), "Demo User");
        Activity detail = detail("welcome.txt");
        // other.txt, downloaded from its own details before, finishes while welcome.txt is shown
        Robolectric.buildService(FileDownloader.class, new Intent(context(), FileDownloader.class)
                .putExtra("FILE_SYSTEMID", "D9").putExtra("FILE_NAME", "other.txt")).create().startCommand(0, 1);
        // Waits for any DOWNLOAD_FINISH, which is D9's, since welcome.txt has not been downloaded.
        waitFor(() -> {
            for (Intent b : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                if ("DOWNLOAD_FINISH".equals(b.getAction())) {
                    return true;
                }
            }
            return false;
        });
        ShadowLooper.idleMainLooper();
        // The shown screen must ignore the other document's finish and still open welcome.txt.
        assertEquals("1_welcome.txt", open(detail).getName());
    }

    @Test
    public void noViewerAlreadyDownloadedAndRemovedStorageShowToasts() throws Exception {
        Activity detail = detail("welcome.txt");
        // No viewer is registered yet, so Open only shows a toast and starts nothing.
        menu(detail, R.id.menu_open);
        assertEquals("No application can open welcome.txt", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(detail).getNextStartedActivity());

        viewer("text/plain");
        open(detail);
        // welcome.txt was just stored by open(), so Download says it is redundant and starts no
        // service.
        menu(detail, R.id.menu_download);
        assertEquals(detail.getString(R.string.flow_download_redundant), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // Sets the storage state and sends the removal broadcast the app listens for; Open then
        // fails with the filesystem toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        context().sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.fromFile(Environment.getExternalStorageDirectory())));
        ShadowLooper.idleMainLooper();
        menu(detail, R.id.menu_open);
        assertEquals(detail.getString(R.string.flow_filesystem_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noLocalCopyChoiceWhenNotDownloadedAndServerFailuresShowToasts() throws Exception {
        Activity detail = detail("welcome.txt");
        // Without a local copy the delete dialog offers no local-copy choice.
        menu(detail, R.id.menu_delete);
        assertFalse(Host.screen(detail).contains("Remove local copy"));
        // With the server's tokens dropped, delete fails: a toast shows, the screen stays, and D1
        // survives.
        server.forgetTokens();
        click(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> detail.getString(R.string.flow_remove_fail_msg).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(detail.isFinishing());
        assertNotNull(server.document("D1"));

        // Sharing fails the same way and starts no chooser.
        menu(detail, R.id.menu_share);
        click(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> detail.getString(R.string.flow_share_fail_msg).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(detail).getNextStartedActivity());
    }
}
