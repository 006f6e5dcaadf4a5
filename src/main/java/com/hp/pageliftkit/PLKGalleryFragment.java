/*
 * Shows a captured page image on a surface instead of a live camera feed. onCreateView builds a
 * PLKCameraPreview whose surface callbacks return here. surfaceCreated calls resampleToSurface,
 * which loads the image from PLKitUtilities.mPLcapturedImageFilePath when given null and scales it
 * to the view. It then centers the image with a translate matrix and draws it through
 * PLKitUtilities.drawSurfaceBitmap. The orientation listener is created on attach and enabled only
 * between onResume and onPause.
 */
package com.hp.pageliftkit;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

public class PLKGalleryFragment extends Fragment implements SurfaceHolder.Callback {
    public static final String LOGTAG = "PageLiftKit: ";

    Context mPLactivity;

    private Bitmap mPLmutableWorkingImage;

    private Bitmap mPLworkingImage;
    private BitmapFactory.Options mPLbitmapOptions;

    private PLKCameraPreview mPLpreview;
    private SurfaceHolder mPLsurfaceHolder;

    private Canvas mPLcanvas;

    float initialXOffset;
    float initialYOffset;
    /**
     * Reused for every draw, so surfaceCreated resets it before translating.
     */
    Matrix matrix = new Matrix();

    private int mPLworkingImageWidth;
    private int mPLworkingImageHeight;

    private PLKCameraOrientationListener mPLorientationInterface;

    private int mPLscaledWidth;
    private int mPLscaledHeight;
    private float mPLscaledWidthRatio;
    private float mPLscaledHeightRatio;

    float mPLimageScale;

    public PLKDocPageData mPLpageData;

    // *** STATE MAINTENANCE
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mPLactivity = activity;
        mPLorientationInterface = new PLKCameraOrientationListener(activity);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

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

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    // *** SURFACE CALLBACK MAINTENANCE ***
    public void surfaceCreated(SurfaceHolder holder) {
        mPLsurfaceHolder = holder;

        resampleToSurface(null);

        if (mPLworkingImage.getWidth() > mPLworkingImage.getHeight()) {
            initialXOffset = 0;
            // Offsets use int division before becoming floats. A landscape image fills the width
            // and is centered vertically: 1000x750 in a 1000x1750 view gives (1750 - 750) / 2 =
            // 500. A portrait image is centered horizontally instead.
            initialYOffset = (mPLpreview.getHeight() - mPLworkingImage.getHeight()) / 2;

        }else {
            initialXOffset = (mPLpreview.getWidth() - mPLworkingImage.getWidth()) / 2;
            initialYOffset = 0;
        }

        // The reset keeps a later surfaceCreated from adding to the previous offset.
        matrix.reset();
        matrix.postTranslate(initialXOffset, initialYOffset);

        // Once bitmap is scaled, draw it to the surface
        PLKitUtilities.drawSurfaceBitmap(mPLsurfaceHolder, mPLcanvas, matrix, mPLworkingImage);

    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mPLmutableWorkingImage != null)
            mPLmutableWorkingImage.recycle();
    }

    /**
     * Depends on mPLpreview already having its laid-out size. A landscape bitmap is scaled to the
     * view's width, and a portrait or square one to its height. For example, 2000x1500 in a
     * 1000-wide view gives scale 0.5 and a 1000x750 result. A non-null bitmap skips the file
     * decode.
     */
    public void resampleToSurface(Bitmap bitmap) {
        mPLbitmapOptions = new BitmapFactory.Options();
        mPLbitmapOptions.inSampleSize = PLKitUtilities.PL_ImageResampleSize;     // 1 keeps full resolution, larger values downsample

        if (bitmap == null) {
            mPLworkingImage = BitmapFactory.decodeFile(PLKitUtilities.mPLcapturedImageFilePath, mPLbitmapOptions);
        } else {
            mPLworkingImage = bitmap;
        }

        int bitmapWidth = mPLworkingImage.getWidth();
        int bitmapHeight = mPLworkingImage.getHeight();

        if (bitmapWidth > bitmapHeight) {
            mPLimageScale = (float) mPLpreview.getWidth() / (float) bitmapWidth;
        }else {
            mPLimageScale = (float) mPLpreview.getHeight() / (float) bitmapHeight;
        }

        // The int casts truncate the new size, and filter false scales without smoothing.
        mPLworkingImage = Bitmap.createScaledBitmap(mPLworkingImage, (int) (mPLworkingImage.getWidth() * mPLimageScale), (int) (mPLworkingImage.getHeight() * mPLimageScale), false);

    }

}
