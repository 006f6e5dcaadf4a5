/*
 * Shows a processed page in PLKPageVerifyFragment and drives a bottom text menu with rotate,
 * adjust, upload and cancel. Page data arrives as the "docPageData" Parcelable extra. The bitmap
 * field is assigned only when the fragment hands back a rotated bitmap through onRotateComplete.
 * Rotate grays out and disables the menu until that callback arrives. Adjust sends the page data
 * back to PLAdjustmentActivity. Upload writes the bitmap as a JPEG to the processed path, then
 * asks for a name and moves the file under that name before opening LibraryActivity. Cancel and
 * back go to LibraryActivity, and the detection and capture callbacks are empty.
 */
package com.hp.pagelift;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.hp.hpflow.R;
import com.hp.hpflow.ui.LibraryActivity;
import com.hp.pageliftkit.PLKAsyncTaskListener;
import com.hp.pageliftkit.PLKCaptureFragmentListener;
import com.hp.pageliftkit.PLKDocPageData;
import com.hp.pageliftkit.PLKPageVerifyFragment;
import com.hp.pageliftkit.PLKPageVerifyFragmentListener;
import com.hp.pageliftkit.PLKitUtilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PLPageVerifyActivity extends FragmentActivity implements PLKCaptureFragmentListener,
  PLKAsyncTaskListener, PLKPageVerifyFragmentListener {

  public static final String LOGTAG = "PageLift: ";
  /**
   * Key under which LibraryActivity receives the path of the file after it has been renamed.
   */
  public static final String EXTRA_PROCESSED_PATH = "EXTRA_PROCESSED_PATH";

  Bundle mPLpageDataBundle;
  public PLKDocPageData mPLpageData;
  /**
   * Assigned only in onRotateComplete, so until the first rotation finishes, upload skips the JPEG
   * write and rotate passes null to the fragment.
   */
  Bitmap mPLfullResBitmap = null;

  private TextView textMenuRotate;
  private TextView textMenuAdjust;
  private TextView textMenuUpload;
  private TextView textMenuCancel;

  /**
   * Built in onUploadClick and read later by the dialog's positive-button listener, which renames
   * this file.
   */
  private File pageToRenamePath;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    mPLpageDataBundle = getIntent().getExtras();
    // The activity cannot work without this extra; every menu action reads mPLpageData.
    mPLpageData = mPLpageDataBundle.getParcelable("docPageData");

    setContentView(R.layout.activity_plpageverify);

    // Menu text starts light gray; onRotateComplete sets it again when it hands us back the bitmap.
    textMenuRotate = (TextView) findViewById(R.id.activity_pageverify_bottom_textView_rotate);
    textMenuRotate.setTextColor(Color.LTGRAY);
    textMenuAdjust = (TextView) findViewById(R.id.activity_pageverify_bottom_textView_adjust);
    textMenuAdjust.setTextColor(Color.LTGRAY);
    textMenuUpload = (TextView) findViewById(R.id.activity_pageverify_bottom_textView_upload);
    textMenuUpload.setTextColor(Color.LTGRAY);
    textMenuCancel = (TextView) findViewById(R.id.activity_pageverify_bottom_textView_cancel);
    textMenuCancel.setTextColor(Color.LTGRAY);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    finish();
  }

  public void onRotateClick(View v) {
    // Disable all our buttons until onRotateComplete returns
    textMenuRotate.setTextColor(Color.DKGRAY);
    textMenuRotate.setClickable(false);
    textMenuAdjust.setTextColor(Color.DKGRAY);
    textMenuAdjust.setClickable(false);
    textMenuUpload.setTextColor(Color.DKGRAY);
    textMenuUpload.setClickable(false);
    textMenuCancel.setTextColor(Color.DKGRAY);
    textMenuCancel.setClickable(false);

    PLKPageVerifyFragment pageVerifyFragment =
        (PLKPageVerifyFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_plpageview);
    // The rotated result comes back asynchronously through onRotateComplete, which is the only
    // place the menu is enabled again.
    pageVerifyFragment.rotateBitmap(mPLfullResBitmap);
  }

  @Override
  public void onRotateComplete(Bitmap pageVerifyResultBitmap) {
    // Keeping the returned bitmap means the next rotation starts from the rotated image and upload
    // saves the latest orientation.
    mPLfullResBitmap = pageVerifyResultBitmap;

    // re-enable all buttons
    textMenuRotate.setTextColor(Color.LTGRAY);
    textMenuRotate.setClickable(true);
    textMenuAdjust.setTextColor(Color.LTGRAY);
    textMenuAdjust.setClickable(true);
    textMenuUpload.setTextColor(Color.LTGRAY);
    textMenuUpload.setClickable(true);
    textMenuCancel.setTextColor(Color.LTGRAY);
    textMenuCancel.setClickable(true);
  }

  public void onAdjustClick(View v) {
    boolean bFromPageVerifyActivity = true;

    Intent myIntent = new Intent(this, PLAdjustmentActivity.class);
    myIntent.putExtra("docPageData", mPLpageData);
    // The flag is always sent as true so PLAdjustmentActivity can tell it was opened from this
    // screen.
    myIntent.putExtra("fromPVActivity", bFromPageVerifyActivity);
    startActivity(myIntent);
    // Finishing removes this screen from the back stack, so back from adjustment does not return
    // to the earlier verify state.
    finish();
  }

  public void onUploadClick(View v) {
    Intent libraryIntent;
    EditText filenameInput;
    AlertDialog.Builder alert;

    v.setEnabled(true);

    FileOutputStream fOut;
    if (mPLfullResBitmap != null) {
      try {
        // Write failures are only logged; the rename dialog still opens and works on whatever file
        // is already in place.
        fOut = new FileOutputStream(mPLpageData.getProcessedPagePath());
        mPLfullResBitmap.compress(Bitmap.CompressFormat.JPEG, PLKitUtilities.PL_PROCESSED_PICTURE_QUALITY, fOut);
        fOut.flush();
        fOut.close();
      } catch (FileNotFoundException e1) {
        e1.printStackTrace();
        Log.e(LOGTAG,"PLPageVerifyActivity: onUploadClick: FileNotFoundException: " + e1);
      } catch (IOException e) {
        e.printStackTrace();
        Log.e(LOGTAG,"PLPageVerifyActivity: onUploadClick: IOException: " + e);
      }
    }

    libraryIntent = new Intent(this, LibraryActivity.class);

    PLAppUtilities.createAppDocumentsDirectory(getApplicationContext(), "HPFlow");
    // substring keeps the leading slash, so "/a/b/page.jpg" yields "/page.jpg" and the source
    // becomes that name inside the documents directory. A path without "/" makes lastIndexOf
    // return -1, and substring(-1) throws.
    pageToRenamePath = new File(getExternalFilesDir(null),
        PLAppUtilities.PL_AppDocumentsDirectory + File.separator +
            mPLpageData.getProcessedPagePath().substring(mPLpageData.getProcessedPagePath().lastIndexOf("/")));

    filenameInput = new EditText(this);
    filenameInput.setSingleLine();

    alert = new AlertDialog.Builder(this);
    alert.setView(filenameInput);

    alert.setTitle(getString(R.string.flow_menu_upload));

    alert.setPositiveButton(getString(R.string.flow_menu_upload), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int whichButton) {
        File tmpPagePathFile;
        // validateUploadFilename runs first, so only a name it accepts reaches the empty-name
        // check below.
        if (!PLAppUtilities.validateUploadFilename(filenameInput.getText().toString())) {
          Toast.makeText(getApplicationContext(),
              "Illegal characters in the name. \\/:*?\"<>| are not permitted.", Toast.LENGTH_LONG).show();
        } else if( filenameInput.length() == 0 ) {
          Toast.makeText(getApplicationContext(), R.string.flow_pl_filename_required, Toast.LENGTH_LONG).show();
        } else {
          // The target is the typed name plus ".jpg" in the fixed directory under external files,
          // so "receipt" becomes ".../receipt.jpg" and any typed extension is kept before it.
          tmpPagePathFile =
              new File(getExternalFilesDir(null),
                      "HPFlow" +
                      File.separator +
                      filenameInput.getText().toString().concat(".jpg"));
          pageToRenamePath.renameTo(tmpPagePathFile);
          // The page data and the extra both get the target path; the boolean result of renameTo
          // is not checked.
          mPLpageData.setProcessedPagePath(tmpPagePathFile.toString());
          libraryIntent.putExtra(EXTRA_PROCESSED_PATH, mPLpageData.getProcessedPagePath());
          startActivity(libraryIntent);
        }
      }
    });

    alert.setNegativeButton(getString(R.string.flow_common_cancel), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int whichButton) {
        // Canceled.
      }
    });

    // show() returns the dialog, and its window is told to keep the soft keyboard open so the name
    // field can be typed into at once.
    alert.show().getWindow()
            .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

  }

  public void onCancelClick(View v) {
    Intent libraryIntent = new Intent(this, LibraryActivity.class);
    startActivity(libraryIntent);
  }

  @Override
  public void onBackPressed() {
    // The default back handling runs first; LibraryActivity is then started and this screen is
    // finished.
    super.onBackPressed();
    Intent libraryIntent = new Intent(this, LibraryActivity.class);
    startActivity(libraryIntent);

    finish();
  }


  /**
   * These callbacks are required by the listener interfaces; this screen does nothing with
   * detection, rectification or camera events.
   */
  @Override
  public void onAsyncTaskCompleted(float[] mPLquad) {
  }

  @Override
  public void onAsyncTaskCompleted(int[] imageData, int[] rectifiedImageWidthAndHeight) {
  }

  @Override
  public void onAsyncTaskCompleted() {
  }

  @Override
  public void onAsyncTaskCancelled() { }

  @Override
  public void onCameraError() { }

  @Override
  public void onPictureTaken(Bitmap bitmap) { }
}
