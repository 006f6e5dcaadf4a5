/*
 * Tracks one unit of data-manager work: a unique id, an opaque caller state object and a status
 * that starts ACTIVE and can move to cancel-requested, cancelled, completed, authoritative or
 * failed. The query methods group statuses differently, so a COMPLETED job still counts as active
 * and not finished, while an AUTHORITATIVE job is finished and has results.
 */
package com.hp.hpflow.server;

import com.hp.hpflow.ALog;

import java.util.concurrent.atomic.AtomicInteger;

public class DataManagerJob {

	public static enum JobStatus {
		ACTIVE, CANCELLED, CANCELREQUESTED, COMPLETED, AUTHORITATIVE, FAILED
	};

	/**
	 * Shared by all jobs; getAndIncrement gives each new job a distinct id, starting at 0.
	 */
	private static final AtomicInteger serialNumber = new AtomicInteger();
	
	private final static ALog log= new ALog("dataman", false);
	
	private JobStatus status;
	private String failureMessage;
	
	public final int jobID;
	
	private final Object state;

	public DataManagerJob(Object state) {
		this.status = JobStatus.ACTIVE;
		this.state = state;
		
		jobID=serialNumber.getAndIncrement();
	}

	public Object getState() {
		return (this.state);
	}

	public JobStatus getStatus() {
		return status;
	}

	/**
	 * CANCELREQUESTED and COMPLETED still count as active; only FAILED, CANCELLED or AUTHORITATIVE
	 * end activity.
	 */
	public boolean isActive() {
		return (status != JobStatus.FAILED && status != JobStatus.AUTHORITATIVE&&
					status!=JobStatus.CANCELLED);
	}

	public boolean isCancelRequested() {
		return (status == JobStatus.CANCELLED || status == JobStatus.CANCELREQUESTED);
	}
	public boolean isCancelled() {
		return (status == JobStatus.CANCELLED );
	}
	public boolean hasReturnedResults() {
		return (status == JobStatus.COMPLETED || status == JobStatus.AUTHORITATIVE);
	}

	public boolean isJobFinished() {
		return ((status == JobStatus.CANCELLED || status == JobStatus.FAILED || status == JobStatus.AUTHORITATIVE));
	}

	/**
	 * Only an ACTIVE job moves to CANCELREQUESTED; in any other status the call is ignored.
	 */
	public void requestCancel() {
		if (status==JobStatus.ACTIVE) {
			status=JobStatus.CANCELREQUESTED;
			log.info("Job %1$d, Cancelrequested", jobID);
		}
	}
	/**
	 * Unlike requestCancel, this overwrites any status, including a finished one.
	 */
	public void setCanceled() {
		this.status=JobStatus.CANCELLED;
	}

	public void setCompleted(boolean authoritative) {
		this.status = (authoritative ? JobStatus.AUTHORITATIVE : JobStatus.COMPLETED);
	}

	public String getFailureMessage() {
		return failureMessage;
	}

	public void setJobFailed(String failureMessage) {
		this.status = JobStatus.FAILED;
		this.failureMessage = failureMessage;
		logFailure();
	}

	private void logFailure() {
		// The format indices are swapped, so the id (%2$d) prints before the message (%1$s).
		log.error("job %2$d failed: %1$s", getFailureMessage(),jobID);
	}
	public void logSuccess(Object state) {
		log.info("job %1$d succeeded",jobID);
	}

	public void logCalled(String sourceMethodName,DownloadRequest<?> request) {
		
		if (request!=null) {
			log.info("Job %1$d, %2$s, DownloadRequest %3$d", jobID,sourceMethodName,request.serialNumber);
		} else {
			log.info("Job %1$d, %2$s", jobID,sourceMethodName);
		}
		
	}
	
}
