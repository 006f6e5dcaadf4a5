/*
 * Shows a downsampled copy of the captured image on a preview surface, draws the detected
 * quadrilateral over it, and lets the user drag its corner or side-midpoint handles to correct it.
 * When the surface is created, the image is decoded and scaled to fit the preview, and the page
 * data's detected quad is mapped from captured-image pixels into surface pixels. Touch events then
 * move handles and redraw. On release, the corners are mapped back, stored as the adjusted quad,
 * and the hosting activity is notified. The activity must implement PLKAdjustmentFragmentListener,
 * and its intent must carry the page data under "docPageData".
 */
package com.hp.pageliftkit;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

public class PLKAdjustmentFragment extends Fragment implements SurfaceHolder.Callback, View.OnTouchListener {
	public static final String LOGTAG = "PageLiftKit: ";
	
	private PLKCameraOrientationListener mPLorientationInterface;
	private BitmapFactory.Options mPLbitmapOptions;
	private Context mPLactivity;
	private Bitmap mPLworkingImage = null;
	private int mPLhandleDiameter;
	private int	mPLworkingImageWidth;
	private int	mPLworkingImageHeight;
    private Canvas mPLcanvas;
	private Paint mPLpaintQuad;

	/**
	 * Factor from the downsampled bitmap to the working image shown on screen; set in
	 * resampleToSurface and used by both quad mappings, so it must be set before either runs.
	 */
	float mPLimageScale;
	/**
	 * Holds only a translation to initialXOffset/initialYOffset; every redraw reuses it to place
	 * the working image.
	 */
	Matrix matrix = new Matrix();
	
	private SurfaceHolder mPLsurfaceHolder;
	private int mPLscaledWidth;
	private int mPLscaledHeight;
	private float mPLscaledWidthRatio;
	private float mPLscaledHeightRatio;

	/**
	 * Corner handles in surface pixels, in the detected quad's order; mPLside[i] is the midpoint
	 * of the edge from corner i to corner (i+1)%4.
	 */
	private Point[] mPLcorner = new Point[4];
	private Point[] mPLside = new Point[4];
	/**
	 * Float snapshots taken when a side handle is grabbed, so moves are computed without integer
	 * truncation.
	 */
	private PointF[] mPLcornerF = new PointF[4];
	private PointF[] mPLsideF = new PointF[4];

	/**
	 * For a grabbed side i these are i, i+1, i+2 and i+3 modulo 4; the grabbed edge runs from
	 * corner first to corner second, and the opposite edge from third to fourth.
	 */
	private int firstIndex, secondIndex, thirdIndex, fourthIndex;

	private int cornerHandleID;
	private int sideHandleID;
	
	/**
	 * Corner minus touch point at ACTION_DOWN, so the dragged corner keeps its distance from the
	 * finger instead of jumping under it.
	 */
	private Point mPLcornerOffset = new Point(0, 0);
	private PointF mPLtemp = new PointF();
	/**
	 * Fraction measured at the initial touch; subtracting it on each move makes side dragging
	 * relative to where the finger landed.
	 */
	private float mPLpercentOffset = 0.0f;
	private float mPLpercent;
	/**
	 * Top-left of the working image on the surface; the image is centered along its shorter axis.
	 */
	float initialXOffset, initialYOffset;
	private PLKCameraPreview mPLpreview;
	private Display mPLdisplay;
	private PLKAdjustmentFragmentListener mPLAdjustmentInterface;
	
	public PLKDocPageData mPLpageData;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mPLactivity = activity;
		
