/*
 * Tests the page capture flow that the library's upload dialog opens, from a camera shot or an
 * existing JPEG through the verify and adjust screens to the upload. choose signs in, sets whether
 * the device has a camera and taps a dialog entry by its text. next waits for the intent the
 * current screen started and starts that screen, and pick feeds a gallery result and follows three
 * such steps to the verify screen. uploadAs names the page, hands the verify screen's intent to
 * the kept library controller, runs FileUploader and decodes the uploaded JPEG to report its size.
 * Holder gives fragments a bitmap-backed surface so that drawing can be counted and compared.
 */
package com.hp.pagelift;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.EditText;

import com.hp.hpflow.FlowTestCase;
import com.hp.hpflow.R;
import com.hp.hpflow.transfer.FileUploader;
import com.hp.hpflow.ui.LibraryActivity;
import com.hp.pageliftkit.PLKAdjustmentFragment;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import stub.camera.ShadowPictureCamera;
import stub.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera shadow returns a picture named by a system property, and native graphics makes bitmap
 * encoding, decoding and drawing produce real pixels for the size and pixel checks.
 */
@Config(shadows = ShadowPictureCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageLiftTest extends FlowTestCase {

    /**
     * Set by choose; kept as a controller so uploadAs can deliver the verify screen's intent to
     * it.
     */
    private ActivityController<LibraryActivity> library;

    @Test
    public void pageFromTheCameraIsUploaded() throws Exception {
        // The shadow camera reads the picture it returns from this property, here a generated page
        // photo.
        System.setProperty(ShadowPictureCamera.IMAGE_PROPERTY, page("photo.jpg"));
        choose(true, R.string.flow_pagelift_dialog_new);
        Activity capture = next(library.get());
        capture.findViewById(R.id.activity_capture_bottom_textView_capture).performClick();
        // The capture screen starts an intermediate screen, which in turn starts the verify
        // screen, hence the two steps.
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
    public void busyCameraIsReportedWhenThePreviewSurfaceComes() throws Exception {
        // Registering camera 0 gives the preview something to open, and the busy property makes
        // opening it fail.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        System.setProperty(ShadowPictureCamera.BUSY_PROPERTY, "true");
        try {
            choose(true, R.string.flow_pagelift_dialog_new);
            FragmentActivity capture = (FragmentActivity) next(library.get());
            Fragment fragment = capture.getSupportFragmentManager().findFragmentById(R.id.fragment_plpreview);
            ((SurfaceHolder.Callback) fragment).surfaceCreated(new Holder(fragment.getView()));
            assertEquals(capture.getString(R.string.flow_pl_camera_error), ShadowToast.getTextOfLatestToast());
            assertTrue(capture.isFinishing());
        } finally {
            // System properties are shared by the whole JVM, so the busy flag is cleared even when
            // an assertion fails, keeping it out of other tests.
            System.clearProperty(ShadowPictureCamera.BUSY_PROPERTY);
        }
    }

    @Test
    public void pageFromAnExistingJpegIsUploaded() throws Exception {
        // no camera: the dialog leaves out two entries, and "existing" must still open the picker
        choose(false, R.string.flow_pagelift_dialog_existing);
        assertEquals("280x220", uploadAs(pick(page("page.jpg")), "page"));
    }

    @Test
    public void draggedHandlesAndMenuQuadsAreRedrawnAndSaveFailureKeepsTheScreen() throws Exception {
        choose(false, R.string.flow_pagelift_dialog_existing);
        Activity verify = pick(page("page.jpg"));
        verify.findViewById(R.id.activity_pageverify_bottom_textView_adjust).performClick();
        Activity adjust = next(verify);
        PLKAdjustmentFragment fragment = (PLKAdjustmentFragment) ((FragmentActivity) adjust)
                .getSupportFragmentManager().findFragmentById(R.id.fragment_pladjview);
        Holder holder = new Holder(fragment.getView());
        fragment.surfaceCreated(holder);
        // The horizontal middle of the top edge, where the side handle sits.
        int middle = fragment.getView().getWidth() / 2;
        // a corner (top left) and a side (top) dragged, then the full page from the menu
        drag(fragment, 0, 0, 5, 5);
        drag(fragment, middle, 0, middle, 20);
        adjust.findViewById(R.id.activity_adjustment_bottom_textView_fullpage).performClick();
        // Every drag step and the full-page action must repost the surface; together with the
        // drawing at creation, the posts total six.
        assertEquals(6, holder.posts);

        // a touch while confirm runs leaves the menu off; a page that can't be saved stays here
        FileUtils.deleteDirectory(new File(adjust.getExternalFilesDir(null), PLAppUtilities.PL_AppDocumentsDirectory));
        final View confirm = adjust.findViewById(R.id.activity_adjustment_bottom_textView_confirm);
        confirm.performClick();
        // A touch during the confirm work must not turn the menu back on; confirm stays
        // unclickable until the work ends.
        drag(fragment, 0, 0, 0, 0);
        assertFalse(confirm.isClickable());
        waitFor(confirm::isClickable);
        // After the failed save, confirm is usable again and no next screen was started, so the
        // user stays on the adjust screen.
        assertNull(shadowOf(adjust).getNextStartedActivity());
    }

    @Test
    public void galleryPageIsDrawnAlikeOnARecreatedSurface() throws Exception {
        choose(false, R.string.flow_pagelift_dialog_existing);
        // The gallery screen alone is started here, rather than through pick, so its surface can
        // be tested before any later step.
        shadowOf(library.get()).receiveResult(picker(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(page("page.jpg")))));
        SurfaceHolder.Callback fragment = (SurfaceHolder.Callback) ((FragmentActivity) next(library.get()))
                .getSupportFragmentManager().findFragmentById(R.id.fragment_plgallery);
        View view = ((Fragment) fragment).getView();
        Holder first = new Holder(view), second = new Holder(view);
        fragment.surfaceCreated(first);
        // Two separate holders each get a fresh bitmap on lock, so equal pixels mean the page is
        // drawn the same way on a recreated surface.
        fragment.surfaceCreated(second);
        assertTrue(first.pixels.sameAs(second.pixels));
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
        // The "_root_" case expects the same message text as "a:b", so toasts are cleared first,
        // or the old toast alone would pass the check.
        ShadowToast.reset();
        name(verify, "_root_");
        assertEquals(illegal, ShadowToast.getTextOfLatestToast());
        // None of the refused names starts a next screen.
        assertNull(shadowOf(verify).getNextStartedActivity());
    }

    @Test
    public void nonJpegMissingOrBrokenPicksAreRefused() throws Exception {
        choose(false, R.string.flow_pagelift_dialog_existing);
        // The PNG is never written: a non-.jpg pick is refused by its name alone, with the toast
        // shown on the library.
        File png = new File(context().getCacheDir(), "page.png");
        shadowOf(library.get()).receiveResult(picker(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        assertEquals(library.get().getString(R.string.flow_pl_select_only_jpg), ShadowToast.getTextOfLatestToast());

        File missing = new File(context().getCacheDir(), "missing.jpg");
        shadowOf(library.get()).receiveResult(picker(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(missing)));
        // A .jpg that does not exist still opens the gallery screen, which shows the not-available
        // toast and finishes.
        Activity gallery = next(library.get());
        assertEquals(gallery.getString(R.string.flow_pl_file_not_available), ShadowToast.getTextOfLatestToast());
        assertTrue(gallery.isFinishing());

        File broken = new File(context().getCacheDir(), "broken.jpg");
        FileUtils.writeStringToFile(broken, "no picture", "UTF-8");
        // Clears the previous not-available toast, so the broken file's check cannot pass on the
        // old toast.
        ShadowToast.reset();
        // The upload dialog is opened again for this pick, since the earlier pick consumed the
        // picker's intent.
        library.get().findViewById(R.id.library_file_upload).performClick();
        click(R.string.flow_pagelift_dialog_existing);
        shadowOf(library.get()).receiveResult(picker(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(broken)));
        gallery = next(library.get());
        assertEquals(gallery.getString(R.string.flow_pl_file_not_available), ShadowToast.getTextOfLatestToast());
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void cancelAtEachStepReturnsToTheLibrary() throws Exception {
        choose(true, R.string.flow_pagelift_dialog_new);
        Activity capture = next(library.get());
        capture.findViewById(R.id.activity_capture_bottom_textView_cancel).performClick();
        // Cancel on the capture, verify and adjust screens each start the library activity.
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
        // A 400x300 dark frame with a white 280x220 rectangle at (60, 40), so the page spans x 60
        // to 340 and y 40 to 260, centred with 60-pixel and 40-pixel margins.
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.DKGRAY);
        // The offset is 0 and the stride is 280, one rectangle row per 280 values of the white
        // array.
        photo.setPixels(white(280 * 220), 0, 280, 60, 40, 280, 220);
        File file = new File(context().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        // Saved at quality 95; the flow finds the light page, so the upload comes out 220x280 and
        // then 280x220 after rotation.
        photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        return file.getPath();
    }

    /** Touches down at (x, y), moves to (toX, toY) and lifts there. */
    private static void drag(PLKAdjustmentFragment fragment, int x, int y, int toX, int toY) {
        // Down time and event time are 0, the meta state is 0, and the up event is placed where
        // the move ended.
        fragment.onTouch(fragment.getView(), MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        fragment.onTouch(fragment.getView(), MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, toX, toY, 0));
        fragment.onTouch(fragment.getView(), MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    private static int[] white(int n) {
        int[] pixels = new int[n];
        Arrays.fill(pixels, Color.WHITE);
        return pixels;
    }

    /** Signs in, opens the library at the root and taps the upload dialog's entry. */
    private void choose(boolean camera, int entry) throws Exception {
        // Set before sign-in so the upload dialog is built with or without the camera entries.
        shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, camera);
        Activity dashboard = signIn();
        dashboard.findViewById(R.id.riptide_home_btn_library).performClick();
        // Lets the library button's click start the library before its intent is fetched.
        ShadowLooper.idleMainLooper();
        // Built from the dashboard's intent, rather than started, so the test keeps a controller.
        library = Robolectric.buildActivity(LibraryActivity.class, shadowOf(dashboard).getNextStartedActivity()).setup();
        waitFor(() -> Host.screen(library.get()).contains("Projects"));
        library.get().findViewById(R.id.library_file_upload).performClick();
        click(entry);
    }

    private static void click(int entry) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The entry is found by its text rather than by position, because the dialog leaves
        // entries out when there is no camera.
        shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf(context().getString(entry)));
        ShadowLooper.idleMainLooper();
    }

    private Intent picker() {
        // Removes the queued picker intent, so it may be fetched only once per pick, and asserts
        // the intent is a pick action.
        Intent pick = shadowOf(library.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        return pick;
    }

    /** Picks the file in the gallery; returns the page verify screen the page reaches. */
    private Activity pick(String path) throws Exception {
        shadowOf(library.get()).receiveResult(picker(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(path))));
        // The picked file passes through three screens before the verify screen appears.
        return next(next(next(library.get())));
    }

    /** Waits until the activity asks for another one, then starts that one. */
    private static Activity next(final Activity from) throws Exception {
        final Intent[] next = new Intent[1];
        // A one-element array carries the intent out of the lambda, since the lambda may only
        // capture effectively final locals.
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return Host.start(next[0]);
    }

    private static void name(Activity verify, String name) {
        verify.findViewById(R.id.activity_pageverify_bottom_textView_upload).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs what the positive button posted, such as a toast or the next start.
        ShadowLooper.idleMainLooper();
    }

    /** Names the page, hands it to the library as the host does, runs the upload; returns the page's size on the server. */
    private String uploadAs(Activity verify, final String name) throws Exception {
        name(verify, name);
        // The verify screen's intent is delivered to the library, which then queues the upload
        // service.
        library.newIntent(shadowOf(verify).getNextStartedActivity());
        Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FileUploader.class.getName(), upload.getComponent().getClassName());
        Robolectric.buildService(FileUploader.class, upload).create().startCommand(0, 1);
        // The page is stored with the typed name plus ".jpg", and waiting for that row means the
        // upload is finished.
        waitFor(() -> Host.screen(library.get()).contains(name + ".jpg"));
        byte[] page = server.findDocument(name + ".jpg").bytes;
        Bitmap uploaded = BitmapFactory.decodeByteArray(page, 0, page.length);
        // Returns "widthxheight" of the decoded JPEG, so size checks ignore the compression's
        // pixel changes.
        return uploaded.getWidth() + "x" + uploaded.getHeight();
    }

    /** A valid surface of the view's size, as the host gives one; a post must hand back the canvas locked for it. */
    private static class Holder implements SurfaceHolder {
        /**
         * Reports itself valid, so fragments go on to draw into it.
         */
        private final Surface surface = new Surface() {
            @Override
            public boolean isValid() { return true; }
        };
        private final int width, height;
        /**
         * The canvas handed out and not yet posted, or null between frames; used to catch a second
         * lock and any post of a different canvas.
         */
        private Canvas locked;
        /**
         * The bitmap of the latest lock, replaced on each lock, so it holds only the last frame
         * drawn.
         */
        Bitmap pixels;
        /**
         * Counts posted frames, which the drag test compares against the redraws it expects.
         */
        int posts;

        Holder(View view) {
            width = view.getWidth();
            height = view.getHeight();
        }

        public Canvas lockCanvas() {
            // Locking again before posting fails the test.
            assertNull("locked twice", locked);
            // Each lock starts from a new blank bitmap, so what was drawn earlier never carries
            // over into a frame.
            pixels = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            return locked = new Canvas(pixels);
        }

        /**
         * The dirty area is ignored; the whole frame is always locked.
         */
        public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }

        public void unlockCanvasAndPost(Canvas canvas) {
            // Only the canvas from the latest lock may be posted, and posting it clears the lock
            // for the next frame.
            assertSame("posted a canvas that was not locked", locked, canvas);
            locked = null;
            posts++;
        }

        public Surface getSurface() { return surface; }
        public Rect getSurfaceFrame() { return new Rect(0, 0, width, height); }
        /**
         * Calls on the remaining holder methods are accepted and ignored.
         */
        public boolean isCreating() { return false; }
        public void addCallback(Callback callback) { }
        public void removeCallback(Callback callback) { }
        public void setType(int type) { }
        public void setFixedSize(int width, int height) { }
        public void setSizeFromLayout() { }
        public void setFormat(int format) { }
        public void setKeepScreenOn(boolean screenOn) { }
    }
}
