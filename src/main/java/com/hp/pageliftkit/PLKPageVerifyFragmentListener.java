/*
 * Callback that receives the bitmap once a rotation completes.
 */
package com.hp.pageliftkit;

import android.graphics.Bitmap;

public interface PLKPageVerifyFragmentListener {

    static final String LOGTAG = "PageLiftKit: ";

    public void onRotateComplete(Bitmap mPLrotatedBitmap);
}
