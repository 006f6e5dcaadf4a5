/*
 * Runs the library screen: it browses a remote folder tree, opens files, creates folders and
 * starts uploads from several sources. The current folder is kept in mCurrentDir, with a
 * breadcrumb adapter in the action bar's list navigation. Index 0 of that adapter is the current
 * folder's name and the last entry is the library root label. Folder contents come from
 * asynchronous data-manager jobs started by initiateFetchAndUpdateFragment and are handed to the
 * list fragment. On layouts that contain a detail container, a second pane shows the selected
 * file; otherwise a separate activity does. Receivers registered in onResume and removed in
 * onPause drive a shared progress bar for upload and download broadcasts.
 */
package com.hp.hpflow.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.hp.hpflow.ALog;
import com.hp.hpflow.AppContext;
import com.hp.hpflow.FlowApplication;
import com.hp.hpflow.R;
import com.hp.hpflow.RTFile;
import com.hp.hpflow.Transfer;
import com.hp.hpflow.interfaces.DataManagerCallback;
import com.hp.hpflow.interfaces.OnDatatransferProgressListener;
import com.hp.hpflow.server.DataManagerJob;
import com.hp.hpflow.transfer.FileUploader;
import com.hp.hpflow.transfer.FileWebdavClient;
import com.hp.hpflow.util.FileStorageUtils;
import com.hp.hpflow.util.ImageUpload;
import com.hp.hpflow.util.UIUtils;
import com.hp.pagelift.PLCaptureActivity;
import com.hp.pagelift.PLGalleryActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/************************
 * This Activity shows the main Library screen for browsing folders and files.
 *     
 * This Uses Dual Pane layout, so that when on the xLarge devices like the Tablet, it will show both the Browse Folders and the Selected File, but
 * on smaller devices, it will only show one or the other. 
 */
