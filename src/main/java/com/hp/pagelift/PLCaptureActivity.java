/*
 * Captures a photo, saves it, finds the document's corners and forwards the page data to
 * PLAdjustmentActivity. onCaptureClick asks the PLKCaptureFragment to shoot, and the fragment
 * calls back onPictureTaken with the bitmap. That method writes the full-size JPEG to private
 * storage, records its size and path, and starts PLKDetectQuadrilateralInImage, whose result
 * arrives in onAsyncTaskCompleted(float[]). That callback either fills mPLpageData and opens the
 * adjustment screen or returns to LibraryActivity, finishing this activity in both cases.
 */
package com.hp.pagelift;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.hp.hpflow.R;
import com.hp.hpflow.ui.LibraryActivity;
import com.hp.pageliftkit.PLKAsyncTaskListener;
import com.hp.pageliftkit.PLKCaptureFragment;
import com.hp.pageliftkit.PLKCaptureFragmentListener;
import com.hp.pageliftkit.PLKDetectQuadrilateralInImage;
import com.hp.pageliftkit.PLKDocPageData;
import com.hp.pageliftkit.PLKitUtilities;

import java.io.File;
import java.io.FileOutputStream;

public class PLCaptureActivity extends FragmentActivity implements PLKCaptureFragmentListener, PLKAsyncTaskListener {
	
	public static final String LOGTAG = "PageLift: ";

	/**
	 * Written with openFileOutput, so it lives in app-private internal storage and each capture
	 * overwrites the previous one.
	 */
	private static final String PLtmpFullSizePhotoFilename = "PLtmpCaptureFull.jpg";
	/**
	 * Only recorded in the page data; nothing in this class writes a file under this name.
	 */
	private static final String PLtmpThumbSizePhotoFilename = "PLtmpCaptureThumb.jpg";
	
	int mPLfullImageWidth;
	int mPLfullImageHeight;
	
	private TextView textMenuTakePhoto;
	private TextView textMenuCancel;
	
	/**
	 * Created once per activity instance and filled in only after detection succeeds.
	 */
	PLKDocPageData mPLpageData = new PLKDocPageData(PLtmpFullSizePhotoFilename,PLtmpThumbSizePhotoFilename);

		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		PLKitUtilities.checkAndLoadSupportedLibrary();
		// Makes sure the documents folder exists before PLAdjustmentActivity later writes its
		// processed image there.
		PLAppUtilities.createAppDocumentsDirectory(getApplicationContext(),PLAppUtilities.PL_AppDocumentsDirectory);

		this.setContentView(R.layout.activity_plcapture);	

