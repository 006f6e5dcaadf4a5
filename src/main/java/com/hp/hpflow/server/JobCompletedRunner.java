/*
 * Holds a finished job, its result and a callback as a Runnable, so JobComplete fires on whatever
 * thread runs it; a null callback does nothing.
 */
package com.hp.hpflow.server;

import com.hp.hpflow.interfaces.DataManagerCallback;

public class JobCompletedRunner implements Runnable {
	private final DataManagerCallback responder;
	private final DataManagerJob job;
	private final Object result;
	
	public JobCompletedRunner(DataManagerCallback responder,
			DataManagerJob job, Object result) {
		super();
		this.responder = responder;
		this.job = job;
		this.result = result;
	}
	
	public void run() {
		if(responder != null) responder.JobComplete(job, result);
	}
}