public class LibraryActivity extends SherlockFragmentActivity 
                       implements LibraryListFragment.ContainerActivity, LibraryFileDetailFragment.ContainerActivity, ActionBar.OnNavigationListener, View.OnClickListener
{
	private static final ALog log = new ALog("libactivity",false); 
	
	/**
	 * IDs passed to showDialog, which routes them to onCreateDialog and onPrepareDialog;
	 * DIALOG_SHOW_PROGRESS and DIALOG_SHORT_WAIT are public while the other two are private.
	 */
	public static final int DIALOG_SHOW_PROGRESS = 1;
	public static final int DIALOG_SHORT_WAIT = 2;
	private static final int DIALOG_CREATE_DIR = 3;
	private static final int DIALOG_CHOOSE_UPLOAD_SOURCE = 4;

	/**
	 * View id given to the folder-name EditText, so onPrepareDialog can find that field again in
	 * the reused create-folder dialog.
	 */
	private static final int FOLDER_NAME_EDIT_FIELD = 1;
	
	private static final String EXTRA_SELECTED_FILE = "SELECTED_FILE";
	private static final String EXTRA_CAMERA_FILE = "CAMERA_FILE";
	/**
	 * Request codes for startActivityForResult. Together with REQUEST_PHOTO_UPLOAD and
	 * REQUEST_FILE_DETAILS they take the distinct values 2 to 7, so onActivityResult can tell
	 * every result apart.
	 */
	private static final int ACTION_SELECT_MULTIPLE_FILES = 2;
	private static final int ACTION_IMAGE_FROM_GALLERY = 3;
	private static final int ACTION_IMAGE_FROM_GALLERY_TO_PAGELIFT = 7;
	private static final int ACTION_IMAGE_FROM_CAMERA = 4;
	
	/*
	 * Options of the upload source dialog.
	 */
	protected static final int OPTION_FILES = 0;
	/**
	 * These values equal list positions only when all five entries are shown, which needs
	 * Honeycomb and a camera; the dialog's click handler shifts positions to match them in other
	 * cases.
	 */
	protected static final int OPTION_PHOTO_GALLERY = 1;
	protected static final int OPTION_CAMERA = 2;
	protected static final int OPTION_PAGE_LIFT_NEW = 3;
	protected static final int OPTION_PAGE_LIFT_EXISTING = 4;
	
	private static final int REQUEST_PHOTO_UPLOAD = 5;
	private static final int REQUEST_FILE_DETAILS = 6;
	
	/**
	 * List fragment from the layout; updateListWithData passes every non-null fetch result to it.
	 */
	private LibraryListFragment mLibraryFragment;

	/**
	 * Set when onCreate restores a selected file into the detail pane, so the empty detail
	 * fragment is not put over it.
	 */
	private boolean mResurrected;
	/**
	 * True when the layout has a detail container, which means the file detail is shown next to
	 * the list instead of in its own activity.
	 */
	private boolean mDualPane;

	/**
	 * Breadcrumb adapter: position 0 is the current folder's name and the last entry is the
	 * library root label, so for root > A > B it holds ["B", "A", root label].
	 */
	private ArrayAdapter<String> mDirectories;
	
	/**
	 * Null means the library root; when it is null, remote ids fall back to "root" or to a null
	 * system id.
	 */
	public RTFile mCurrentDir;
	/**
	 * Saved in onSaveInstanceState so that a dual-pane restore can reopen the same file's detail.
	 */
	private RTFile mSelectedFile;
	/**
	 * Data-manager job id of the latest folder fetch; -1 when none is tracked. cancelPreviousJob
	 * cancels this job before a new one starts.
	 */
	private int mCurrentJobId = -1;
	
	// Progress Dialog
	private ProgressDialog pDialog;
	
	/**
	 * Kept as the tag of the progress-bar container; it tells the receivers whether an upload or a
	 * download currently owns the shared bar.
	 */
	public static enum eTransferStatus {
		eStatusInactive,
		eStatusActiveDownload, 
		eStatusActiveUpload
	}
	
	private DownloadProgressReceiver mDownloadProgressReceiver;
	private UploadFinishReceiver mUploadFinishReceiver;
	/**
	 * Running download task; the back key in the progress dialog, onFetch and onPause cancel it.
	 */
	private AsyncTask<?,?,?> mTask;
	
	/**
	 * Last dialog built by onCreateDialog, dismissed in onPause.
	 */
	private Dialog mDialog;
	
	/**
	 * Output file URI handed to the camera app; it is saved and restored so a result that arrives
	 * after the process was recreated still finds the photo.
	 */
	private Uri mCameraFilePath;

	/**
	 * Null until onCreateOptionsMenu runs; setRefreshActionButtonState does nothing while it is
	 * null.
	 */
	private Menu mOptionsMenu;

	private ImageButton mUploadBtn;

	private ImageButton mCreateNewFolderBtn;
	
	// An incoming intent may carry a processed file path to upload, or a directory sent back by the search page.
	@Override
	protected void onNewIntent(Intent data)
	{
		// If we get an intent, run it by the upload provider
		super.onNewIntent(data);
		// A path in EXTRA_PROCESSED_PATH is sent to FileUploader as a single-file upload
		// (UPLOAD_TYPE 0) into the current folder, or into "root" when no folder is set.
		if (data != null) {
			String filePath = data.getStringExtra("EXTRA_PROCESSED_PATH");
			if (filePath != null && filePath.length() > 0) {
				// Blanks the extra in this intent so the same path is not picked up again from it.
				data.putExtra("EXTRA_PROCESSED_PATH", "");
				
				Intent i = new Intent(this, FileUploader.class);
				i.putExtra("LOCAL_FILE", filePath);
				i.putExtra("REMOTE_FILE", mCurrentDir!=null?mCurrentDir.getSystemid():"root");
				i.putExtra("UPLOAD_TYPE", 0);
				
				// When offline only a toast is shown, and the return leaves the method, so a
				// "FromSearch" action in the same intent is not handled.
				if (AppContext.getAppContext().isOffline() == true) {
					Toast msg = Toast.makeText(getApplicationContext(), getString(R.string.flow_network_fail), Toast.LENGTH_LONG);
			        msg.show();
			        return;
				}
				startService(i);
			}
			
			String srcAction = data.getAction();
			// The search screen sends its folder back under "searchroot"; the breadcrumb is
			// rebuilt by walking up the parents until one has no system id, then the root label is
			// appended.
			if (srcAction != null && srcAction.equals("FromSearch") == true) {
				// The search result page sent the current directory for us, get that here.
				RTFile f = data.getParcelableExtra("searchroot");
			
				mCurrentDir = f;
				RTFile currDir = mCurrentDir;
				mDirectories.clear();
					while (currDir!=null && currDir.getSystemid()!=null) {
						mDirectories.add(currDir.getName());
						currDir = currDir.getParent();
					}
					FlowApplication application = (FlowApplication) getApplication();
					mDirectories.add((application.getLIBRARYString()));
					
			}	
		}
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Restores application-wide state before any view or data access below uses it.
        FlowApplication.restore(getApplicationContext());
        
        // The transfer progress indicator starts out inactive
        setContentView(R.layout.activity_library);
        ViewGroup pbContainer = (ViewGroup) findViewById(R.id.progress_statusbar);
        // The receivers cast this tag to eTransferStatus, so it must be set before any broadcast
        // can arrive.
        pbContainer.setTag(eTransferStatus.eStatusInactive);
        
        // The detail container exists only in the dual-pane layout, so its presence selects the
        // dual-pane behaviour everywhere else.
        mDualPane = findViewById(R.id.fragment_container_file_detail) != null;
        
        if (savedInstanceState != null) {
            mCurrentDir = savedInstanceState.getParcelable("FILE");
            mSelectedFile = savedInstanceState.getParcelable("SELECTED_FILE");
            mCameraFilePath = savedInstanceState.getParcelable(EXTRA_CAMERA_FILE);

            // Reopens the saved file's detail in the right pane and flags mResurrected so the
            // blank fragment below does not replace it.
            if (mDualPane && (mSelectedFile!=null)) {		     
		    	FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		    	transaction.replace(R.id.fragment_container_file_detail, new LibraryFileDetailFragment(mSelectedFile));
		    	transaction.commit();
		    	mResurrected = true;
		    }
        }

        // Builds the breadcrumb from the restored folder upward, for example folder B inside A
        // gives ["B", "A", root label]; with no saved folder only the root label is added.
        this.mDirectories = new CustomArrayAdapter<String>(this, R.layout.sherlock_spinner_dropdown_item);
        RTFile currDir = mCurrentDir;
        while (currDir!=null && currDir.getSystemid()!=null) {
        	this.mDirectories.add(currDir.getName());
        	currDir = currDir.getParent();	
        }
        FlowApplication application = (FlowApplication) getApplication();
        mDirectories.add((application.getLIBRARYString()));

        this.mUploadBtn = (ImageButton) findViewById(R.id.library_file_upload);
        if (mUploadBtn!=null)
        	this.mUploadBtn.setOnClickListener(this);
        
        this.mCreateNewFolderBtn = (ImageButton) findViewById(R.id.library_file_createfolder);
        if (mCreateNewFolderBtn!=null)
        	this.mCreateNewFolderBtn.setOnClickListener(this);
    	
        mLibraryFragment = (LibraryListFragment) getSupportFragmentManager().findFragmentById(R.id.fileList);
        
        /**
         * If(!resurrected), load a empty fragment on the right side for now.  The LibraryList will kick this into gear
         */
        if (!mResurrected && mDualPane && getSupportFragmentManager().findFragmentByTag("LibraryFileDetails")==null) {
	    	FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
	    	transaction.replace(R.id.fragment_container_file_detail, new LibraryFileDetailFragment());
	    	transaction.commit();
	    }
        
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
	    actionBar.setHomeButtonEnabled(true);
	    actionBar.setDisplayShowTitleEnabled(false);
	    // List navigation shows the breadcrumb adapter as the title spinner; selections arrive in
	    // onNavigationItemSelected.
	    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
	    actionBar.setListNavigationCallbacks(this.mDirectories, this);

	   
	    invalidateOptionsMenu();
    }
    
    /*
     * PrepareDialog is called before any CreateDialog and even after a rotation, just perform dialog setup here.
     * 
     */
    @Override
    @Deprecated
    protected void onPrepareDialog(int id, Dialog dialog)
    {
    	// showDialog reuses a dialog once created, so the folder name typed earlier is cleared
    	// here each time the dialog is shown again.
    	switch (id) {
    		
	    	case DIALOG_CREATE_DIR:
	    		final EditText input = (EditText) dialog.findViewById(FOLDER_NAME_EDIT_FIELD);
	    		input.setText("");
	    		break;
	
	    	default:
    	}
    }
    
    /*
     * CreateDialog  is called one time when the dialog needs to be created. 
     * See PrepareDialog, which is called before any CreateDialog and even after a rotation, just perform dialog setup in prepare
     * 
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
    	// Stays null for unknown ids; the offline and storage checks return null instead, so no
    	// dialog is kept and the checks run again on the next request.
    	Dialog dialog = null;
    	
        switch (id) {
            case DIALOG_SHOW_PROGRESS:
                pDialog = new ProgressDialog(this);
                pDialog.setMessage(getString(R.string.flow_title_downloading_title));
                pDialog.setIndeterminate(false);
                pDialog.setProgress(0);
                pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // Not cancelable, so only the key listener below can close it with the back key,
                // after cancelling the download task.
                pDialog.setCancelable(false);
                pDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						// If the user presses the back key, they want to stop downloading the file
						if (keyCode == KeyEvent.KEYCODE_BACK) {   
						    // Stop download and dismiss dialog
					        if (mTask != null) {
					        	mTask.cancel(true);
					        }
					        dialog.dismiss();
						}
						
						// Eat all other key events
						return true;
	            	}
				});
                
                dialog = pDialog;
                break;
                
            case DIALOG_SHORT_WAIT:
                // Indeterminate wait dialog to block user input temporarily
                final ProgressDialog working_dialog = new ProgressDialog(this);
                working_dialog.setMessage( getResources().getString(R.string.flow_wait_a_moment));
                working_dialog.setIndeterminate(true);
                // Indeterminate and not cancelable; it blocks input until a create-folder callback
                // dismisses it.
                working_dialog.setCancelable(false);;

                dialog = working_dialog;
                break;
                

            case DIALOG_CREATE_DIR:	    
            	if (AppContext.getAppContext().isOffline()) {
    				Toast msg = Toast.makeText(getApplicationContext(), getString(R.string.flow_network_fail), Toast.LENGTH_LONG);
    		        msg.show();
    		        return null;
    			}
            	AlertDialog.Builder builder = new AlertDialog.Builder(this);
            	
            	final EditText dirNameInput = new EditText(getBaseContext());
                builder.setView(dirNameInput);
                
                builder.setTitle(R.string.flow_uploader_info_dirname);
                
             // Retrieve resources
        		int typed_bg_color = getResources().getColor(R.color.setup_bg_typed);
        		int typed_color = getResources().getColor(R.color.setup_text_typed);

        		dirNameInput.setId(FOLDER_NAME_EDIT_FIELD);
        		// Asks the keyboard for no suggestions and a single line of plain visible text.
        		dirNameInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS 
        				                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            	dirNameInput.setSingleLine();
        		dirNameInput.setTextColor(typed_color);
        		dirNameInput.setBackgroundColor(typed_bg_color);
        		dirNameInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        		
        		
                // Placeholder listener; onShow replaces the button's click listener so an invalid
                // name keeps the dialog open instead of closing it.
                builder.setPositiveButton(R.string.flow_create, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing here because we override this button later to change the close behaviour. 
					}
				});
                builder.setNegativeButton(R.string.flow_common_cancel, null);

                
                dialog = builder.create();
                final Dialog myDialog = dialog;
                dialog.setCanceledOnTouchOutside(true);
                
                // If there is no text typed in, disable the create button, otherwise enable
                dirNameInput.addTextChangedListener(new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}
					
					@Override
					public void afterTextChanged(Editable s) {
						// A name made only of spaces counts as empty and disables Create, matching
						// what validate rejects.
						if (s.toString().trim().length() == 0) {
							// The name of the directory is empty
							((AlertDialog) myDialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
							dirNameInput.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
						} else {
							// Enable the create button
							((AlertDialog) myDialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
							dirNameInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
						}
					}
				});
                
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                	
                    @Override
                    public void onShow(final DialogInterface di) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(dirNameInput, InputMethodManager.SHOW_IMPLICIT);
                        
                        // On first show the field is empty, so Create starts disabled until text
                        // is typed.
                        if (dirNameInput.getText().length() == 0) {
                        	((AlertDialog) di).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                        } else {
							// Enable the create button
							((AlertDialog) di).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        }
                        
                        ((AlertDialog) di).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        	
                            @Override
                            public void onClick(View v) {
                        		try {
                		        	// this will verify the name for us.
                		        	String directoryName = dirNameInput.getText().toString().trim();
                		        	// validate throws on an empty name, "_root_" or any forbidden
                		        	// character; the catch shows the error on the field and the
                		        	// dialog stays open.
                		        	validate(directoryName);
                		        	
                		        	 // And create the folder
                		        	AppContext.getAppContext().getDataManager().requestCreateFolder(mCurrentDir!=null?mCurrentDir.getSystemid():null, directoryName, new DataManagerCallback() {
										
										@Override
										public void QueryComplete(Object results) {
										}
										
										@Override
										public void JobComplete(DataManagerJob job, Object results) {
											dismissDialog(DIALOG_SHORT_WAIT);
											initiateFetchAndUpdateFragment(mCurrentDir);
										}
										
										@Override
										public void JobAbandoned(DataManagerJob job) {
											dismissDialog(DIALOG_SHORT_WAIT);
										}
									},null);
                		        	
                		        	 di.dismiss();
                		        	 // The input dialog closes first, then the wait dialog blocks
                		        	 // the screen until a callback dismisses it.
                		        	 showDialog(DIALOG_SHORT_WAIT);					        	                                
                        		}
                        		catch (Exception e) {
                        			dirNameInput.setError(Html.fromHtml(getString(R.string.flow_folder_create_illegal_characters)));
                        		}
                        	}
                        });
                        
                        ((AlertDialog) di).getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                        	
                            @Override
                            public void onClick(View v) {
                            	di.dismiss();
                            }
                        });
                    }
                    
                });

            	break;
            	
            case DIALOG_CHOOSE_UPLOAD_SOURCE:

            	FlowApplication app = (FlowApplication) getApplication();
            	// Uploads need external storage and the network; failing either shows a toast and
            	// returns null, so no picker opens.
            	if (!app.isExternalStorageAvailable()) {
            		Toast msg = Toast.makeText(getApplicationContext(), getString(R.string.flow_filesystem_fail), Toast.LENGTH_LONG);
        	        msg.show();
        	        return null;
            	}
            	
            	if (AppContext.getAppContext().isOffline() == true) {
            		Toast msg = Toast.makeText(getApplicationContext(), getString(R.string.flow_network_fail), Toast.LENGTH_LONG);
        	        msg.show();
        	        return null;
            	}
            	
				List<String> options = new ArrayList<String>();        		
				// On Honeycomb and later there can be up to five entries: files, photos, take
				// photo and new PageLift (both only with a camera), then existing PageLift. Older
				// versions offer files, photos and take photo only.
				if (UIUtils.isHoneycomb()) {
					options.add(getResources().getString(R.string.flow_title_upload_option_file));
					options.add(getResources().getString(R.string.flow_title_upload_option_photos));
					
					if (UIUtils.checkCameraHardware(getApplicationContext())) {
						options.add(getResources().getString(R.string.flow_pl_take_photo));
	            		options.add(getResources().getString(R.string.flow_pagelift_dialog_new));
					}
					options.add(getResources().getString(R.string.flow_pagelift_dialog_existing));
				}else{
					options.add(getResources().getString(R.string.flow_title_upload_option_file));
					options.add(getResources().getString(R.string.flow_title_upload_option_photos));
					
					if (UIUtils.checkCameraHardware(getApplicationContext())) {
						options.add(getResources().getString(R.string.flow_pl_take_photo));
					}
				}
            	
            	final String[] items = options.toArray(new String[options.size()]);
            	
            	AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
            	builder2.setTitle(getString(R.string.flow_pl_upload));
            	builder2.setItems(items, new DialogInterface.OnClickListener() {
            		
            		public void onClick(DialogInterface dialog, int item) {
            			// Without a camera "Take photo" and "PageLift new" are left out, so the
            			// entries after them sit two positions higher.
            			if (item >= OPTION_CAMERA && !UIUtils.checkCameraHardware(getApplicationContext())) {
            				// Without a camera on Honeycomb, position 2 is "existing PageLift",
            				// and 2 + 2 = 4 = OPTION_PAGE_LIFT_EXISTING. Before Honeycomb without
            				// a camera there are only positions 0 and 1, so the shift never
            				// applies.
            				item += 2;
            			}
            			if (item == OPTION_FILES) { // upload file
        					// Always show the files page
            				Intent action = new Intent(LibraryActivity.this, UploadFilesActivity.class);
            				startActivityForResult(action, ACTION_SELECT_MULTIPLE_FILES);
	            			
            			} else if (item == OPTION_PHOTO_GALLERY) { // upload from gallery
            				Intent galleryIntent = new Intent(Intent.ACTION_PICK);
            				galleryIntent.setType("image/*");
            				galleryIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            				startActivityForResult(galleryIntent, ACTION_IMAGE_FROM_GALLERY);
	            			
            			} else if (item == OPTION_CAMERA) { // upload from camera
            				
            				Intent action = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	            			
	            			Random r = new Random();
							// nextInt(Integer.MAX_VALUE) returns 0 to MAX_VALUE - 1, so the +1
							// gives a positive number from 1 to MAX_VALUE in the file name, for
							// example "Camera-12345.jpg".
							int posRandInt = r.nextInt(Integer.MAX_VALUE) + 1;
							String newimagename = "Camera-" + posRandInt + ".jpg";
							
							// Get a temp file to hold the file and remember the path for later
							File f = new File(Environment.getExternalStorageDirectory() + File.separator + "HPFlowTmp" + File.separator + newimagename);
							// Creates the HPFlowTmp folder first so the camera app can write the
							// photo to its full-size output path.
							f.getParentFile().mkdirs();
		            		mCameraFilePath = Uri.fromFile(f);
		            		
	            			action.putExtra(MediaStore.EXTRA_OUTPUT, mCameraFilePath);
	            			startActivityForResult(action, ACTION_IMAGE_FROM_CAMERA);
            				
						} else if (item == OPTION_PAGE_LIFT_NEW) { // upload from pagelift
            				Intent plIntent = new Intent(LibraryActivity.this, PLCaptureActivity.class);
            				// Started without a result code, so its outcome does not pass through
            				// onActivityResult.
            				startActivity(plIntent);
            				
            				
            			} else if (item == OPTION_PAGE_LIFT_EXISTING) { // upload from pagelift
            				
            				Intent galleryIntent = new Intent(Intent.ACTION_PICK);
            				galleryIntent.setType("image/*");
            				galleryIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            				// Its own request code makes onActivityResult check for JPEG and
            				// forward the image to PageLift instead of the upload metadata screen.
            				startActivityForResult(galleryIntent, ACTION_IMAGE_FROM_GALLERY_TO_PAGELIFT);
            				
            				
            			}
            		}
            	});
            	
            
				dialog = builder2.create();
				dialog.setCanceledOnTouchOutside(true);
		
                break;
                
            default:
        }
        
        mDialog = dialog;
        
        return dialog;
    }
    
    /**
     * Throws a bare Exception for input that is empty after trimming, for exactly "_root_", or for
     * input containing any of \ / : * ? " < > |. For example "a/b" fails at index 1, while
     * "Reports 2" passes.
     */
    protected void validate(String result) throws Exception
    {
    	if (result.trim().length() == 0) throw new Exception();
    	if (result.equals("_root_")) throw new Exception();
    	
    	StringBuffer buffer = new StringBuffer(result);
    	
		for (int i = 0; i < buffer.length(); i++)
			if ("\\/:*?\"<>|".indexOf(buffer.charAt(i)) > -1)
				throw new Exception();
	}

    
	@SuppressLint("InlinedApi") 
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	// Stores the menu so setRefreshActionButtonState can find the refresh item later.
    	super.onCreateOptionsMenu(menu);
        mOptionsMenu = menu;
    	
        this.getSupportMenuInflater().inflate(R.menu.menu_library, menu);
        return true;
    }
    

    public void refresh() {
    	// Tells the data manager to refresh the folder (system id "root" for the library root)
    	// before fetching, so the fetch that follows can return fresh contents.
    	AppContext.getAppContext().getDataManager().refreshFolder(this.mCurrentDir==null?"root":this.mCurrentDir.getSystemid());
    	initiateFetchAndUpdateFragment(this.mCurrentDir);
    }


	@SuppressLint("NewApi") @Override public boolean onOptionsItemSelected(MenuItem item)
    {
		boolean retval = true;
    	switch (item.getItemId()) {
    		case android.R.id.home:
    			// The home/up button behaves like back: it goes up one folder, or finishes the
    			// activity at the root.
    			onBackPressed();
    			break;

    		case R.id.menu_search:
				Intent searchIntent = new Intent(this, LibrarySearchActivity.class);
				// The search screen gets the current folder as the scope and sends a folder back
				// through onNewIntent with the "FromSearch" action.
				searchIntent.putExtra("EXTRA_PARENT_SEARCH_DIR", this.mCurrentDir);
				startActivity(searchIntent);
				break;

    		case R.id.menu_refresh:
    			refresh();
    			break;
    			
    		case R.id.menu_createDir:
    			showDialog(DIALOG_CREATE_DIR);
    			break;

    		
    		case R.id.menu_upload:
    			showDialog(DIALOG_CHOOSE_UPLOAD_SOURCE);
    			break;
    			
    		default: retval = false;
    	}
    	
    	return retval;
    }    
    
    /**
     * While refreshing, the refresh item's icon is replaced with an indeterminate progress view;
     * passing false restores the icon.
     */
    public void setRefreshActionButtonState(boolean refreshing) {
    	
        if (mOptionsMenu != null)
        {
            final MenuItem refreshItem = mOptionsMenu.findItem(R.id.menu_refresh);
            if (refreshItem != null)
            {
                if (refreshing)
                {
                    refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
                }
                else
                {
                    refreshItem.setActionView(null);
                }
            }
        }

    }
    
    
    @Override
    public void onBackPressed()
    {
		// At the root (null folder) back leaves the screen. Otherwise it clears the detail pane,
		// drops the breadcrumb head, moves to the parent and refetches.
		if (mCurrentDir == null) {
			finish();
		}
		else {
			if (mDualPane) {
		    	FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		    	transaction.replace(R.id.fragment_container_file_detail, new LibraryFileDetailFragment());
		    	transaction.commit();
		    }
			
			popDirname();
			mCurrentDir = mCurrentDir.getParent();
			initiateFetchAndUpdateFragment(mCurrentDir);
			
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
    }
    
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saved under "FILE"; onCreate reads the same keys back.
        outState.putParcelable("FILE", mCurrentDir);
        outState.putParcelable(EXTRA_SELECTED_FILE, mSelectedFile);
        
        //Record the path to the camera file too for kill / restore cycles.
        outState.putParcelable(EXTRA_CAMERA_FILE, mCameraFilePath);
    }

    
    @Override
    protected void onResume()
    {
        super.onResume();
        
        // Register to receive upload complete messages
        IntentFilter uploadIntentFilterFinal = new IntentFilter("UPLOAD_FINISH");
        IntentFilter uploadIntentFilterForProgress = new IntentFilter("UPLOAD_PROGRESS_MESSAGE");
        mUploadFinishReceiver = new UploadFinishReceiver();
        registerReceiver(mUploadFinishReceiver, uploadIntentFilterFinal);
        registerReceiver(mUploadFinishReceiver, uploadIntentFilterForProgress);
        
        // Register to receive download complete messages
        IntentFilter downloadIntentFilterFinal = new IntentFilter("DOWNLOAD_FINISH");
        IntentFilter downloadIntentFilterForProgress = new IntentFilter("DOWNLOAD_PROGRESS_MESSAGE");
        mDownloadProgressReceiver = new DownloadProgressReceiver();
        registerReceiver(mDownloadProgressReceiver, downloadIntentFilterFinal);
        registerReceiver(mDownloadProgressReceiver, downloadIntentFilterForProgress);
        
        
        FlowApplication app = (FlowApplication) getApplication();
        // Started here and stopped in onPause, so external-storage watching runs only while the
        // screen is in the foreground.
        app.startWatchingExternalStorage();
        
        // Refetches the current folder on every resume, which also covers the first start after
        // onCreate.
        initiateFetchAndUpdateFragment(mCurrentDir);
    }
    
    
    
    @Override
    protected void onPause()
    {
    	super.onPause();
    	
    	// Hide the pbContainer here to prevent inconsistent state
        ViewGroup pbContainer = (ViewGroup) findViewById(R.id.progress_statusbar);
        if (pbContainer!=null) {
        	// Hides the shared progress bar because no broadcasts arrive while paused, so it could
        	// not be updated or hidden later.
        	pbContainer.setVisibility(View.GONE);
        }
        
    	// Keeps the current folder in the activity's intent under "FILE".
    	getIntent().putExtra("FILE", mCurrentDir);
    	
        // Remove upload watching
        if (mUploadFinishReceiver != null)
        {
            unregisterReceiver(mUploadFinishReceiver);
            // The fields are nulled so a second pause does not unregister the same receivers
            // again.
            mUploadFinishReceiver = null;
        }

        // Remove download watching
        if (mDownloadProgressReceiver != null)
        {
            unregisterReceiver(mDownloadProgressReceiver);
            mDownloadProgressReceiver = null;
        }
        
        FlowApplication app = (FlowApplication) getApplication();
        app.stopWatchingExternalStorage();
        
        // Cancels a running download and closes open dialogs so none stays tied to a paused
        // activity.
        if (mTask != null) {
        	mTask.cancel(true);
        	mTask = null;
        }
        
        if (pDialog != null) {
        	pDialog.dismiss();
        }
        
        if (mDialog != null) {
        	mDialog.dismiss();
        }
    }
    
    /**
     * Starts an asynchronous call to the server to load the files for a
     * directory. This call cancels any previous 'load folder' job.
     * 
     * When the docs are fetched the results are put into the fragment
     */
    private void initiateFetchAndUpdateFragment(final RTFile directory)
    {
    	try {
        	// Cancelling first means only the newest fetch job stays tracked in mCurrentJobId.
        	cancelPreviousJob();

            // Fetch the actual files
        	if (directory != null) {
        		// A null directory means the library root, so FetchTask gets a null system id.
        		mCurrentJobId = new FetchTask(directory.getSystemid()).execute();
        	}
        	else {
        		mCurrentJobId  = new FetchTask(null).execute();
        	}
    	}
        catch (Exception ex) {
        	log.error("initiateFetchAndUpdateFragment failed", ex);
        }
    }
    

    /**
     * Cancels the previous 'load files' operation if it's still running.
     */
    private void cancelPreviousJob() {
    	// Cancelling happens only for a job id of 0 or more; -1 means no job was started or none
    	// was returned.
    	if (mCurrentJobId > -1) {
    		AppContext.getAppContext().getSessionManager().cancelDownloadJob(mCurrentJobId);
    	}
    }

    /*
     * Utility Class for fetching files and loading them into the current fragment
     */
	private class FetchTask
    {
		/**
		 * System id of the folder to fetch; null for the library root.
		 */
		private final String systemid;
		private DataManagerJob current = null;
		
    	public FetchTask(String systemid) {
			this.systemid = systemid;
		}

    	/**
    	 * @return the job ID of the DataManager Job tasked with the work
    	 */
		public int execute() {
			// The spinner stops through a callback: JobComplete always stops it, JobAbandoned
			// stops it only for the current job, and QueryComplete stops it only when no job id is
			// tracked.
			setRefreshActionButtonState(true);
			
			DataManagerCallback callback = new DataManagerCallback() {
				@Override
				public void QueryComplete(Object results) {
					// Partial or cached results may come through QueryComplete before the job
					// ends; each result replaces the list the same way.
					updateListWithData(results);
					
					if (mCurrentJobId < 0) {
						setRefreshActionButtonState(false);
					}
				}
				
				@Override
				public void JobComplete(DataManagerJob job, Object results) {
					job.logSuccess(results);
					updateListWithData(results);
					
					setRefreshActionButtonState(false);
				}
				
				@Override
				public void JobAbandoned(DataManagerJob job) {
					job.setJobFailed("job failed");
					
					// If there was a failure, and this is the currently displayed dir, stop the refresh button
					if (job.jobID == mCurrentJobId) {
						setRefreshActionButtonState(false);
					}
				}
			};
			
			current = AppContext.getAppContext().getDataManager().requestRTFiles(systemid, callback, null);
			
			// Returns -1 when the data manager gives no job, which cancelPreviousJob treats as
			// nothing to cancel.
			return current!=null?current.jobID:-1;
		}
    }

	
	// Hands fetched results to the list fragment
	protected void updateListWithData(Object results)
	{
		// Null results leave the current list unchanged.
		if (results!=null) {
			mLibraryFragment.list(LibraryActivity.this, results);
		}
	}
	
	
    private void pushDirname(RTFile directory)
    {
        // Only directories may be pushed, because the breadcrumb must hold folder names only.
        if (!directory.isDirectory())
        {
            throw new IllegalArgumentException("Only directories may be pushed!");
        }
        
    	// The new folder goes to position 0 of the breadcrumb and becomes current; fetching its
    	// contents is not done here.
    	this.mDirectories.insert(directory.getName(), 0);
        this.mCurrentDir = directory;
    }
    

    public boolean popDirname()
    {
    	// Requires at least one entry. It removes the head (the current folder's name) and returns
    	// whether any entries remain.
    	this.mDirectories.remove(this.mDirectories.getItem(0));
        return !this.mDirectories.isEmpty();
    }


    /** 
     * START Click on folder entry section
     */
    @Override
	public void onDirectoryClick(RTFile directory) {
	   	// Opening a folder clears the selection and, in dual pane, empties the detail fragment.
	   	mSelectedFile = null;
	   	if (mDualPane) {
	    	FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
	    	transaction.replace(R.id.fragment_container_file_detail, new LibraryFileDetailFragment());
	    	transaction.commit();
	    }

    	pushDirname(directory);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
    @Override
	public void onFileClick(RTFile file) {
	    mSelectedFile = file;

	    
	    if (mDualPane) {
		   	FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		   	// The "LibraryFileDetails" tag is the one onCreate looks for to avoid putting a blank
		   	// fragment over this one.
		   	transaction.replace(R.id.fragment_container_file_detail, new LibraryFileDetailFragment(file), "LibraryFileDetails");
		   	transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
	    	transaction.commit();
	    }
	    else {
			Intent showDetailsIntent = new Intent(this, LibraryFileDetailActivity.class);
			showDetailsIntent.putExtra("FILE", file);
			// Single-pane mode opens a separate detail activity and passes the file under "FILE".
			startActivityForResult(showDetailsIntent, REQUEST_FILE_DETAILS);
	    }
	}
	/** 
     * END Click on folder entry section
     */

    
    @Override
    public void onFetch(RTFile file)
    {
    	// A running download is cancelled before a new folder fetch starts.
    	if (this.mTask != null)
    	{
    		this.mTask.cancel(true);
    		this.mTask = null;
    	}
   	
    	initiateFetchAndUpdateFragment(file);
    }


	/* START Navigation Selection Section
     * 
     */
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		
		// Selecting breadcrumb position n pops n entries and climbs n parents. For ["B", "A", root
		// label], choosing position 2 climbs from B to A and then to A's parent, the root.
		int i = itemPosition;
		boolean looped = false;
		while (i!=0) {
			popDirname();
			mCurrentDir = mCurrentDir.getParent();
			i--;
			looped = true;
		}

		// Refetches only when the folder actually changed; choosing position 0 leaves the current
		// folder as it is.
		if (looped)
			initiateFetchAndUpdateFragment(mCurrentDir);
			
		if (itemPosition!=0) {
		    // Resets the spinner to position 0, which after the pops is again the current folder's
		    // name.
		    getSupportActionBar().setSelectedNavigationItem(0);
		}
		
		return true;
	}


	@Override
	public void onClick(View v) {
		// These two image buttons exist in some layouts only (onCreate checks for null) and open
		// the same dialogs as the matching menu items.
		switch(v.getId()) {
			case R.id.library_file_upload:
				showDialog(DIALOG_CHOOSE_UPLOAD_SOURCE);
				break;

			case R.id.library_file_createfolder:
				showDialog(DIALOG_CREATE_DIR);
				break;
		}
	}


	/**
	 * Called by the gallery and camera, and important for us as a result for the upload dialogs
	 * @see android.support.v4.app.FragmentActivity#onActivityResult(int, int, android.content.Intent) 
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ACTION_SELECT_MULTIPLE_FILES && resultCode == RESULT_OK) {
			// See if there are multiple files to add to the upload queue.
			requestMultipleUpload(data);
		
		}
		else if (requestCode == ACTION_IMAGE_FROM_CAMERA && resultCode == RESULT_OK) {
			// Take Photo--> upload
			Intent intent = new Intent(getApplicationContext(), UploadFileMetadataActivity.class);
			// The upload data is passed through the AddFileUploadDTO singleton, not through intent
			// extras; it is released when REQUEST_PHOTO_UPLOAD comes back.
			AddFileUploadDTO fileUploadDTO = AddFileUploadDTO.getDTO();
			fileUploadDTO.setType(AddFileUploadDTO.FileUploadType.PHOTO);
			// Uses the saved output path, because with EXTRA_OUTPUT the photo is written to that
			// file.
			fileUploadDTO.setFilePath(mCameraFilePath.getPath());
			fileUploadDTO.setRemoteSystemId(mCurrentDir!=null?mCurrentDir.getSystemid():"root");
			startActivityForResult(intent, REQUEST_PHOTO_UPLOAD);
		}
		else if (requestCode == ACTION_IMAGE_FROM_GALLERY && resultCode == RESULT_OK) {
			// Upload from gallery list
			String filepath = getLibraryUploadPath(data);
			
			// A null path means the URI could not be resolved; getLibraryUploadPath has already
			// shown a toast.
			if (filepath != null) {
				
				Intent intent = new Intent(getApplicationContext(), UploadFileMetadataActivity.class);
				AddFileUploadDTO fileUploadDTO = AddFileUploadDTO.getDTO();
				fileUploadDTO.setFilePath(filepath);
				fileUploadDTO.setType(AddFileUploadDTO.FileUploadType.LIBRARY);
				fileUploadDTO.setRemoteSystemId(mCurrentDir!=null?mCurrentDir.getSystemid():"root");
				startActivityForResult(intent, REQUEST_PHOTO_UPLOAD);
			}
		
		} else if (requestCode == REQUEST_PHOTO_UPLOAD) {
			// Released for any result code, including cancel, so the next upload starts with new
			// data.
			AddFileUploadDTO.destroySingleton();
			
		} else if (requestCode == ACTION_IMAGE_FROM_GALLERY_TO_PAGELIFT && resultCode == RESULT_OK) {
			//get the image string 
			String selectedImage = getLibraryUploadPath(data);
			
			if (selectedImage != null) {
				// Only .jpg and .jpeg in all lower or all upper case pass, so ".Jpg" is rejected.
				// A rejected image shows a toast and the picker opens again.
				if (selectedImage.endsWith(".jpg") || selectedImage.endsWith(".JPG") ||
						selectedImage.endsWith(".jpeg") || selectedImage.endsWith(".JPEG")) {
					//pagelift
					Intent intent = new Intent(getApplicationContext(), PLGalleryActivity.class);
					intent.putExtra("galleryStringName", selectedImage);
					startActivity(intent);
				} else {
					Toast t = Toast.makeText(this, getString(R.string.flow_pl_select_only_jpg), Toast.LENGTH_LONG);
					t.show();
					Intent galleryIntent = new Intent(Intent.ACTION_PICK);
					galleryIntent.setType("image/*");
					galleryIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
					startActivityForResult(galleryIntent, ACTION_IMAGE_FROM_GALLERY_TO_PAGELIFT);
				}
			}
		}
	}

	private void requestMultipleUpload(Intent data) {
		// When offline only a toast is shown and the chosen files are not queued.
		if (AppContext.getAppContext().isOffline() == true) {
			Toast msg = Toast.makeText(getApplicationContext(), getString(R.string.flow_network_fail), Toast.LENGTH_LONG);
	        msg.show();
		}
		else if (data != null) {
			String[] filePaths = data.getStringArrayExtra("com.hp.hpflow.android.ChosenFiles");

			// Verify that the intent was not null
			if (filePaths != null) {
				Intent i = new Intent(this, FileUploader.class);
				i.putExtra("LOCAL_FILE", filePaths);
				i.putExtra("REMOTE_FILE", mCurrentDir!=null?mCurrentDir.getSystemid():"root");
				// UPLOAD_TYPE 1 goes with an array of local paths under LOCAL_FILE, while
				// onNewIntent sends type 0 with a single path.
				i.putExtra("UPLOAD_TYPE", 1);
				
				// Start the file uploader
				startService(i);
			}
		}
	}

	@SuppressWarnings("deprecation")
	private ImageUpload getImageUploadForCameraPicture(Intent data) {

	    // The camera may provide a huge bitmap and that gets loaded into memory.
	    
	    ImageUpload imageUpload = null;
	    
	    if (data != null) {
	      // Reads the "data" extra, which holds a Bitmap that may be large and is loaded into
	      // memory; with null data the method returns null.
	      Bitmap p = (Bitmap) data.getExtras().get("data");
	      imageUpload = new ImageUpload(p);
	    }
	    
	    return imageUpload;
	    
	}
	
	/**
	 * Prefers the file path from the MediaStore DATA column and falls back to the URI's own path.
	 * Any failure, or a null result for non-null data, shows a toast and returns null. Null data
	 * returns null without a toast.
	 */
	private String getLibraryUploadPath(Intent data) {
		
		String filepath = null;
		
		if (data != null) {
			
			try {
				Uri selectedImageUri = data.getData();
				String filemanagerstring = selectedImageUri.getPath();
				String selectedImagePath = this.getPath(selectedImageUri);
				
				if (selectedImagePath != null) {
					filepath = selectedImagePath;
				}
				else {
					filepath = filemanagerstring;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				if (filepath == null) {
					Toast t = Toast.makeText(this, getString(R.string.filedisplay_unexpected_bad_get_content), Toast.LENGTH_LONG);
					t.show();
					return null;
				}
			}
		}
		
		return filepath;
	}


	@SuppressWarnings("deprecation")
	public String getPath(Uri uri) {
	    String[] projection = { MediaStore.Images.Media.DATA };
	    // managedQuery ties the cursor to the activity's lifecycle. Only the first row is read,
	    // and a null cursor gives a null path.
	    Cursor cursor = managedQuery(uri, projection, null, null, null);
	    if (cursor != null) {
	        int column_index = cursor
	        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	        cursor.moveToFirst();
	        return cursor.getString(column_index);
	    }
	    return null;
	}

	@Override
	public void onFileStateChanged() {
		// Any file state change refetches the current folder.
		this.reload();
	}
	
	public void reload() {
		initiateFetchAndUpdateFragment(this.mCurrentDir);
	}


	public void openFile(RTFile rtFile) {
    	// Kept in mTask so the progress dialog's back key, onFetch and onPause can cancel the
    	// download.
    	mTask = new DownloadFileFromURL(rtFile).execute();
		
	}


	/**
     * Upload FINISH listener
     */
    private class UploadFinishReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        	// Progress broadcasts show the shared bar. An upload updates it unless a download owns
        	// it (tag eStatusActiveDownload), and then claims it by setting the tag to upload.
        	if (intent.getAction().equals("UPLOAD_PROGRESS_MESSAGE")) {
        		int pcent = intent.getIntExtra("EXTRA_PROGRESS_PERCENT", 0);
        		String filename = intent.getStringExtra("EXTRA_PROGRESS_FILE");
        		
        		ViewGroup pbContainer = (ViewGroup) findViewById(R.id.progress_statusbar);
                if (pbContainer != null) {
                    if (pbContainer.getVisibility()!=View.VISIBLE){
                    	pbContainer.setVisibility(View.VISIBLE);	
                    }
                    
                    eTransferStatus status = (eTransferStatus) pbContainer.getTag();
                    if (status != eTransferStatus.eStatusActiveDownload)
                    {
                        pbContainer.setTag(eTransferStatus.eStatusActiveUpload);
                        ProgressBar pb = (ProgressBar)pbContainer.findViewById(R.id.status_document_progress);
                        TextView statusText = (TextView)pbContainer.findViewById(R.id.status_document_text);
                        statusText.setText(getString(R.string.flow_uploader_upload_in_progress_ticker) + filename);
                    	pb.setProgress(pcent);
                    	
                        // At 100 percent the bar is hidden but the tag keeps its upload state
                        // until the finish broadcast resets it.
                        if (pcent>=100) {
                        	pbContainer.setVisibility(View.GONE);
                        }
                    }
                } 
        	}
        	else {
        		ViewGroup pbContainer = (ViewGroup) findViewById(R.id.progress_statusbar);
                if (pbContainer != null) {
                	if (pbContainer.getVisibility()==View.VISIBLE) {
                    	pbContainer.setVisibility(View.GONE);	
                    }
                }
            	// A finish broadcast releases the bar by setting the tag back to inactive, so a
            	// download can use it again.
            	pbContainer.setTag(eTransferStatus.eStatusInactive);
                
            	boolean result = intent.getBooleanExtra("RESULT", false);
                String parentSystemid = intent.getStringExtra("PARENT_DIR_ID");
                // Refetches only when the upload succeeded and named its parent folder. The data
                // manager is told only when that parent is the folder shown, compared as "root" at
                // the library root.
                if (result && parentSystemid != null)
                {
                    // If the upload went into the currently shown folder, tell the data manager about it.
                    if (parentSystemid.equals(mCurrentDir!=null?mCurrentDir.getSystemid():"root"))
                    {
                    	AppContext.getAppContext().getDataManager().requestUpload(parentSystemid);
                    }
                    
                    initiateFetchAndUpdateFragment(mCurrentDir);
                }
        	}
        }
    }

    /** 
     * START Download / View file section
     */
    
    /**
     * Background Async Task to download file
     * */
    private class DownloadFileFromURL extends AsyncTask<Void, Long, Boolean> implements OnDatatransferProgressListener
    {
    	private final RTFile downloadFile;
    	/**
    	 * Running sum of the byte deltas from transferProgress; it is used as the progress dialog
    	 * value.
    	 */
    	private long mCurrentDownloadSize;
    	
    	public DownloadFileFromURL(RTFile file) {
    		this.downloadFile = file;
    		this.mCurrentDownloadSize = 0;
    	}
    	
        /**
         * Before starting background thread
         * Show Progress Bar Dialog
         * */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Removing first makes showDialog build a new dialog, so pDialog points to a fresh one
            // that starts at progress 0.
            removeDialog(DIALOG_SHOW_PROGRESS);
            showDialog(DIALOG_SHOW_PROGRESS, null);
        }
        
        public final String getSavePath() {
        	return FileStorageUtils.getSavePath(LibraryActivity.this.getApplicationContext());
        }
        
        private final String getTemporalPath(String filename) {
        	return FileStorageUtils.getTemporalPathFor(LibraryActivity.this.getApplicationContext(),filename) ;
        }
        
        /**
         * Compares canonical paths, so ".." and links are resolved. The separator is added so a
         * base "/data/tmp" does not match "/data/tmpx/f", while "/data/tmp/f" does.
         */
        private boolean isWithin(File base, File file) throws IOException {
        	String basePath = base.getCanonicalPath();
        	if (!basePath.endsWith(File.separator)) {
        		basePath = basePath + File.separator;
        	}
        	return file.getCanonicalPath().startsWith(basePath);
        }
        
        
        /**
         * Downloading file in background thread
         * */
        @Override
        protected Boolean doInBackground(Void... params) {
        	boolean retval = false;
        	try {
        		Transfer downloadTransfer = new Transfer(downloadFile.getSystemid());
        		// The transfer is marked complete later only if this start call returned true.
        		boolean status = AppContext.getAppContext().getTransferJobManager().transferStart(downloadTransfer);
            	// The file size, cast to int, becomes the dialog maximum, so the byte sums from
            	// onProgressUpdate fill the bar.
            	pDialog.setMax((int) downloadFile.getSize());
            	FileWebdavClient webDav = FileWebdavClient.getFileWebDavClient();
            	
            	File tgt = new File(getTemporalPath(downloadFile.getName())); 
            	// The download target must lie inside the temporary folder; a name that resolves
            	// outside it ends the task with false before anything is written.
            	if (!isWithin(new File(getTemporalPath("")), tgt)) {
            		return false;
            	}
            	tgt.getParentFile().mkdirs();
            	
            	webDav.setDataTransferProgressListener(this);
            	
            	if (webDav.downloadFile(this, downloadFile.getSystemid(), downloadFile.getVersion(), tgt)) {
            		//This is the permanent directory where the file is going to live, versioned.
                	File newFile = new File(getSavePath()+
                							String.valueOf(downloadFile.getVersion()) + "_" + 
                							downloadFile.getName());
                	if (!isWithin(new File(getSavePath()), newFile)) {
                		// A target outside the save folder removes the temporary file and fails.
                		tgt.delete();
                		return false;
                	}
                	newFile.getParentFile().mkdir();
        			
        			//move if over to the permenant place
                	boolean moved = tgt.renameTo(newFile);
					if (moved) {
						if (status)
						    AppContext.getAppContext().getTransferJobManager().transferComplete(downloadTransfer);
						// Mark the file as downloaded as well.
						AppContext.getAppContext().getDocumentManager().setDownloadDate(downloadTransfer.getDocumentSystemuuid());	
						retval=true;
					}
					else {
						// Failure.
						retval = false;
					}
            	}
            	else {
            		retval = false;
            	}
            	
        	}
        	catch (Exception ex) {
        		// Any exception during transfer or file handling turns into a false result, so
        		// onPostExecute does not try to open anything.
        		retval = false;
        	}
        	
        	return retval;
        }
        
        /**
         * Update UI with progress value
         * */
        @Override
        protected void onProgressUpdate(Long... values) {
    	   // Each call adds the latest byte delta to the total instead of replacing it.
    	   mCurrentDownloadSize += values[0];
           pDialog.setProgress((int) mCurrentDownloadSize);
        }
        
        /**
         * After completing background task
         * Dismiss the progress dialog
         * **/
        @Override
        protected void onPostExecute(Boolean success) {
        	// Both dismiss and remove are used so the next download builds a new dialog.
        	dismissDialog(DIALOG_SHOW_PROGRESS);
        	removeDialog(DIALOG_SHOW_PROGRESS);
        	
        	if (success) {
	            boolean toastIt = false;
	            try	{
	            	Intent i = new Intent(Intent.ACTION_VIEW);
	            	String mimeType =  downloadFile.getMimetype();
	            	if (mimeType == null)
	            		mimeType = "*/*";
	            	File file = new File(downloadFile.getStoragePath());
	            	i.setDataAndType(Uri.fromFile(file), mimeType);
	            	i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
	            	startActivity(i);
	            }
	            catch (IndexOutOfBoundsException e) {
	            	toastIt = true;
	            }
	            catch (ActivityNotFoundException e) {
	            	toastIt = true;
	            }
	            catch (Throwable t) {
	            	toastIt = true;
	            }
	            finally {
	            	 // Any failure to launch a viewer shows one toast naming the file.
	            	 if (toastIt) {
	                     Toast.makeText(LibraryActivity.this, getString(R.string.flow_toast_no_application) + " " + downloadFile.getName(), Toast.LENGTH_SHORT).show();
	                 }
	            }
        	}
        }

		@Override
		public void transferTotalContentLength(long TotalContentLength) {
			// Does Nothing
		}

		@Override
		public void transferProgressForJob(long progressRate, int jobId) {
			// Does Nothing
		}

		@Override
		public void transferProgressAsPercent(String filename, int percentage) {
			// Does Nothing
		}

		@Override
		public void transferProgress(long progressRate) {
			// Called during the transfer; publishProgress passes the delta to onProgressUpdate on
			// the UI thread.
			publishProgress(progressRate);
		}
    }
    
    
    private class DownloadProgressReceiver extends BroadcastReceiver
    {	
    	@Override
        public void onReceive(Context context, Intent intent)
        {
    		if (intent.getAction().equals("DOWNLOAD_PROGRESS_MESSAGE")) {
        		int pcent = intent.getIntExtra("EXTRA_PROGRESS_PERCENT", 0);
        		String filename = intent.getStringExtra("EXTRA_PROGRESS_FILE");
        		
        		ViewGroup pbContainer = (ViewGroup) findViewById(R.id.progress_statusbar);
                if (pbContainer != null) {
                	
                    if (pbContainer.getVisibility()!=View.VISIBLE){
                    	pbContainer.setVisibility(View.VISIBLE);	
                    }
                    
                    eTransferStatus status = (eTransferStatus) pbContainer.getTag();
                    // Mirrors the upload receiver: a download updates the bar unless an upload
                    // owns it, and a finish broadcast resets the tag to inactive.
                    if (status != eTransferStatus.eStatusActiveUpload) {
                    	pbContainer.setTag(eTransferStatus.eStatusActiveDownload);
                        ProgressBar pb = (ProgressBar)pbContainer.findViewById(R.id.status_document_progress);
                        TextView statusText = (TextView)pbContainer.findViewById(R.id.status_document_text);
                        statusText.setText(getString(R.string.flow_downloader_download_in_progress_ticker) + filename);
                    	pb.setProgress(pcent);
                    	
                        if (pcent>=100) {
                        	pbContainer.setVisibility(View.GONE);
                        }
                    }
                } 
        	}
        	else {
        		ViewGroup pbContainer = (ViewGroup) findViewById(R.id.progress_statusbar);
                if (pbContainer != null) {
                	if (pbContainer.getVisibility()==View.VISIBLE) {
                    	pbContainer.setVisibility(View.GONE);	
                    }
                    
                    pbContainer.setTag(eTransferStatus.eStatusInactive);
                }
        	}
        }
    }


    /**
     * Breadcrumb adapter that turns both the action-bar title and the dropdown rows white; it
     * expects the row layout's root view to be a TextView.
     */
    private class CustomArrayAdapter<T> extends ArrayAdapter<T> {
        public CustomArrayAdapter(LibraryActivity ctx, int view) {
            super(ctx, view);
        }

        @SuppressWarnings("deprecation")
		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            ((TextView) v).setTextColor(getResources().getColorStateList(android.R.color.white));
            return v;
        }

        @SuppressWarnings("deprecation")
		@Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View v = super.getDropDownView(position, convertView, parent);
            ((TextView) v).setTextColor(getResources().getColorStateList(android.R.color.white));
            return v;
        }
    }
    
}
