/*
 * Shows the details of one RTFile, passed in the "FILE" intent extra, inside a
 * LibraryFileDetailFragment, and opens the file in another app once it is on the device. openFile
 * starts DownloadFileFromURL, which fetches the file over WebDAV into a temporary path and moves
 * it into the save directory. It then records the transfer and download date and launches an
 * ACTION_VIEW intent. The task shares pDialog with the activity: onCreateDialog builds it, the
 * task sets its maximum and progress, and the back key on it cancels the task. onResume registers
 * a receiver for "DOWNLOAD_FINISH" broadcasts that opens the same file when the system id matches,
 * and onPause cancels any running download and undoes the registrations.
 */
package com.hp.hpflow.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.hp.hpflow.AppContext;
import com.hp.hpflow.FlowApplication;
import com.hp.hpflow.R;
import com.hp.hpflow.RTFile;
import com.hp.hpflow.Transfer;
import com.hp.hpflow.interfaces.OnDatatransferProgressListener;
import com.hp.hpflow.transfer.FileWebdavClient;
import com.hp.hpflow.util.FileStorageUtils;

import java.io.File;
import java.io.IOException;

public class LibraryFileDetailActivity extends SherlockFragmentActivity implements
		LibraryFileDetailFragment.ContainerActivity {

	protected static final int OPTION_COPY_PUBLIC_LINK = 0;
	protected static final int OPTION_EMAIL_PUBLIC_LINK = 1;
    /**
     * Dialog ids for onCreateDialog: a spinner for short waits and a horizontal bar for download
     * progress.
     */
    public static final int DIALOG_SHORT_WAIT = 0;
    public static final int DIALOG_SHOW_PROGRESS = 1;

    private RTFile mRTFile;
    private DownloadFinishReceiver mDownloadFinishReceiver;
    private ProgressDialog pDialog;
    private AsyncTask<?, ?, ?> mTask;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores application state before the layout and fragment are set up.
		FlowApplication.restore(getApplicationContext());
        setContentView(R.layout.file_activity_details);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
		// The briefcase list writes this parcelable under the same "FILE" key; it is kept in
		// mRTFile for the broadcast receiver.
		RTFile refFile = getIntent().getParcelableExtra("FILE");
		mRTFile = refFile;
		LibraryFileDetailFragment mFileDetail = new LibraryFileDetailFragment(refFile);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The tag must match the lookup in onResume, which calls updateFileDetails on this
        // fragment.
        ft.replace(R.id.fragment, mFileDetail, "LibraryFileDetails");
        ft.commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
	    // Only Up/Home is handled; other items return false without reaching super.
	    switch (item.getItemId()) {
	        case android.R.id.home: // Respond to the action bar's Up/Home button
	            backToDisplayActivity();
	            result = true;
	            break;
	    }
	    return result;
	}
	
    private void backToDisplayActivity() {
        // Up just finishes, returning to whichever screen started this one.
        finish();
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_SHORT_WAIT: {
				ProgressDialog working_dialog = new ProgressDialog(this);
				working_dialog.setMessage(getResources().getString(R.string.flow_wait_a_moment));
				working_dialog.setIndeterminate(true);
				working_dialog.setCancelable(false);
				dialog = working_dialog;
				break;
			}
	        case DIALOG_SHOW_PROGRESS: {
	        	// Kept in a field because the download task sets its maximum and progress directly
	        	// on it.
	        	pDialog = new ProgressDialog(this);
	            pDialog.setMessage(getString(R.string.flow_title_downloading_title));
	            pDialog.setIndeterminate(false);
	            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	            // Not cancelable, so the back key reaches only the key listener below, which also
	            // stops the download.
	            pDialog.setCancelable(false);
	            pDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

	                @Override
	                public boolean onKey(DialogInterface dialog, int keyCode,
	                        KeyEvent event) {
	                    if (keyCode == KeyEvent.KEYCODE_BACK) {
	                        if (mTask != null) {
	                            // Interrupts the background work; a cancelled task skips
	                            // onPostExecute, so the dialog is dismissed here.
	                            mTask.cancel(true);
	                        }
	                        dialog.dismiss();
	                    }
	                    // Returning true consumes every key, not just back.
	                    return true;
	                }
	            });
	            dialog = pDialog;
	            break;
	        }
			default: {

			}
		}
		return dialog;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onResume() {
	    super.onResume();
	    IntentFilter downloadIntentFilter = new IntentFilter("DOWNLOAD_FINISH");
        mDownloadFinishReceiver = new DownloadFinishReceiver();
        // Registered on each resume and unregistered in onPause, so completion broadcasts are
        // handled only while this screen is in the foreground.
        registerReceiver(mDownloadFinishReceiver, downloadIntentFilter);
        
	    LibraryFileDetailFragment fragment = (LibraryFileDetailFragment)getSupportFragmentManager().findFragmentByTag("LibraryFileDetails");
	    // Refreshes the fragment's view of the file each time the screen comes back.
	    fragment.updateFileDetails();
        
	    // Start watching external storage
	    FlowApplication app;
		app = (FlowApplication) getApplication();
		// Paired with stopWatchingExternalStorage in onPause.
		app.startWatchingExternalStorage();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onPause() {
        super.onPause();
        // Leaving the screen cancels the download; cancel(true) also interrupts the background
        // thread. A cancelled task skips onPostExecute, so its progress dialog is removed here.
        if (mTask != null) {
            mTask.cancel(true);
            mTask = null;
            removeDialog(DIALOG_SHOW_PROGRESS);
        }
        if (mDownloadFinishReceiver != null) {
            unregisterReceiver(mDownloadFinishReceiver);
            mDownloadFinishReceiver = null;
        }
        FlowApplication app = (FlowApplication) getApplication();
        app.stopWatchingExternalStorage();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onFileStateChanged() {
	}
	  /**
     * Preview the file selected by user
     * 
     */
    public void openFile(RTFile rtFile) {
    	// Keeps the running task so onPause and the back key on the progress dialog can cancel it.
    	mTask = new DownloadFileFromURL(rtFile).execute();

    }
    
    /**
     * Async Task for downloading remote file
     * 
     */
    private class DownloadFileFromURL extends AsyncTask<Void, Long, Boolean> implements OnDatatransferProgressListener {
        /**
         * Running total of bytes reported so far; starts at zero for each task.
         */
        private long mCurrentDownloadSize;
        private final RTFile downloadFile;

        public DownloadFileFromURL(RTFile file) {
            downloadFile = file;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Removing first discards any cached dialog, so showDialog builds a new progress bar
            // through onCreateDialog and pDialog points to it.
            LibraryFileDetailActivity.this.removeDialog(LibraryFileDetailActivity.DIALOG_SHOW_PROGRESS);
            LibraryFileDetailActivity.this.showDialog(LibraryFileDetailActivity.DIALOG_SHOW_PROGRESS);
        }

        public final String getSavePath() {
            return FileStorageUtils.getSavePath(getApplicationContext());
        }

        private final String getTemporalPath(final String filename) {
            return FileStorageUtils.getTemporalPathFor(getApplicationContext(), filename);
        }

        /**
         * Accepts only a bare file name, so the name stays inside the target directories. "." and
         * "..", and any name whose last path component differs from itself, throw IOException.
         * Example: "a/b.txt" has getName() "b.txt", so it throws; "b.txt" is returned as is, and
         * null is returned unchanged.
         */
        private String requireSingleComponent(final String name) throws IOException {
            if (name != null && (name.equals(".") || name.equals("..")
                    || !new File(name).getName().equals(name))) {
                throw new IOException("Invalid file name: " + name);
            }
            return name;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean retval = false;
            try {
                // A task cancelled before it starts work returns false at once.
                if (isCancelled()) {
                    return false;
                }

                // A rejected name throws here and ends as false through the catch below.
                final String fileName = requireSingleComponent(downloadFile.getName());

                // Start a transfer for this document
				Transfer downloadTransfer = new Transfer(downloadFile.getSystemid());

				// The result is kept so transferComplete is called only for a transfer that
				// started.
				boolean status = AppContext.getAppContext().getTransferJobManager().transferStart(downloadTransfer);

                // The file size becomes the bar's maximum, cast to int, and the byte totals from
                // onProgressUpdate are measured against it.
                pDialog.setMax((int) downloadFile.getSize());

                FileWebdavClient webDav = FileWebdavClient.getFileWebDavClient();

                // Downloads into a temporary file first; only a complete download is moved to the
                // save path.
                final File tgt = new File(getTemporalPath(fileName));
                tgt.getParentFile().mkdirs();
                
                // This task receives the client's progress callbacks and republishes them to the
                // UI thread.
                webDav.setDataTransferProgressListener(this);

                if (webDav.downloadFile(this,
                        downloadFile.getSystemid(), downloadFile.getVersion(), tgt)) {
                    // The saved name is prefixed with the version: version 3 of "report.pdf"
                    // becomes getSavePath() + "3_report.pdf", with nothing inserted between the
                    // two.
                    final File newFile = new File(getSavePath() + String.valueOf(downloadFile.getVersion()) + "_" + fileName);
                    newFile.getParentFile().mkdir();
                    // A failed rename counts as a failed download, so nothing is recorded and the
                    // file is not opened.
                    boolean moved = tgt.renameTo(newFile);
                    if (moved) {
                    	if (status) {
                    		AppContext.getAppContext().getTransferJobManager().transferComplete(downloadTransfer);
                        }
                    	// The download date is set after a successful move even when transferStart
                    	// returned false.
                    	AppContext.getAppContext().getDocumentManager().setDownloadDate(downloadTransfer.getDocumentSystemuuid());
                    	retval = true;
                    } else {
                        retval = false;
                    }
                } else {
                    retval = false;
                }

            } catch (Exception e) {
                // Any exception, including a rejected name, makes the task report failure.
                retval = false;
                
            }
            return retval;
        }

        /**
         * {@inheritDoc}
         * 
         * Once the file is download, send it to the specific application to be
         * handled.
         */
        @Override
        protected void onPostExecute(Boolean success) {
        	// The progress dialog is removed whether or not the download worked; a failure shows
        	// nothing else.
        	LibraryFileDetailActivity.this.removeDialog(LibraryFileDetailActivity.DIALOG_SHOW_PROGRESS);
            if (success) {
				boolean toastIt=false;
				try {
					Intent i = new Intent(Intent.ACTION_VIEW);
					String mimeType = downloadFile.getMimetype();
					// The viewer gets the RTFile's storage path as a file Uri.
					File file = new File(downloadFile.getStoragePath());
					if(mimeType == null) mimeType = "*/*";
					i.setDataAndType(Uri.fromFile(file), mimeType);
					i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
							| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					startActivity(i);

				} catch (IndexOutOfBoundsException e) {
					// Any failure to launch, including no matching app, sets toastIt so the
					// finally block shows the no-application message with the file name.
					toastIt=true;
				} catch (ActivityNotFoundException e) {
					toastIt=true;
				} catch (Throwable t) {
					toastIt=true;
				} finally {
					if(toastIt) {
	                    Toast.makeText(
	                    		LibraryFileDetailActivity.this,
									getString(R.string.flow_toast_no_application)
									+ " " + downloadFile.getName(),
	                            Toast.LENGTH_SHORT).show();
					}
				}
            } 
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void onProgressUpdate(Long... values) {
            // Values are added to the total, so each report counts as an increment: reports of
            // 4096 and 1000 give progress 5096.
            mCurrentDownloadSize += values[0];
            pDialog.setProgress((int) mCurrentDownloadSize);
        }

		/* (non-Javadoc)
		 * @see com.hp.hpflow.interfaces.OnDatatransferProgressListener#transferProgress(long)
		 */
		@Override
		public void transferProgress(long progressRate) {
	        // Called from the transfer; publishProgress hands the value to onProgressUpdate on the
	        // UI thread.
	        publishProgress(new Long[] {progressRate});
		}

		/* (non-Javadoc)
		 * @see com.hp.hpflow.interfaces.OnDatatransferProgressListener#transferProgressAsPercent(java.lang.String, int)
		 */
		@Override
		public void transferProgressAsPercent(String fileName, int percent) {
			// We are not interested in this
		}

		/* (non-Javadoc)
		 * @see com.hp.hpflow.interfaces.OnDatatransferProgressListener#transferTotalContentLength(long)
		 */
		@Override
		public void transferTotalContentLength(long totalContentLength) {
		}
		
		/* (non-Javadoc)
		 * @see com.hp.hpflow.interfaces.OnDatatransferProgressListener#transferProgressForJob(long, int)
		 */
		@Override
		public void transferProgressForJob(long progressRate, int transferId) {
		}
		
    }
    
    /**
     * Opens the current file when a "DOWNLOAD_FINISH" broadcast names it, with the same
     * launch-and-fallback steps as onPostExecute.
     */
    private class DownloadFinishReceiver extends BroadcastReceiver {
        /**
         * {@inheritDoc}
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // The "REMOTE_PATH" extra is compared with the file's system id, not with a storage
            // path.
            String fileSystemid = intent.getStringExtra("REMOTE_PATH");
            
            // Broadcasts about other files are ignored.
            if (fileSystemid.equals(mRTFile.getSystemid())) {
	            boolean toastIt=false;
	            try {
	    			Intent i = new Intent(Intent.ACTION_VIEW);
	    			String mimeType = mRTFile.getMimetype();
	    			if(mimeType == null) mimeType = "*/*";
	    			File file = new File(mRTFile.getStoragePath());
	    			i.setDataAndType(Uri.fromFile(file), mimeType );
	    			i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
	    					| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
	    			startActivity(i);
	    		} catch (IndexOutOfBoundsException e) {
	    			toastIt=true;
	    		} catch (ActivityNotFoundException e) {
	    			toastIt=true;
	    		} catch (Throwable t) {
	    			toastIt=true;
	    		} finally {
	    			// Any launch failure caught above ends in this short toast naming the file.
	    			if(toastIt) {
	                    Toast
	                            .makeText(
	                            		LibraryFileDetailActivity.this,
	    								getString(R.string.flow_toast_no_application)
	    								+ " " + mRTFile.getName(),
	                                    Toast.LENGTH_SHORT).show();
	    			}
	    		}
            }
        }
    }


}
