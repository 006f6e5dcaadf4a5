package com.hp.hpflow.interfaces;

public interface OnDatatransferProgressListener {


	/**
	 * Called when some progress was made of the data transfer.
	 * 
	 * It should be noted that the amount of bytes indicating progress should not be expected
	 * to be uniform. This depends entirely on the behavior of the sockets library.
	 * 
	 * @param size	Amount of data transfered since the last call to this method.
	 */
	public void transferProgress (long size);
	
	/**
	 * Pairs with transferProgress: summing its increments against this total gives progress, e.g.
	 * 250 of 1000 is 25 percent.
	 */
	public void transferTotalContentLength(long total);
	
	
	
	public void transferProgressAsPercent (String filename, int percentage);
	
	public void transferProgressForJob (long remaining, int jobId);
	
}
