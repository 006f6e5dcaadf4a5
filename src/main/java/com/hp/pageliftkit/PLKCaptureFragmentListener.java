/*
 * Callbacks for a finished capture bitmap and for camera failures.
 */
package com.hp.pageliftkit;

import android.graphics.Bitmap;

public interface PLKCaptureFragmentListener {
    static final String LOGTAG = "PageLiftKit: ";
    void onPictureTaken(Bitmap photo);
    void onCameraError();
}
