package com.hp.pageliftkernel;

import android.graphics.Bitmap;

/**
 * The JNI interface to PageLift. The class can be imported statically to get
 * access to the public methods defined in this file. The PageLift library
 * provides methods for detecting, rectifying and writing documents.
 */
public class LibPageLiftKernel {
	/**
	 * Native methods in this class are resolved by JNI from the package, class and method names
	 * unless registered explicitly, so renaming or moving the class or any native method needs a
	 * matching change in the native library.
	 */
	private static final String LOGTAG = "libPageLiftKernel";
	
	// confirms neon is available on this device
	public static native boolean deviceSupportsNeon();
	
	// apply a rectification and enhancement pass on the given image using 
	// the given quad (which contains the corners of the desired output page in the captured image) 
	public static native int [] rectifyAndEnhanceImage(float [] cornerF, int [] dstPicDim, boolean skipEnhance);
	
	// searches an argb image for the best-fit quadrilateral surrounding the
	// identified content, returned as a float array.
	public static native float [] detectQuadrilateralInImage(Bitmap imageArgb);
	
	// access method to extract the height and width of the output image
	static public native int [] enhancedImageGetWidthHeight(int [] widthAndHeight);
	
	// write page contents to a pdf file	
	static public native boolean writePdfFile(String fileName, float pageWidth, float pageHeight, float galleryQualityPercent, String appLabelOrNull);
}
