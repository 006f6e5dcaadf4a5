/*
 * Runs a text search over the library and opens what the user picks from the results. The action
 * bar's search box calls performSearch, which hands the query and an optional parent folder from
 * the launch intent to the SearchFragment; the fragment calls back onFileClick or
 * onDirectoryClick. A file with no local storage path is downloaded by an AsyncTask that drives a
 * managed progress dialog and then opens the file with a viewer. A folder click resolves the
 * folder on the data manager, then starts LibraryActivity rooted there and ends this screen.
 */
package com.hp.hpflow.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.hp.hpflow.AppContext;
import com.hp.hpflow.R;
import com.hp.hpflow.RTFile;
import com.hp.hpflow.interfaces.DataManagerCallback;
import com.hp.hpflow.interfaces.OnDatatransferProgressListener;
import com.hp.hpflow.server.DataManagerJob;
import com.hp.hpflow.transfer.FileWebdavClient;
import com.hp.hpflow.util.FileStorageUtils;
import com.hp.hpflow.util.UIUtils;

import java.io.File;

public class LibrarySearchActivity extends SherlockFragmentActivity implements SearchFragment.Callbacks {

    /**
     * Ids for the managed dialogs built in onCreateDialog and shown with showDialog. The search
     * fragment also uses DIALOG_PROCESSING_WAIT while a query runs.
     */
    public final static int DIALOG_PROCESSING_WAIT = 1; 
    public final static int DIALOG_SHORT_WAIT = 2;
    public final static int DIALOG_SHOW_PROGRESS = 3;

    /**
     * The one running download. A new file click cancels it before starting another, and the back
     * key in the progress dialog cancels it.
     */
    private AsyncTask<?, ?, ?> mTask = null;

    /**
     * Kept as a field so the download task can set its maximum and progress after showDialog
     * creates it.
     */
    private ProgressDialog pDialog;
    
    /** called to specify where to begin the search from. A {@link RTFile} should be provided */
    public final static String EXTRA_PARENT_SEARCH_DIR = "EXTRA_PARENT_SEARCH_DIR";
    
    protected EditText searchText;
    
    private EditText mSearchBar;
    
