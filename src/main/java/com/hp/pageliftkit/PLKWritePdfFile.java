/*
 * Builds a PDF from a JPEG on a background thread. It passes the image path, width, height and
 * pixels-per-inch, together with the output path, to the kernel. A progress dialog covers the
 * work, and the kernel's boolean decides between onAsyncTaskCompleted and onAsyncTaskCancelled.
 */
package com.hp.pageliftkit;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.hp.pageliftkernel.LibPageLiftKernel;

public class PLKWritePdfFile extends AsyncTask<Context, String, Boolean> {

    String jpgPath;
    float jpgWidth;
    float jpgHeight;
    float jpgPPI;
    String filePDF;

    boolean pdfSuccess = false;

    private static final String LOGTAG = "PageLiftKit:";

    private Context activity;
    private PLKAsyncTaskListener listener;

    private ProgressDialog spinner;

    public PLKWritePdfFile(String jpgPathOut, float jpgW, float jpgH, float jpgPPI, String filePDF, Context activity) {
        jpgPath = jpgPathOut;
        jpgWidth = jpgW;
        jpgHeight = jpgH;
        this.jpgPPI = jpgPPI;
        this.filePDF = filePDF;

        this.activity = activity;
        listener = (PLKAsyncTaskListener) activity;
    }

    @Override
    protected void onCancelled() {
    }

    /**
     * The last two arguments make the dialog indeterminate and cancelable by the user.
     */
    @Override
    protected void onPreExecute() {

        // Show progress spinner in main thread UI
        spinner = ProgressDialog.show(activity, "", "Writing PDF", true, true);
    }

    @Override
    protected Boolean doInBackground(Context... arg0) {
        // pdfSuccess keeps the kernel's result, and the task returns it.
        pdfSuccess = LibPageLiftKernel.writePdfFile(jpgPath, jpgWidth, jpgHeight, jpgPPI, filePDF);
        return pdfSuccess;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // The listener is told only while the spinner still shows; if the user cancelled the
        // dialog first, neither callback runs.
        if (spinner.isShowing()) {
            spinner.dismiss();

            if (result)
                listener.onAsyncTaskCompleted();
            else
                listener.onAsyncTaskCancelled();
        }
    }
}
