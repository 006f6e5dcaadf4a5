package com.hp.hpflow.interfaces;

import com.hp.hpflow.server.DataManagerJob;

/**
 * BasicDownloadManagerDataCallback passes this callback to runners posted on its Handler, so they
 * execute on that Handler's thread.
 */
public interface DataManagerCallback {

	/**
	 * Called when ALL of your requests have completed, including any that spawn off the original request.
	 * (Note that this is valid only if you only scheduled ONE original action on the data manager)
	 * @param finalResult 
	 */
	void QueryComplete(Object finalResult);

	void JobComplete(DataManagerJob job, Object result);

	void JobAbandoned(DataManagerJob job);
	
} // end interface DataManagerCallback
