/*
 * Takes an image path from the launching intent's "galleryStringName" extra, checks that the file
 * exists, decodes it at full resolution and starts an asynchronous quadrilateral detection with
 * this activity as its listener. Detection reports back through onAsyncTaskCompleted(float[]). On
 * success, the quad and the full image size saved in onCreate go into the page data, which is
 * handed to PLAdjustmentActivity. On failure, LibraryActivity is opened instead. The path is kept
 * in the static PLKitUtilities.mPLcapturedImageFilePath, which onCreate sets and the callback
 * reads again. The other callbacks are empty.
 */
package com.hp.pagelift;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.hp.hpflow.R;
import com.hp.hpflow.ui.LibraryActivity;
import com.hp.pageliftkit.PLKAsyncTaskListener;
import com.hp.pageliftkit.PLKCaptureFragmentListener;
import com.hp.pageliftkit.PLKDetectQuadrilateralInImage;
import com.hp.pageliftkit.PLKDocPageData;
import com.hp.pageliftkit.PLKGalleryFragment;
import com.hp.pageliftkit.PLKitUtilities;

import java.io.File;

public class PLGalleryActivity extends FragmentActivity implements
    PLKCaptureFragmentListener, PLKAsyncTaskListener {

  static public final String LOGTAG = "PageLift: ";

  private PLKGalleryFragment mPLgalleryFragment;
  Bundle mPLpageBundle;
  public PLKDocPageData mPLpageData;
  int mPLfullImageWidth;
  int mPLfullImageHeight;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    PLKitUtilities.checkAndLoadSupportedLibrary();
    PLAppUtilities.createAppDocumentsDirectory(getApplicationContext(), PLAppUtilities.PL_AppDocumentsDirectory);

    mPLpageBundle = getIntent().getExtras();

    // The path goes into a static field so onAsyncTaskCompleted can read it later without passing
    // it through the detection task.
    PLKitUtilities.mPLcapturedImageFilePath = mPLpageBundle.getString("galleryStringName");
    File selectedDocument = null;
    try {
      // new File(null) throws NullPointerException, so a missing extra is caught here and leaves
      // selectedDocument null for the check below.
      selectedDocument = new File(PLKitUtilities.mPLcapturedImageFilePath);
    }
    catch (Exception e){
      Log.e(LOGTAG,"PLGalleryActivity: onCreate: exception: " + e);
    }

    if (selectedDocument == null || !selectedDocument.exists()){
      Toast.makeText(getApplicationContext(), R.string.flow_pl_file_not_available, Toast.LENGTH_LONG).show();

      // finish() does not return from onCreate, so all remaining setup sits in the else branch.
      finish();
    }
    else {

      mPLpageData = new PLKDocPageData(PLKitUtilities.mPLcapturedImageFilePath, "PLtmpCaptureThumb.jpg");

      setContentView(R.layout.activity_plgallery);

      mPLgalleryFragment = new PLKGalleryFragment();
      // This replaces the instance created on the line above with the one declared in the layout,
      // so setContentView must run first.
      mPLgalleryFragment =
          (PLKGalleryFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_plgallery);
      // The spinner is hidden only in onAsyncTaskCompleted(float[]). If detection startup fails
      // below, it stays visible; a file that does not decode closes this screen.
      showProgressSpinner(true);

      BitmapFactory.Options options = new BitmapFactory.Options();
      // ARGB_8888 uses four bytes per pixel, so a 4000x3000 photo needs about 48 MB while it is
      // held for detection.
      options.inPreferredConfig = Bitmap.Config.ARGB_8888;
      Bitmap mPLbitmapFullRes = BitmapFactory.decodeFile(mPLpageData.getUnprocessedPhotoPath(), options);

      // Before doing detection, make sure file exists and decoded properly.
      if (mPLbitmapFullRes != null) {

        // The size is saved in fields because the detection result arrives later in a separate
        // callback that no longer has the bitmap.
        mPLfullImageWidth = mPLbitmapFullRes.getWidth();
        mPLfullImageHeight = mPLbitmapFullRes.getHeight();

        try {
          PLKDetectQuadrilateralInImage detectQuadInImage = new PLKDetectQuadrilateralInImage(mPLbitmapFullRes, this);

          Toast.makeText(getApplicationContext(), R.string.flow_finding_doc_edges, Toast.LENGTH_SHORT).show();

          // execute() returns at once; the result arrives in onAsyncTaskCompleted(float[]) because
          // this activity was passed as the listener.
          detectQuadInImage.execute();
        }
        catch( Exception e) {
          e.printStackTrace();
          Log.e(LOGTAG,"PLGalleryActivity: onCreate: Exception on detectQuadrilateralInImage: " + e);
        }
      }
      else {
        Log.e(LOGTAG,"PLGalleryActivity: onCreate: decodeFile: mPLbitmapFullRes = null");
        Toast.makeText(getApplicationContext(), R.string.flow_pl_file_not_available, Toast.LENGTH_LONG).show();
        finish();
      }
    }
  }

  @Override
  protected void onDestroy(){
    super.onDestroy();

    finish();
  }

  @Override
  public void onBackPressed() {
    finish();
  }

  @Override
  public void onAsyncTaskCompleted(float[] quad) {
    Intent myIntent;

    // Quad[0] of -1 indicates the detect algorithm failed.
    if ((int)quad[0] == -1) {
      Log.e(LOGTAG,"PLGalleryActivity: onAsyncTaskCompleted: Document boundary was not detected.  There must have been a problem with the selected image");
      Log.e(LOGTAG,"PLGalleryActivity: onAsyncTaskCompleted: Returning to StartPageActivity");
      myIntent = new Intent(this, LibraryActivity.class);
      System.gc();
    }
    else {
      mPLpageData.setDetectedQuad(quad);
      mPLpageData.setUnprocessedPhotoPath(PLKitUtilities.mPLcapturedImageFilePath);
      mPLpageData.setUnprocessedThumbPath("PLtmpCaptureThumb.jpg");
      mPLpageData.setUnprocessedPhotoWidth(mPLfullImageWidth);
      mPLpageData.setUnprocessedPhotoHeight(mPLfullImageHeight);
      mPLpageData.setIsPageDetectDone(true);  // Will prevent re-do of detection

      // This runs after every setter above, so the full-page quad is computed from page data that
      // already holds the detected quad and image size.
      mPLpageData.setFullPageQuad(PLKitUtilities.setFullPageQuad(mPLpageData));

      myIntent = new Intent(this, PLAdjustmentActivity.class);
      // PLPageVerifyActivity reads this same key with getParcelable, so the page data travels as a
      // Parcelable.
      myIntent.putExtra("docPageData", mPLpageData);
    }

    // Done processing.
    showProgressSpinner(false);

    startActivity(myIntent);
  }

  @Override
  public void onAsyncTaskCompleted(int[] capturedFullRes, int[] size) {
  }

  @Override
  public void onAsyncTaskCompleted() {
  }

  @Override
  public void onAsyncTaskCancelled()
  {
  }

  /**
   * findViewById needs the layout, so this is called only after setContentView in onCreate.
   */
  private void showProgressSpinner(boolean show) {
    ProgressBar spinner = (ProgressBar)findViewById(R.id.pl_gallery_spinner_progress);
    spinner.setVisibility(show ? View.VISIBLE: View.GONE);
  }

  @Override
  public void onCameraError() {

  }

  @Override
  public void onPictureTaken(Bitmap bitmap) {

  }
}
