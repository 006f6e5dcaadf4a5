package com.hp.hpflow.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.hp.hpflow.AppContext;
import com.hp.hpflow.R;
import com.hp.hpflow.RTFile;
import com.hp.hpflow.interfaces.DataManagerCallback;
import com.hp.hpflow.server.DataManagerJob;

import java.util.Vector;

/**
 * A list fragment showing search results.
 */
public class SearchFragment extends SherlockListFragment implements DataManagerCallback {

    /**
     * Callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item selections.
     */
    public interface Callbacks {

        /**
         * This file was selected from the list
         * 
         * @param file
         */
        public void onFileClick(RTFile file);
        
        /**
         * Called for results whose isDirectory is true.
         */
        public void onDirectoryClick(RTFile file);
        
    }
    
    /**
     * A dummy implementation of the {@link Callbacks} interface that does nothing. Used only when
     * this fragment is not attached to an activity.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        
        @Override
        public void onFileClick(RTFile file) {}

        @Override
        public void onDirectoryClick(RTFile file) {}

        
    };

    /**
     * The activity notified of item clicks.
     */
    private Callbacks mCallbacks = sDummyCallbacks;

    /**
     * Null until the first non-empty result arrives.
     */
    LibraryListAdapter mAdapter = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    public void reloadFromArguments(String systemid,String query) {

        // Shown here and dismissed in QueryComplete, JobComplete or JobAbandoned. The id is
        // handled by LibrarySearchActivity's onCreateDialog.
        getActivity().showDialog(LibrarySearchActivity.DIALOG_PROCESSING_WAIT);
        // Clears the previous results before the new request.
        setListAdapter(null); //clear 

        AppContext.getAppContext().getDataManager().requestSearch(systemid, query, this, null);
       
     }

      @Override
     public void onViewCreated(View view, Bundle savedInstanceState) {
         super.onViewCreated(view, savedInstanceState);

        view.setBackgroundColor(0xFFFFFFFF);
        
        //prevents green/gleam(etch) selection on click
        ListView listView = getListView();
        listView.setSelector(android.R.color.transparent);
        // The cache colour hint matches the white background set above.
        listView.setCacheColorHint(0xFFFFFFFF);
  
        setListAdapter(null);
      }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof Callbacks)) {
            throw new ClassCastException("Activity must implement fragment's callbacks.");
        }

        // Replaced with the dummy on detach, so clicks arriving after detach do nothing.
        mCallbacks = (Callbacks)activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        
        RTFile file = mAdapter.getItem(position);
        if (file != null) {
            if (file.isDirectory()) {
                mCallbacks.onDirectoryClick(file);
            } else {
                mCallbacks.onFileClick(file);
            }
        } 
    }

    public void QueryComplete(Object results) {
        getActivity().dismissDialog(LibrarySearchActivity.DIALOG_PROCESSING_WAIT);
    }

    @SuppressWarnings("unchecked")
    public void JobComplete(DataManagerJob job, Object results) {

        // A screen left before the answer came has no activity left to show it.
        if (results != null && getActivity() != null) {
            job.logSuccess(results);

            getActivity().dismissDialog(LibrarySearchActivity.DIALOG_PROCESSING_WAIT);
            
            // This is an unchecked cast, so results must be a Vector of RTFile.
            Vector<RTFile> vals = (Vector<RTFile>)results;

            // An empty result clears the list and shows the empty-result text instead of an
            // adapter.
            if(vals.size() == 0) {
                setListAdapter(null);
                setEmptyText(getString(R.string.flow_empty_search_result));
            }else {
                mAdapter = new LibraryListAdapter(getActivity(), vals);
                setListAdapter(mAdapter);
            }

        }
        
    }

    public void JobAbandoned(DataManagerJob job) {
        if (getActivity() == null) {
            return;
        }
        getActivity().dismissDialog(LibrarySearchActivity.DIALOG_PROCESSING_WAIT);
        // An abandoned search shows the same text as an empty result.
        setEmptyText(getString(R.string.flow_empty_search_result));
    }
}
