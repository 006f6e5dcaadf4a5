/*
 * Runs quadrilateral detection on a bitmap off the main thread and hands the resulting float array
 * to the creating context. The constructor casts that context to PLKAsyncTaskListener, so any
 * other type fails at construction.
 */
package com.hp.pageliftkit;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.hp.pageliftkernel.LibPageLiftKernel;

public class PLKDetectQuadrilateralInImage extends AsyncTask<Context, String, Boolean> {
    public float quadPoints[] = new float[8];

    private static final String LOGTAG = "PageLiftKit";

    private Bitmap jpgIn;
    private Context activity;

    private PLKAsyncTaskListener listener;

    ProgressDialog spinner;

    public PLKDetectQuadrilateralInImage(Bitmap jpgIn, Context activity) {
        this.jpgIn = jpgIn;
        this.activity = activity;

        listener = (PLKAsyncTaskListener) activity;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Boolean doInBackground(Context... params) {

        // The kernel's returned array replaces quadPoints instead of filling it, and the task
        // always returns true, so onPostExecute always reports completion.
        quadPoints = LibPageLiftKernel.detectQuadrilateralInImage(jpgIn);

        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {

        // Need to call listener AsyncTaskCompletion
        listener.onAsyncTaskCompleted(quadPoints);
    }
}
