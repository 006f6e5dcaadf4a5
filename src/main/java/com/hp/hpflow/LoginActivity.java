package com.hp.hpflow;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.hp.hpflow.authenticator.AuthenticationManager;
import com.hp.hpflow.authenticator.AuthenticationRunnable;
import com.hp.hpflow.authenticator.Me;
import com.hp.hpflow.interfaces.OnAuthenticationResultListener;

/**
 * Login screen. Takes the user name and password, validates that both are
 * present and hands them to an AuthenticationRunnable; the result comes back
 * through the OnAuthenticationResultListener callback.
 */
public class LoginActivity extends SherlockActivity implements  OnAuthenticationResultListener, View.OnClickListener
{

	/**
	 * Id for the progress dialog; it is the only id onCreateDialog builds a dialog for.
	 */
	private static final int DIALOG_LOGIN_PROGRESS = 0;
		
	/**
	 * Optional extras used to prefill the form. A missing extra gives null, which leaves the field
	 * empty.
	 */
	public static final String EXTRA_USERNAME = "com.hp.hpflow.extra.USERNAME";
	public static final String EXTRA_PASSWORD = "com.hp.hpflow.extra.PASSWORD";
	
	private EditText  mUserView;
    private EditText  mPasswordView;
    
    private String mUserName;
    private String mPassword;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (!ServerPickHelper.hasAcceptedServerSelection(this)) {
			/* Show the server selection dialog */
			ServerPickHelper.showServerChoice(this);
		}
		/* Restore preferences, etc. only after the user has an opportunity
		 * to toggle the server. For now, we'll execute it even if the
		 * screen rotates. 
		 */
		FlowApplication.restore(getApplicationContext());
				
