/*
 * Shows a back-camera preview and captures a full-resolution photo for the activity, which must
 * implement PLKCaptureFragmentListener. onAttach checks and stores that listener. onResume opens
 * the camera. surfaceCreated, on the PLKCameraPreview built in onCreateView, sets orientation and
 * sizes and then starts the preview, and onPause stops and releases the camera. captureImage
 * starts autofocus, whose callback takes the picture; jpegCallback decodes the JPEG, rotates a
 * landscape result to portrait and hands the bitmap to the listener. Camera failures are logged
 * and reported through onCameraError instead of being thrown.
 */
package com.hp.pageliftkit;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class PLKCaptureFragment extends Fragment implements SurfaceHolder.Callback, Camera.PictureCallback {
    public static final String LOGTAG = "PageLiftKit: ";

    // capture camera instantiation
    Context mPLactivity;
    private PLKCaptureFragmentListener mPLinterface;
    private PLKCameraOrientationListener mPLorientationInterface;

    /**
     * Keeps its int default of 0 unless assigned; Camera.open and Camera.getCameraInfo both use
     * this id.
     */
    private int mPLbackCameraId;
    private Camera mPLcamera;

    private SurfaceHolder mPLsurfaceHolder;

    /**
     * determineDisplayOrientation sets this and mPLdisplayOrientation together: this one holds the
     * screen rotation in degrees, and the other holds the angle passed to setDisplayOrientation.
     */
    private int mPLlayoutOrientation;
    private int mPLdisplayOrientation;

    /**
     * Width limits for determineBestSize: the saved picture may be up to 3500 pixels wide, while
     * the on-screen preview is held to 1280.
     */
    private static final int PICTURE_SIZE_MAX_WIDTH = 3500;
    private static final int PREVIEW_SIZE_MAX_WIDTH = 1280;

    /**
     * jpegCallback sets this and surfaceDestroyed recycles it, so the fragment controls when the
     * bitmap is freed.
     */
    Bitmap mPLCaptureFullRes;
    boolean mPLafSuccess;

    public PLKCaptureFragment() {
        super();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Every result and error goes through this interface, so a wrong activity type fails here
        // at attach time instead of at the first callback.
        if (!(activity instanceof PLKCaptureFragmentListener)) {
            throw new IllegalArgumentException(
                    "Activity must implement CameraFragmentInterface");
        }

        mPLactivity = activity;
        mPLinterface = (PLKCaptureFragmentListener) activity;

        // Enabled in onResume and disabled in onPause; captureImage has it remember the
        // orientation just before focusing.
        mPLorientationInterface = new PLKCameraOrientationListener(activity);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The surface callbacks come back to this fragment, so surfaceCreated starts the camera
        // preview, not this method.
        PLKCameraPreview mPLpreview = new PLKCameraPreview(mPLactivity);
        mPLpreview.getHolder().addCallback(this);

        return mPLpreview;
    }

    @Override
    public void onResume() {
        super.onResume();

        mPLorientationInterface.enable();

        // The camera is opened on each resume and released in onPause. If Camera.open throws,
        // mPLcamera is not reassigned and the listener's onCameraError is called.
        try {
            // Open an instance of the camera
            mPLcamera = Camera.open(mPLbackCameraId); // attempt to get a Camera instance

        } catch (Exception e) {
            Log.e(LOGTAG, "PLKCaptureFragment: onResume: Error opening back camera " + mPLbackCameraId, e);
            // Camera is not available (in use or does not exist)
            mPLinterface.onCameraError();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        mPLorientationInterface.disable();
        try {
            // The preview is stopped before release. Any exception is logged so that onPause still
            // completes.
            stopCameraPreview();
            mPLcamera.release();
        } catch (Exception e) {
            Log.e(LOGTAG, "PLKCaptureFragment: onPause: Error on stopCameraPreview camera release" + e);
        }
    }

    /**
     * Orientation and parameters are applied before setPreviewDisplay and startPreview. Any
     * failure in these steps is reported via onCameraError. The method is synchronized with
     * stopCameraPreview so the two cannot interleave.
     */
    private synchronized void startCameraPreview() {

        try {
            determineDisplayOrientation();
            setupCamera();

            mPLcamera.setPreviewDisplay(mPLsurfaceHolder);
            mPLcamera.startPreview();
        } catch (Exception e) {
            Log.e(LOGTAG, "PLKCaptureFragment: startCameraPreview: Exception starting Camera preview" + e);
            mPLinterface.onCameraError();
        }
    }

    private synchronized void stopCameraPreview() {

        // the camera may have already stopped

        try {
            mPLcamera.stopPreview();
        } catch (Exception e) {
            Log.e(LOGTAG, "PLKCaptureFragment: stopCameraPreview: Exception stopping camera preview" + e);
        }
    }

    public void determineDisplayOrientation() {
        Camera.CameraInfo camInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(mPLbackCameraId, camInfo);

        int rotation = getActivity().getWindowManager()
                .getDefaultDisplay().getRotation();
        int degrees = 0;

        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        // Sensor mount angle minus screen rotation, kept in 0..359. With a sensor at 90 degrees,
        // ROTATION_0 gives 90 and ROTATION_90 gives (90 - 90 + 360) % 360 = 0.
        int displayOrientation = (camInfo.orientation - degrees + 360) % 360;

        if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            mPLdisplayOrientation = displayOrientation;
            mPLlayoutOrientation = degrees;
        } else {
            Log.e(LOGTAG, "PLKCaptureFragment: determineDisplayOrientation: camera is not back facing");
            mPLdisplayOrientation = displayOrientation;
            mPLlayoutOrientation = degrees;
        }

        mPLcamera.setDisplayOrientation(displayOrientation);
    }

    /**
     * Needs an open camera. Both sizes are chosen first and then applied in one setParameters
     * call.
     */
    public void setupCamera() {
        Camera.Parameters parameters = mPLcamera.getParameters();

        Camera.Size bestPreviewSize = determineBestPreviewSize(parameters);
        Camera.Size bestPictureSize = determineBestPictureSize(parameters);

        parameters.setPreviewSize(bestPreviewSize.width,
                bestPreviewSize.height);
        parameters.setPictureSize(bestPictureSize.width,
                bestPictureSize.height);

        mPLcamera.setParameters(parameters);
    }

    private Camera.Size determineBestPreviewSize(Camera.Parameters parameters) {
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();

        return determineBestSize(sizes, PREVIEW_SIZE_MAX_WIDTH);
    }

    private Camera.Size determineBestPictureSize(Camera.Parameters parameters) {
        List<Camera.Size> sizes = parameters.getSupportedPictureSizes();

        return determineBestSize(sizes, PICTURE_SIZE_MAX_WIDTH);
    }

    /**
     * Keeps the widest size that is near 4:3 and no wider than widthThreshold. For example,
     * 1280x960 gives 1280/4 = 320 and 960/3 = 320 and matches, while 1280x720 gives 320 against
     * 240 and is skipped. If nothing matches, onCameraError is called and the first supported size
     * is still returned.
     */
    protected Camera.Size determineBestSize(List<Camera.Size> sizes, int widthThreshold) {
        Camera.Size bestSize = null;

        for (Camera.Size currentSize : sizes) {
            // roughly 4:3
            boolean isDesiredRatio = closeEnoughEquals(currentSize.width / 4, currentSize.height / 3, 5);
            // Strictly greater, so among sizes of equal width the first one listed wins.
            boolean isBetterSize = (bestSize == null) || currentSize.width > bestSize.width;
            boolean isInBounds = currentSize.width <= widthThreshold;

            if (isDesiredRatio && isInBounds && isBetterSize) {
                bestSize = currentSize;
            }
        }

        if (bestSize == null) {
            mPLinterface.onCameraError();
            return sizes.get(0);
        }

        return bestSize;
    }


    Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            // The picture is taken whether or not success is true, and it uses the fragment's
            // camera rather than the callback argument.
            mPLcamera.takePicture(shutterCallback, null, jpegCallback);
        }
    };

    /**
     * Needs an open, previewing camera. The orientation is saved first; autofocus then leads to
     * takePicture, and the JPEG arrives in jpegCallback.
     */
    public void captureImage() {

        mPLorientationInterface.rememberOrientation();
        mPLcamera.autoFocus(autoFocusCallback);
    }

    Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
        }
    };

    Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {

            //  Make a bitmap out of jpeg byte array
            BitmapFactory.Options options = new BitmapFactory.Options();
            // ARGB_8888 uses 4 bytes per pixel, so a 3264x2448 capture decodes to about 32 MB.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            mPLCaptureFullRes = BitmapFactory.decodeByteArray(data, 0, data.length, options);

            //  If image is in landscape, rotate it to portrait
            if (mPLCaptureFullRes.getWidth() > mPLCaptureFullRes.getHeight()) {
                // A positive angle turns the image clockwise, so a 3264x2448 frame becomes
                // 2448x3264 in a new bitmap that replaces the field's value.
                Matrix matrix = new Matrix();
                matrix.postRotate(90);
                mPLCaptureFullRes = Bitmap.createBitmap(mPLCaptureFullRes, 0, 0, mPLCaptureFullRes.getWidth(), mPLCaptureFullRes.getHeight(), matrix, true);
            }
            // The listener receives the same object that surfaceDestroyed later recycles.
            mPLinterface.onPictureTaken(mPLCaptureFullRes);
        }
    };

    /**
     * captureImage passes jpegCallback to takePicture, so JPEG data from it does not arrive here.
     */
    @Override
    public void onPictureTaken(byte[] bytes, Camera camera) {
    }

    public void surfaceCreated(SurfaceHolder holder) {
        mPLsurfaceHolder = holder;
        // The holder is stored first because startCameraPreview hands it to setPreviewDisplay.
        startCameraPreview();
    }

    /**
     * Size and format changes do not reconfigure or restart the preview.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }

    public void surfaceDestroyed(SurfaceHolder holder) {

        if (mPLCaptureFullRes != null)
            mPLCaptureFullRes.recycle();
    }

    /**
     * True when the values differ by less than delta in either direction: with delta 5, 320 and
     * 324 match but 320 and 325 do not.
     */
    private boolean closeEnoughEquals(int lhs, int rhs, int delta) {
        return lhs - rhs < delta && rhs - lhs < delta;
    }
}
