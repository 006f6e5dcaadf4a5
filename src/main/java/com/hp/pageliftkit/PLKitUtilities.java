package com.hp.pageliftkit;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.hp.pageliftkernel.LibPageLiftKernel;

import java.io.File;

/**
 * Provide utility functions for the PageLiftKit library classes.
 * 
 */
public class PLKitUtilities {
	/**
	 * Log tag string used in all Log calls.
	 */
	public static final String LOGTAG = "PageLiftKit: ";

	// --- Static integers
	public static final int PL_NO_HANDLE_SELECTED = -1;
	/**
	 * At 30 frames per second, 10 steps last about one third of a second.
	 */
	public static final float PL_QUAD_ANIMATION_INTERVAL = 1f/30f;
	public static final int PL_QUAD_ANIMATION_STEPS = 10;
	public static final int PL_PROCESSED_PICTURE_QUALITY = 90;
	public static final int PL_CAPTURE_PICTURE_QUALITY = 100;
    public static final int PL_THUMBNAIL_MAX_DIMENSION_PHONE = 85;
    public static final int PL_THUMBNAIL_MAX_DIMENSION_TAB = 170;

	// --- Temporary capture file names
    public static final String PL_TempCaptureFilename = "PLtmpCaptureFull.jpg";
    public static final String PL_TempCaptureThumbname = "PLtmpCaptureThumb.jpg";

	// --- Static strings
	public static String tmpProcessedFilename = "tmpProcFilename.jpg";
	public static String tmpProcessedThumbFilename = "tmpProcThumbFilename.png";
    public static String mPLcapturedImageFilePath;

    // --- Variables
    public static Integer PL_ImageResampleSize = 4;
    public static File tmpProcessedFilePath;
    
