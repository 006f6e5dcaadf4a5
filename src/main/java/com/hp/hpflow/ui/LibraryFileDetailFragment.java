/*
 * Shows the details of one RTFile in a fragment whose host activity implements ContainerActivity,
 * and runs the file actions offered in its options menu. Download starts the FileDownloader
 * service and open launches a viewer. Delete and share show a ConfirmationDialogFragment whose tag
 * later routes the answer into onConfirmation or onNeutral. Server work runs on plain threads or
 * an AsyncTask, and each thread gets a Handler built on the UI thread so results, wait-dialog
 * dismissal and toasts are posted back there. The shown file and the chosen layout are the shared
 * state, and a download receiver registered only between onResume and onPause refreshes the view
 * when a transfer ends.
 */
package com.hp.hpflow.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.hp.hpflow.AppContext;
import com.hp.hpflow.FlowApplication;
import com.hp.hpflow.R;
import com.hp.hpflow.RTFile;
import com.hp.hpflow.RTFileDataStorageManager;
import com.hp.hpflow.interfaces.DataManagerCallback;
import com.hp.hpflow.server.DataManagerJob;
import com.hp.hpflow.transfer.FileDownloader;
import com.hp.hpflow.transfer.FileWebdavClient;
import com.hp.hpflow.util.DisplayUtils;
import com.hp.hpflow.util.ShareFileIntentFactory;
import com.hp.hpflow.util.UIUtils;

import java.io.File;

/**
 * Host activities must implement ContainerActivity, which onAttach checks; the code also casts the
 * host to LibraryActivity or LibraryFileDetailActivity to choose the wait-dialog id and to open
 * files.
 */
public class LibraryFileDetailFragment extends SherlockFragment implements   View.OnClickListener, ConfirmationDialogFragment.ConfirmationDialogFragmentListener{
	
	private  final static String TAG = LibraryFileDetailFragment.class.getSimpleName();

	public final static String FTAG = "LibraryFileDetails";
	/**
	 * Fragment-manager tag of the remove dialog; it comes back as callerTag, which is how
	 * onConfirmation and onNeutral tell a removal from a share.
	 */
	public final static String FTAG_CONFIRMATION="REMOVE_CONFIRMATION_FRAGMENT";
	public final static String FTAG_CONFIRMATION_SHARE="SHARE_CONFIRMATION_FRAGMENT";
	

	/**
	 * Key under which onSaveInstanceState stores mFile and onCreateView reads it back.
	 */
	public final static String EXTRA_FILE = "FILE";
	public final static String EXTRA_FILE_START = "START_FILE";
	public final static String EXTRA_SEARCH_RESULT_FOLDER="SRFOLDER";
	
	/**
	 * File being shown, null in the empty state; the same object is handed to the runnables and
	 * listeners, so their setName, setStoragePath and setInUse calls change what this fragment
	 * displays later.
	 */
	private RTFile mFile;
	private DownloadFinishReceiver mDownloadFinishReceiver;
	private ConfirmationDialogFragment mConfDialog;
	
    private ContainerActivity mContainerActivity;
	/**
	 * Layout resource to inflate; it also serves as the empty flag, since isEmpty compares it with
	 * file_details_empty.
	 */
	private int mLayout=0;
	/**
	 * View inflated in onCreateView, kept so getView can return it before the framework has
	 * attached it.
	 */
	private View mView;

	/**
	 * Menu items taken by position in onCreateOptionsMenu; they stay null while the fragment is
	 * empty.
	 */
	private MenuItem mDownloadMenuItem;
	private MenuItem mDeleteMenuItem;
	private MenuItem mShareMenuItem;
	private MenuItem mOpenMenuItem;

	/**
	 * Callback the host must implement; it is called after a download succeeds, a removal finishes
	 * in LibraryActivity, or a rename succeeds on the server.
	 */
	public interface ContainerActivity {
      public void onFileStateChanged();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Required so the framework calls onCreateOptionsMenu and onOptionsItemSelected for this
		// fragment.
		setHasOptionsMenu(true);			
	}


	/**
	 * No-argument constructor the framework uses when it recreates the fragment; it starts empty,
	 * and onCreateView restores the file from saved state.
	 */
	public LibraryFileDetailFragment(){
		super();
		mFile = null;
		mLayout = R.layout.file_details_empty;
	}
	@Override
	public void onStart() {	
		super.onStart();
		// invalidateOptionsMenu exists only from API 11; it rebuilds the menu for the file this
		// fragment now shows.
		if (Build.VERSION.SDK_INT >= 11) {
			getActivity().invalidateOptionsMenu();
		}
	}
	
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// An empty fragment adds no menu, so the four item fields remain null and every later use
		// is guarded by isEmpty.
		if(!isEmpty()){
            inflater.inflate(R.menu.file_detail, menu);
            // Items are taken by index, so the file_detail menu resource must list download,
            // delete, share and open in that order.
            mDownloadMenuItem = menu.getItem(0);
    		mDeleteMenuItem = menu.getItem(1);
    		mShareMenuItem = menu.getItem(2);
    		mOpenMenuItem = menu.getItem(3);
		}
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

