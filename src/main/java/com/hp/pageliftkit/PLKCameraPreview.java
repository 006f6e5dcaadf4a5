package com.hp.pageliftkit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;

/**
 * A SurfaceView that measures itself to a fixed 3:4 aspect ratio.
 */
public class PLKCameraPreview extends SurfaceView {
    public static final String LOGTAG = "PageLiftKit: ";
    /**
     * Width divided by height, i.e. a 3:4 portrait box.
     */
    private static final double ASPECT_RATIO = 0.75;
    
    public PLKCameraPreview(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	}

	public PLKCameraPreview(Context context, AttributeSet attrs) {
	    super(context, attrs);
	}

	public PLKCameraPreview(Context context) {
	    super(context);
	}
    
    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int height = View.MeasureSpec.getSize(heightMeasureSpec);
        final int width = View.MeasureSpec.getSize(widthMeasureSpec);
        // Fits the largest 3:4 box inside the given sizes, ignoring the measure modes. Example:
        // 1080x1920 gives 1080x1440. Adding 0.5 rounds to the nearest pixel.
        if (width > height * ASPECT_RATIO) {
            // width too big, scale to the aspect ratio
            int newWidth = (int) (height * ASPECT_RATIO + 0.5);
            setMeasuredDimension(newWidth, height);
        } else {
            // height too big, scale based on ASPECT_RATIO
            int newHeight = (int) (width / ASPECT_RATIO + 0.5);
            setMeasuredDimension(width, newHeight);
        } 

	}
}
