/*
 * Shows the dashboard and makes sure the user signs in on every resume. If the latest intent is
 * ACTION_VIEW with a URI longer than 15 characters, it treats the rest of the URI as a document
 * id. An AsyncTask then downloads that document with a progress dialog, moves it into the save
 * directory, and opens it in a viewer picked by MIME type. lastIntent links onCreate, onNewIntent
 * and onResume, and its action is cleared once a document is opened so later resumes skip it.
 */
package com.hp.hpflow;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.hp.hpflow.authenticator.AuthenticationManager;
import com.hp.hpflow.interfaces.OnDatatransferProgressListener;
import com.hp.hpflow.transfer.FileWebdavClient;
import com.hp.hpflow.util.CrashHandler;
import com.hp.hpflow.util.FileStorageUtils;

import java.io.File;

public class DashboardActivity extends SherlockFragmentActivity {
    /**
     * Managed-dialog id shared by showDialog, onCreateDialog, dismissDialog and removeDialog.
     */
    public final static int DIALOG_SHOW_PROGRESS = 1;

    /**
     * Set in onCreateDialog; the transfer callbacks update its maximum and progress.
     */
    private ProgressDialog pDialog;

    /**
     * Most recent launch intent, read on each onResume.
     */
    private Intent lastIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FlowApplication.restore(getApplicationContext());

        // Replaces the default uncaught-exception handler for every thread in the process, not
        // just this activity's.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this.getApplicationContext()));

        this.setContentView(R.layout.activity_dashboard);

        lastIntent = this.getIntent();
    }

    /**
     * Only DIALOG_SHOW_PROGRESS produces a dialog; any other id returns null. Its maximum and
     * progress are filled in later by the transfer callbacks.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_SHOW_PROGRESS:
            pDialog = new ProgressDialog(this);
            pDialog.setMessage(getString(R.string.flow_title_downloading_title));
            pDialog.setIndeterminate(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setCancelable(true);
            dialog = pDialog;
            break;
        default:
            break;
        }
        return dialog;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Stored so the onResume that follows onNewIntent handles the new link, not the one the
        // activity was created with.
        lastIntent = intent;

        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Before allowing a user access to any other app areas we must ensure
        // that they have logged in.
        AuthenticationManager.getAuthenticationManager().signIn();

        if (lastIntent != null) {
            Intent intent = lastIntent;

            // Only ACTION_VIEW links are handled; other intents just pass through sign-in.
            if (null != intent && null != intent.getAction() && intent.getAction().equals(Intent.ACTION_VIEW)) {
                Uri data = intent.getData();
                if (null != data) {
                    String urifullpath = data.toString();
                    if (null != urifullpath && urifullpath.length() > 15) {
                        // Everything after the first 15 characters of the URI is taken as the
                        // document id; a shorter link carries none and opens nothing.
                        String documentid = urifullpath.substring(15);
                        // When not signed in, the action is left in place so a later resume
                        // retries the link.
                        if (AuthenticationManager.getAuthenticationManager().isSignedIn()) {
                            openfile(documentid);

                            // Clearing the action makes later resumes fail the ACTION_VIEW check,
                            // so the document opens only once.
                            lastIntent.setAction("");
                        }
                    }
                }

            }
        }
    }

    /**
     * Each call starts a new task; nothing stops two downloads from running at once.
     */
    private void openfile(String documentid) {
        new DownloadFileFromURL().execute(documentid);
    }

    private class DownloadFileFromURL extends AsyncTask<String, Long, Boolean> implements OnDatatransferProgressListener {

        /**
         * Running byte total: transferProgress adds each increment, and publishProgress sends the
         * total.
         */
        private long mTotalProgress;
        /**
         * Assigned only after the file is moved; onPostExecute reads it to build the view intent.
         */
        File downloadedFile = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread, so the dialog is visible before the download starts.
            showDialog(DIALOG_SHOW_PROGRESS);
        }

        public final String getSavePath() {
            return FileStorageUtils.getSavePath(getApplicationContext());

        }

        @Override
        protected Boolean doInBackground(String... documentId) {
            boolean result = false;

            try {
                FileWebdavClient webDav = FileWebdavClient.getFileWebDavClient();
                webDav.setDataTransferProgressListener(this);

                // This local shadows the field, which is set only after a successful move.
                File downloadedFile = webDav.downloadPublicFile(documentId[0]);

                if (downloadedFile != null) {
                    // The target is the save path joined directly to the file name; no separator
                    // is added here.
                    File newFile = new File(getSavePath() + downloadedFile.getName());
                    // mkdir creates only the last directory level and its result is ignored. A
                    // missing parent shows up as a failed renameTo below.
                    newFile.getParentFile().mkdir();
                    // renameTo returns false instead of throwing, for example across file systems,
                    // and that becomes a false result.
                    boolean moveResult = downloadedFile.renameTo(newFile);
                    if (moveResult) {
                        this.downloadedFile = newFile;
                        result = true;
                    } else {
                        result = false;
                    }
                } else {
                    result = false;
                }

            } catch (Exception e) {
                result = false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The dialog is removed as well as dismissed, so the next showDialog builds a new one
            // through onCreateDialog with progress reset.
            dismissDialog(DIALOG_SHOW_PROGRESS);
            removeDialog(DIALOG_SHOW_PROGRESS);

            try {

                if (success) {
                    String fileName = this.downloadedFile.getName();
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW);

                    String extension = "";
                    int dotPos = fileName.lastIndexOf(".");
                    if (0 < dotPos) {
                        extension = fileName.substring(dotPos + 1);
                        extension = extension.toLowerCase();
                    }
                    String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    if (type == null) {
                        type = "*/*";
                    }
                    File file = new File(this.downloadedFile.getAbsolutePath());
                    intent.setDataAndType(Uri.fromFile(file), type);

                    // setFlags replaces all flags on the intent with these two grant flags.
                    intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(intent);
                }
            } catch (IndexOutOfBoundsException e) {
            } catch (ActivityNotFoundException et) {
                // Shown when no installed app accepts the type; the message names the file. Any
                // other throwable is ignored.
                Toast.makeText(DashboardActivity.this, getString(R.string.flow_toast_no_application) + " "
                        + downloadedFile.getName(), Toast.LENGTH_SHORT).show();
            } catch (Throwable t) {}
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            // values[0] is the running total from transferProgress, delivered here on the UI
            // thread.
            pDialog.setProgress(values[0].intValue());
        }

        @Override
        public void transferProgress(long progressRate) {
            // Called with increments, so they are summed here before being published.
            mTotalProgress += progressRate;

            publishProgress(mTotalProgress);
        }

        /**
         * The percentage callback is unused; only byte increments drive the dialog.
         */
        @Override
        public void transferProgressAsPercent(String filename, int percentage) {

        }

        @Override
        public void transferTotalContentLength(long contentLength) {
            // Sets the bar's maximum to the total length, so it is on the same scale as the summed
            // byte counts.
            pDialog.setMax((int) contentLength);
        }

        /**
         * The per-job callback is unused here.
         */
        @Override
        public void transferProgressForJob(long progressRate, int jobId) {


        }
    }

}
