package com.hp.hpflow;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceActivity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.hp.hpflow.authenticator.AuthenticationManager;
import com.hp.hpflow.transfer.FileDownloader;
import com.hp.hpflow.ui.LibraryBriefcaseActivity;
import com.hp.hpflow.ui.LibraryFileDetailActivity;
import com.hp.hpflow.util.FileStorageUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import stub.host.Host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BriefcaseSettingsTest extends FlowTestCase {

    /**
     * A share link in the form the app handles; the id is a server document id such as D1 or D2.
     */
    private static Intent link(String id) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("hpflow://share/" + id));
    }

    /**
     * Where a finished download is stored, under the HPFlow/files/ directory.
     */
    private static File saved(String name) {
        return new File(FileStorageUtils.getSavePath(context()) + name);
    }

    private static Activity open(Activity dashboard, int button) {
        dashboard.findViewById(button).performClick();
        return Host.follow(dashboard);
    }

    /** The next activity the app starts (a viewer), waited for. */
    private static Intent started(Activity activity) throws Exception {
        // A one-element array lets the lambda keep the intent it polled, since a lambda cannot
        // assign a local; getNextStartedActivity removes each intent it returns, so the intent
        // would otherwise be lost.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The files this process holds open. */
    private static List<String> openFiles() throws IOException {
        List<String> open = new ArrayList<String>();
        // Each entry under /proc/self/fd links to a descriptor this process has open; the
        // canonical path resolves the link, so a file still open shows up under its real path.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            open.add(fd.getCanonicalPath());
        }
        return open;
    }

    private static void resume(Activity activity) {
        // Calls onResume directly, then runs the queued main-thread work, so anything onResume
        // posts has finished before the test checks.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void briefcaseListsOpensAndRemovesADownloadedDocument() throws Exception {
        Activity dashboard = signIn();
        // welcome.txt downloaded as a user does: Library -> row -> details -> Download (the service run by the host)
        Activity library = open(dashboard, R.id.riptide_home_btn_library);
        waitFor(() -> Host.screen(library).contains("welcome.txt"));
        ((ListView) ((ViewGroup) library.findViewById(R.id.fileList)).getChildAt(0)).performItemClick(null, 3, 3);
        Activity details = Host.follow(library);
        shadowOf(details).clickMenuItem(R.id.menu_download);
        // The recorded start intent is handed to a FileDownloader built here, and started(details)
        // returns once the viewer opened after the download is seen.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(FileDownloader.class, service).create().startCommand(0, 1);
        started(details);

        LibraryBriefcaseActivity briefcase = (LibraryBriefcaseActivity) open(dashboard, R.id.riptide_home_btn_briefcase);
        waitFor(() -> briefcase.getListAdapter() != null);
        String shown = Host.screen(briefcase);
        // 74 is below 1024, so the size stays in bytes and shows as 74 B.
        assertTrue(shown, shown.contains("welcome.txt") && shown.contains("74 B") && shown.contains("Today"));
        ListView list = briefcase.getListView();
        ImageView icon = (ImageView) list.getChildAt(0).findViewById(R.id.imageView1);
        assertEquals(R.drawable.ic_txt, shadowOf(icon.getDrawable()).getCreatedFromResId());

        list.performItemClick(null, 0, 0);
        Intent detail = shadowOf(briefcase).getNextStartedActivityForResult().intent;
        assertEquals(LibraryFileDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The row carries the RTFile with server id D1, passed to the detail screen under the FILE
        // extra.
        assertEquals("D1", ((RTFile) detail.getParcelableExtra("FILE")).getSystemid());

        // Calls the long-click listener directly, which checks row 0 and starts the action mode;
        // idling lets the mode's menu appear before its remove item is clicked.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper();
        briefcase.getWindow().getDecorView().findViewById(R.id.remove).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("welcome.txt was removed", ShadowToast.getTextOfLatestToast());
        // Removal deletes only the local copy, saved under a prefixed name; the document is still
        // on the server.
        assertFalse(saved("1_welcome.txt").exists());
        assertTrue(Host.screen(briefcase).contains("No downloaded documents"));
        assertNotNull(server.document("D1"));
    }

    @Test
    public void settingsShowAccountSpaceServerAndVersion() throws Exception {
        Activity dashboard = signIn();
        started(Host.start(link("D1")));
        List<Runnable> background = new ArrayList<Runnable>();
        // AsyncTasks are queued here instead of run, so the space summary can be checked both
        // before and after its computation.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        PreferenceActivity prefs = (PreferenceActivity) open(dashboard, R.id.riptide_home_btn_settings);
        assertEquals("Demo User", prefs.findPreference("prefAccount").getSummary());
        assertEquals("Processing…", prefs.findPreference("prefSpaceused").getSummary());
        assertEquals("cms-us.example", prefs.findPreference("prefServer").getSummary());
        assertEquals("1.0.1", prefs.findPreference("prefAbout").getSummary());
        // Running the first queued task computes the used space and posts it; 74 B is the one
        // document downloaded by the link.
        background.get(0).run();
        ShadowLooper.idleMainLooper();
        assertEquals("74 B", prefs.findPreference("prefSpaceused").getSummary());
    }

    @Test
    public void signOutClearsAccountDataAndFilesThenShowsSignIn() throws Exception {
        Activity dashboard = signIn();
        Activity library = open(dashboard, R.id.riptide_home_btn_library);
        waitFor(() -> Host.screen(library).contains("welcome.txt"));
        started(Host.start(link("D1")));
        // Preconditions: the link download filled the fetch map and created the database, so the
        // checks after sign-out show that it removes them.
        assertFalse(DataManager.getFetchMap().isEmpty());
        assertTrue(context().getDatabasePath("hpflow.db").exists());
        Activity prefs = open(dashboard, R.id.riptide_home_btn_settings);
        shadowOf(prefs).clickMenuItem(R.id.pref_signout);

        assertTrue(prefs.isFinishing());
        assertFalse(AuthenticationManager.getAuthenticationManager().isSignedIn());
        assertFalse(context().getSharedPreferences("HPFlow", Context.MODE_PRIVATE).contains("Password"));
        assertTrue(DataManager.getFetchMap().isEmpty());
        assertFalse(context().getDatabasePath("hpflow.db").exists());
        // The whole HPFlow directory is gone, downloads and temporary files included.
        assertFalse(new File(FileStorageUtils.getFlowFilesPath(context())).exists());

        // On resume the dashboard finds no signed-in account and starts the sign-in screen, whose
        // fields must come up empty.
        resume(dashboard);
        Activity login = Host.follow(dashboard);
        assertTrue(login instanceof LoginActivity);
        assertEquals("", ((EditText) login.findViewById(R.id.account_username)).getText().toString());
        assertEquals("", ((EditText) login.findViewById(R.id.account_password)).getText().toString());

        // a call asking for the token now gets none, and does not wait for one
        FutureTask<String> token = new FutureTask<String>(AuthenticationManager.getAuthenticationManager()::GetAuthToken);
        // Run on a daemon thread with a 5-second limit, so a call that blocks waiting for a token
        // fails the test by timeout instead of hanging the run.
        Thread call = new Thread(token);
        call.setDaemon(true);
        call.start();
        assertNull(token.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void sharedLinkDownloadsThePublicDocumentAndOpensItOnce() throws Exception {
        // The link is opened with a region chosen but no one signed in.
        chooseRegion();
        Activity dashboard = Host.start(link("D1"));
        Intent viewer;
        // Started intents are taken one by one until the viewer's ACTION_VIEW arrives; the earlier
        // ones are skipped.
        do {
            viewer = started(dashboard); // the sign-in screen is asked for first
        } while (!Intent.ACTION_VIEW.equals(viewer.getAction()));
        assertEquals(Uri.fromFile(saved("welcome.txt")), viewer.getData());
        assertEquals("text/plain", viewer.getType());
        assertArrayEquals(server.document("D1").bytes, Files.readAllBytes(saved("welcome.txt").toPath()));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Downloading…", shadowOf(progress).getMessage().toString());
        // The dialog's maximum is the document's length in bytes, 74.
        assertEquals(74, progress.getMax());
        assertFalse(progress.isShowing());

        resume(dashboard); // a new download would show a new progress dialog
        assertEquals(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void sharedLinkSentChunkedOpensAndOneBrokenOffOpensNothing() throws Exception {
        signIn();
        // With chunked sending the body comes without a length known in advance; the download must
        // still complete and then release the saved file.
        server.publicSend = "chunked";
        assertEquals(Uri.fromFile(saved("welcome.txt")), started(Host.start(link("D1"))).getData());
        assertArrayEquals(server.document("D1").bytes, Files.readAllBytes(saved("welcome.txt").toPath()));
        // The saved file must be closed by the time the viewer starts.
        assertFalse(openFiles().contains(saved("welcome.txt").getCanonicalPath()));

        assertTrue(saved("welcome.txt").delete());
        // With cut, the body ends part-way: no viewer starts and no partial file is left under the
        // saved name.
        server.publicSend = "cut";
        Activity dashboard = Host.start(link("D1"));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        assertNull(shadowOf(dashboard).getNextStartedActivity());
        assertFalse(saved("welcome.txt").exists());
    }

    @Test
    public void linkWithoutADocumentOrToAnUnpublishedOneDownloadsNothing() throws Exception {
        signIn();
        // A share link with no document id starts nothing.
        assertNull(shadowOf(Host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("hpflow://share")))).getNextStartedActivity());
        // D2 is not published, so its download fails and not even the HPFlow directory is created.
        Activity dashboard = Host.start(link("D2"));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        assertNull(shadowOf(dashboard).getNextStartedActivity());
        assertFalse(new File(FileStorageUtils.getFlowFilesPath(context())).exists());
    }
}