		textMenuTakePhoto = (TextView) findViewById(R.id.activity_capture_bottom_textView_capture);
		textMenuTakePhoto.setTextColor(Color.LTGRAY);
		textMenuCancel = (TextView) findViewById(R.id.activity_capture_bottom_textView_cancel);
		textMenuCancel.setTextColor(Color.LTGRAY);


}


	@Override
	public void onStop() {
		super.onStop();
	 	this.finish();
	}

	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onRestart() {
		super.onStart();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.finish();
	}

	
	@Override
	public void onCameraError() {
		Log.e(LOGTAG, "PLCaptureActivity: onCameraError");
		Toast.makeText(getApplicationContext(), R.string.flow_pl_camera_error, Toast.LENGTH_SHORT).show();
		finish();
	}
	
	
	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	/////////////////////////////////////////////////
	/// MENU BUTTON LISTENER
	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	//////////////////////////////////////////////////

	/**********************************************************
	 * @method name:  onCaptureClick
	 * @description: User pressed capture button, call PLKCaptureFragment.captureImage method
	 * @param: View v
	 * @return: nothing
	 */
	public void onCaptureClick(View v) {
    	// Disabling the pressed view and both menu items stops a second capture; nothing in this
    	// class enables them again, since the activity finishes after detection.
    	v.setEnabled(false);
 	
		// Disable capture and cancel menu options until picture taken
		textMenuTakePhoto.setTextColor(Color.DKGRAY);
		textMenuTakePhoto.setClickable(false);
		textMenuCancel.setTextColor(Color.DKGRAY);
		textMenuCancel.setClickable(false);

		// Call the capture method
	   	PLKCaptureFragment captureFragment = (PLKCaptureFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_plpreview);
    	captureFragment.captureImage();
		
	   	Toast.makeText(getApplicationContext(), R.string.flow_shutter_clicked, Toast.LENGTH_SHORT).show();
	}
	
	
	/**********************************************************
	 * @method name:  onCancelClick
	 * @description: method called when cancelButton is pushed
	 * @param: View v
	 * @return: nothing
	 */
	public void onCancelClick(View v) {
		// Finishes right away, unlike the adjustment screen's cancel, which relies on onStop.
		Intent myIntent = new Intent(this,LibraryActivity.class);
		startActivity(myIntent);		
		this.finish();
	}

		@Override
		public void onBackPressed() {
			super.onBackPressed();
			this.finish();
		}
		
	//////////////////////////////////////
	/////////////////////////////////////
	/////////////////////////////////////
	/// ASYNC TASK LISTENER
	/////////////////////////////////////
	/////////////////////////////////////
	/////////////////////////////////////


	@Override
	public void onPictureTaken(Bitmap bitmap) {

   	// Stays visible until onAsyncTaskCompleted hides it.
   	showProgressSpinner(true);
	
    	// Save the captured photo in app-private storage
		try {
			// If saving fails, the width and height keep their earlier values, zero on a first
			// capture, and detection still runs below.
			FileOutputStream out = openFileOutput(PLtmpFullSizePhotoFilename, Context.MODE_PRIVATE);
			bitmap.compress(Bitmap.CompressFormat.JPEG, PLKitUtilities.PL_CAPTURE_PICTURE_QUALITY, out);
			out.close();

			// Remember the photo dimensions for PLKDocPageData
			mPLfullImageWidth = bitmap.getWidth();
			mPLfullImageHeight = bitmap.getHeight();

		} catch (Exception e) {
		    	e.printStackTrace();
				Log.e(LOGTAG, "PLCaptureActivity: onPictureTaken: Exception saving "+ PLtmpFullSizePhotoFilename+ ", error:" + e);
		}
		
    	// save the filepath for passthrough to detectQuad
    	File tmpCapturedImagePath = getFileStreamPath(PLtmpFullSizePhotoFilename);
    	// The path passes through a static field on PLKitUtilities and is copied into the page
    	// data once detection completes.
    	PLKitUtilities.mPLcapturedImageFilePath = tmpCapturedImagePath.toString();

    	// Detect the Quad Points
		try {
			// Detection runs on the in-memory bitmap, not on the saved file.
			PLKDetectQuadrilateralInImage detectQuadInImage = new PLKDetectQuadrilateralInImage(bitmap,this);
			Toast.makeText(getApplicationContext(), R.string.flow_finding_doc_edges, Toast.LENGTH_SHORT).show();
			detectQuadInImage.execute();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(LOGTAG, "PLCaptureActivity: onPictureTaken: Exception on findQuadTask: "+e);
		}
		
     }

	 // Quad points detected, call PLAdjustmentActivity
 	@Override
	public void onAsyncTaskCompleted(float[] mPLQuadPoints) {
 		// Failure is signalled by -1 in the first element; the cast truncates toward zero, so for
 		// example -1.5 also counts as failure.
 		Intent myIntent;
 		
 		// Check first element of quad points, and if it's -1 return to LibraryActivity
 		if (((int) mPLQuadPoints[0])==-1) {
 			// There must have been some problem processing the captured image
 			// Go back to LibraryActivity
 			Log.e(LOGTAG, "PLCaptureActivity: onAsyncTaskCompleted: Document boundary was not detected.  There must have been a problem with image captured");
 			Log.e(LOGTAG, "PLCaptureActivity: onAsyncTaskCompleted: Returning to StartPageActivity");

 	 		// LibraryActivity gets no extras, so the captured photo is dropped.
 	 		myIntent = new Intent(this, LibraryActivity.class);	
 	 		// give garbage collector a shot so that there is less chance to run into
 	 		//  excessive memory allocation on the next run after failure
 	 		System.gc();
 		} else {
	 		
	 		// update all of the PLKDocPageData fields
	 		mPLpageData.setDetectedQuad(mPLQuadPoints);
	 		mPLpageData.setUnprocessedPhotoPath(PLKitUtilities.mPLcapturedImageFilePath);
	 		mPLpageData.setUnprocessedThumbPath(PLtmpThumbSizePhotoFilename);
	 		mPLpageData.setUnprocessedPhotoWidth(mPLfullImageWidth);
	 		mPLpageData.setUnprocessedPhotoHeight(mPLfullImageHeight);
	 		mPLpageData.setIsPageDetectDone(true);
	 	      
	 		// Computed by PLKitUtilities from the page data as filled in above, and used by the
	 		// adjustment screen's full page option.
	 		mPLpageData.setFullPageQuad(PLKitUtilities.setFullPageQuad(mPLpageData));
	
	 		// going to PLAdjustmentActivity
	 		myIntent = new Intent(this, PLAdjustmentActivity.class);		
	 		myIntent.putExtra( "docPageData", mPLpageData );   	
 		}
 	
		// Whichever screen was chosen, the spinner is hidden and this activity finishes, so each
		// capture starts from a fresh instance.
		showProgressSpinner(false);
 		startActivity(myIntent);
		
 		this.finish();
 
 	}

	private void showProgressSpinner(boolean show) {
		ProgressBar spinner = (ProgressBar) this.findViewById(R.id.pl_capture_spinner_progress);

		spinner.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Detection failure is reported through the -1 quad rather than here, so these callbacks do
	 * nothing.
	 */
	@Override
	public void onAsyncTaskCancelled() {
	}

	
	@Override
	public void onAsyncTaskCompleted() {
	}

	
	@Override
	public void onAsyncTaskCompleted(int[] intRectifiedImage, int[] rectifiedImageWidthAndHeight) {
	}
}
