package com.hp.hpflow.util;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.hp.hpflow.ALog;

/**
 * Logs an uncaught exception with the app version and device, then hands it to the handler that
 * was the default before, so the process still ends normally.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final ALog log = new ALog("CrashHandler", true);

    private final Context mContext;
    private final Thread.UncaughtExceptionHandler mPreviousHandler;

    public CrashHandler(Context context) {
        mContext = context;
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // A new handler is installed on every DashboardActivity create. Taking over the delegate of
        // an installed CrashHandler keeps the chain one level deep.
        if (previous instanceof CrashHandler) {
            previous = ((CrashHandler) previous).mPreviousHandler;
        }
        mPreviousHandler = previous;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        String version = "?";
        try {
            version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        log.error("Crash in thread %s, version %s, device %s %s, SDK %d\n%s", thread.getName(), version,
                Build.MANUFACTURER, Build.MODEL, Build.VERSION.SDK_INT, Log.getStackTraceString(ex));
        if (mPreviousHandler != null) {
            mPreviousHandler.uncaughtException(thread, ex);
        }
    }
}