        // Throws ClassCastException if the host activity does not implement the listener.
        mPLAdjustmentInterface = (PLKAdjustmentFragmentListener)activity;
        mPLorientationInterface = new PLKCameraOrientationListener(activity);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read here so surfaceCreated can take the detected quad from it.
		mPLpageData = this.getActivity().getIntent().getParcelableExtra("docPageData");	
	} // onCreate

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mPLpreview = new PLKCameraPreview(mPLactivity);
		// All drawing starts in surfaceCreated, once the surface exists.
		mPLpreview.getHolder().addCallback(this);
		return mPLpreview;
    } // onCreateView
	
	@Override
	public void onResume() {
		super.onResume();
		mPLorientationInterface.enable();
	}

	@Override
	public void onPause() {
		super.onPause();
		mPLorientationInterface.disable();
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }// onActivityCreated
	
	@Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {   

    }// surfaceChanged

	@Override
    public void surfaceCreated(SurfaceHolder holder) {
		// only draw when there is a valid surface, otherwise pause
		if (holder.getSurface().isValid())	{
			mPLsurfaceHolder = holder;

	        // Calls the PLKitUtilities version, not the private method of the same name below.
	        mPLhandleDiameter = PLKitUtilities.getDocumentBoundaryHandleDiameter(getActivity());

            // make working image sized to fit the preview
            resampleToSurface(null);
            
            // Example: preview 600x800 and working image 600x450 give initialYOffset = (800-450)/2
            // = 175, with integer division.
            if (mPLworkingImage.getWidth() > mPLworkingImage.getHeight()) {
            	initialXOffset = 0.0f;
            	initialYOffset = (mPLpreview.getHeight() - mPLworkingImage.getHeight())/2;
            }
    		else {
    			initialXOffset = (mPLpreview.getWidth() - mPLworkingImage.getWidth())/2;
    			initialYOffset = 0.0f;
    		}
    		
	        mPLpaintQuad = new Paint();
	        // Alpha 0x77 makes the outline partly transparent over the image.
	        mPLpaintQuad.setColor(0x77FF00FF);
	        mPLpaintQuad.setStyle(Paint.Style.STROKE);
	        mPLpaintQuad.setStrokeWidth(5.0f);	
	        // Must follow resampleToSurface and the offset setup, because the mapping uses
	        // mPLimageScale and both offsets.
	        scaleQuadToFitSurface(mPLpageData.getDetectedQuad(), mPLimageScale); // initialize the onTouch listener's quads
	        mPLcanvas = holder.lockCanvas();
            matrix.reset();
            matrix.postTranslate(initialXOffset, initialYOffset);      
            PLKitUtilities.drawDocumentBitmap (mPLsurfaceHolder, mPLcanvas, matrix, mPLworkingImage);
            PLKitUtilities.drawDocumentQuad(holder, true, mPLcorner, mPLside, mPLcanvas, mPLpaintQuad, mPLhandleDiameter);
           	holder.unlockCanvasAndPost(mPLcanvas);
           	// Touches are accepted only after the handles exist and the first frame is posted.
           	mPLpreview.setOnTouchListener (this);
		} else
		{
			Log.i (LOGTAG, "PLKAdjustmentFragment: surfaceCreated: holder.getSurface(): onPause()");
			// With no valid surface, the fragment pauses itself, which disables the orientation
			// listener.
			this.onPause();
		}
	} // surfaceCreated

	private int getDocumentBoundaryHandleDiameter(Context activity) {
		return 0;
	}

	@Override
    public void surfaceDestroyed(SurfaceHolder holder) {
       
        // The working bitmap is rebuilt by resampleToSurface on the next surfaceCreated.
        if (mPLworkingImage!=null) mPLworkingImage.recycle();
 	} // surfaceDestroyed
 	
    @Override
    public boolean onTouch(View v, MotionEvent event) {
	    // short pause before handling each touch event
        try { Thread.sleep(50); } catch (InterruptedException e) { e.printStackTrace(); Log.e(LOGTAG, "Exception in onTouch: Thread.sleep");}

    	
        int eventaction = event.getAction(); 

        int touchPointX = (int) event.getX(); 
        int touchPointY = (int) event.getY();

        switch (eventaction ) 
        { 
        case MotionEvent.ACTION_DOWN: 
            // The nearest of all eight handles wins; with strict comparison, a corner beats the
            // side of the same index at equal distance.
            double dist, minDist = 9999999;
            int dx, dy;
            
            // find the closest corner or side handle
            cornerHandleID = PLKitUtilities.PL_NO_HANDLE_SELECTED;
            sideHandleID = PLKitUtilities.PL_NO_HANDLE_SELECTED;
			for (int i = 0; i < 4; i++) {
				dx = mPLcorner[i].x - touchPointX;
				dy = mPLcorner[i].y - touchPointY;
				dist = Math.sqrt(dx * dx + dy * dy);
				if (dist < minDist) {
					minDist = dist;
					cornerHandleID = i;
 					sideHandleID = PLKitUtilities.PL_NO_HANDLE_SELECTED;
					mPLcornerOffset = new Point(dx, dy);
				}
				dx = mPLside[i].x - touchPointX;
				dy = mPLside[i].y - touchPointY;
				dist = Math.sqrt(dx * dx + dy * dy);
				if (dist < minDist) {
					minDist = dist;
					sideHandleID = i;
					cornerHandleID = PLKitUtilities.PL_NO_HANDLE_SELECTED;
					// Indices are fixed at grab time and reused by every ACTION_MOVE until the
					// next ACTION_DOWN.
					firstIndex = sideHandleID;
					secondIndex = (sideHandleID + 1) % 4;
					thirdIndex = (sideHandleID + 2) % 4;
					fourthIndex = (sideHandleID + 3) % 4;

					// Snapshot of all handles, so the move math starts from the positions at the
					// moment of the grab.
					for (int j = 0; j < 4; j++) {
						mPLsideF[j] = new PointF(mPLside[j].x, mPLside[j].y);
						mPLcornerF[j] = new PointF(mPLcorner[j].x, mPLcorner[j].y);
					}
					// Projects the touch onto the line from this side's midpoint to the opposite
					// side's midpoint.
					mPLpercentOffset = CalcPercent(mPLsideF[firstIndex].x, mPLsideF[firstIndex].y, mPLsideF[thirdIndex].x, mPLsideF[thirdIndex].y,
							touchPointX, touchPointY, null);
				}
			}
			break;
        case MotionEvent.ACTION_MOVE: 
			// A dragged corner changes only its two adjacent side midpoints; for example, corner 0
			// affects side 0 (corners 0 to 1) and side 3 (corners 3 to 0).
			if (cornerHandleID >= 0)  {
		        mPLcorner[cornerHandleID].x = mPLcornerOffset.x + touchPointX;
		        mPLcorner[cornerHandleID].y = mPLcornerOffset.y + touchPointY;
				switch (cornerHandleID) {
				case 0:
					// Midpoints use integer division: corners at x=100 and x=301 give 100 + 201/2
					// = 200.
					mPLside[0].x = mPLcorner[0].x + (mPLcorner[1].x - mPLcorner[0].x) / 2;
					mPLside[0].y = mPLcorner[0].y + (mPLcorner[1].y - mPLcorner[0].y) / 2;
					mPLside[3].x = mPLcorner[0].x - (mPLcorner[0].x - mPLcorner[3].x) / 2;
					mPLside[3].y = mPLcorner[0].y - (mPLcorner[0].y - mPLcorner[3].y) / 2;
					break;
				case 1:
					mPLside[0].x = mPLcorner[0].x + (mPLcorner[1].x - mPLcorner[0].x) / 2;
					mPLside[0].y = mPLcorner[0].y + (mPLcorner[1].y - mPLcorner[0].y) / 2;
					mPLside[1].x = mPLcorner[1].x - (mPLcorner[1].x - mPLcorner[2].x) / 2;
					mPLside[1].y = mPLcorner[1].y - (mPLcorner[1].y - mPLcorner[2].y) / 2;
					break;
				case 2:
					mPLside[1].x = mPLcorner[1].x - (mPLcorner[1].x - mPLcorner[2].x) / 2;
					mPLside[1].y = mPLcorner[1].y - (mPLcorner[1].y - mPLcorner[2].y) / 2;
					mPLside[2].x = mPLcorner[3].x + (mPLcorner[2].x - mPLcorner[3].x) / 2;
					mPLside[2].y = mPLcorner[3].y + (mPLcorner[2].y - mPLcorner[3].y) / 2;
					break;
				case 3:
					mPLside[2].x = mPLcorner[3].x + (mPLcorner[2].x - mPLcorner[3].x) / 2;
					mPLside[2].y = mPLcorner[3].y + (mPLcorner[2].y - mPLcorner[3].y) / 2;
					mPLside[3].x = mPLcorner[0].x - (mPLcorner[0].x - mPLcorner[3].x) / 2;
					mPLside[3].y = mPLcorner[0].y - (mPLcorner[0].y - mPLcorner[3].y) / 2;
					break;
				}
                mPLcanvas = mPLsurfaceHolder.lockCanvas();
				PLKitUtilities.drawDocumentBitmap (mPLsurfaceHolder, mPLcanvas, matrix, mPLworkingImage);
				PLKitUtilities.drawDocumentQuad(mPLsurfaceHolder, true, mPLcorner, mPLside, mPLcanvas, mPLpaintQuad, mPLhandleDiameter);
				mPLsurfaceHolder.unlockCanvasAndPost(mPLcanvas);
			}
			// The projected fraction, minus the grab offset, moves the grabbed edge's two corners
			// along the adjacent edges, toward the opposite edge when positive.
			if (sideHandleID >= 0) {
				mPLpercent = CalcPercent(mPLside[firstIndex].x, mPLside[firstIndex].y, mPLsideF[thirdIndex].x, mPLsideF[thirdIndex].y,
						touchPointX, touchPointY, null);
				mPLpercent -= mPLpercentOffset;
				// Changes within plus or minus 0.005 are ignored.
				if (mPLpercent > 0.005f || mPLpercent < -0.005f) {
					// Example: p = 0.1 with corner first at (100,100) and corner fourth at
					// (100,500) gives y = 100 - 0.1*(100-500) = 140.
					mPLtemp.x = mPLcornerF[firstIndex].x - mPLpercent * (mPLcornerF[firstIndex].x - mPLcornerF[fourthIndex].x);
					mPLtemp.y = mPLcornerF[firstIndex].y - mPLpercent * (mPLcornerF[firstIndex].y - mPLcornerF[fourthIndex].y);
					mPLcornerF[secondIndex].x -= mPLpercent * (mPLcornerF[secondIndex].x - mPLcornerF[thirdIndex].x);
					mPLcornerF[secondIndex].y -= mPLpercent * (mPLcornerF[secondIndex].y - mPLcornerF[thirdIndex].y);
					mPLcornerF[firstIndex] = mPLtemp;
					// copy the moved corners back and recompute the affected side handles
					mPLcorner[firstIndex] = new Point((int) mPLcornerF[firstIndex].x, (int) mPLcornerF[firstIndex].y);
					mPLcorner[secondIndex] = new Point((int) mPLcornerF[secondIndex].x, (int) mPLcornerF[secondIndex].y);
					// Side third is left alone because neither of its corners moved.
					mPLside[firstIndex].x = mPLcorner[firstIndex].x + (mPLcorner[secondIndex].x - mPLcorner[firstIndex].x) / 2;
					mPLside[firstIndex].y = mPLcorner[firstIndex].y + (mPLcorner[secondIndex].y - mPLcorner[firstIndex].y) / 2;
					mPLside[secondIndex].x = mPLcorner[secondIndex].x + (mPLcorner[thirdIndex].x - mPLcorner[secondIndex].x) / 2;
					mPLside[secondIndex].y = mPLcorner[secondIndex].y + (mPLcorner[thirdIndex].y - mPLcorner[secondIndex].y) / 2;
					mPLside[fourthIndex].x = mPLcorner[fourthIndex].x + (mPLcorner[firstIndex].x - mPLcorner[fourthIndex].x) / 2;
					mPLside[fourthIndex].y = mPLcorner[fourthIndex].y + (mPLcorner[firstIndex].y - mPLcorner[fourthIndex].y) / 2;
				}
				mPLcanvas = mPLsurfaceHolder.lockCanvas();
				PLKitUtilities.drawDocumentBitmap (mPLsurfaceHolder, mPLcanvas, matrix, mPLworkingImage);
				PLKitUtilities.drawDocumentQuad(mPLsurfaceHolder, true, mPLcorner, mPLside, mPLcanvas, mPLpaintQuad, mPLhandleDiameter);
				mPLsurfaceHolder.unlockCanvasAndPost(mPLcanvas);
			}
            break; 
        case MotionEvent.ACTION_UP:
	        // Redraws once more, then converts the corners back to captured-image pixels.
	        mPLcanvas = mPLsurfaceHolder.lockCanvas();
			PLKitUtilities.drawDocumentBitmap (mPLsurfaceHolder, mPLcanvas, matrix, mPLworkingImage);
			PLKitUtilities.drawDocumentQuad(mPLsurfaceHolder, true, mPLcorner, mPLside, mPLcanvas, mPLpaintQuad, mPLhandleDiameter);
			mPLsurfaceHolder.unlockCanvasAndPost(mPLcanvas);
			// store the adjusted corners in the scale of the captured image
			mPLpageData.setAdjustedQuad(upScaleQuadToFitCapturedImage(mPLcorner, PLKitUtilities.PL_ImageResampleSize, mPLimageScale));
        	// Passes true as shouldStartFilterTask after every completed drag.
        	mPLAdjustmentInterface.onUserAdjustComplete(true);			
            break; 
        } 
       // Returning true consumes the event, so MOVE and UP events keep arriving after DOWN.
       return true; 
    }

	//--------------------------------- CalcPercent()

	// projects the point p onto the line a-b and returns its position along the line as a fraction
	private float CalcPercent(float ax, float ay, float bx, float by, int px, int py, Point xy) {
		float x, y;
		// Foot of the perpendicular from p onto line a-b; a and b must differ, or the denominator
		// is zero.
		x = ((by - ay) * (by - ay) * ax + (bx - ax) * (bx - ax) * px + (by - ay) * (bx - ax) * (py - ay))
				/ ((by - ay) * (by - ay) + (bx - ax) * (bx - ax));
		// y is derived along the axis where the line spans more, to avoid dividing by a small
		// extent.
		if (Math.abs(bx - ax) > Math.abs(by - ay)) {
			y = ay + (by - ay) / (bx - ax) * (x - ax);
		} else {
			if (by - ay != 0) {
				y = py - (bx - ax) / (by - ay) * (x - px);
			} else {
				y = ay;
			}
		}
		// Receives the projected point; every caller in this class passes null.
		if (xy != null) {
			xy.x = (int) x;
			xy.y = (int) y;
		}

		// Returns 0 at a and 1 at b. Example: a=(0,0), b=(0,100), p=(30,25) gives x=0 and y=25, so
		// 25/100 = 0.25.
		if (Math.abs(bx - ax) > Math.abs(by - ay))
			return (x - ax) / (bx - ax);
		else
		if (by - ay != 0)
			return (y - ay) / (by - ay);
		return 0.0f;
	}
	
    /**
     * quadPoints holds x0..x3 then y0..y3 in captured-image pixels. Example with a resample size
     * of 4 and a scale of 1.5: x=1600 maps to 1600/4*1.5 = 600, plus initialXOffset.
     */
    public void scaleQuadToFitSurface (float[] quadPoints, float imageScale) {
        float scaledQuadXY[] = new float[8]; // stored as quad x points, followed by quad y points
        float scaledSidesXY[] = new float[8];
        int nextIndex;
   		for (int index = 0; index < 4; index ++) // loop over 4 quad points
   		{
   			// Wraps to 0 so side 3 joins corner 3 back to corner 0.
   			if (index < 3)
   				nextIndex = index + 1;
   			else
   				nextIndex = 0;

   			scaledQuadXY[index] = (quadPoints[index]/PLKitUtilities.PL_ImageResampleSize) * imageScale + initialXOffset; // x points
   			scaledQuadXY[index + 4] =  (quadPoints[index + 4]/PLKitUtilities.PL_ImageResampleSize) * imageScale + initialYOffset; // y points
   			scaledSidesXY[index] = (quadPoints[index] + (quadPoints[nextIndex] - quadPoints[index]) / 2.0f)/PLKitUtilities.PL_ImageResampleSize * imageScale + initialXOffset; // x points
   			scaledSidesXY[index + 4] = (quadPoints[index + 4] + (quadPoints[nextIndex + 4] - quadPoints[index + 4]) / 2.0f)/PLKitUtilities.PL_ImageResampleSize * imageScale + initialYOffset; // y points
   			// Float positions are truncated to whole pixels here.
   			mPLcorner[index] = new Point((int)scaledQuadXY[index], (int)scaledQuadXY[index + 4]);
   			mPLside[index] = new Point((int)scaledSidesXY[index], (int)scaledSidesXY[index + 4]);
   		} 
    } // scaleQuadToFitSurface

    /**
     * Inverse of scaleQuadToFitSurface: removes the offset, undoes the scale, and multiplies by
     * the resample size. Example: 600 with scale 1.5 and size 4 gives 600*4/1.5 = 1600.
     */
    private float[] upScaleQuadToFitCapturedImage (Point [] corner, int reSampleSize, float imageScale) {
        float quadPoints[] = new float[8]; // stored as quad x points, followed by quad y points

   		for (int index = 0; index < 4; index ++) {
   			quadPoints[index] = (corner[index].x - initialXOffset) * reSampleSize * (1/imageScale); // x points
   			quadPoints[index + 4] =  (corner[index].y - initialYOffset) * reSampleSize * (1/imageScale); // y points
   		} 
	return quadPoints;
    } // upScaleQuadToFitCapturedImage

    /**
     * Requires surfaceCreated to have run first, since it needs mPLsurfaceHolder, the working
     * image and mPLimageScale.
     */
    public void updateSurfaceToMenuAdjustedQuad (float[] quadPoints)  	{
    	scaleQuadToFitSurface (quadPoints, mPLimageScale);
		mPLcanvas = mPLsurfaceHolder.lockCanvas();
 		PLKitUtilities.drawDocumentBitmap (mPLsurfaceHolder, mPLcanvas, matrix, mPLworkingImage);
		PLKitUtilities.drawDocumentQuad(mPLsurfaceHolder, true, mPLcorner, mPLside, mPLcanvas, mPLpaintQuad, mPLhandleDiameter);
		mPLsurfaceHolder.unlockCanvasAndPost(mPLcanvas);
    }
    /**
     * Re-sample to fit the preview view.  
     * Creates a working bitmap that's sized to fit the preview, decoded at a reduced size
     * from the captured image file.
     * @param bitmapIn null if the bitmap is to be loaded from the captured image file.
     */
    public void resampleToSurface (Bitmap bitmapIn) {
		mPLbitmapOptions = new BitmapFactory.Options();
		mPLbitmapOptions.inSampleSize = PLKitUtilities.PL_ImageResampleSize;
		
		// A null argument means the captured image file is decoded at the reduced sample size.
		if (bitmapIn==null)
			mPLworkingImage = BitmapFactory.decodeFile(PLKitUtilities.mPLcapturedImageFilePath, mPLbitmapOptions);
    	else
			mPLworkingImage = bitmapIn;
		int bitmapWidth = mPLworkingImage.getWidth();
		int bitmapHeight = mPLworkingImage.getHeight();
    	
	    // Fits the longer side: landscape bitmaps match the preview width, others match its
	    // height. Example: 1000x750 on a 600-wide preview gives 0.6, so the result is 600x450.
	    if (bitmapWidth > bitmapHeight) {
	    	mPLimageScale = (float)mPLpreview.getWidth()/bitmapWidth;	
	    }
    	else{
    		mPLimageScale = (float)mPLpreview.getHeight()/bitmapHeight;		
	    }
    	
    	// Filtering is off, so scaling uses nearest-neighbour sampling.
    	mPLworkingImage = Bitmap.createScaledBitmap(mPLworkingImage, (int)(mPLworkingImage.getWidth() * mPLimageScale), (int)(mPLworkingImage.getHeight() * mPLimageScale), false);
    }
          
} // class
