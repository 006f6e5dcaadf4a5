package com.hp.pageliftkit;

/***
 * Defines the UI callback for completed user adjustments
 *
 */
public interface PLKAdjustmentFragmentListener {
	final static String LOGTAG = "PageLiftKit: ";
    /**
     * Called when the user lifts the finger after adjusting the quad. The adjustment fragment
     * always passes true.
     */
    public void onUserAdjustComplete(boolean shouldStartFilterTask);
}
