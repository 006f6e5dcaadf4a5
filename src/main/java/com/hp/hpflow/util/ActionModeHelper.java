/*
 * Connects long presses on a list to one action mode at a time: the pressed row is checked, each
 * menu item of the mode goes to the activity together with the checked position, and ending the
 * mode clears the checks. mInActionMode keeps a second long press from starting a second mode
 * while one is open.
 */
package com.hp.hpflow.util;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.hp.hpflow.R;
import com.hp.hpflow.ui.LibraryBriefcaseActivity;

/**
 * A long press checks the row and starts an action mode whose items go to
 * LibraryBriefcaseActivity.performAction with the checked position.
 */
public class ActionModeHelper implements AdapterView.OnItemLongClickListener, ActionMode.Callback {

    private final LibraryBriefcaseActivity mActivity;
    private final ListView mList;
    private boolean mInActionMode = false;

    public ActionModeHelper(LibraryBriefcaseActivity activity, ListView list) {
        mActivity = activity;
        mList = list;
    }

    public boolean isInActionMode() {
        return mInActionMode;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        mList.setItemChecked(position, true);
        // While the mode is already open, a further long press only checks that row.
        if (!mInActionMode) {
            mInActionMode = true;
            mActivity.startActionMode(this);
        }
        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.briefcase_action, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returns false because the menu is never changed after onCreateActionMode builds it.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean handled = mActivity.performAction(item.getItemId(), mList.getCheckedItemPosition());
        // The mode ends after any item, handled or not, which runs onDestroyActionMode and clears
        // the checks.
        mode.finish();
        return handled;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        mList.clearChoices();
        // clearChoices alone leaves the row drawn as checked until the next layout.
        mList.requestLayout();
        // Reset last, so the next long press starts a fresh mode.
        mInActionMode = false;
    }
}
