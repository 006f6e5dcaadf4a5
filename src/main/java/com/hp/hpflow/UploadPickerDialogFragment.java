/*
 * Shows a dialog with library, camera and files buttons; onClick ignores which view was tapped, so
 * each of the three buttons simply dismisses the dialog.
 */
package com.hp.hpflow;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockDialogFragment;

public class UploadPickerDialogFragment extends SherlockDialogFragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View theView = inflater.inflate(R.layout.dialog_upload_picker, container, false);
		
		View photoBtn = theView.findViewById(R.id.btnLibrary);
		photoBtn.setOnClickListener(this);
		View cameraBtn = theView.findViewById(R.id.btnCamera);
		cameraBtn.setOnClickListener(this);
		View filesBtn = theView.findViewById(R.id.btnFiles);
		filesBtn.setOnClickListener(this);
		
		// getDialog returns null when the fragment is embedded as a plain view, so the title and
		// outside-touch setting apply only when it is shown as a dialog.
		Dialog theDialog = getDialog();
		if (theDialog != null){
			theDialog.setTitle("Upload");
			// Touching outside the dialog does not close it; it closes through a button or another
			// dismissal.
			theDialog.setCanceledOnTouchOutside(false);
		}
		
		return theView;
	}

	@Override
	public void onClick(View v) {
		this.dismiss();
	}
}
