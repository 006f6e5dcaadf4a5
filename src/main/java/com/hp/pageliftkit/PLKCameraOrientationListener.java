package com.hp.pageliftkit;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

/**************************
 * Camera Orientation Listener
 ***************************/
public class PLKCameraOrientationListener extends OrientationEventListener {

	public static final String LOGTAG = "PageLiftKit: ";
	/**
	 * The current value follows the sensor. The remembered value is a snapshot that stays fixed
	 * until rememberOrientation is called again.
	 */
	private int mPLcurrentNormalizedOrientation;
    private int mPLrememberedNormalizedOrientation;

    public PLKCameraOrientationListener(Context context) {
        super(context, SensorManager.SENSOR_DELAY_NORMAL);
    }// PLKCameraOrientationListener

    @Override
    public void onOrientationChanged(int orientation) {
        // ORIENTATION_UNKNOWN is reported when the device lies flat, so the last known orientation
        // is kept.
        if (orientation != ORIENTATION_UNKNOWN) {
        	mPLcurrentNormalizedOrientation = normalize(orientation);
        }
    } // onOrientationChanged
 
    /**
     * @param degrees Amount of clockwise rotation from the device's natural position 
     * @return Normalized degrees to just 0, 90, 180, 270 
     */
    private int normalize(int degrees) {
        // Rounds to the nearest quarter turn, e.g. 44 and 316 give 0, 46 gives 90, 226 gives 270.
        if (degrees > 315 || degrees <= 45) {
            return 0;
        }
 
        if (degrees > 45 && degrees <= 135) {
            return 90;
        }
 
        if (degrees > 135 && degrees <= 225) {
            return 180;
        }
 
        if (degrees > 225 && degrees <= 315) {
            return 270;
        }
 
        // Reached only for values outside 0-359.
        throw new RuntimeException("Error: None of the above");
    } // normalize
    
    public void rememberOrientation() {
        mPLrememberedNormalizedOrientation = mPLcurrentNormalizedOrientation;
    }

    public int getRememberedOrientation() {
        return mPLrememberedNormalizedOrientation;
    }

} // class
