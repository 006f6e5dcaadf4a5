package com.hp.pageliftkit;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shows the processed page, scaled into the preview and centred, and turns it a quarter turn on
 * each rotateBitmap call.
 */
public class PLKPageVerifyFragment extends Fragment implements SurfaceHolder.Callback {
    private Context mPLactivity;
    private PLKPageVerifyFragmentListener mPLpageVerifyInterface;
    private PLKCameraOrientationListener mPLorientationInterface;
    private PLKCameraPreview mPLpreview;
    /** Null while there is no surface to draw on. */
    private SurfaceHolder mPLsurfaceHolder;

    public PLKDocPageData mPLpageData;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mPLactivity = activity;

        // The host activity must implement PLKPageVerifyFragmentListener, or this cast throws
        // ClassCastException.
        mPLpageVerifyInterface = (PLKPageVerifyFragmentListener) activity;
        mPLorientationInterface = new PLKCameraOrientationListener(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPLpageData = this.getActivity().getIntent().getParcelableExtra("docPageData");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mPLpreview = new PLKCameraPreview(mPLactivity);
        mPLpreview.getHolder().addCallback(this);
        return mPLpreview;
    }

    @Override
    public void onResume() {
        super.onResume();
        mPLorientationInterface.enable();
    }

    @Override
    public void onPause() {
        super.onPause();
        mPLorientationInterface.disable();
    }

    public void surfaceCreated(SurfaceHolder holder) {
        mPLsurfaceHolder = holder;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = PLKitUtilities.PL_ImageResampleSize;
        drawToSurface(BitmapFactory.decodeFile(mPLpageData.getProcessedPagePath(), options));
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        mPLsurfaceHolder = null;
    }

    /**
     * Turns the page 90 degrees clockwise, redraws it and hands the full-resolution result to the
     * listener, on the calling (UI) thread. With null the page is first decoded from the processed
     * page file; later calls pass back the bitmap from the previous onRotateComplete.
     */
    public void rotateBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeFile(mPLpageData.getProcessedPagePath());
        }

        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        if (mPLsurfaceHolder != null) {
            drawToSurface(rotated);
        }
        mPLpageVerifyInterface.onRotateComplete(rotated);
    }

    /**
     * Scales the bitmap to fit inside the preview, keeping its aspect ratio, and draws it centred.
     */
    private void drawToSurface(Bitmap bitmap) {
        float scale = Math.min((float) mPLpreview.getWidth() / bitmap.getWidth(),
                (float) mPLpreview.getHeight() / bitmap.getHeight());
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale),
                (int) (bitmap.getHeight() * scale), false);

        Matrix matrix = new Matrix();
        matrix.postTranslate((mPLpreview.getWidth() - scaled.getWidth()) / 2,
                (mPLpreview.getHeight() - scaled.getHeight()) / 2);
        PLKitUtilities.drawSurfaceBitmap(mPLsurfaceHolder, null, matrix, scaled);
    }
}
