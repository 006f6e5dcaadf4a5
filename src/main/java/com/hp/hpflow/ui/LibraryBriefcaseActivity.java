/*
 * Shows the briefcase as a list whose contents arrive asynchronously. onCreate asks the data
 * manager for the items with the activity as callback, and QueryComplete installs a
 * BriefcaseListAdapter over the returned Vector, or no adapter when it is empty. Tapping a row
 * opens the detail screen for that RTFile, and coming back from it requests the items again. A
 * long press goes through ActionModeHelper, and performAction handles the remove item: it asks the
 * server to delete the entry, then deletes the local copy and the row, with a wait dialog shown
 * meanwhile.
 */
package com.hp.hpflow.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.hp.hpflow.AppContext;
import com.hp.hpflow.FlowApplication;
import com.hp.hpflow.R;
import com.hp.hpflow.RTFile;
import com.hp.hpflow.interfaces.DataManagerCallback;
import com.hp.hpflow.server.DataManagerJob;
import com.hp.hpflow.util.ActionModeHelper;
import com.hp.hpflow.util.DisplayUtils;
import com.hp.hpflow.util.UIUtils;

import java.io.File;
import java.util.Vector;

public class LibraryBriefcaseActivity extends SherlockListActivity implements DataManagerCallback {
	private ActionModeHelper mActionModeHelper;

    private static final int DIALOG_SHORT_WAIT = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before the layout is set and before the data manager is used.
		FlowApplication.restore(getApplicationContext());
        setContentView(R.layout.activity_briefcase);
        
    	// Shown while no adapter is set; QueryComplete relies on this for an empty result.
    	getListView().setEmptyView(findViewById(R.id.empty));
    	
    	// Only starts the request; the list stays empty until QueryComplete runs.
    	initAdapter();

        getListView().setLongClickable(true);
        // Single choice gives the one checked position that performAction receives.
        getListView().setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        mActionModeHelper = new ActionModeHelper(this, getListView());
        getListView().setOnItemLongClickListener(mActionModeHelper);
	
        ActionBar actionBar = getSupportActionBar();
  		
