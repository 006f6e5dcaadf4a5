/*
 * Static helpers for the app's storage folders and upload names. Two methods create a directory
 * only if it does not exist yet, one under the app's external files directory and one under the
 * shared external storage root, and a third rejects unusable file names. The two directory name
 * fields are public mutable statics that other classes read directly.
 */
package com.hp.pagelift;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class PLAppUtilities {
	
	private static final String LOGTAG = "PageLift";
	
	public static String PL_AppDocumentsDirectory = "PLDocuments";
	public static String PL_AppPDFPublicDirectory = "PageLift";
	
	public static void createAppDocumentsDirectory(Context appContext, String copierDirectory) {
	     // The name is appended after a separator, so the default documents name resolves to a
	     // PLDocuments folder inside the app's external files directory.
	     File storageForDocumentsPath = new File(appContext.getExternalFilesDir(null), File.separator + copierDirectory);
	     if (!storageForDocumentsPath.exists()) {
	             try {
	            	 storageForDocumentsPath.mkdirs();
	             } catch (Exception e) {
	                    e.printStackTrace();
						Log.e(LOGTAG, "PLAppUtilities: createAppDocumentsDirectory: Exception "+ e + " on mkdirs(): "+ storageForDocumentsPath.toString());
	             }
	     }		
	}
    
    public static void createExternalPDFDirectory(String pdfDirectory) {
        // Unlike the method above, this path is built from the shared external storage root rather
        // than app-specific storage.
        File storageForPDFPath = new File(Environment.getExternalStorageDirectory() + File.separator + pdfDirectory);
        if (!storageForPDFPath.exists()) {
                try {
                       storageForPDFPath.mkdirs();
                } catch (Exception e) {
                       e.printStackTrace();
                       Log.e(LOGTAG, "PLAppUtilities: createExternalPDFDirectory: Exception "+ e + " on mkdirs(): "+ storageForPDFPath.toString());
                }
        }
    }
    
    // method to validate that file does not contain any of the following characters
    public static boolean validateUploadFilename( String result ) {
    	// Rejects the literal name _root_ and any name containing one of the nine characters
    	// listed below; for example "a:b" returns false at index 1, while an empty string passes
    	// the loop and returns true.
    	if ( result.equals("_root_") == false ) {
    		String filenameChars = "\\/:*?\"<>|";
    		StringBuffer filenameBuf = new StringBuffer(result);

    		for (int i=0; i<filenameBuf.length(); i++) {
    			if (filenameChars.indexOf(filenameBuf.charAt(i))>-1) {
    				return false;
    			}
    		}
    		return true;
    	} else {
    		// if filename contains just the root directory
    		return false;
    	}
    }
}
