package com.hp.pagelift;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;

import com.hp.hpflow.FlowTestCase;
import com.hp.hpflow.R;
import com.hp.hpflow.transfer.FileUploader;
import com.hp.hpflow.ui.LibraryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import stub.camera.ShadowPictureCamera;
import stub.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = ShadowPictureCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageLiftTest extends FlowTestCase {

    private ActivityController<LibraryActivity> library;

    @Test
    public void pageFromTheCameraIsUploaded() throws Exception {
        System.setProperty(ShadowPictureCamera.IMAGE_PROPERTY, page("photo.jpg"));
        choose(true, R.string.flow_pagelift_dialog_new);
        Activity capture = next(library.get());
        capture.findViewById(R.id.activity_capture_bottom_textView_capture).performClick();
        Activity verify = next(next(capture));
        verify.findViewById(R.id.activity_pageverify_bottom_textView_adjust).performClick();
        Activity adjust = next(verify);
        adjust.findViewById(R.id.activity_adjustment_bottom_textView_confirm).performClick();
        verify = next(adjust);
        verify.findViewById(R.id.activity_pageverify_bottom_textView_rotate).performClick();
        // the page of the photo turned upright (220x280), cropped and rotated a quarter
        assertEquals("280x220", uploadAs(verify, "scan"));
    }

    @Test
    public void pageFromAnExistingJpegIsUploaded() throws Exception {
        // no camera: the dialog leaves out two entries, and "existing" must still open the picker
        choose(false, R.string.flow_pagelift_dialog_existing);
        assertEquals("280x220", uploadAs(pick(page("page.jpg")), "page"));
    }

    @Test
    public void emptyAndIllegalNamesAreRefused() throws Exception {
        choose(false, R.string.flow_pagelift_dialog_existing);
        Activity verify = pick(page("page.jpg"));
        String illegal = "Illegal characters in the name. \\/:*?\"<>| are not permitted.";
        name(verify, "");
        assertEquals(verify.getString(R.string.flow_pl_filename_required), ShadowToast.getTextOfLatestToast());
        name(verify, "a:b");
        assertEquals(illegal, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        name(verify, "_root_");
        assertEquals(illegal, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(verify).getNextStartedActivity());
    }

    @Test
    public void nonJpegOrMissingPicksAreRefused() throws Exception {
        choose(false, R.string.flow_pagelift_dialog_existing);
        File png = new File(context().getCacheDir(), "page.png");
        shadowOf(library.get()).receiveResult(picker(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        assertEquals(library.get().getString(R.string.flow_pl_select_only_jpg), ShadowToast.getTextOfLatestToast());

        File missing = new File(context().getCacheDir(), "missing.jpg");
        shadowOf(library.get()).receiveResult(picker(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(missing)));
        Activity gallery = next(library.get());
        assertEquals(gallery.getString(R.string.flow_pl_file_not_available), ShadowToast.getTextOfLatestToast());
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void cancelAtEachStepReturnsToTheLibrary() throws Exception {
        choose(true, R.string.flow_pagelift_dialog_new);
        Activity capture = next(library.get());
        capture.findViewById(R.id.activity_capture_bottom_textView_cancel).performClick();
        assertEquals(LibraryActivity.class.getName(), shadowOf(capture).getNextStartedActivity().getComponent().getClassName());

        library.get().findViewById(R.id.library_file_upload).performClick();
        click(R.string.flow_pagelift_dialog_existing);
        Activity verify = pick(page("page.jpg"));
        verify.findViewById(R.id.activity_pageverify_bottom_textView_cancel).performClick();
        assertEquals(LibraryActivity.class.getName(), shadowOf(verify).getNextStartedActivity().getComponent().getClassName());
        verify.findViewById(R.id.activity_pageverify_bottom_textView_adjust).performClick();
        Activity adjust = next(verify);
        adjust.findViewById(R.id.activity_adjustment_bottom_textView_cancel).performClick();
        assertEquals(LibraryActivity.class.getName(), shadowOf(adjust).getNextStartedActivity().getComponent().getClassName());
    }

    /** A light page on a dark background, as a JPEG file; returns its path. */
    private static String page(String name) throws Exception {
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.DKGRAY);
        photo.setPixels(white(280 * 220), 0, 280, 60, 40, 280, 220);
        File file = new File(context().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        return file.getPath();
    }

    private static int[] white(int n) {
        int[] pixels = new int[n];
        Arrays.fill(pixels, Color.WHITE);
        return pixels;
    }

    /** Signs in, opens the library at the root and taps the upload dialog's entry. */
    private void choose(boolean camera, int entry) throws Exception {
        shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, camera);
        Activity dashboard = signIn();
        dashboard.findViewById(R.id.riptide_home_btn_library).performClick();
        ShadowLooper.idleMainLooper();
        library = Robolectric.buildActivity(LibraryActivity.class, shadowOf(dashboard).getNextStartedActivity()).setup();
        waitFor(() -> Host.screen(library.get()).contains("Projects"));
        library.get().findViewById(R.id.library_file_upload).performClick();
        click(entry);
    }

    private static void click(int entry) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf(context().getString(entry)));
        ShadowLooper.idleMainLooper();
    }

    private Intent picker() {
        Intent pick = shadowOf(library.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        return pick;
    }

    /** Picks the file in the gallery; returns the page verify screen the page reaches. */
    private Activity pick(String path) throws Exception {
        shadowOf(library.get()).receiveResult(picker(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(path))));
        return next(next(next(library.get())));
    }

    /** Waits until the activity asks for another one, then starts that one. */
    private static Activity next(final Activity from) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return Host.start(next[0]);
    }

    private static void name(Activity verify, String name) {
        verify.findViewById(R.id.activity_pageverify_bottom_textView_upload).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Names the page, hands it to the library as the host does, runs the upload; returns the page's size on the server. */
    private String uploadAs(Activity verify, final String name) throws Exception {
        name(verify, name);
        library.newIntent(shadowOf(verify).getNextStartedActivity());
        Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FileUploader.class.getName(), upload.getComponent().getClassName());
        Robolectric.buildService(FileUploader.class, upload).create().startCommand(0, 1);
        waitFor(() -> Host.screen(library.get()).contains(name + ".jpg"));
        byte[] page = server.findDocument(name + ".jpg").bytes;
        Bitmap uploaded = BitmapFactory.decodeByteArray(page, 0, page.length);
        return uploaded.getWidth() + "x" + uploaded.getHeight();
    }
}