    private SearchFragment mSearchFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.flow_search);

        // The results fragment comes from the layout, so it exists once setContentView has run.
        mSearchFragment = (SearchFragment) getSupportFragmentManager().findFragmentById(R.id.search_fragment);
        
        final ActionBar actionBar = getSupportActionBar();
        // Home-as-up makes the icon send android.R.id.home, which onOptionsItemSelected handles.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
    }
    
    
    
    
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Using dialogs for pre-Honeycomb..
     * TODO: use DialogFragments
     */
    @Deprecated
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;
        switch (id) {

            case DIALOG_PROCESSING_WAIT:
                ProgressDialog working_dialog = new ProgressDialog(this);
                working_dialog.setMessage(getResources().getString(R.string.flow_processing_search));
                working_dialog.setIndeterminate(true);
                working_dialog.setCancelable(false);
                dialog = working_dialog;
            break;

            case DIALOG_SHORT_WAIT:
                ProgressDialog waitDialog = new ProgressDialog(this);
                waitDialog.setMessage(getResources().getString(R.string.flow_wait_a_moment));
                waitDialog.setIndeterminate(true);
                waitDialog.setCancelable(false);
                dialog = waitDialog;
            break;

            /*
             * Progress Dialog with download cancel functionality
             */
            case DIALOG_SHOW_PROGRESS:
                // Non-cancelable, so the back key is handled only by the key listener below.
                pDialog = new ProgressDialog(this);
                pDialog.setMessage(getString(R.string.flow_title_downloading_title));
                pDialog.setIndeterminate(false);
                pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pDialog.setCancelable(false);

                pDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                  @Override
                  public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                      // Back cancels the running download, with interruption, and closes the
                      // dialog.
                      if (keyCode == KeyEvent.KEYCODE_BACK) {
                          if (mTask != null) {
                              mTask.cancel(true);
                          }
                          dialog.dismiss();
                      }
                      // Returning true for every key, not just back, stops any key from reaching
                      // the dialog's default handling.
                      return true;
                  }
              });
                dialog = pDialog;
            break;
            default:
                dialog = null;
            break;
        }
        return dialog;

    }
    

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        
        // menu.add without an id gives the item id 0, which is why onOptionsItemSelected handles
        // case 0 as the search item.
        final int menuItemId = menu.add(getString(R.string.flow_description_search))
                .setIcon(R.drawable.ic_search)
                .setActionView(R.layout.search_box)
                .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW).getItemId();
        // The edit box lives inside the custom action view, so it is found only after
        // setActionView has inflated search_box.
        final EditText searchBar = (EditText) menu.findItem(menuItemId).getActionView().findViewById(R.id.search_edit);
        mSearchBar = searchBar;
        
        final MenuItem searchWidgetItem = menu.findItem(menuItemId);
        
        

        searchBar.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                EditText et = (EditText)v;
                
                // If the event is a key-down event on the "enter" button
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {

                    //launch search ...
                    performSearch(et.getText().toString());

                    InputMethodManager imm = (InputMethodManager)getSystemService(
                          Context.INPUT_METHOD_SERVICE);
                  imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    searchWidgetItem.collapseActionView();
                    
                    et.setText("");
                }
                // Returning false, even after handling enter, lets the key event continue to other
                // handlers.
                return false;
                
            }
        });
        
        searchBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Both the search and done keyboard actions count as submitting the query; other
                // actions are left to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {

                    //launch search ...
                    performSearch(v.getText().toString());

                    InputMethodManager imm = (InputMethodManager)getSystemService(
                          Context.INPUT_METHOD_SERVICE);
                  imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    searchWidgetItem.collapseActionView();
                    v.setText("");

                    return true;
                }
                return false;
            }
        });

        
        //handling expansion ...
        searchWidgetItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(final MenuItem item) {
                
                // Focus on the search bar and show the soft keyboard
                searchBar.post(new Runnable() {
                    @Override
                    public void run() {
                        searchBar.requestFocus();
                        InputMethodManager imm = (InputMethodManager)getSystemService(
                              Context.INPUT_METHOD_SERVICE);
                      imm.showSoftInput(searchBar, InputMethodManager.SHOW_IMPLICIT);
                    }
                });

                return true; // Return true to expand action view
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                return true;
            }

        });
        //immediately expand search bar since we show it a search widget
        searchWidgetItem.expandActionView();

        return true;
    }

    
    protected void performSearch(String searchtxt) {
        
        // skip empty queries
        if (searchtxt == null || searchtxt.length() != 0) {
            
            // The folder comes from the launching intent on each search. Without it the fragment
            // receives a null system id.
            RTFile folderToSearch = getIntent().getParcelableExtra(EXTRA_PARENT_SEARCH_DIR);
            mSearchFragment.reloadFromArguments((folderToSearch != null) ? folderToSearch.getSystemid() : null, searchtxt);
        }
    }
    

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;
        switch (item.getItemId()) {
            case 0:
                // Before Honeycomb the item starts the platform search and forces the keyboard
                // open; from Honeycomb on the action view handles input and this does nothing.
                if (!UIUtils.isHoneycomb()) {
                startSearch(null, false, Bundle.EMPTY, false);
                ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).
                    toggleSoftInput(InputMethodManager.SHOW_FORCED,
                            InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
            break;

            case android.R.id.home:
                // Both branches hide the keyboard for the search box; only from Honeycomb on is
                // onBackPressed also called. Both then finish the activity.
                if (!UIUtils.isHoneycomb()) {
                    ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(mSearchBar.getWindowToken(), 0);
            
                }else {
                    InputMethodManager imm = (InputMethodManager)getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                          imm.hideSoftInputFromWindow(mSearchBar.getWindowToken(), 0);
                        onBackPressed();
                            
                }
                finish();
            break;

            default:
                // Unhandled ids return false so the framework can process them.
                retval = false;
            break;
        }
        return retval;
    }

    /*
     * Showing progress dialog for downloading only.
     */
    private class DownloadFileFromURL extends AsyncTask<RTFile, Long, Boolean> implements OnDatatransferProgressListener {

        private RTFile downloadFile;
        /**
         * Running total of bytes reported so far, since each progress report carries only an
         * increment.
         */
        private long mCurrentDownloadSize;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown before the background work so that pDialog exists when doInBackground sets its
            // maximum.
            showDialog(DIALOG_SHOW_PROGRESS);
        }

        public final String getSavePath() {
            return FileStorageUtils.getSavePath(getApplicationContext());
        }

        private final String getTemporalPath(String filename) {
            return FileStorageUtils.getTemporalPathFor(getApplicationContext(), filename);
        }

        private boolean isPlainFileName(String name) {
            // Rejects anything that could leave the temporary or save folder: empty, "." or "..",
            // or any slash or backslash. For example "report.pdf" passes, while "a/report.pdf" and
            // ".." fail.
            return name != null && name.length() > 0
                    && !name.equals(".") && !name.equals("..")
                    && name.indexOf('/') < 0 && name.indexOf('\\') < 0
                    && new File(name).getName().equals(name);
        }

        @Override
        protected Boolean doInBackground(RTFile... file) {
            boolean retval = false;
            try {
                RTFile f = file[0];
                downloadFile = f;

                if (!isPlainFileName(f.getName())) {
                    // A name that fails the check ends the task with false, so nothing is opened.
                    return false;
                }

                // The progress bar's maximum is the file size in bytes, matching the byte counts
                // added up in onProgressUpdate.
                pDialog.setMax((int)f.getSize());

                FileWebdavClient webDav = FileWebdavClient.getFileWebDavClient();
                File tgt = new File(getTemporalPath(f.getName()));
                // The temporary file's folder is created first, so the download can write into it.
                tgt.getParentFile().mkdirs();

                // Registering this task routes transfer callbacks to transferProgress, which feeds
                // the progress bar.
                webDav.setDataTransferProgressListener(this);
                
                if(webDav.downloadFile(this, f.getSystemid(), f.getVersion(), tgt)){
                    // The saved name is the save path with the version and an underscore prepended
                    // to the name, for example version 3 of "report.pdf" becomes save path plus
                    // "3_report.pdf".
                    File newFile = new File(getSavePath() + String.valueOf(f.getVersion()) + "_" + f.getName());
                    newFile.getParentFile().mkdir();
                    boolean moved = tgt.renameTo(newFile);
    
                    // Success means both the download and the move from the temporary file into
                    // the save path worked; a failed rename returns false.
                    retval = moved;
                }else{
                    retval = false;
                }
            }catch(Exception e) {
                //TODO:handle exception
            }
            // Any exception leaves retval false, so the post-execute step only closes the dialog.
            return retval;
        }

        @Override
        protected void onPostExecute(Boolean success) {
           dismissDialog(DIALOG_SHOW_PROGRESS);
           // Removing the dialog after dismissing it makes the next download build a fresh one
           // with zeroed progress.
           removeDialog(DIALOG_SHOW_PROGRESS);

           if (success) {
                boolean toastIt = false;
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    String mimeType = downloadFile.getMimetype();
                    if (mimeType == null) {
                        // Without a known MIME type any viewer may claim the file.
                        mimeType = "*/*";
                    }
                    // The viewer receives the path stored on downloadFile, not the renamed save
                    // file built in doInBackground.
                    File file = new File(downloadFile.getStoragePath());
                    i.setDataAndType(Uri.fromFile(file), mimeType);
                    i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    
                    startActivity(i);
    
                } catch (IndexOutOfBoundsException e) {
                   toastIt = true;
                } catch (ActivityNotFoundException e) {
                   toastIt = true;
                } catch (Throwable e) {
                   // Every failure to open a viewer, including a missing activity, gives the same
                   // short toast naming the file.
                   toastIt = true;
                } finally {
                    if (toastIt)
                        Toast.makeText(LibrarySearchActivity.this, getString(R.string.flow_toast_no_application) +" "+ downloadFile.getName(),
                          Toast.LENGTH_SHORT).show();
                }
           }
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            // Each report is an increment, so chunks of 4096 and 2048 bytes show progress 6144.
            mCurrentDownloadSize += values[0];
            pDialog.setProgress((int)mCurrentDownloadSize);
        }

        @Override
        public void transferProgress(long progressRate) {
            // Called during the transfer; publishProgress hands the increment to onProgressUpdate
            // on the UI thread.
            publishProgress(progressRate);
        }

        @Override
        public void transferProgressAsPercent(String filename, int percent) {
            //ignore
        }

        @Override
        public void transferTotalContentLength(long totalTransferLength) {
            //ignore for now.. could be used later if needed.
        }

        @Override
        public void transferProgressForJob(long progressRate, int jobId) {
        }
   }

    
    /** {@inheritDoc} */
    @Override
    public void onDirectoryClick(final RTFile file) {

        // The short wait dialog stays up until the data manager answers with one of the three
        // callbacks below, each of which dismisses it.
        showDialog(DIALOG_SHORT_WAIT);
        AppContext.getAppContext().getDataManager().requestFolderAbsPath(file.getSystemid(),
            new DataManagerCallback() {

                @Override
                public void JobAbandoned(DataManagerJob job) {
                    dismissDialog(DIALOG_SHORT_WAIT);
                }

                @Override
                public void QueryComplete(Object results) {
                    dismissDialog(DIALOG_SHORT_WAIT);
                }

                @Override
                public void JobComplete(DataManagerJob job, Object results) {
                    job.logSuccess(results);
                    dismissDialog(DIALOG_SHORT_WAIT);

                    Intent libIntent = new Intent(LibrarySearchActivity.this, LibraryActivity.class);
                    libIntent.setAction("FromSearch");
                    // The clicked folder itself, not the query results, is passed as the new root;
                    // the results are only logged.
                    libIntent.putExtra("searchroot", file);
                    startActivity(libIntent);

                    // Finishing removes the search screen, so back from the library does not
                    // return here.
                    finish();
                }
        }, null);
    }

    /** {@inheritDoc} */
    @Override
    public void onFileClick(RTFile file) {

        String path = file.getStoragePath();
        // A null storage path means the file is not on the device, so it is downloaded instead of
        // opened.
        if (path == null) {
            if (mTask != null) {
                // Only one download runs at a time: a still-running one is cancelled before the
                // new one starts.
                mTask.cancel(true);
                mTask = null;
            }
            mTask = new DownloadFileFromURL().execute(file);

        } else {
            //file already on disk
            boolean toastIt = false;
            try {
                Intent i = new Intent(Intent.ACTION_VIEW);
                String mimeType = file.getMimetype();
                if (mimeType == null) {
                    mimeType = "*/*";
                }
                File fileToOpen = new File(path);

                i.setDataAndType(Uri.fromFile(fileToOpen), mimeType);
                i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // A file already on disk is opened at once with the same intent and flags as after
                // a download.
                startActivity(i);

            } catch (IndexOutOfBoundsException e) {
                toastIt = true;
            } catch (ActivityNotFoundException e) {
                toastIt = true;
            } catch (Throwable e) {
                toastIt = true;
            } finally {
                if (toastIt)
                    Toast.makeText(LibrarySearchActivity.this, getString(R.string.flow_toast_no_application) +" "+ file.getName(),
                      Toast.LENGTH_SHORT).show();
            }

        }
    }
}
