/*
 * Callbacks a background task uses to return a quad, a rectified pixel array with its size,
 * nothing, or cancellation.
 */
package com.hp.pageliftkit;

public interface PLKAsyncTaskListener {
	final static String LOGTAG = "PageLiftKit: "; 
	 
	public void onAsyncTaskCompleted( float[] adjusted_quad ); 
	public void onAsyncTaskCompleted( int[] rectifiedImage, int[] rectifiedImageWidthAndHeight ); 
	public void onAsyncTaskCompleted(); // for tasks that don't return anything
	public void onAsyncTaskCancelled();
}
