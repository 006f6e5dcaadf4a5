/*
 * Turns a download manager's completion or failure into DataManagerCallback notifications for one
 * DataManagerJob, posted through an Android Handler so the callback runs on that handler's thread.
 * Subclasses can override processResponseData to transform the raw result, getJobFailureMessage to
 * word the failure, and postSuccess or postFailure to act after the notification is posted.
 */
package com.hp.hpflow.server;

import android.os.Handler;

import com.hp.hpflow.interfaces.DataManagerCallback;
import com.hp.hpflow.interfaces.DownloadManagerCallback;

import java.io.IOException;

public class BasicDownloadManagerDataCallback implements DownloadManagerCallback {

    private final Handler responseHandler;
    private final DataManagerCallback responseCall;
    private final DataManagerJob job;

    public BasicDownloadManagerDataCallback(Handler responseHandler, DataManagerCallback responseCall, DataManagerJob job) {
        this.responseHandler = responseHandler;
        this.responseCall = responseCall;
        this.job = job;
    }

    @Override
    public void callCompleted(Object response) {
        // A null response produces no callback at all and leaves the job status unchanged.
        if (response != null) {
            try {
                Object retVal = processResponseData(response);
                responseHandler.post(new JobCompletedRunner(responseCall, job, retVal));
                job.setCompleted(true);
                postSuccess();
            } catch (IllegalArgumentException | IOException e) {
                // A conversion error takes the failure path with reason 1, so the job ends FAILED
                // and JobFailedRunner is posted instead.
                callFailed(1);
            }
        }

    }

    @Override
    public void callFailed(int errorMessage) {
        // The failure message is stored on the job before the runner is posted, so it is already
        // set when the posted runner executes.
        job.setJobFailed(getJobFailureMessage(errorMessage));
        responseHandler.post(new JobFailedRunner(responseCall, job));
        postFailure();
    }

    protected Object processResponseData (Object source) throws IllegalArgumentException, IOException {
        return source;
    }

    protected String getJobFailureMessage (int errorMessage) {
        return "An error has occured in a download job";
    }

    protected void postSuccess () {}
    
    protected void postFailure () {}
    
    
} // end class BasicDownloadManagerDataCallback
