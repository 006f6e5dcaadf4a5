/*
 * Tests uploads started from the library's upload menu, from three sources chosen by position in
 * its dialog: local files, a gallery photo and a camera photo. openLibraryAndChoose sets up the
 * device, signs in and stores the library in a shared field that choose, answer and shows rely on.
 * Each screen the library started for a result is run, and its result is passed back through
 * receiveResult. runUploader then starts the FileUploader service from the intent the app queued.
 * The assertions read the server's stored document, the library's rows, its status line, the
 * broadcast progress and the posted notifications.
 */
package com.hp.hpflow.ui;

import android.app.Activity;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.hp.hpflow.FlowTestCase;
import com.hp.hpflow.R;
import com.hp.hpflow.transfer.FileUploader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;

import stub.host.Host;
import stub.host.MediaProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UploadTest extends FlowTestCase {

    /**
     * Positions of the entries in the upload source dialog, passed to clickOnItem.
     */
    private static final int FILES = 0, PHOTOS = 1, CAMERA = 2;

    private Activity library;

    /** Signs in on a device with storage, media store and a camera, opens the library and picks an upload source. */
    private Intent openLibraryAndChoose(int source) throws Exception {
        // The camera feature makes the camera source available, and the media provider lets
        // scanned files and capture outputs resolve to content URIs.
        shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        Activity dashboard = signIn();
        dashboard.findViewById(R.id.riptide_home_btn_library).performClick();
        library = Host.follow(dashboard);
        waitFor(shows("Projects"));
        return choose(source);
    }

    private Intent choose(int source) {
        shadowOf(library).clickMenuItem(R.id.menu_upload);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(source);
        // Idling runs the dialog item's handler, so the started-for-result request exists before
        // it is fetched.
        ShadowLooper.idleMainLooper();
        return shadowOf(library).getNextStartedActivityForResult().intent;
    }

    /** Runs a screen the library started for a result and hands its result back. */
    private void answer(Intent request, Activity screen) {
        // Forwards whatever result code and data the screen set for itself, as the host would when
        // that screen finishes.
        ShadowActivity result = shadowOf(screen);
        shadowOf(library).receiveResult(request, result.getResultCode(), result.getResultIntent());
    }

    /** The gallery app answers with the media-store URI of a picture; returns the next screen's request. */
    private Intent pickPhoto(Intent pick) throws Exception {
        File photo = photo(new File(Environment.getExternalStorageDirectory(), "DCIM/img_01.jpg"));
        // Scanning the file yields a media-store content URI, which is what the gallery hands back
        // instead of a file path.
        Uri picked = MediaStore.scanFile(context().getContentResolver(), photo);
        shadowOf(library).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        return shadowOf(library).getNextStartedActivityForResult().intent;
    }

    private Callable<Boolean> shows(final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // a line of its own: the list's row, not the status bar's "Uploading <name>"
                return Host.screen(library).contains(": " + text + "\n");
            }
        };
    }

    private static File photo(File file) throws Exception {
        file.getParentFile().mkdirs();
        jpeg(new FileOutputStream(file));
        return file;
    }

    private static void jpeg(OutputStream out) throws Exception {
        // An 8x6 bitmap compressed at quality 90 gives a small but real JPEG; the stream is closed
        // here, so callers pass a fresh one.
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    private static void text(String name, String content) throws Exception {
        FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), name));
        // Uses the platform's default charset; the tests only write ASCII content, so the bytes on
        // the server compare equal as strings.
        out.write(content.getBytes());
        out.close();
    }

    private static Intent nextService() {
        // Removes and returns the next queued service intent, or null when the app asked for none,
        // which the cancel and refusal tests assert.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /** Runs the upload service the app asked for, as the host does. */
    private static void runUploader() {
        // Consumes the queued service intent, so it must run after the app has asked for the
        // upload; startCommand receives flags 0 and start id 1.
        Robolectric.buildService(FileUploader.class, nextService()).create().startCommand(0, 1);
    }

    private static Notification notification(int id) {
        // The app posts its upload notifications under the ids of the ticker strings, so a string
        // resource id serves as the notification id here.
        return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private static void upload(Activity meta, String name, String tags) {
        ((EditText) meta.findViewById(R.id.upload_file_title)).setText(name);
        ((EditText) meta.findViewById(R.id.upload_file_tags)).setText(tags);
        // A click reads both fields, so the name and tags must be set before it.
        meta.findViewById(R.id.uploadButton).performClick();
    }

    @Test
    public void uploadLocalFiles() throws Exception {
        text("a.txt", "alpha");
        text("b.txt", "beta");
        Intent request = openLibraryAndChoose(FILES);
        Activity files = Host.start(request);
        String shown = Host.screen(files);
        assertTrue(shown, shown.contains("a.txt") && shown.contains("b.txt"));
        ListView list = ((ListActivity) files).getListView();
        // Clicking every row selects all listed files before the confirm menu item is used.
        for (int i = 0; i < list.getCount(); i++) {
            list.performItemClick(null, i, i);
        }
        shadowOf(files).clickMenuItem(R.id.upload_files_confirm);
        answer(request, files);
        runUploader();

        // Waiting on b.txt's row; a.txt is then checked without waiting, and the status line is
        // expected to carry the ticker text followed by "b.txt".
        waitFor(shows("b.txt"));
        assertTrue(Host.screen(library).contains("a.txt"));
        assertEquals("beta", new String(server.findDocument("b.txt").bytes));
        assertEquals(library.getString(R.string.flow_uploader_upload_in_progress_ticker) + "b.txt",
                ((TextView) library.findViewById(R.id.status_document_text)).getText().toString());
        assertNotNull(notification(R.string.flow_uploader_upload_succeeded_ticker));
    }

    @Test
    public void uploadGalleryPhotoWithNameAndTags() throws Exception {
        Intent request = pickPhoto(openLibraryAndChoose(PHOTOS));
        Activity meta = Host.start(request);
        String shown = Host.screen(meta);
        // The file name and extension are checked separately, since the screen shows the picked
        // picture's name as "img_01" and ".jpg".
        assertTrue(shown, shown.contains("img_01") && shown.contains(".jpg"));
        // The tag text "sea , sun" must come out as exactly the two trimmed tags "sea" and "sun"
        // on the server.
        upload(meta, "holiday", "sea , sun");
        answer(request, meta);
        runUploader();

        waitFor(shows("holiday.jpg"));
        assertEquals(Arrays.asList("sea", "sun"), server.findDocument("holiday.jpg").tags);
        // Takes the highest EXTRA_PROGRESS_PERCENT over every broadcast sent, defaulting to 0, so
        // the upload must have reported 100 percent at some point.
        int most = 0;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            most = Math.max(most, sent.getIntExtra("EXTRA_PROGRESS_PERCENT", 0));
        }
        assertEquals(100, most);
    }

    @Test
    public void uploadCameraPhotoUnderItsOwnName() throws Exception {
        Intent capture = openLibraryAndChoose(CAMERA);
        // Plays the camera by writing a JPEG to the URI the capture intent named in EXTRA_OUTPUT;
        // the result carries no data because the picture is already at that URI.
        jpeg(context().getContentResolver().openOutputStream((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
        shadowOf(library).receiveResult(capture, Activity.RESULT_OK, null);
        Activity meta = Host.start(shadowOf(library).getNextStartedActivityForResult().intent);
        // An empty title falls back to its hint, so the expected server name is the hint plus
        // ".jpg".
        String name = ((EditText) meta.findViewById(R.id.upload_file_title)).getHint() + ".jpg";
        assertTrue(name, name.startsWith("Camera-"));
        // No result is passed back to the library here; the service intent must still be queued
        // for runUploader to find.
        upload(meta, "", "");
        runUploader();

        waitFor(shows(name));
        assertTrue(server.findDocument(name).tags.isEmpty());
    }

    @Test
    public void illegalNamesAreRefusedOnTheField() throws Exception {
        Intent request = pickPhoto(openLibraryAndChoose(PHOTOS));
        Activity meta = Host.start(request);
        for (String name : new String[] {"_root_", "a:b"}) {
            ((EditText) meta.findViewById(R.id.upload_file_title)).setError(null);
            upload(meta, name, "");
            assertTrue(name, ((EditText) meta.findViewById(R.id.upload_file_title)).getError() != null);
        }
        // A refused name keeps the screen open and queues no upload service.
        assertFalse(meta.isFinishing());
        assertNull(nextService());
    }

    @Test
    public void cancelUploadsNothing() throws Exception {
        text("a.txt", "alpha");
        Intent request = openLibraryAndChoose(FILES);
        Activity files = Host.start(request);
        ((ListActivity) files).getListView().performItemClick(null, 0, 0);
        // Cancel in the file list, and then in the photo screen with a title typed, must both
        // leave the service queue empty.
        shadowOf(files).clickMenuItem(R.id.upload_files_cancel);
        answer(request, files);

        request = pickPhoto(choose(PHOTOS));
        Activity meta = Host.start(request);
        ((EditText) meta.findViewById(R.id.upload_file_title)).setText("holiday");
        meta.findViewById(R.id.cancelButton).performClick();
        answer(request, meta);
        assertNull(nextService());
    }

    @Test
    public void uploadWithoutServerIsReportedFailed() throws Exception {
        text("a.txt", "alpha");
        Intent request = openLibraryAndChoose(FILES);
        Activity files = Host.start(request);
        ((ListActivity) files).getListView().performItemClick(null, 0, 0);
        shadowOf(files).clickMenuItem(R.id.upload_files_confirm);
        answer(request, files);
        // The server is stopped after the request is handed over but before the service runs, so
        // only the failure notification may appear.
        server.stop();
        runUploader();

        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return notification(R.string.flow_uploader_upload_failed_ticker) != null;
            }
        });
        assertNull(notification(R.string.flow_uploader_upload_succeeded_ticker));
    }
}