    /**
     * Check if the Android platform version (build version) is greater than
     * Honeycomb.
     * 
     * @return true, if the device build version is greater than Honeycomb; else
     *         false.
     */
    public static boolean deviceBuildVersionGreaterThanHoneycomb() {
    	Log.i(LOGTAG, "PLKitUtilities: deviceBuildVersionGreaterThanHoneycomb");
        // The comparison is strictly greater, so Honeycomb itself returns false.
        return android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Check if the system loads pageLiftKernel lib correctly. If so, also check
     * NEON support, if it is supported, load pageLiftKernelNeon lib. Otherwise,
     * exit.
     */
    public static void checkAndLoadSupportedLibrary() {
        String libName = "pageLiftKernel";
        // Load pageLiftKernel library
        try {
            System.loadLibrary(libName);
            Log.d(LOGTAG, "PLKitUtilities: loaded: " + libName);
        } catch (UnsatisfiedLinkError e) {
            Log.e(LOGTAG,
                    "PLKitUtilities: checkAndLoadSupportedLibrary: UnsatisfiedLinkError : Error while loading"
                            + libName);
            // Without the base library the process ends, since nothing else can run.
            System.exit(1);
        } catch (SecurityException e) {
            Log.e(LOGTAG,
                    "PLKitUtilities: checkAndLoadSupportedLibrary: SecurityException : Error while loading "
                            + libName);
            System.exit(1);
        }
        // Check NEON support
        boolean neon = LibPageLiftKernel.deviceSupportsNeon();
        if (neon) {
            // Load pageLiftKernelNeon library
            libName = "pageLiftKernelNeon";
            try {
                System.loadLibrary(libName);
                Log.d(LOGTAG,
                        "PLKitUtilities: checkAndLoadSupportedLibrary: neon support = "
                                + neon + ", Loaded library: " + libName);
            } catch (UnsatisfiedLinkError e) {
                // A failed NEON load is only logged, and the base library stays in use.
                Log.e(LOGTAG,
                        "PLKitUtilities: checkAndLoadSupportedLibrary: UnsatisfiedLinkError : Error while loading "
                                + libName + " library.");
            } catch (SecurityException e) {
                Log.e(LOGTAG,
                        "PLKitUtilities: checkAndLoadSupportedLibrary: SecurityException : Error while loading "
                                + libName + " library.");
            }
        }
    }

    /**
     * Get the Status bar height
     * 
     * @param activity
     *            the parent activity
     * @return the status bar height in pixels
     */
    public static int getDeviceStatusBarHeight(Activity activity) {

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Densities not listed below keep 20 px.
        int pixel = 20;

        switch (metrics.densityDpi) {
        case DisplayMetrics.DENSITY_LOW:
            pixel = 10;
            break;
        case DisplayMetrics.DENSITY_MEDIUM:
            pixel = 13;
            break;
        case DisplayMetrics.DENSITY_HIGH:
            pixel = 20;
            break;
        case DisplayMetrics.DENSITY_XHIGH:
            pixel = 25;
            break;
        }
        return pixel;
    }

    /**
     * Get the document boundary handle diameter.
     * 
     * @param activity
     *            The parent activity
     * @return document boundary handle diameter in pixels.
     */
    public static int getDocumentBoundaryHandleDiameter(Activity activity) {

        DisplayMetrics metrics = new DisplayMetrics();

        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Densities not listed use 3% of the width. Example: 720 px wide at high density gives 36
        // px, and 480 px at medium gives 14 px.
        int handleDiameter = (int) (metrics.widthPixels * 0.05);

        switch (metrics.densityDpi) {
        case DisplayMetrics.DENSITY_LOW:
            handleDiameter = (int) (metrics.widthPixels * 0.03);
            break;
        case DisplayMetrics.DENSITY_MEDIUM:
            handleDiameter = (int) (metrics.widthPixels * 0.03);
            break;
        case DisplayMetrics.DENSITY_HIGH:
            handleDiameter = (int) (metrics.widthPixels * 0.05);
            break;
        case DisplayMetrics.DENSITY_XHIGH:
            handleDiameter = (int) (metrics.widthPixels * 0.05);

            break;
        default:
            handleDiameter = (int) (metrics.widthPixels * 0.03);
            break;
        }

        return handleDiameter;
    }


    /**
     * Draw the document paint quad on the surface view
     * 
     * @param holder
     *            the Surface Holder
     * @param canvas
     *            the Canvas to draw the quad
     * @param paintQuad
     *            the quad paint
     * @param handleDiameter
     *            the handle diameter
     */
    public static void drawDocumentQuad(SurfaceHolder holder, boolean bDrawHandles, 
				   Point [] C, Point [] S, Canvas canvas, 
				   Paint paintQuad, int handleDiameter) {
	// Nothing is drawn while the surface is not valid.
	if (holder.getSurface().isValid()) {

	    // draw edges
	    canvas.drawLine(C[0].x, C[0].y, C[1].x, C[1].y, paintQuad);
	    canvas.drawLine(C[1].x, C[1].y, C[2].x, C[2].y, paintQuad);
	    canvas.drawLine(C[2].x, C[2].y, C[3].x, C[3].y, paintQuad);
	    canvas.drawLine(C[3].x, C[3].y, C[0].x, C[0].y, paintQuad);

	    // draw corner and side manipulators
	    if (bDrawHandles) {

	    	// The fill style stays set on the caller's paint after this returns.
	    	paintQuad.setStyle(Paint.Style.FILL);
	    	// S must have at least as many entries as C.
	    	for (int i = 0; i < C.length; i++) {
	    		canvas.drawCircle(C[i].x, C[i].y, handleDiameter, paintQuad);
	    		canvas.drawCircle(S[i].x, S[i].y, handleDiameter, paintQuad);
	    	}

	    }

	}

    }

   /**
     * Draw the document photo in the surface view
     * 
     * @param holder
     *            the Surface Holder
     * @param canvas 
     *            the Canvas to draw the photo
     * @param m
     *            the Matrix to apply, or null to draw at the origin
     * @param documentImage
     *            the documentImage to draw
     */
    public static void drawDocumentBitmap(SurfaceHolder holder, Canvas canvas, Matrix m, Bitmap documentImage) {
        if (holder.getSurface().isValid()) {
	    canvas.drawColor(Color.BLACK);
	    // A null matrix draws the bitmap unscaled at the top-left corner.
	    if (m == null) {
		canvas.drawBitmap(documentImage, 0, 0, null);
	    } else {
		canvas.drawBitmap(documentImage, m, null);
	    }
	}
    }

    /**
     * Draw the image on canvas and then post the canvas to surface.
     * 
     * @param holder
     *            the Surface holder
     * @param documentImage
     *            the documentImage to draw
     */
    protected static void drawSurfaceBitmap(SurfaceHolder holder, Canvas canvas, Matrix m, Bitmap documentImage) {
	// The canvas argument is replaced by the locked one. The post at the end releases that lock,
	// so the two must stay paired.
	canvas = holder.lockCanvas();
	canvas.drawColor(Color.BLACK);
	if (m == null) {
	    canvas.drawBitmap(documentImage, 0, 0, null);
	} else {
	    canvas.drawBitmap(documentImage, m, null);
	}
	holder.unlockCanvasAndPost(canvas);
    }





    // The handle chosen at touch-down and its drag state, kept for the moves that follow it.
    private static int cornerHandleID = PL_NO_HANDLE_SELECTED;
    private static int sideHandleID = PL_NO_HANDLE_SELECTED;
    private static Point dragOffset = new Point(0, 0);

    private static PointF cF[] = new PointF[4];
    private static PointF sF[] = new PointF[4];
	
    private static int n3=0; 
    private static int n2=0;
    private static int n1=0;
    private static int n=0;
    private static float origPercent = 0;

    public static Point[] onDocumentTouch(View v, MotionEvent event, SurfaceHolder holder, Bitmap documentImage, Canvas canvas, 
					  Paint paintQuad, Point[] C, Point[] S, int handleDiameter){  

	double r = 0, rV = 0;
	int mTouchSensitiveRadius = 75;

	PointF newTemp = new PointF();
	
	// short delay before handling the touch
	try {
	    // Blocks the calling thread for 50 ms on every event passed in.
	    Thread.sleep(50);
	} catch (InterruptedException e) {
	    e.printStackTrace();
	    Log.e(LOGTAG, "Exception in PLKitUtilities: onDocumentTouch: Thread.sleep");
	}

	// touching screen
	int eventaction = event.getAction();
	int X = (int)event.getX();
	int Y = (int)event.getY();

	switch (eventaction) {
	case MotionEvent.ACTION_DOWN:
	    // find the corner or side that is being dragged (distance
	    // measured within mTouchSensitiveRadius pixels)
	    cornerHandleID = sideHandleID = PL_NO_HANDLE_SELECTED;
	    for (int i = 0; i < 4; i++) {
		// For each index the corner is tested before the side, and the first handle within range
		// wins. Later handles are not checked.
		r = Math.sqrt( (C[i].x-X)*(C[i].x-X) + (C[i].y-Y)*(C[i].y-Y) );
		rV = Math.sqrt( (S[i].x-X)*(S[i].x-X) + (S[i].y-Y)*(S[i].y-Y) );
		if (r < mTouchSensitiveRadius) {
		    
		    cornerHandleID = i;
		    dragOffset = new Point(C[i].x-X, C[i].y-Y); // touch may 
								// not be right 
								// above the 
								// corner of 
								// the quad
		    
		    break;
		}
		else if (rV < mTouchSensitiveRadius){
		    
		    sideHandleID = i;
		    
		    n = i;
		    // The neighbours wrap modulo 4. Example: i=3 gives n1=0, n2=1, n3=2, so n2 is always
		    // the side opposite the touched one.
		    n1 = (i + 1) % 4;
		    n2 = (i + 2) % 4;
		    n3 = (i + 3) % 4;
		    // keep a copy of the original corners and sides
		    for (int j=0;j<4;j++){
			// Float copies let fractional moves accumulate before being truncated back to int
			// Points.
			sF[j] = new PointF(S[j].x, S[j].y);
			cF[j] = new PointF(C[j].x, C[j].y);
		    }
		    
		    // The touch is measured along the line from the grabbed side's midpoint to the
		    // opposite side's midpoint.
		    origPercent = CalcPercent(sF[n].x, sF[n].y, sF[n2].x, sF[n2].y, X, Y, null);
		    
		    
		    break;
		}
		
	    }
	    
	    break;
	    
	case MotionEvent.ACTION_UP:
	    // redraw the quad
	    canvas = holder.lockCanvas();
        drawDocumentBitmap(holder, canvas, null, documentImage);
        drawDocumentQuad(holder, true, C, S, canvas, paintQuad, handleDiameter);
	    holder.unlockCanvasAndPost(canvas);
	    break;
	    
	case MotionEvent.ACTION_MOVE:

	    // user is dragging a corner
	    if (cornerHandleID >= 0) {
		// The offset recorded at touch-down keeps the corner under the same spot of the finger, so
		// it does not snap to the touch point.
		C[cornerHandleID].x = dragOffset.x + X; // add dragOffset to drag 
							// from anywhere in the 
							// touch sensitive area
		C[cornerHandleID].y = dragOffset.y + Y;
		
		// adjust the sides appropriately based on which corner was
		// dragged
		switch (cornerHandleID) {
		case 0:
		    // Integer division truncates toward zero. Example: C0.x=0, C1.x=5 gives S0.x=2.
		    S[0].x = C[0].x + (C[1].x - C[0].x) / 2;
		    S[0].y = C[0].y + (C[1].y - C[0].y) / 2;
		    S[3].x = C[0].x - (C[0].x - C[3].x) / 2;
		    S[3].y = C[0].y - (C[0].y - C[3].y) / 2;
		    break;
		    
		case 1:
		    S[0].x = C[0].x + (C[1].x - C[0].x) / 2;
		    S[0].y = C[0].y + (C[1].y - C[0].y) / 2;
		    S[1].x = C[1].x - (C[1].x - C[2].x) / 2;
		    S[1].y = C[1].y - (C[1].y - C[2].y) / 2;
		    break;
		    
		case 2:
		    S[1].x = C[1].x - (C[1].x - C[2].x) / 2;
		    S[1].y = C[1].y - (C[1].y - C[2].y) / 2;
		    S[2].x = C[3].x + (C[2].x - C[3].x) / 2;
		    S[2].y = C[3].y + (C[2].y - C[3].y) / 2;
		    break;
		    
		case 3:
		    S[2].x = C[3].x + (C[2].x - C[3].x) / 2;
		    S[2].y = C[3].y + (C[2].y - C[3].y) / 2;
		    S[3].x = C[0].x - (C[0].x - C[3].x) / 2;
		    S[3].y = C[0].y - (C[0].y - C[3].y) / 2;
		    break;
		}
		
		// draw the changed quad
		canvas = holder.lockCanvas();
        drawDocumentBitmap(holder, canvas, null, documentImage);
        drawDocumentQuad(holder, true, C, S, canvas, paintQuad, handleDiameter);

		holder.unlockCanvasAndPost(canvas);

	    }
	    
	    // user is dragging a side
	    if (sideHandleID >= 0) {
		

		float current_pos_percent = CalcPercent(S[n].x, S[n].y, sF[n2].x, sF[n2].y, X, Y, null);
		// Only the movement since touch-down counts, so grabbing a side away from its exact handle
		// does not make it jump.
		current_pos_percent -= origPercent;
		
		// Changes within ±0.005 of the side-to-side distance are ignored.
		if ((current_pos_percent > 0.005) || (current_pos_percent < -0.005)) {
		    // Both corners of the dragged side slide by the same fraction along their adjacent
		    // edges, toward the opposite corners n3 and n2.
		    newTemp.x = cF[n].x - ((cF[n].x - cF[n3].x) * current_pos_percent);
		    newTemp.y = cF[n].y - ((cF[n].y - cF[n3].y) * current_pos_percent);
		    
		    cF[n1].x = cF[n1].x - ((cF[n1].x - cF[n2].x) * current_pos_percent);
		    cF[n1].y = cF[n1].y - ((cF[n1].y - cF[n2].y) * current_pos_percent);
		
		    cF[n] = newTemp;
		
		    C[n] = new Point((int) cF[n].x, (int) cF[n].y);
		    C[n1] = new Point((int) cF[n1].x, (int) cF[n1].y);
		
		    // S[i] is the midpoint of C[i] and C[i+1]. The three sides touching the moved corners
		    // are recomputed here. S[n2] keeps its value because C[n2] and C[n3] do not move.
		    S[n].x = C[n].x + (C[n1].x - C[n].x) / 2;
		    S[n].y = C[n].y + (C[n1].y - C[n].y) / 2;
		    S[n1].x = C[n1].x + (C[n2].x - C[n1].x) / 2;
		    S[n1].y = C[n1].y + (C[n2].y - C[n1].y) / 2;
		    S[n3].x = C[n3].x + (C[n].x - C[n3].x) / 2;
		    S[n3].y = C[n3].y + (C[n].y - C[n3].y) / 2;
		}
		
		// draw the changed quad
		canvas = holder.lockCanvas();
        drawDocumentBitmap(holder, canvas, null, documentImage);
        drawDocumentQuad(holder, true, C, S, canvas, paintQuad, handleDiameter);
		holder.unlockCanvasAndPost(canvas);

	    }
	    break;
	}
	// This is the caller's array, changed in place.
	return C;
    }

    /**
     * find the intersection and its ratio between a and b when a line is drop from p
     *
     * @param   ax,ay	coordinate of a
     *          bx,by	coordinate of b
     *          px, py      coordinate of p
     *          xy  	returned coordinate of the intersection point if not null
     * @return the position of the intersection between a and b as a ratio
     */

    private static float CalcPercent(float ax, float ay, float bx, float by, int px, int py, Point xy){
	float dx = bx - ax;
	float dy = by - ay;
	// t is the x of the foot of the perpendicular dropped from p onto line ab. Example: a=(0,0),
	// b=(10,0), p=(3,5) gives t=3. If a and b coincide, this divides 0 by 0 and gives NaN, but the
	// method then returns 0.
	float t = (dy * dy * ax + dx * dx * px + dy * dx * (py - ay)) / (dx * dx + dy * dy);
	// u is the y of the same foot point. It is taken from whichever axis varies more, so the slope
	// division never uses the smaller delta. Example: a=(0,0), b=(0,10), p=(4,6) takes the dy
	// branch and gives t=0, u=6.
	float u = Math.abs(dx) > Math.abs(dy) ? ay + dy / dx * (t - ax) : (dy != 0) ? py - dx / dy * (t - px) : ay;
	float percent = 0;

	if(xy != null){
	    xy.x = (int)t; 
	    xy.y = (int)u;

	}
	// This is the fraction of the way from a to b: 0 at a, 1 at b, negative or above 1 outside the
	// segment. The examples give 0.3 and 0.6.
	percent = Math.abs(dx) > Math.abs(dy) ? (t - ax) / (bx - ax) : (dy != 0) ? (u - ay) / (by - ay) : percent;
	return percent; 
    }
    
    /**
     * Get the passed in file's file size.
     *
     * @param f the file
    */
    
    public static long getFileSize(File f) {
        long size = 0;
        // A missing file reports 0 bytes.
        if (f.exists()) {
            size += f.length();
        }
        return size;
    }
    
    
    /**
     * Get the free space on SD card
     * 
     * @return the free space in bytes
     */
    
    public static long getAvailableSpaceOnSdCard(){
	    
	    File path = Environment.getExternalStorageDirectory();
	    StatFs stat = new StatFs(path.getPath());
	    long blockSize = stat.getBlockSize();
	    long availableBlocks = stat.getAvailableBlocks();
	    
	    // Both factors are long, so large cards do not overflow int.
	    return availableBlocks*blockSize;
	}


  /**
    * set full size PLquad from the page's unprocessed photo size.
    *	
    *  @param mPageData the current pagedata which has the photo size
    * @return vFullPageQuadCoords the full size PLquad
    */
        
    public static float[] setFullPageQuad(PLKDocPageData mPageData){
    	
        // The x values are at 0..3 and the y values at 4..7. The corners are top-left, top-right,
        // bottom-right, bottom-left. Example: 640x480 gives {0,640,640,0, 0,0,480,480}.
        float vFullPageQuadCoords[] = new float[8];

        vFullPageQuadCoords[0] = 0;  
        vFullPageQuadCoords[4] = 0;  

        vFullPageQuadCoords[1] = (float)mPageData.getUnprocessedPhotoWidth();
        vFullPageQuadCoords[5] = 0;
        
        vFullPageQuadCoords[2] = (float)mPageData.getUnprocessedPhotoWidth();
        vFullPageQuadCoords[6] = (float)mPageData.getUnprocessedPhotoHeight();
        
        vFullPageQuadCoords[3] = 0;    
        vFullPageQuadCoords[7] = (float)mPageData.getUnprocessedPhotoHeight();
	    
	    return vFullPageQuadCoords;
	}
    
}