		//setup the screen layout orientation
		if (getResources().getBoolean(R.bool.portrait_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// requestFeature must run before setContentView, or the framework throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);	// remove app title, this gives more room for the navigation bar		
		
		setContentView(R.layout.activity_signin);
		
		TextView p = (TextView) findViewById(R.id.privacy);
		/*
		 *  Now that the flow_privacy_statement consists entirely of a CDATA
		 *  block and everything lying inside, simply decode the data
		 */
		p.setText(Html.fromHtml(getString(R.string.flow_privacy_statement)));
		p.setMovementMethod(LinkMovementMethod.getInstance());
				
		@SuppressWarnings("deprecation")
		RadioGroup radios = (RadioGroup) findViewById(R.id.serverSelectGroup);
		
        mUserName = getIntent().getStringExtra(EXTRA_USERNAME);
        mUserView = (EditText) findViewById(R.id.account_username);
        mUserView.setText(mUserName);
        
        mPassword = getIntent().getStringExtra(EXTRA_PASSWORD);
        mPasswordView = (EditText) findViewById(R.id.account_password);
        mPasswordView.setText(mPassword);
        
        // The OK button gets its own listener rather than the activity's onClick, which casts
        // every view it receives to RadioButton.
        findViewById(R.id.buttonOK).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	attemptLogin();
            }
        });
	}

	/**
	 * The child's clicks go to this activity's onClick, which casts the view to RadioButton. Pass
	 * only ids of RadioButtons.
	 */
	private void setupClickListener(View theView, int childViewId)
	{
		
		View childView = theView.findViewById(childViewId);
		childView.setOnClickListener(this);		
	}
	
	/**
     * Attempts to sign in with the account specified by the login form.
     * If a field is missing, the errors are presented and no actual
     * login attempt is made.
     */
    private void attemptLogin() {
        // Reset errors.
        mUserView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        mUserName = mUserView.getText().toString();
        mPassword = mPasswordView.getText().toString();

        // The password is checked before the user name. When both are empty, both fields show an
        // error and focus ends on the user name field, because its check runs last.
        boolean cancel = false;
        View focusView = null;

        // Check that a password was entered.
        if (TextUtils.isEmpty(mPassword)) {
        	mPasswordView.setError(getString(R.string.flow_error_field_required));
            focusView = mPasswordView;
            cancel = true;
        } 

        if (TextUtils.isEmpty(mUserName)) {
        	mUserView.setError(getString(R.string.flow_error_field_required));
            focusView = mUserView;
            cancel = true;
        } 


        // When cancel is true, focusView was set by at least one failed check, so it is not null
        // here.
        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
        	
        	showBusy(true);
        	        	
        	/* Create a runnable, give it the credentials, 
        	 * set a callback, and start the async process. 
        	 */
			AuthenticationRunnable runnable = new AuthenticationRunnable(mUserName, mPassword);
			runnable.setOnAuthenticationResultListener(LoginActivity.this, AppContext.getAppContext().getHandler());
			// Each attempt that passes validation starts a new thread. showBusy(true) above
			// disables the OK button, so a second attempt cannot start until a result re-enables
			// it.
			new Thread(runnable).start();
					
        }
    }
	
    /**
     * Returns null for any id other than DIALOG_LOGIN_PROGRESS. The dialog is indeterminate
     * because no progress figure is available.
     */
    @Override
	protected Dialog onCreateDialog(int id)
	{

		Dialog dialog = null;
		switch (id)
		{
		case DIALOG_LOGIN_PROGRESS:
			ProgressDialog working_dialog = new ProgressDialog(this);
			working_dialog.setMessage(getResources().getString(R.string.flow_auth_trying_to_login));
			working_dialog.setIndeterminate(true);

			dialog = working_dialog;
			break;
		}
		return dialog;
	}
	
	/**
	 * prevent the back button from being capable of terminating this activity
	 * because it is important that an application launched into this activity
	 * user either login or close the application
	 */
	@Override
	public void onBackPressed()
	{
		/* Override this method, and simply do nothing */
	}

	/**
	 * Stores the user name and password captured when the attempt started, not the current field
	 * contents. me is read only on success; error is read only on failure, as a string resource
	 * id.
	 */
	@Override
	public void onAuthenticationResult(boolean success, Me me, int error)
	{
		if(success){
			AuthenticationManager am = AuthenticationManager.getAuthenticationManager();
			
			/* stash all the information in the authentication manager */
			am.setAuthToken(me.getAuthToken());
			am.setUserDetails(mUserName, mPassword, me.getName());
			am.setMe(me);
			
			/* Return to whoever started the activity
			 *  If we are in the middle of a rotate this will
			 *  throw an exception which we should catch.
			 */
			try
			{
				showBusy(false);
			}
			catch (IllegalArgumentException ex)
			{
			}

			// The result is set before finish so the caller receives RESULT_OK. finish does not
			// end this method, so initializeDb still runs afterwards.
			setResult(Activity.RESULT_OK);
			finish();
			
			/* Kick off loading the database */
			AppContext.getAppContext().initializeDb();
			
		}else{
			/* Display the error. But, again in the case that the screen has
			 *  just rotated, we may have an exception. Catch it, since
			 *  there is a good chance we have the same data we just
			 *  disappeared from the screen. 
			 */
			try
			{
				showBusy(false);
			}
			catch (IllegalArgumentException ex)
			{
			}
			
			// A failed login is not tied to one field, so the message is shown on the user name
			// field. error must be a valid string resource id or getString throws.
			TextView tv = (TextView) findViewById(R.id.account_username);
			
			tv.setError(Html.fromHtml(getString(error)));

		}
		
	}
	/* private function to show the control to show the progress of the background 
	 * task to the user
	 */
	private void showBusy(boolean show)
	{
		/* show the background task is in progress on page navigation */
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.ProgressBar01);
		// GONE rather than INVISIBLE, so the idle bar takes no layout space.
		progressBar.setVisibility(show ? View.VISIBLE : View.GONE);

		/* disable the sign in button while the background task is running */
		Button signInBtn = (Button) findViewById(R.id.buttonOK);
		signInBtn.setEnabled(show ? false : true);
	}

	/**
	 * Keeps the server index and both server addresses in step: 0 is test1, 1 is test2, 2 is prod.
	 * An unknown id changes nothing.
	 */
	void translateIdToServer(int id){
		switch (id)
		{
		case R.id.serverTest1:
			AppContext.setServerIndex(0);
			AppContext.CMS_SERVER = AppContext.CMS_SERVER_TEST1;
			AppContext.SSO_SERVER = AppContext.SSO_SERVER_TEST1;
			break;
		case R.id.serverTest2:
			AppContext.setServerIndex(1);			
			AppContext.CMS_SERVER = AppContext.CMS_SERVER_TEST2;
			AppContext.SSO_SERVER = AppContext.SSO_SERVER_TEST2;			
			break;
		case R.id.serverProd:
			AppContext.setServerIndex(2);			
			AppContext.CMS_SERVER = AppContext.CMS_SERVER_PROD;
			AppContext.SSO_SERVER = AppContext.SSO_SERVER_PROD;
			break;
		}

	}
	
	/**
	 * Any view that is not a RadioButton makes the cast throw ClassCastException.
	 */
	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		
		/* the clicked view is a server radio button; switch to the matching server */
		RadioButton rb = (RadioButton) v;
		translateIdToServer(id);
	}
}
