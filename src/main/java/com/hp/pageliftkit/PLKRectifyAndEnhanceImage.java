/*
 * Rectifies and optionally enhances a page image on a background thread, using the supplied corner
 * points. The result goes to the creating context, which the constructor casts to
 * PLKAsyncTaskListener. Success delivers the pixel array and the size array through
 * onAsyncTaskCompleted; an exception becomes onAsyncTaskCancelled.
 */
package com.hp.pageliftkit;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.hp.pageliftkernel.LibPageLiftKernel;

public class PLKRectifyAndEnhanceImage extends AsyncTask<Context, String, Boolean> {
    public float[] quadPoints = new float[8];
    private int[] rectifiedImage;
    private int[] rectifiedImageWidthAndHeight;
    private int rectifiedImageSize;

    int iWidth;
    int iHeight;

    private static final String LOGTAG = "PageLiftKit: ";

    private Boolean bDoEnh = true;

    private PLKAsyncTaskListener listener;

    public PLKRectifyAndEnhanceImage(float[] qPts, int iWidth, int iHeight, Boolean bDoEnh, Context activity) {
        quadPoints = qPts;
        this.iWidth = iWidth;
        this.iHeight = iHeight;

        // Preallocated to the input size, so 1700x2200 gives 3,740,000 ints. The array the kernel
        // returns is the one kept afterwards.
        rectifiedImage = new int[iWidth * iHeight];

        rectifiedImageWidthAndHeight = new int[8];

        this.bDoEnh = bDoEnh;
        listener = (PLKAsyncTaskListener) activity;
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Boolean doInBackground(Context... params) {
        try {
            rectifiedImage = LibPageLiftKernel.rectifyAndEnhanceImage(quadPoints, rectifiedImage, bDoEnh);

            rectifiedImageWidthAndHeight = LibPageLiftKernel.enhancedImageGetWidthHeight(rectifiedImageWidthAndHeight);
            // Product of the first two entries the kernel returned in the size array.
            rectifiedImageSize = rectifiedImageWidthAndHeight[0] * rectifiedImageWidthAndHeight[1];
        } catch(Exception e) {
            // A failure reaches the listener as onAsyncTaskCancelled in onPostExecute.
            Log.e(LOGTAG, "PLKRectifyAndEnhanceImage: doInBackground: rectifiedImage: e: " + e);
            return false;
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Need to call listener AsyncTaskCompletion

        if (result)
            listener.onAsyncTaskCompleted(rectifiedImage, rectifiedImageWidthAndHeight);
        else
            listener.onAsyncTaskCancelled();
    }
}
