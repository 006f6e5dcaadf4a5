/*
 * Shows a library listing as a list fragment and routes row clicks to the activity it is attached
 * to. onAttach requires that activity to implement ContainerActivity and keeps it. list() builds a
 * fresh LibraryListAdapter from a result vector and installs it. A click on a folder calls onFetch
 * and then onDirectoryClick; a click on a file calls onFileClick.
 */
package com.hp.hpflow.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.hp.hpflow.FragmentListView;
import com.hp.hpflow.R;
import com.hp.hpflow.RTFile;

import java.util.Vector;

public class LibraryListFragment extends FragmentListView {

    /**
     * Contract the host activity must implement; onAttach fails with ClassCastException if it does
     * not.
     */
    public interface ContainerActivity {

        public void onFetch(RTFile file);
        public void onFileClick(RTFile file);
        public void onDirectoryClick(RTFile file);
    }

    private ContainerActivity mContainerActivity;
    private LibraryListAdapter mAdapter;
    private final ImageView mMoreIv = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mContainerActivity = (ContainerActivity) activity;

        } catch (ClassCastException e) {
            // The original cast failure is replaced by one whose message names the activity.
            throw new ClassCastException(activity.toString() + " must implement FileListFragment.ContainerActivity");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(getClass().toString(), "onCreateView() start");
        super.onCreateView(inflater, container, savedInstanceState);
        // A one-pixel divider drawn with the uploader separator drawable.
        getListView().setDivider(getResources().getDrawable(R.drawable.uploader_list_separator));
        getListView().setDividerHeight(1);
        Log.i(getClass().toString(), "onCreateView() end");

        return getListView();
    }

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        // mAdapter is set only by list(), so a click before list() has run would dereference null.
        RTFile file = mAdapter.getItem(position);
        if (file != null) {
            if (file.isDirectory() == true) {

                // The folder is fetched first, then the host is told about the click, in that
                // order.
                mContainerActivity.onFetch(file);
                mContainerActivity.onDirectoryClick(file);

            } else {
                mContainerActivity.onFileClick(file);
            }
        } else {
            Log.d("LibraryListFragment", "Null object in ListAdapter!!");
        }
    }

    public void list(Context context, Object results) {

        // Unchecked cast: results must be a Vector of RTFile, or a ClassCastException surfaces
        // later when rows are read.
        Vector<RTFile> vals = (Vector<RTFile>) results;
        mAdapter = new LibraryListAdapter(context, vals);
        setListAdapter(mAdapter);
    }

}
