package com.hp.hpflow.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.hp.hpflow.AppContext;
import com.hp.hpflow.R;
import com.hp.hpflow.transfer.FileUploader;
import com.hp.hpflow.transfer.FileWebdavClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class UploadFileMetadataActivity extends SherlockActivity {

	public MultiAutoCompleteTextView tagsAutoComplete;
    public List<String> suggest;  
    public String data;
    public ArrayAdapter<String> aAdapter ;

	private AddFileUploadDTO addFileUploadDTO;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_upload);

		setButtonClickHandlers();

		addFileUploadDTO = AddFileUploadDTO.getDTO();
		
		suggest = new ArrayList<String>();
        
        tagsAutoComplete = (MultiAutoCompleteTextView) findViewById(R.id.upload_file_tags);
        // Tags are comma separated, and a picked suggestion is followed by ", ".
        tagsAutoComplete.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        
        tagsAutoComplete.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// Enter or "done" on the tags field triggers the upload
				if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
						|| (actionId == EditorInfo.IME_ACTION_DONE)) {
					// Enter from a key event or the IME "done" action both trigger the upload. The
					// event is null for IME actions, hence the null check.
					Button uploadButton = (Button) UploadFileMetadataActivity.this
							.findViewById(R.id.uploadButton);
					uploadButton.performClick();
				}
				// Returning false leaves the action unconsumed, so the keyboard's own handling
				// still runs after the click.
				return false;
			}

		});

	}

	@Override
	protected void onStart() {
		super.onStart();

		// onStart runs each time the screen becomes visible, so the preview and hints are rebuilt
		// after returning from another screen.
		showImage(addFileUploadDTO.getFilePath());
	}

	private void showImage(String path) {

		if (path != null) {

			// set up the bitmap options for the bitmap we are creating
			BitmapFactory.Options bfOptions = new BitmapFactory.Options();
			bfOptions.inDither = false; // disables dithering
			bfOptions.inPurgeable = true; // tell to gc that whether it
											// needs free memory, the
											// Bitmap can be cleared
			bfOptions.inInputShareable = true; // which kind of reference
												// will be used to recover
												// the Bitmap data after
												// been clear, when it will
												// be used in the future
			bfOptions.inTempStorage = new byte[32 * 1024];

			File file = new File(path);
			
			// Update the UI so the user knows the extension of the file
			TextView ext = (TextView) findViewById(R.id.upload_file_title_extension);
			int dotIndex = FilenameUtils.indexOfExtension(addFileUploadDTO.getFilePath());
			String extension = dotIndex >= 0
					? addFileUploadDTO.getFilePath().substring(dotIndex)
					: "";
			ext.setText(extension);
			
			// Update the UI so the user knows what the file name is by sticking
			// the filename in the hint text field.
			EditText fileName = (EditText) findViewById(R.id.upload_file_title);
			// The hint is the file name without its extension, e.g. "img_01".
			fileName.setHint(FilenameUtils.removeExtension(file.getName()));


			// decode the file
			FileInputStream fs = null;
			// If the file can't be opened, fs stays null, decoding is skipped and the preview
			// stays empty.
			try {
				fs = new FileInputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			Bitmap bm = null;

			try {
				if (fs != null)
					bm = BitmapFactory.decodeFileDescriptor(
								fs.getFD(),
								null,
								bfOptions);
			

			} catch (IOException e) {
				e.printStackTrace();
			} finally {

				// The stream is closed whether decoding succeeded or threw.
				if (fs != null) {
					try {
						fs.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			// Set the image into the preview area
			ImageView previewImageView = (ImageView) findViewById(R.id.uploadPreview);
			// decodeFileDescriptor returns null for data it can't decode, and then the preview is
			// left unchanged.
			if(previewImageView != null && bm != null)
			{
				previewImageView.setImageBitmap(bm);
				
			}

		}
	}

	/**
	 * Rejects the literal "_root_" and any name holding one of \ / : * ? " < > |. An empty name
	 * passes, and the upload then carries no CUSTOM_FILE_NAME.
	 */
	private boolean validate(String result) {

		boolean validFileName = true;

		// Some validation
		if ( !result.equals("_root_")){
			StringBuffer tpsName =  new StringBuffer(result);
			for(int i=0; i< tpsName.length() ; i++) {
				// Validate for certain special characters
				if( "\\/:*?\"<>|".indexOf(tpsName.charAt(i)) > -1) {
					validFileName =  false;
					break;
				}
			}
		} else {
			validFileName = false;
		}
		return validFileName;
	}

	private void setButtonClickHandlers() {

		// Set up the OK button
		Button uploadButton = (Button) findViewById(R.id.uploadButton);
		uploadButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				EditText fileNameET2 = (EditText) findViewById(R.id.upload_file_title);
				if (!validate(fileNameET2.getText().toString())) {
					fileNameET2
							.setError("Illegal characters in the name. \\/:*?\"<>| are not permitted.");				
				} else {
					// Assemble the file upload details
					if (addFileUploadDTO.getType() == AddFileUploadDTO.FileUploadType.LIBRARY ||
						addFileUploadDTO.getType() == AddFileUploadDTO.FileUploadType.PHOTO) {

						// get custom name if there is one
						EditText fileNameET = (EditText) findViewById(R.id.upload_file_title);
						
						// Assemble the upload service call with the
						// relevant file
						// parameters
						Intent i = new Intent(
								getApplicationContext(),
								FileUploader.class);

						// Add the custom file name to the i file if there is
						// one to add
						if (fileNameET.getText().length() > 0) {

							// The extension runs from the last dot of the file's name, e.g.
							// "/sdcard/DCIM/img_01.jpg" gives ".jpg", so typing "holiday" sends
							// "holiday.jpg". With no dot in the name it goes as typed.
							int dotIndex = FilenameUtils.indexOfExtension(addFileUploadDTO.getFilePath());
							String extension = dotIndex >= 0
									? addFileUploadDTO.getFilePath().substring(dotIndex)
									: "";

							i.putExtra("CUSTOM_FILE_NAME",
									fileNameET.getText().toString()
											+ extension);
						}
						
						// Add the custom tags to the i file if there are
						// some to add
						MultiAutoCompleteTextView tagsET = (MultiAutoCompleteTextView) findViewById(R.id.upload_file_tags);
						// Tags go as the raw comma separated text.
						if (tagsET.getText().length() > 0) {
							i.putExtra("CUSTOM_TAGS",
									tagsET.getText().toString());
						}

						
						i.putExtra("LOCAL_FILE",
								addFileUploadDTO.getFilePath());
						i.putExtra("REMOTE_FILE",
								addFileUploadDTO.getRemoteSystemId());
						i.putExtra("UPLOAD_TYPE", 0);

						//check if offline, if offline then display message and stay on the screen, else go with upload
						if (AppContext.getAppContext().isOffline()) {
							Toast msg = Toast.makeText(getApplicationContext(), 
																	getString(R.string.flow_network_fail),
																	Toast.LENGTH_LONG);
							msg.show();
							// Returning here skips setResult and finish below, so the screen stays
							// open with its name and tags for another try once the network is
							// back.
							return;
						} else {
							// Start the upload service
							startService(i);
						}
						
					}
					// Return OK to the caller
					UploadFileMetadataActivity.this.setResult(RESULT_OK);
					// Types other than LIBRARY and PHOTO start no service here but still finish
					// with RESULT_OK.
					UploadFileMetadataActivity.this.finish();
	
				}			
			}
		});
		
		// Set up the cancel button
		Button cancelButton = (Button) findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				UploadFileMetadataActivity.this.setResult(RESULT_CANCELED);
				UploadFileMetadataActivity.this.finish();				
			}
		});		
	}
	private class getJson extends AsyncTask<String, String, String> {
	    
		protected String doInBackground(String... key) {
	        String SuggestKey = null;
	        String newText = key[0];
	        // Spaces become '+', e.g. " red car " turns into "red+car".
	        newText = newText.trim().replace(" ", "+");
	        
	        try{
		    	FileWebdavClient wc = FileWebdavClient.getFileWebDavClient();
		        
		        data = wc.getGlobalTags(newText);
	            
	            // The list is replaced before parsing. If the request or parse fails it stays
	            // empty or partly filled, and the adapter is still rebuilt from it.
	            suggest = new ArrayList<String>();
	            
	            JSONObject jsonRootObject = new JSONObject(data);
	            // The response must be a JSON object whose "data" array holds the tag strings.
	            JSONArray jArray = jsonRootObject.getJSONArray("data");
	            //move through the response list and collect each tag
	            for(int i=0; i < jArray.length(); i++)
	            {
	            	SuggestKey = jArray.getString(i);
	            	suggest.add(SuggestKey);
	            	
	            }
	        } catch (Exception e){
	            Log.w("flow.tags.Error", e.getMessage());
	        }
	        
	        // doInBackground runs off the UI thread, so the adapter and view must be set from the
	        // UI thread.
	        UploadFileMetadataActivity.this.runOnUiThread(
	                new Runnable() {
	                    public void run() {	                	
	    	                aAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.flow_simple_dropdown_item_1line, suggest);
	    	                tagsAutoComplete.setAdapter(aAdapter);
	    	                aAdapter.notifyDataSetChanged();
	                    }
	                });
	        return null;
	    }
	}

}
