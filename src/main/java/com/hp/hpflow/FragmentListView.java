package com.hp.hpflow;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * A list fragment for the Sherlock fragments: the view is a bare ListView whose row clicks go to
 * onItemClick.
 */
public class FragmentListView extends SherlockFragment implements AdapterView.OnItemClickListener {

    private ListView mList;
    private ListAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mList = new ListView(getActivity());
        mList.setOnItemClickListener(this);
        // An adapter set before the view existed is applied now.
        if (mAdapter != null) {
            mList.setAdapter(mAdapter);
        }
        return mList;
    }

    public ListView getListView() {
        return mList;
    }

    public void setListAdapter(ListAdapter adapter) {
        mAdapter = adapter;
        if (mList != null) {
            mList.setAdapter(adapter);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }
}
