package com.hp.hpflow.util;

import android.content.SharedPreferences;
import android.os.Build;

/**
 * Calls that differ between platform versions.
 */
public class AndroidCompat {

    /**
     * Saves the edit with apply() where the platform has it (API 9 and later), else with commit().
     */
    public static void sharedPrefsCommitEdit(SharedPreferences.Editor editor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            editor.apply();
        } else {
            editor.commit();
        }
    }
}
