/*
 * The failure counterpart: when run, it reports JobAbandoned for the held job, and it does nothing
 * if the callback is null.
 */
package com.hp.hpflow.server;

import com.hp.hpflow.interfaces.DataManagerCallback;

public class JobFailedRunner implements Runnable {
	private final DataManagerCallback responder;
	private final DataManagerJob job;
	
	public JobFailedRunner(DataManagerCallback responder, DataManagerJob job) {
		this.responder = responder;
		this.job = job;
	}

	@Override
	public void run() {
		if(responder != null) responder.JobAbandoned(job);
	}	
}
