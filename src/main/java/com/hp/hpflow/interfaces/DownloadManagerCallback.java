/*
 * Receives a download call's outcome: a result object, or an integer failure reason.
 */
package com.hp.hpflow.interfaces;

public interface DownloadManagerCallback {

    public abstract void callCompleted(Object state);

    public abstract void callFailed(int reason);
}
