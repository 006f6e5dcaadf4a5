/*
 * Lets the user confirm or adjust the document quadrilateral on a captured photo, then rectifies
 * the image and hands the result to PLPageVerifyActivity. The PLKDocPageData arrives as the
 * "docPageData" parcelable extra, and unless the "fromPVActivity" flag is set, onCreate starts a
 * rectification on the detected quad at once. mPLQuadPoints holds the quad that Confirm will use
 * and is replaced by the menu clicks and by fragment adjustment callbacks. The four menu TextViews
 * are greyed and made unclickable while a rectification runs, and onAsyncTaskCompleted or
 * onAsyncTaskCancelled hides the spinner and re-enables them.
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
import com.hp.pageliftkit.PLKAdjustmentFragment;
import com.hp.pageliftkit.PLKAdjustmentFragmentListener;
import com.hp.pageliftkit.PLKAsyncTaskListener;
import com.hp.pageliftkit.PLKCaptureFragmentListener;
import com.hp.pageliftkit.PLKDocPageData;
import com.hp.pageliftkit.PLKRectifyAndEnhanceImage;
import com.hp.pageliftkit.PLKitUtilities;

import java.io.File;
import java.io.FileOutputStream;

public class PLAdjustmentActivity extends FragmentActivity implements PLKCaptureFragmentListener, PLKAsyncTaskListener,
		PLKAdjustmentFragmentListener {

	public static final String LOGTAG = "PageLift: ";

	private PLKAdjustmentFragment mPLadjustFragment;
	private TextView textMenuFullPage;
	private TextView textMenuAutoPage;
	private TextView textMenuConfirm;
	private TextView textMenuCancel;

	/**
	 * The quad the next Confirm rectifies; this initial array is replaced by the page data's
	 * detected quad in onCreate.
	 */
	float[] mPLQuadPoints = new float[8];
	public PLKDocPageData mPLpageData;
	Bundle mPLpageDataBundle;

	boolean mbUserAdjusted = false;
	boolean mbFromPageVerifyActivity = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_pladjustment);

		textMenuFullPage = (TextView) findViewById(R.id.activity_adjustment_bottom_textView_fullpage);
		textMenuFullPage.setTextColor(Color.LTGRAY);
		textMenuAutoPage = (TextView) findViewById(R.id.activity_adjustment_bottom_textView_skewedpage);
		textMenuAutoPage.setTextColor(Color.LTGRAY);
		textMenuConfirm = (TextView) findViewById(R.id.activity_adjustment_bottom_textView_confirm);
		textMenuConfirm.setTextColor(Color.LTGRAY);
		textMenuCancel = (TextView) findViewById(R.id.activity_adjustment_bottom_textView_cancel);
		textMenuCancel.setTextColor(Color.LTGRAY);

		// collect and unpack the incoming doc page data
		mPLadjustFragment = (PLKAdjustmentFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_pladjview);

		mPLpageDataBundle = getIntent().getExtras();
		// The page data must be present under "docPageData", because its detected quad is read on
		// the next line.
		mPLpageData = mPLpageDataBundle.getParcelable("docPageData");
		mPLQuadPoints = mPLpageData.getDetectedQuad();

		// When coming back from PLPageVerifyActivity the image is not processed again
		mbFromPageVerifyActivity = mPLpageDataBundle.getBoolean("fromPVActivity");

		// Coming back from verification, the menu keeps its enabled colours and no task is
		// started; clearing the flag only affects this instance's field.
		if (mbFromPageVerifyActivity) {
			mbFromPageVerifyActivity = false; // reset it for future use
		} else {
			// Disable menu options until processing is complete
			textMenuFullPage.setTextColor(Color.DKGRAY);
			textMenuFullPage.setClickable(false);
			textMenuAutoPage.setTextColor(Color.DKGRAY);
			textMenuAutoPage.setClickable(false);
			textMenuConfirm.setTextColor(Color.DKGRAY);
			textMenuConfirm.setClickable(false);
			textMenuCancel.setTextColor(Color.DKGRAY);
			textMenuCancel.setClickable(false);

			try {
				// The result arrives through this activity's listener methods,
				// onAsyncTaskCompleted(int[], int[]) on success or onAsyncTaskCancelled otherwise.
				PLKRectifyAndEnhanceImage rectifyAndEnhanceImage = new PLKRectifyAndEnhanceImage(mPLpageData.getDetectedQuad(),
						mPLpageData.getUnprocessedPhotoWidth(), mPLpageData.getUnprocessedPhotoHeight(), true, this);

				showProgressSpinner(true);
				Toast.makeText(getApplicationContext(), R.string.flow_process_document, Toast.LENGTH_LONG).show();
				rectifyAndEnhanceImage.execute();
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(LOGTAG, "PLAdjustmentActivity: onActivityCreated: Exception on PLKRectifyAndEnhanceImage: " + e);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		this.finish();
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
	protected void onResume() {
		super.onResume();
	}

	//
	// Menu functions
	//

	// User pressed full page
	public void onFullPageClick(View v) {
		// Switches to the full page corners computed at capture time and redraws the fragment;
		// nothing is rectified until Confirm.
		mPLQuadPoints = mPLpageData.getFullPageQuad();
		mPLadjustFragment.updateSurfaceToMenuAdjustedQuad(mPLpageData.getFullPageQuad());
	}

	// User pressed auto page
	public void onAutoClick(View v) {
		// Restores the automatically detected corners, discarding any manual edits from
		// mPLQuadPoints.
		mPLQuadPoints = mPLpageData.getDetectedQuad();
		mPLadjustFragment.updateSurfaceToMenuAdjustedQuad(mPLpageData.getDetectedQuad());
	}

	// User pressed confirm
	public void onConfirmClick(View v) {
		Toast.makeText(getApplicationContext(), R.string.flow_process_document, Toast.LENGTH_SHORT).show();

		// Disable menu options until processing is complete
		textMenuFullPage.setTextColor(Color.DKGRAY);
		textMenuFullPage.setClickable(false);
		textMenuAutoPage.setTextColor(Color.DKGRAY);
		textMenuAutoPage.setClickable(false);
		textMenuConfirm.setTextColor(Color.DKGRAY);
		textMenuConfirm.setClickable(false);
		textMenuCancel.setTextColor(Color.DKGRAY);
		textMenuCancel.setClickable(false);

		try {
			// Uses mPLQuadPoints, whichever quad the last menu click or fragment adjustment set,
			// against the original photo's width and height.
			PLKRectifyAndEnhanceImage rectifyAndEnhanceImage = new PLKRectifyAndEnhanceImage(mPLQuadPoints,
					mPLpageData.getUnprocessedPhotoWidth(), mPLpageData.getUnprocessedPhotoHeight(), true, this);

			showProgressSpinner(true);
			Toast.makeText(getApplicationContext(), R.string.flow_process_document, Toast.LENGTH_SHORT).show();
			rectifyAndEnhanceImage.execute();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(LOGTAG, "PLAdjustmentActivity: onConfirmClick: Exception on PLKRectifyAndEnhanceImage: " + e);
		}
	}

	// User pressed cancel
	public void onCancelClick(View v) {
		// going to LibraryActivity
		Intent myIntent = new Intent(this, LibraryActivity.class);
		// This activity is not finished here; onStop finishes it once LibraryActivity covers it.
		startActivity(myIntent);
	}

	// back button is ignored here
	@Override
	public void onBackPressed() {
		// Only logs, so the back button does nothing on this screen.
		Log.d(LOGTAG, "PLAdjustmentActivity: onBackPressed");
	}

	//
	// Call back event functions
	//
	// An adjustment was made in the PLKAdjustmentFragment
	@Override
	public void onUserAdjustComplete(boolean bUserAdjusted) {
		// The new corners are read from the shared page data rather than from the callback; the
		// boolean parameter is not used.
		mPLQuadPoints = mPLpageData.getAdjustedQuad();
		// While a rectification runs (its spinner shows) the menu stays disabled until it reports.
		if (findViewById(R.id.pl_adjustment_spinner_progress).getVisibility() == View.VISIBLE) return;
		// Enable menu options after processing is complete
		textMenuFullPage.setTextColor(Color.LTGRAY);
		textMenuFullPage.setClickable(true);
		textMenuAutoPage.setTextColor(Color.LTGRAY);
		textMenuAutoPage.setClickable(true);
		textMenuConfirm.setTextColor(Color.LTGRAY);
		textMenuConfirm.setClickable(true);
		textMenuCancel.setTextColor(Color.LTGRAY);
		textMenuCancel.setClickable(true);
	}

	//
	// When RectifyAndEnhanceImage is complete
	//
	@Override
	public void onAsyncTaskCompleted(int[] intRectifiedImage, int[] rectifiedImageWidthAndHeight) {
		// Set before the parcel is built below, so the flag reaches PLPageVerifyActivity.
		mPLpageData.setIsPageProcessingDone(true);

		// Each rectified image overwrites the same temporary file inside the app documents
		// directory under external files storage.
		File imageFileName = new File(getExternalFilesDir(null), File.separator + PLAppUtilities.PL_AppDocumentsDirectory
				+ File.separator + PLKitUtilities.tmpProcessedFilename);
		Bitmap rectifiedImage = null;

		try {
			// The pixels are packed ARGB ints, and the size array holds the width at index 0 and
			// the height at index 1; after an out-of-memory error the bitmap stays null, so the
			// compress below throws and the catch handles it like a failed save.
			rectifiedImage = Bitmap.createBitmap(intRectifiedImage, rectifiedImageWidthAndHeight[0],
					rectifiedImageWidthAndHeight[1], Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError e) {
			Log.e(LOGTAG, "PLAdjustmentActivity: onAsyncTaskCompleted: Out Of Memory Error: " + e.getLocalizedMessage());
		}

		try {
			FileOutputStream out = new FileOutputStream(imageFileName);
			// Quality comes from the kit's processed picture setting, distinct from the capture
			// setting used in PLCaptureActivity.
			rectifiedImage.compress(Bitmap.CompressFormat.JPEG, PLKitUtilities.PL_PROCESSED_PICTURE_QUALITY, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(LOGTAG, "PLAdjustmentActivity: onAsyncTaskCompleted: save rectified image Exception" + e);
			// nothing was saved: stay here with the menu enabled instead of verifying a missing page
			onAsyncTaskCancelled();
			return;
		}

		// update the newly updated rectified image filename, width, and height
		// always going to PLPageVerifyActivity
		mPLpageData.setProcessedPagePath(imageFileName.toString());
		// Width and height describe the rectified output, not the original photo, which keeps its
		// own unprocessed dimensions.
		mPLpageData.setProcessedPhotoWidth(rectifiedImageWidthAndHeight[0]);
		mPLpageData.setProcessedPhotoHeight(rectifiedImageWidthAndHeight[1]);

		Intent myIntent = new Intent(this, PLPageVerifyActivity.class);
		myIntent.putExtra("docPageData", mPLpageData);

		// Enable menu options after processing is complete
		mPLQuadPoints = mPLpageData.getAdjustedQuad();
		showProgressSpinner(false);
		textMenuFullPage.setTextColor(Color.LTGRAY);
		textMenuFullPage.setClickable(true);
		textMenuAutoPage.setTextColor(Color.LTGRAY);
		textMenuAutoPage.setClickable(true);
		textMenuConfirm.setTextColor(Color.LTGRAY);
		textMenuConfirm.setClickable(true);
		textMenuCancel.setTextColor(Color.LTGRAY);
		textMenuCancel.setClickable(true);

		// Once the verify screen covers this one, onStop finishes this activity.
		startActivity(myIntent);
	}

	// show/hide progress spinner
	private void showProgressSpinner(boolean show) {
		// Looked up on each call; onUserAdjustComplete checks this same view's visibility to tell
		// whether a task is running.
		ProgressBar spinner = (ProgressBar) this.findViewById(R.id.pl_adjustment_spinner_progress);

		// GONE rather than INVISIBLE, so a hidden spinner takes no layout space.
		spinner.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	// If rectify and enhance image doesn't complete for some reason
	@Override
	public void onAsyncTaskCancelled() {
		// Enable menu options after processing is complete
		showProgressSpinner(false);
		// mPLQuadPoints is left unchanged, so pressing Confirm again retries with the same quad.
		textMenuFullPage.setTextColor(Color.LTGRAY);
		textMenuFullPage.setClickable(true);
		textMenuAutoPage.setTextColor(Color.LTGRAY);
		textMenuAutoPage.setClickable(true);
		textMenuConfirm.setTextColor(Color.LTGRAY);
		textMenuConfirm.setClickable(true);
		textMenuCancel.setTextColor(Color.LTGRAY);
		textMenuCancel.setClickable(true);
	}

	// unneeded async task completion methods
	@Override
	public void onAsyncTaskCompleted() {
		// unused
	}

	/**
	 * The quad detection result callback; detection is handled in PLCaptureActivity, so this
	 * screen ignores it.
	 */
	@Override
	public void onAsyncTaskCompleted(float[] data) {
		// unused
	}

	@Override
	public void onCameraError() {
		// unused
	}

	@Override
	public void onPictureTaken(Bitmap bitmap) {
		// unused
	}

}