		// Every action, including delete and share, is refused with a toast while external storage
		// is unavailable.
		FlowApplication appContext = (FlowApplication) getActivity().getApplication();
		// check that we can write to the file system
		if(!appContext.isExternalStorageAvailable()){
			Toast msg = Toast.makeText(getActivity().getApplicationContext(), 
					  getString(R.string.flow_filesystem_fail), 
					  Toast.LENGTH_LONG);
			msg.show();
			return true;
		} 

		
		switch (item.getItemId()) {
	        case R.id.menu_download:
	        		{
						// Download is refused when offline or when the file already has a local
						// copy (isDown).
						if (AppContext.getAppContext().isOffline())
						{
							Toast msg = Toast.makeText(getActivity().getApplicationContext(), 
													   getString(R.string.flow_network_fail), 
													   Toast.LENGTH_LONG);
							msg.show();
							return true;
						} else if(mFile.isDown()) {
							// the file is already downloaded
							Toast msg = Toast.makeText(getActivity().getApplicationContext(), 
									  getString(R.string.flow_download_redundant), 
									  Toast.LENGTH_LONG);
							msg.show();
							return true;
						}
						
		            	// ACTION Download File
			    		Intent download = new Intent(getActivity(), FileDownloader.class);
						// These extras carry the server id, name, version and size for the
						// downloader service; DownloadFinishReceiver later matches the broadcast's
						// REMOTE_PATH against the same system id.
						download.putExtra("FILE_SYSTEMID", mFile.getSystemid());
						download.putExtra("FILE_NAME", mFile.getName());
						download.putExtra("EXTRA_FILE_VERSION", mFile.getVersion());
						download.putExtra("FILE_SIZE", mFile.getSize());
			            // Menu items are disabled before the service starts and are re-enabled
			            // only by DownloadFinishReceiver when a matching broadcast arrives.
			            setButtonsForTransferring();
						getActivity().startService(download);
	
			        return true;
	        	}
	        // The positive button leads to onConfirmation (remote remove) and the neutral one to
	        // onNeutral (local remove); -1 is passed instead of the local-remove label when the
	        // file has no local copy.
	        case R.id.menu_delete:
	        		{
	        			// if the file is down, the user may choose to remove only the
	        			// local copy or to remove it from the server as well
		            	ConfirmationDialogFragment confDialog =
		            	ConfirmationDialogFragment.newInstance(	R.string.flow_confirmation_remove_alert,
		           			 									new String[]{mFile.getName()},
		           			 									R.string.flow_confirmation_remove_remote,
		           			 									mFile.isDown() ? R.string.flow_confirmation_remove_local : -1,
		           			 									R.string.flow_common_cancel);
		            	
		            	confDialog.setOnConfirmationListener(this);
		            	// The answer comes back through the listener set above, carrying the tag
		            	// given to show().
		            	mConfDialog=confDialog;
		             	mConfDialog.show(getFragmentManager(),FTAG_CONFIRMATION);
	        		}
		       return true;
	        case R.id.menu_share:
	        	{
					// Both share answers need the server, so the dialog is not shown at all while
					// offline.
					if (AppContext.getAppContext().isOffline())
					{
						Toast msg = Toast.makeText(getActivity().getApplicationContext(), 
												   getString(R.string.flow_network_fail), 
												   Toast.LENGTH_LONG);
						msg.show();
						return true;
					}
					
	            	// A positive answer (send link) runs ShareRunnable and a neutral answer (copy
	            	// link) runs CopyRunnable, both reached through the FTAG_CONFIRMATION_SHARE
	            	// tag.
	            	ConfirmationDialogFragment confDialog =
	            	ConfirmationDialogFragment.newInstance(	R.string.flow_confirmation_share_alert,
	           			 									new String[]{mFile.getName()},
	           			 									R.string.flow_send_share_link,
	           			 									R.string.flow_copy_share_link,
										   					android.R.string.cancel);
	            	
	            	confDialog.setOnConfirmationListener(this);
	            	mConfDialog=confDialog;
	             	mConfDialog.show(getFragmentManager(), FTAG_CONFIRMATION_SHARE);
  	        	}
		       return true;
	        case R.id.menu_open:
	      	{
	      		// Opens the file with the first activity available to open it
       			String filePath = mFile.getStoragePath();
       			String mimeType = "";
       			
       			// A file no app can launch is rejected before any download is attempted.
       			if(!UIUtils.isFileLaunchable(mFile)) {
       				Toast.makeText(getActivity(), getString(R.string.flow_toast_no_application) + " " + mFile.getName(), Toast.LENGTH_SHORT).show();
       				return true;
       			}
       			
	      		// A null storage path means there is no local copy; after the offline check, the
	      		// host activity's openFile handles it.
	      		if(filePath == null){
					if (AppContext.getAppContext().isOffline())
					{
						Toast msg = Toast.makeText(getActivity().getApplicationContext(), 
												   getString(R.string.flow_network_fail), 
												   Toast.LENGTH_LONG);
						msg.show();
						return true;
					}
					
					// mContainerActivity is the same object as getActivity(), so this instanceof
					// test decides which host class it is cast to.
					boolean inDisplayActivity = (getActivity() instanceof LibraryActivity);
					if (inDisplayActivity) {    			
						((LibraryActivity)mContainerActivity).openFile(mFile);
					} else {
						((LibraryFileDetailActivity)mContainerActivity).openFile(mFile);
					}
	      		} else {
	      			boolean toastIt = false;
					try{
		            Intent viewer = new Intent(android.content.Intent.ACTION_VIEW);
					mimeType= mFile.getMimetype();
		            if (mimeType  == null) mimeType = "*/*";
		            java.io.File file = new java.io.File(filePath);
		            viewer.setDataAndType(Uri.fromFile(file), mimeType);
		            viewer.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
		                  | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		            startActivity(viewer);
	            } catch(IndexOutOfBoundsException ex){
	               toastIt = true;
                   Log.e(TAG,"Trying to find out MIME type of a file without extension: " + filePath);
	            } catch(ActivityNotFoundException e){
	            	toastIt = true;
	                Log.e(TAG,"No activity found to handle: " + filePath + " with MIME type " + mimeType + " obtained from extension");
				} catch(Throwable t){
		            toastIt = true;
	                Log.e(TAG,"Unexpected problem when opening: " + filePath,t);
				} finally {
				   if(toastIt){
		            	Toast.makeText(getActivity(), getString(R.string.flow_toast_no_application) + " " + mFile.getName(), Toast.LENGTH_SHORT).show();
	               }
			   }
	      		}

        }
        return true;
        default:
        	 return false;
		}
	}

	
	/**
	 * Disables download, delete and open while a download runs, leaving share enabled; it does
	 * nothing for an empty fragment, whose menu items were never set.
	 */
	private void setButtonsForTransferring() {
		if (!isEmpty()) {
			mDownloadMenuItem	.setEnabled(false);
			mDeleteMenuItem	.setEnabled(false);
			mOpenMenuItem	.setEnabled(false);
		}
	}
	
	/**
	 * Reverse of setButtonsForTransferring, called when the download broadcast for this file
	 * arrives.
	 */
	private void unsetButtonsForTransferring() {
		if (!isEmpty()) {
			mDownloadMenuItem	.setEnabled(true);
			mDeleteMenuItem	.setEnabled(true);
			mOpenMenuItem	.setEnabled(true);
			}
	}
	
	private boolean isEmpty() {

		// True when no file is shown; both constructors and onCreateView set mLayout according to
		// whether mFile is null.
		return mLayout==R.layout.file_details_empty;
	}
	
	@Override
	public void onAttach(Activity a) {
    	super.onAttach(a);
      	try {
          // The cast fails early with a clearer message if the host does not implement
          // ContainerActivity.
          mContainerActivity = (ContainerActivity) a;
    	} catch (ClassCastException e) {
          throw new ClassCastException(a.toString()
                + " must implement LibraryFileDetailFragment.ContainerActivity");
    	}
	
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// After recreation the no-argument constructor has left the fragment empty, so the file is
		// read back and the layout chosen again; a saved null file gives the empty layout.
		if(savedInstanceState != null){
			mFile = savedInstanceState.getParcelable(EXTRA_FILE);
			mLayout = (mFile != null) ? R.layout.file_details_fragment : R.layout.file_details_empty;
		}

		// mView is set before the helpers run, because they reach the view through getView, and
		// the framework's own view is not attached until onCreateView returns.
		View view =inflater.inflate(mLayout, container, false);
		mView=view;
		// Values, including the in-use control's checked state, are filled before setupConnections
		// adds the change listener, so the initial state is not sent to the server as a toggle.
		updateFileDetails();
		setupConnections(); // add listeners
		return view;
	}
	@Override
	public void onResume() {
		super.onResume();
		// A fresh receiver is created on each resume and paired with the unregister in onPause;
		// DOWNLOAD_FINISH broadcasts sent while paused are not seen.
		mDownloadFinishReceiver = new DownloadFinishReceiver();
		IntentFilter filter = new IntentFilter("DOWNLOAD_FINISH");
		getActivity().registerReceiver(mDownloadFinishReceiver, filter);
	}
	@Override
	public void onPause() {
		super.onPause();
		// Must mirror the registration in onResume; the field is cleared so the next resume
		// registers a new receiver.
		getActivity().unregisterReceiver(mDownloadFinishReceiver);
		mDownloadFinishReceiver = null;
	}
	/**
	 * Stores the passed {@link RTFile} to be displayed in the view. Can be NULL.
	 * 
	 * @param fileToDetail singleFile or NULL if recycled fragment shall not show any file.
	 */
	public LibraryFileDetailFragment(RTFile fileToDetail) {
		mFile = fileToDetail;
		mLayout = R.layout.file_details_empty;
		// A non-null file selects the detail layout; null keeps the empty layout, as when a
		// removed file's pane is replaced.
		if(fileToDetail != null){
			mLayout = R.layout.file_details_fragment;
		}
	}
	/**
	 *  {@inheritDoc}
	 */
	@Override
	public View getView() {
		// Falls back to mView while the framework has no view yet, which is the case during
		// onCreateView.
		return super.getView() == null ? mView : super.getView();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The file saved here is what onCreateView restores on the no-argument-constructor path.
		outState.putParcelable(EXTRA_FILE, mFile);
	}
	

	
	/**
	 * Updates the view with the new file details. 
	 * 
	 * If the current file is NULL the view will show an 'empty detail view'. 
	 */
	public void updateFileDetails(){
		// Does nothing in the empty state; it is called again after downloads and renames, and
		// then re-reads the changed mFile.
		if (mFile != null && mLayout == R.layout.file_details_fragment) {
			setFilename(mFile.getName());
			setFileMeta(mFile);
		}
	}
	
	private void setupConnections()
	{
		// Only the detail layout has the in-use control and its progress bar.
		if (this.mFile != null && mLayout == R.layout.file_details_fragment)
		{
			ProgressBar inUseProgress = (ProgressBar)this.getView().findViewById(R.id.inUseProgress);
			
			// Below API 14 the view with id inuse_link_val is cast to a CheckBox, otherwise to a
			// Switch, so the cast must match the widget the layout declares for that level; both
			// are CompoundButtons, so one listener class serves both.
			if(Build.VERSION.SDK_INT < 14) {
				CheckBox cb = (CheckBox)this.getView().findViewById(R.id.inuse_link_val);
				if (cb != null)
				{
					cb.setOnCheckedChangeListener(new InUseCheckChangeListener(this.mFile, inUseProgress));
				}
			} else {
				Switch sw = (Switch)this.getView().findViewById(R.id.inuse_link_val);
				if (sw != null)
				{
					sw.setOnCheckedChangeListener(new InUseCheckChangeListener(this.mFile, inUseProgress));
				}
			}
		}
		
	}
	
	/**
	 * Fills each metadata field present in the layout and skips missing views; an exception stops
	 * filling at that point and leaves later fields unchanged.
	 */
	private void setFileMeta(RTFile file)
	{
		try {

			TextView tv = (TextView)getView().findViewById(R.id.version_link_val);
			if (tv != null)
				tv.setText(String.valueOf(file.getVersion()));
			
			tv = (TextView)getView().findViewById(R.id.type_link_val);
			if (tv != null)
				tv.setText(file.getExtension());
			
			tv = (TextView)getView().findViewById(R.id.size_link_val);
			if (tv != null)
				tv.setText(DisplayUtils.bytesToHumanReadable(file.getSize()));
			
			tv = (TextView)getView().findViewById(R.id.author_link_val);
			if (tv != null)
				tv.setText(file.getModifiedBy());
			
			tv = (TextView)getView().findViewById(R.id.modifiedDate_link_val);
			if (tv != null)
				tv.setText(UIUtils.getTimeAgo(file.getCreatedDate()));
			
			tv = (TextView)getView().findViewById(R.id.modifiedBy_link_val);
			if (tv != null)
				tv.setText(file.getModifiedBy());		
			
			// CompoundButton.setChecked notifies listeners only when the state actually changes,
			// so a redraw with the same in-use value sends nothing to the server.
			if(Build.VERSION.SDK_INT < 14) 
			{
				CheckBox cb = (CheckBox)this.getView().findViewById(R.id.inuse_link_val);
				if (cb != null)
					cb.setChecked(file.inUse() ? true : false);
			} else {
				Switch sw = (Switch)this.getView().findViewById(R.id.inuse_link_val);
				if (sw != null)
					sw.setChecked(file.inUse() ? true : false);
			}
				
		} catch (Exception e) {
		}
	}
	
	private void setFilename(String filename){
		try {
			TextView tv = (TextView)getView().findViewById(R.id.file_title);
			if(tv != null){
				tv.setText(filename);
			}
		} catch (Exception e) {
		}
	}

	

	@Override
	public void onClick(View view) {
	}


	/**
	 * Receiver for broadcast events because operations are asynchronous 
	 * 
	 *
	 */
	private class DownloadFinishReceiver extends BroadcastReceiver {
		/**
		 * {@link BroadcastReceiver} to enable download feedback UI updates 
		 * 
		 */
        @Override
		public void onReceive(Context context,  Intent intent) {
			// Only broadcasts for the shown file, matched by system id, are handled; isEmpty is
			// tested first because mFile is null in the empty state.
			if(!isEmpty() && mFile.getSystemid().equals(intent.getStringExtra("REMOTE_PATH"))){
				// A missing RESULT extra counts as failure; the menu is re-enabled either way, so
				// the user can retry.
				boolean downloadWasFine = intent.getBooleanExtra("RESULT", false);
				String storagePath = intent.getStringExtra("FILE_PATH");
				// On success the storage path is stored in the file, so Open can later use the
				// local copy directly.
				if(downloadWasFine){
					// update file
					mFile.setStoragePath(storagePath);
					mContainerActivity.onFileStateChanged();
				}
				// causes redraw
				updateFileDetails();
				unsetButtonsForTransferring();
			}
		}
	}

	
    /**
     * Dialog to input a new name for a file or folder 
     * 
     */
    private static class EditNameFragment extends SherlockDialogFragment implements View.OnClickListener {        
        /**
         * Receives onDismiss when either button is pressed; it has to be set through
         * setOnDismissListener before a button can be pressed.
         */
        private LibraryFileDetailFragment mListener;
		/**
		 * True only after OK; it is reset to false whenever the view is created.
		 */
		private boolean mResult;
		private String mNewFilename; 
		
        /**
    	 * Public factory method to create new EditNameFragment instances.
    	 * 
    	 * @param filename	 Name to set as initial input in the dialog
    	 * @return			 Dialog ready to show.
    	 */
    	public static EditNameFragment newInstance(String filename) {
    	        // The initial name travels in the arguments bundle, which the framework keeps when
    	        // it recreates the dialog.
    	        EditNameFragment f = new EditNameFragment();
    	        Bundle args = new Bundle();
    	        args.putString("filename", filename);
    	        f.setArguments(args);
    	        return f;
    	    }
        
        /** 
         * {@inheritDoc}
    	 */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        	View v = inflater.inflate(R.layout.edit_box_dialog, container);

            String currentName=getArguments().getString("filename");
            // A missing name shows an empty input box.
            if(currentName == null) currentName = "";
            ((Button)v.findViewById(R.id.cancel)).setOnClickListener(this);
            ((Button)v.findViewById(R.id.ok)).setOnClickListener(this);
           	((TextView)v.findViewById(R.id.user_input)).setText(currentName);
            ((TextView)v.findViewById(R.id.user_input)).requestFocus();
        	// Asks for the soft keyboard with the dialog, because the input box has just taken
        	// focus.
        	getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        	getDialog().setTitle("Rename");
        	mResult = false;
        	return v;
        }
        
        /**
         * {@inheritDoc}
         */
    	@Override
    	public void onClick(View view) {
    		switch(view.getId()){
    		case R.id.ok:
    			// OK reads the text, sets the result and falls through into the cancel case, so
    			// both buttons dismiss and notify the listener, which tells them apart with
    			// getResult.
    			mNewFilename = ((TextView)this.getView().findViewById(R.id.user_input)).getText().toString();
    			mResult = true;
    		case R.id.cancel:
				dismiss();
				mListener.onDismiss(this);
				break;
			}
    	}
    	
        /**
    	 * Set a listener for actions in the dialog.
    	 * 
    	 */
    	void setOnDismissListener(LibraryFileDetailFragment listener) {
    		mListener = listener;
    	}
    	
    	public String getNewFilename() {
    		return mNewFilename;
    	}
    	
    	public boolean getResult() {
    		return mResult;
    	}
    }
    
	/**
	 * Starts the rename on the server when the name edit dialog was confirmed with a new name.
	 */
	public void onDismiss(EditNameFragment dialog) {
		// A rename runs only if OK was pressed and the name changed; for example OK on an
		// unchanged a.pdf does nothing. The Handler is made here on the UI thread so
		// RenameRunnable can post back to it.
		if (dialog instanceof EditNameFragment) {
			if (dialog.getResult()) {
				String newFilename = dialog.getNewFilename();
				Log.d(TAG, "name edit dialog dismissed with new name " + newFilename);
				if (!newFilename.equals(mFile.getName())) {
					Handler handler = new Handler();
					Thread th=new Thread(new RenameRunnable(mFile, newFilename, handler));
					th.start();
					
					boolean inLibraryActivity = (getActivity() instanceof LibraryActivity);
					
					// The host's short-wait dialog stays up until the runnable dismisses it; its
					// id depends on which activity class hosts the fragment.
					getActivity().showDialog(inLibraryActivity ? LibraryActivity.DIALOG_SHORT_WAIT : LibraryFileDetailActivity.DIALOG_SHORT_WAIT);
				}
			}
		} else {
			Log.e(TAG, "Unknown dialog instance passed to onDismissDalog: " + dialog.getClass().getCanonicalName());
		}
	}
	
	@Override
	public void onConfirmation(String callerTag) {
    	// The tag passed to show() decides the action: FTAG_CONFIRMATION means remote removal and
    	// FTAG_CONFIRMATION_SHARE means sending the share link.
    	if (callerTag.equals(FTAG_CONFIRMATION)){
			if (AppContext.getAppContext().isOffline())
			{
				Toast msg = Toast.makeText(getActivity().getApplicationContext(), 
										   getString(R.string.flow_network_fail), 
										   Toast.LENGTH_LONG);
				msg.show();
			} else {
	            // new Handler() binds to the current thread's looper, and this runs on the UI
	            // thread, so runnables posted from the worker thread run on the UI thread.
	            Handler handler = new Handler();
	        	
				// Perform actual remove file from server once we have confirmation from user
	            Thread th=new Thread(new RemoveRunnable(mFile, handler));
	            th.start();
	            
				boolean inLibraryActivity = (getActivity() instanceof LibraryActivity);
				
				// progress dialog id of the hosting activity
				getActivity().showDialog(inLibraryActivity ? LibraryActivity.DIALOG_SHORT_WAIT : LibraryFileDetailActivity.DIALOG_SHORT_WAIT);
			}
    	} else if (callerTag.equals(FTAG_CONFIRMATION_SHARE)){
    		
            Handler handler = new Handler();
        	
			// Request the share link and send it once we have confirmation from user
            Thread th=new Thread(new ShareRunnable(mFile, handler));
            th.start();
            
			boolean inLibraryActivity = (getActivity() instanceof LibraryActivity);
			
			getActivity().showDialog(inLibraryActivity ? LibraryActivity.DIALOG_SHORT_WAIT : LibraryFileDetailActivity.DIALOG_SHORT_WAIT);
    	}
	}

	/**
	 * The neutral answer deletes only the local copy for a removal and copies the link instead of
	 * sending it for a share; unlike onConfirmation, this path makes no offline check.
	 */
	@Override
	public void onNeutral(String callerTag) {
		// for remove, this means remove local 
		if (callerTag.equals(FTAG_CONFIRMATION)){
			
			// Perform actual remove of the local file once we have confirmation from user
            Handler handler = new Handler();
            Thread th=new Thread(new LocalRemoveRunnable(mFile, handler));
            th.start();
            
			boolean inLibraryActivity = (getActivity() instanceof LibraryActivity);
			
			getActivity().showDialog(inLibraryActivity ? LibraryActivity.DIALOG_SHORT_WAIT : LibraryFileDetailActivity.DIALOG_SHORT_WAIT);
		} else if (callerTag.equals(FTAG_CONFIRMATION_SHARE)){
    		
            Handler handler = new Handler();
        	
			// Request the share link and copy it once we have confirmation from user
            Thread th=new Thread(new CopyRunnable(mFile, handler));
            th.start();
            
			boolean inLibraryActivity = (getActivity() instanceof LibraryActivity);
			
			getActivity().showDialog(inLibraryActivity ? LibraryActivity.DIALOG_SHORT_WAIT : LibraryFileDetailActivity.DIALOG_SHORT_WAIT);
    	}
	}

	/**
	 * Cancel starts no work.
	 */
	@Override
	public void onCancel(String callerTag) {
	}
	
	/**
	 * Remove operation in progress.
	 * 
	 * 
	 *
	 */
	private class RemoveRunnable implements Runnable {
        /**
         * File and UI-thread handler captured at construction; the server call itself runs on the
         * thread that executes run().
         */
        RTFile mFileToRemove;
        Handler mHandler;
        
        public RemoveRunnable(RTFile fileToRemove, Handler handler) {
        	mFileToRemove = fileToRemove;
        	mHandler = handler;
        }
        
        @Override
        public void run() {
        	// get a WebDAV client and try to remove the file from the server
        	FileWebdavClient wdc = FileWebdavClient.getFileWebDavClient();
        	boolean remove = false;
        	// An exception from the delete call is treated the same as a false result.
        	try {
        		
        		remove = wdc.deleteFile(mFileToRemove.getSystemid());
        	} catch (Exception e) {
        		remove = false;
        	}
        	
        	if (remove) {
        		// Make sure the file is no longer cached file
        		RTFileDataStorageManager bd = AppContext.getAppContext().getFileDataStorageManager();
        		// The cached record is dropped only after the server delete succeeded.
        		bd.removeFile(mFile);
        		
        		// Get back to UI thread to notify the user that the file has been removed
        		mHandler.post(new Runnable() {

					@Override
					public void run() {
						boolean inLibraryActivity = (getActivity() instanceof LibraryActivity);
						// Dismisses the wait dialog that onConfirmation showed before the result
						// is reported.
						getActivity().dismissDialog(inLibraryActivity ? LibraryActivity.DIALOG_SHORT_WAIT : LibraryFileDetailActivity.DIALOG_SHORT_WAIT);
						try {
							Toast msg = Toast.makeText(getActivity().getApplicationContext(), 
													   String.format(getString(R.string.flow_remove_success_msg_param), 
															   		 mFile.getName()), 
													   Toast.LENGTH_LONG);
							msg.show();
							
							// In LibraryActivity the detail container is replaced by an empty
							// fragment and the activity reloads; in the single-file activity the
							// activity is finished instead.
							if (inLibraryActivity) {
						        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
						        transaction.replace(R.id.fragment_container_file_detail, new LibraryFileDetailFragment(null));
						        transaction.commit();
						        
						        ((LibraryActivity)getActivity()).reload();
						        mContainerActivity.onFileStateChanged();
							} else {
								getActivity().finish();
							}
				
						} catch (Resources.NotFoundException e) {
							e.printStackTrace();
						}
						
					}
        		});
        		
        	} else {
        		// Notify the user the file couldn't be removed
        		mHandler.post(new Runnable() {

					@Override
					public void run() {
						boolean inLibraryActivity = (getActivity() instanceof LibraryActivity);
						getActivity().dismissDialog(inLibraryActivity ? LibraryActivity.DIALOG_SHORT_WAIT : LibraryFileDetailActivity.DIALOG_SHORT_WAIT);
						try {
							Toast msg = Toast.makeText(getActivity(), 
													   R.string.flow_remove_fail_msg, 
													   Toast.LENGTH_LONG);
							msg.show();
							
						} catch (Resources.NotFoundException e) {
							e.printStackTrace();
						}
						
					}
        		});
        		
        	}
        	
        }
	}
	
	/**
	 * Local remove operation in progress.
	 * 
	 * 
	 *
	 */
	private class LocalRemoveRunnable implements Runnable {
        RTFile mFileToRemove;
        Handler mHandler;
        
        public LocalRemoveRunnable(RTFile fileToRemove, Handler handler) {
        	mFileToRemove = fileToRemove;
        	mHandler = handler;
        }
        
        @Override
        public void run() {
        	// remove the local copy once the briefcase item has been deleted
        	final String path = mFileToRemove.getStoragePath();
        	
        	// The path is read first, and nothing is requested when the file has no local copy.
        	if(path != null){
        		
        		// The briefcase item is deleted through the data manager; the local file is
        		// removed and the UI updated only when QueryComplete is called.
        		AppContext.getAppContext().getDataManager().requestDeleteBriefcaseItem(mFileToRemove.getSystemid(), new DataManagerCallback(){

					@Override
					public void QueryComplete(Object results) {
						
						// The file is deleted only if it exists, so a copy that is already gone
						// does not matter.
						java.io.File f = new java.io.File(path);
						if(f.exists()){
							f.delete();
						}
						
						boolean inLibraryActivity = (getActivity() instanceof LibraryActivity);
						getActivity().dismissDialog(inLibraryActivity ? LibraryActivity.DIALOG_SHORT_WAIT : LibraryFileDetailActivity.DIALOG_SHORT_WAIT);
						
						if (inLibraryActivity) {
					        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
					        transaction.replace(R.id.fragment_container_file_detail, new LibraryFileDetailFragment(null));
					        transaction.commit();
					        
					        ((LibraryActivity)getActivity()).reload();
					        mContainerActivity.onFileStateChanged();
						} else {
							getActivity().finish();
						}
						
		        		Toast msg = Toast.makeText(getActivity().getApplicationContext(), 
		   					   String.format(getString(R.string.flow_remove_success_msg_param),mFileToRemove.getName()), 
		   					   Toast.LENGTH_LONG);
		        		msg.show();
					}

					@Override
					public void JobComplete(DataManagerJob job, Object results) {
    					job.logSuccess(results);
						
					}

					@Override
					public void JobAbandoned(DataManagerJob job) {
					}
        			
        			
        		}, null);
            }   	
        }
	}
	
	
	
	/**
	 * Copies the share link to the clipboard.
	 * 
	 * 
	 *
	 */
	private class CopyRunnable implements Runnable {
        RTFile mFileToCopy;
        Handler mHandler;
        
        public CopyRunnable(RTFile fileToCopy, Handler handler) {
        	mFileToCopy = fileToCopy;
        	mHandler = handler;
        }
        
        @Override
        public void run() {
        	// get a WebDAV client and request the share link from the server
        	FileWebdavClient wdc = FileWebdavClient.getFileWebDavClient();
        	// Fetches the share link on this worker thread; copy() then posts the clipboard work
        	// to the UI thread.
        	try {        		
        		copy(wdc.shareFile(mFileToCopy.getSystemid()));
        	} catch (Exception e) {
        	}
        }
        private void copy(final String copyLink) {
        	
        	
        	// A null link means the server returned none, and the user gets the share-failure
        	// toast.
        	if(copyLink!=null){
        		// Get back to UI thread to put the link on the clipboard
        		mHandler.post(new Runnable() {

					@SuppressLint("NewApi")
					@Override
					public void run() {
						try {
							boolean inLibraryActivity = (getActivity() instanceof LibraryActivity);
							getActivity().dismissDialog(inLibraryActivity ? LibraryActivity.DIALOG_SHORT_WAIT : LibraryFileDetailActivity.DIALOG_SHORT_WAIT);
							
							// From Honeycomb the content ClipboardManager with a ClipData is used;
							// older platforms only provide the text ClipboardManager.
							if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
					            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
					            ClipData clip = ClipData.newPlainText("Flow clip", copyLink);
					            clipboard.setPrimaryClip(clip);
							} 
							else {
					            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
					            clipboard.setText(copyLink);
							}
			
						} catch (Exception e) { }
						
					}
        		});
        	} else {
        		// Notify the user the link couldn't be obtained
        		mHandler.post(new Runnable() {

					@Override
					public void run() {
						boolean inLibraryActivity = (getActivity() instanceof LibraryActivity);
						getActivity().dismissDialog(inLibraryActivity ? LibraryActivity.DIALOG_SHORT_WAIT : LibraryFileDetailActivity.DIALOG_SHORT_WAIT);
						try {
							Toast msg = Toast.makeText(getActivity(), 
													   R.string.flow_share_fail_msg, 
													   Toast.LENGTH_LONG);
							msg.show();
							
						} catch (Resources.NotFoundException e) {
							e.printStackTrace();
						}						
					}
        		});
        	}
        }
	}
	
	/**
	 * Share operation in progress.
	 * 
	 * 
	 *
	 */
	private class ShareRunnable implements Runnable {
        RTFile mFileToShare;
        Handler mHandler;
        
        public ShareRunnable(RTFile fileToShare, Handler handler) {
        	mFileToShare = fileToShare;
        	mHandler = handler;
        }
        
        @Override
        public void run() {
        	// get a WebDAV client and request the share link from the server
        	FileWebdavClient wdc = FileWebdavClient.getFileWebDavClient();
        	try {
        		
        		// The link is requested on the worker thread, and share() posts the send intent
        		// back to the UI thread.
        		share(mFileToShare.getName(), wdc.shareFile(mFileToShare.getSystemid()));
        		
        	} catch (Exception e) {
        	}
        	
        }
        private void share(final String filename,final String shareLink) {
        	
        	
        	// A null link leads to the same failure toast as in CopyRunnable.
        	if(shareLink!=null){
        		mHandler.post(new Runnable() {

					@Override
					public void run() {
						try {
							boolean inLibraryActivity = (getActivity() instanceof LibraryActivity);
							getActivity().dismissDialog(inLibraryActivity ? LibraryActivity.DIALOG_SHORT_WAIT : LibraryFileDetailActivity.DIALOG_SHORT_WAIT);
							
							// spawn a send intent for the share link
							Intent chooserIntent = ShareFileIntentFactory.shareFileMailActivity(filename,shareLink,getActivity().getApplicationContext());
							// ShareFileIntentFactory builds the intent from the file name and
							// link, and it is started from the hosting activity.
							getActivity().startActivity(chooserIntent);
	
						} catch (Exception e) { }
						
					}
        		});
        	} else {
        		// Notify the user the file couldn't be shared
        		mHandler.post(new Runnable() {

					@Override
					public void run() {
						boolean inLibraryActivity = (getActivity() instanceof LibraryActivity);
						getActivity().dismissDialog(inLibraryActivity ? LibraryActivity.DIALOG_SHORT_WAIT : LibraryFileDetailActivity.DIALOG_SHORT_WAIT);
						try {
							Toast msg = Toast.makeText(getActivity(), 
													   R.string.flow_share_fail_msg, 
													   Toast.LENGTH_LONG);
							msg.show();
							
						} catch (Resources.NotFoundException e) {
							e.printStackTrace();
						}						
					}
        		});
        	}
        }
	}
	
	/**
	 * Rename operation in progress.
	 * 
	 * 
	 *
	 */  
	private class RenameRunnable implements Runnable {
		/**
		 * This mFile shadows the fragment's field; it holds the object passed from onDismiss, the
		 * fragment's shown file, so setName below also changes what updateFileDetails displays.
		 */
		RTFile mFile;
		String mNewName;
		Handler mHandler;
        
		/**
		 * Constructor
		 * 
		 * @param oldFile	File to rename
		 * @param newName	New name to set as the name of the file
		 * @param handler	Handler of the UI thread
		 */
        public RenameRunnable(RTFile oldFile, String newName, Handler handler) {
        	mFile = oldFile;
        	mNewName = newName;
        	mHandler = handler;
        }
        
        @Override
        public void run() {
        	// get a WebDAV client and try to rename the file on the server
        	FileWebdavClient wdc = FileWebdavClient.getFileWebDavClient();
        	boolean renamed = false;
        	// An exception counts as a failed server rename.
        	try {        		
        		renamed= wdc.renameFile(mFile.getSystemid(), mNewName);
        		
        	} catch (Exception e) { }
        	
        	// The new name is set on the worker thread before the post, so the posted
        	// updateFileDetails already shows it.
        	if (renamed) {
        		// Get back to UI thread to notify the user that the file has been renamed
        		mFile.setName(mNewName);
        		mHandler.post(new Runnable() {

					@Override
					public void run() {
						boolean inLibraryActivity = (getActivity() instanceof LibraryActivity);
						getActivity().dismissDialog(inLibraryActivity ? LibraryActivity.DIALOG_SHORT_WAIT : LibraryFileDetailActivity.DIALOG_SHORT_WAIT);
						
						updateFileDetails();
						mContainerActivity.onFileStateChanged();
					}
        		});
        		
	       		// Only a file with a local copy is renamed on disk, within the same directory; for
	       		// example /dir/a.pdf renamed to b.pdf becomes /dir/b.pdf.
	       		if (mFile.isDown()) {
	       			// try to rename the local file
	       			java.io.File f = new java.io.File(mFile.getStoragePath());
	       			Log.e(TAG,f.getAbsolutePath());
	       			boolean localRenameFails = false;
	       			// renameTo reports failure by returning false rather than throwing, so its
	       			// result is the only failure signal.
	       			if (!f.renameTo(new java.io.File(f.getParent() + File.separator + mNewName)))
	       				localRenameFails = true;
	       			Log.e(TAG,f.getParent() + File.separator + mNewName);
	       			// Notify if local rename fails
	       			if (localRenameFails) {
	       				// Notify the user on the UI thread
	       				mHandler.post(new Runnable() {

							@Override
							public void run() {
			       				Toast msg = Toast.makeText(getActivity(), 
			       						R.string.flow_rename_local_fail_msg, 
			       						Toast.LENGTH_LONG);
			       				msg.show();
							}
	       				});

	       			}
	       		}
        		
        	} else {
        		// Notify the user the file couldn't be renamed
        		mHandler.post(new Runnable() {

					@Override
					public void run() {
						boolean inLibraryActivity = (getActivity() instanceof LibraryActivity);
						getActivity().dismissDialog(inLibraryActivity ? LibraryActivity.DIALOG_SHORT_WAIT : LibraryFileDetailActivity.DIALOG_SHORT_WAIT);
						try {
							Toast msg = Toast.makeText(getActivity(), 
													   R.string.flow_rename_server_fail_msg, 
													   Toast.LENGTH_LONG);
							msg.show();
						} catch (Resources.NotFoundException e) {
							e.printStackTrace();
						}						
					}
        		});
        	}
        	
        }
	}
	

	/**
	 * Mirrors each toggle of the in-use control to the file object at once and to the server in
	 * the background.
	 */
	private class InUseCheckChangeListener implements CheckBox.OnCheckedChangeListener {

		private final RTFile fileToCheck;
		private final ProgressBar mInUseProgress;
		
		public InUseCheckChangeListener(RTFile file, ProgressBar inUseProgress)
		{
			this.fileToCheck = file;
			this.mInUseProgress = inUseProgress;
		}
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// A null file is ignored.
			if (this.fileToCheck != null)
			{
				fileToCheck.setInUse(isChecked);
				// A new AsyncTask is made for each toggle, because an AsyncTask instance can run
				// only once; the checked state is its only parameter.
				new inUseTask(fileToCheck.getSystemid(), mInUseProgress).execute(isChecked);
			}
		}
		
	}
	
	/**
	 * Sets the in-use state of a file on the server.
	 */
	private class inUseTask extends AsyncTask<Boolean, String, String> {
		
		private final String mFileSysId;
		private final ProgressBar mProgress;
				
		public inUseTask(String systemid, ProgressBar pb)
		{
			this.mFileSysId = systemid;
			this.mProgress = pb;
		}
		
	    /**
	     * onPreExecute runs on the UI thread, so the progress bar is visible before the request
	     * starts.
	     */
	    @Override
	    protected void onPreExecute(){
	    	mProgress.setVisibility(View.VISIBLE);  
	    }
	    
		@Override
		protected String doInBackground(Boolean... params)
		{
			// Reads the single Boolean passed to execute(); exceptions from the server call are
			// dropped and the task returns null in every case.
			boolean isUse = params[0];
			try {
				FileWebdavClient wdc = FileWebdavClient.getFileWebDavClient();				
				wdc.setInUse(this.mFileSysId, isUse);
			} catch (Exception e) {				
			}
			return null;
		}

		@Override
		protected void onPostExecute(String results) {
			// Runs on the UI thread after doInBackground and hides the bar whether or not the
			// server call succeeded.
			this.mProgress.setVisibility(View.INVISIBLE);
		}

	}
	
	
}
