/*
 * Browses external storage as a multiple-choice list and hands the checked file paths back to the
 * caller as an activity result. showDirectory keeps the folder shown, its sorted entries and the
 * adapter's row names in step, so a list position indexes mEntries directly. Every change of
 * folder clears the checks, so a selection never spans two folders.
 */
package com.hp.hpflow.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.hp.hpflow.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lets the user check files on external storage. A tap on a folder opens it, Back goes to the
 * parent folder and from the top cancels. Upload returns the absolute paths of the checked files of
 * the folder shown.
 */
public class UploadFilesActivity extends SherlockListActivity {

    /**
     * Key of the String[] result extra; the array is empty when nothing, or only folders, were
     * checked.
     */
    public static final String EXTRA_CHOSEN_FILES = "com.hp.hpflow.android.ChosenFiles";

    private File mRootDir;
    private File mCurrentDir;
    /**
     * Parallel to the adapter rows: entry i is the file shown at list position i.
     */
    private File[] mEntries;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mRootDir = Environment.getExternalStorageDirectory();
        showDirectory(mRootDir);
    }

    /**
     * Lists the folder sorted by name, folders marked with a trailing "/". Checks are cleared.
     */
    private void showDirectory(File dir) {
        mCurrentDir = dir;
        // listFiles returns null for an unreadable folder or on an I/O error; such a folder is
        // then shown as empty rather than failing.
        File[] entries = dir.listFiles();
        mEntries = (entries != null) ? entries : new File[0];
        // File compares by path, so within one folder this gives name order, and the names array
        // built below follows the same order.
        Arrays.sort(mEntries);

        String[] names = new String[mEntries.length];
        for (int i = 0; i < mEntries.length; i++) {
            names[i] = mEntries[i].getName() + (mEntries[i].isDirectory() ? "/" : "");
        }
        // Without this, the positions checked in the previous folder would stay checked on
        // whatever rows now sit at those positions.
        getListView().clearChoices();
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));
        setTitle(dir.getAbsolutePath());
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // A tap on a file opens nothing; the list in multiple-choice mode toggles its check by
        // itself.
        if (mEntries[position].isDirectory()) {
            showDirectory(mEntries[position]);
        }
    }

    @Override
    public void onBackPressed() {
        // Going up from a child of the root yields a File with the root's path, which equals
        // mRootDir, so Back stops there and the next Back leaves the activity.
        if (mCurrentDir.equals(mRootDir)) {
            super.onBackPressed();
        } else {
            showDirectory(mCurrentDir.getParentFile());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.upload_files, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.upload_files_confirm:
                // Only regular files: each path is sent as a file part.
                SparseBooleanArray checked = getListView().getCheckedItemPositions();
                ArrayList<String> paths = new ArrayList<String>();
                for (int i = 0; i < mEntries.length; i++) {
                    // checked.get(i) is false for any position the user never touched, so a sparse
                    // array is enough.
                    if (checked.get(i) && mEntries[i].isFile()) {
                        paths.add(mEntries[i].getAbsolutePath());
                    }
                }
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_CHOSEN_FILES,
                        paths.toArray(new String[paths.size()])));
                finish();
                return true;
            case R.id.upload_files_cancel:
                // No data intent goes back with a cancel; the caller sees only RESULT_CANCELED.
                setResult(RESULT_CANCELED);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