  		actionBar.setDisplayHomeAsUpEnabled(true);
  		actionBar.setHomeButtonEnabled(true);
	}
	

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// While a selection is active, taps only affect the selection and do not open details.
		if(mActionModeHelper.isInActionMode()) {
			return;
		}

    	Intent showDetailsIntent = new Intent(this, LibraryFileDetailActivity.class);
    	BriefcaseListAdapter adapter = (BriefcaseListAdapter) getListView().getAdapter();
    	RTFile refFile = adapter.getItem(position);
    	showDetailsIntent.putExtra("FILE", refFile);
    	// Request code 1 is the one onActivityResult checks before reloading the list.
    	startActivityForResult(showDetailsIntent, 1);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code and data are ignored, so any return from the detail screen triggers a
		// new request.
		if(requestCode == 1) {  // Returned from LibraryFileDetailActivity
			refresh();
		}
	}
	
	@Deprecated
	@Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Indeterminate, non-cancelable spinner shown while a server delete runs;
            // performAction shows it and the delete callbacks dismiss it.
            case DIALOG_SHORT_WAIT: {
                ProgressDialog working_dialog = new ProgressDialog(this);
                working_dialog.setMessage(getResources().getString(R.string.flow_wait_a_moment));
                working_dialog.setIndeterminate(true);
                working_dialog.setCancelable(false);
                return working_dialog;
            }
            default:
                return null;
        }
    }

	/**
	 * Renders each RTFile as a row with its name, type icon, in-use flag, size and age.
	 */
	private class BriefcaseListAdapter extends ArrayAdapter<RTFile> {
		private final Context context;
		private final Vector<RTFile> items;

		public BriefcaseListAdapter(Context context, Vector<RTFile> values) {
			super(context, R.layout.list_item_briefcase, values);
			this.context = context;
			// ArrayAdapter keeps this same Vector as its backing list, so remove() on the adapter
			// also shrinks items and getView stays in step with the row count.
			this.items = values;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when one is given; otherwise it inflates a new one without a
			// parent.
			View view = convertView;
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.list_item_briefcase, null);
			}
			RTFile rtFile = items.get(position);

			if (rtFile != null) {
				
				String ext = rtFile.getExtension();
				
				TextView fileName = (TextView) view.findViewById(R.id.Filename);
				ImageView fileIcon = (ImageView) view.findViewById(R.id.imageView1);
				ImageView fileInUseIcon = (ImageView) view.findViewById(R.id.inuseFlag);
				TextView fileSizeV = (TextView) view.findViewById(R.id.file_size);
				TextView lastModV = (TextView) view.findViewById(R.id.last_mod);

				if (fileName != null) {
					fileName.setText(rtFile.getName());
				}
				
				FlowApplication app;
				app = (FlowApplication) getApplication();
				// The application object maps the extension to an icon resource.
				fileIcon.setImageResource(app.getResForExtension(ext));
				
				if (rtFile.inUse()) {
					fileInUseIcon.setVisibility(View.VISIBLE);
				} else {
					// INVISIBLE rather than GONE keeps the flag's space in the row layout.
					fileInUseIcon.setVisibility(View.INVISIBLE);
				}
				
				fileSizeV.setVisibility(View.VISIBLE);
				fileSizeV.setText(DisplayUtils.bytesToHumanReadable(rtFile.getSize()));
				
				lastModV.setVisibility(View.VISIBLE);
				lastModV.setText(UIUtils.getTimeAgo(rtFile.getFileModifiedWhen()));
				
			}
			return view;
		}
	}

	private void initAdapter() {
		// Passes this activity as the callback, so the result arrives in QueryComplete; refresh
		// reuses the same request.
		AppContext.getAppContext().getDataManager()
				.requestBriefcaseItems(this, null);
	}

	private void refresh() {
		initAdapter();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case android.R.id.home: {
			NavUtils.navigateUpFromSameTask(this);
			result = true;
			break;
		}
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	
	@Override
	public void JobComplete(DataManagerJob job, Object results) {
			// Job results are only logged here; the list contents change only in QueryComplete.
			job.logSuccess(results);
	}

	@Override
	public void JobAbandoned(DataManagerJob job) { }

	
	@Override
	public void QueryComplete(Object results) {
		// A null result leaves whatever adapter is already set.
		if (results != null) {
			Vector<RTFile> vals = (Vector<RTFile>) results;

			if (vals.size() == 0) {
				// With no adapter, the empty view set in onCreate is shown.
				setListAdapter(null);
			} else {
				// Each result gets a new adapter, which replaces the old rows wholesale.
				setListAdapter(new BriefcaseListAdapter(this, vals));
			}
		}
		
	}


	/**
	 * Returns true for the remove id even when nothing was deleted (no local path, or an
	 * exception), and false for any other id.
	 */
	public boolean performAction(int itemId, int checkedItemPosition) {
        boolean handled = false;
        // Uses the adapter installed by QueryComplete, whose positions match the checked position
        // in the list.
        BriefcaseListAdapter adapter = (BriefcaseListAdapter) getListAdapter();
        
        switch (itemId) {
            case R.id.remove:
                try {
                    RTFile refFile = adapter.getItem(checkedItemPosition);
                    // The storage path decides whether a delete happens at all; rows without one
                    // are left as they are.
                    final String path = refFile.getStoragePath();

                    if (path != null) {
                    	// A local copy exists: delete it on the server, then remove the local file and list entry
                    	showDialog(DIALOG_SHORT_WAIT);
                    	final RTFile fileToRemove = refFile;
                    	// The server delete is keyed by the file's system id; the local cleanup
                    	// below runs only when the server reports the query complete.
                    	AppContext.getAppContext().getDataManager().requestDeleteBriefcaseItem(refFile.getSystemid(), new DataManagerCallback() {
						
							@Override
							public void QueryComplete(Object results) {
					            // The local file is deleted only after the server request
					            // succeeds, and the boolean result of delete() is not checked.
					            File f = new File(path);
					            f.delete();
					            // Removing by object updates the shared Vector and refreshes the
					            // list.
					            adapter.remove(fileToRemove);
								dismissDialog(DIALOG_SHORT_WAIT);
	                			
	                			// Show Toast
	                			Toast msg = Toast.makeText(getApplicationContext(),
	                					String.format(getString(R.string.flow_remove_success_msg_param), fileToRemove.getName()),   
	                					Toast.LENGTH_LONG);
									msg.show();
							}
							
							@Override
							public void JobComplete(DataManagerJob job, Object results) {
			                	// Dismiss the progress dialog
			                	dismissDialog(DIALOG_SHORT_WAIT);
								// Both job callbacks dismiss the wait dialog, so it does not stay
								// up after the request ends.
								job.logSuccess(results);
							}
							
							@Override
							public void JobAbandoned(DataManagerJob job) {
			                	// Dismiss the progress dialog
			                	dismissDialog(DIALOG_SHORT_WAIT);
							}
						}, null);
                            
                    }

                } catch (Exception e) {
                    // nothing to do
                }
                // Set for the remove id whatever happened inside the try.
                handled = true;
                break;
        }

        return handled;
    }

	
}
