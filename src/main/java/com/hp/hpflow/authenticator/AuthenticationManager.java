/*
 * Holds the user's credentials and auth token in a single process-wide instance, loading username,
 * password and display name from shared preferences when it is created. signIn opens the login
 * screen when no token is held. refreshAuthToken clears the token and runs an
 * AuthenticationRunnable on a new thread; the result comes back through mHandler to
 * onAuthenticationResult, which stores the new token and wakes any GetAuthToken caller waiting on
 * lock. setUserDetails writes the username, display name and server index to preferences but keeps
 * the password in memory only.
 */
package com.hp.hpflow.authenticator;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Pair;

import com.hp.hpflow.ALog;
import com.hp.hpflow.AppContext;
import com.hp.hpflow.LoginActivity;
import com.hp.hpflow.interfaces.OnAuthenticationResultListener;
import com.hp.hpflow.util.AndroidCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * Authentication Object
 */
public class AuthenticationManager implements OnAuthenticationResultListener {
	
	static final ALog log = new ALog("Auth", false);
	
	private static final String UserNameSelector = "UserName";
	private static final String PasswordSelector = "Password";
	private static final String DisplayNameSelector = "DisplayName";
	private static final String ServerSelector = "Server";
	
	/**
	 * Set once by createSingleton; getAuthenticationManager returns null until then.
	 */
	private static AuthenticationManager authenticationManager=null; 
	private final SharedPreferences userDetails;
	private final Context mContext;

	private Me me;
	private final Object lock = new Object();
	private boolean lockRequested; // tells us when we need to kill that lock
	private boolean mAuthIsInvalid = false; //this is set when the auth token is invalid

	private String mUsername;	
	private String mDisplayname;
	private String mPassword;
	/**
	 * A no-argument Handler binds to the looper of the thread that creates the manager, so
	 * authentication results are delivered on that thread.
	 */
	private final Handler mHandler = new Handler();
	
	private String mAuthToken;
	
	private AuthenticationManager(Context context, SharedPreferences details){
		mContext = context;
		userDetails = details;		
		getDetailsFromPrefs();		
		// The initial Me is built from stored values and carries no token; the username goes into
		// its e-mail slot.
		setMe(this.getDisplayName(), this.getUsername());		
	}
	
	/**
	 * Later calls return the first instance and do not use their arguments.
	 */
	public static AuthenticationManager createSingleton(Context context, Handler handler, SharedPreferences details){
		if (authenticationManager == null){
			authenticationManager = new AuthenticationManager(context, details);
		}
		return authenticationManager;
	}
	
	public static AuthenticationManager getAuthenticationManager(){
		return authenticationManager;
	}
	
	/**
	 * When a token is held, this re-authenticates in the background; otherwise it starts
	 * LoginActivity in a new task, which is required when starting from a non-activity Context,
	 * and passes the current username as an extra.
	 */
	private void signIntoFlow() {	
		if (mAuthToken != null) {
			final AuthenticationRunnable auth = new AuthenticationRunnable(this.getUsername(), this.getPassword());
			auth.setOnAuthenticationResultListener(this, mHandler);
			new Thread(auth).start();
		}else{			
			Intent intent = new Intent(mContext, LoginActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			intent.putExtra("com.hp.hpflow.extra.USERNAME", getUsername());
			mContext.startActivity(intent);			
		}
	}
	
	public void signIn(){
		// signIntoFlow is only reached here when the token is null, so this path always opens the
		// login screen.
		if (mAuthToken == null) {
			signIntoFlow();			
		}		
	}

	public void setAuthToken(String authToken) {
		mAuthToken = authToken;
		mAuthIsInvalid = false;		
	}
	
	private void getDetailsFromPrefs() {
		setUsername(userDetails.getString(UserNameSelector, null));
		setPassword(userDetails.getString(PasswordSelector, null));			
		setDisplayName(userDetails.getString(DisplayNameSelector, null));
		log.info("Retrieved user %1$s from stored preferences", getUsername());
	}
	
	public void setUserDetails(String username, String password, String displayname) {
		setUsername(username);
		setPassword(password);	
		setDisplayName(displayname);
		// The stored username, password and server are removed and committed first, then the new
		// values are written in a second commit. A null username or display name makes
		// setPreferenceObjects throw after the removal has already been committed.
		unsetPreferenceObjects(Arrays.asList(new String[] {UserNameSelector, PasswordSelector, ServerSelector}));
		ArrayList<Pair<String, Object>> vals = new ArrayList<Pair<String, Object>>();
		vals.add(new Pair<String, Object>(UserNameSelector, username));
		vals.add(new Pair<String, Object>(DisplayNameSelector, displayname));
		vals.add(new Pair<String, Object>(ServerSelector, AppContext.getServerIndex()));
		setPreferenceObjects(vals);		
	}
	
	/**
	 * Only String, Boolean and Integer values are accepted; any other value, including null,
	 * throws before the commit, so none of the batch is saved.
	 */
	private void setPreferenceObjects(Collection<Pair<String, Object>> values) {
		SharedPreferences.Editor editor = userDetails.edit();

		for (Pair<String, Object> item : values) {
			if (item.second instanceof String) {
				editor.putString(item.first, (String) item.second);
			} else if (item.second instanceof Boolean) {
				editor.putBoolean(item.first, (Boolean) item.second);
			} else if (item.second instanceof Integer) {
				editor.putInt(item.first, (Integer) item.second);
			} else {
				throw new UnsupportedOperationException();
			}
		}

		AndroidCompat.sharedPrefsCommitEdit(editor);
	}

	private void unsetPreferenceObjects(Collection<String> strings) {
		SharedPreferences.Editor editor = userDetails.edit();

		for (String item : strings) {
			editor.remove(item);
		}

		AndroidCompat.sharedPrefsCommitEdit(editor);
	}
	
	public void refreshAuthToken() {
		log.info("refreshAuthToken");
		synchronized (this) {
			// The flag is set and the token cleared before the thread starts, so a GetAuthToken
			// call made during the refresh waits instead of returning the old token.
			mAuthIsInvalid = true;
			mAuthToken = null;
			final AuthenticationRunnable auth = new AuthenticationRunnable(getUsername(), getPassword());
			auth.setOnAuthenticationResultListener(this, mHandler);
			new Thread(auth).start();
			lockRequested = true;
		}
	}	
	
	/**
	 * Returns the token at once when one is held. If a refresh is pending, it waits on lock until
	 * onAuthenticationResult calls notifyAll, then returns whatever token arrived, or null after a
	 * failed attempt. If there is no token and no pending refresh, it returns null. A caller on
	 * mHandler's thread would block the very thread that delivers the wake-up.
	 */
	public String GetAuthToken(){
		log.info("GetAuthToken");
		synchronized (this) {
			try {
				if (mAuthToken != null) {
					return mAuthToken;
				} else if (mAuthIsInvalid) {
					synchronized (lock) {
						if (lockRequested) {
							lock.wait();
						}
					}
					return mAuthToken;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
        return null;
	}
	
	@Override
	public void onAuthenticationResult(boolean result, Me me, int error) {
		log.info("onAuthenticationResult");
		
		// Me is replaced even when the attempt failed and me is null.
		this.setMe(me);
		
		if (me != null){
			mAuthToken = me.getAuthToken();
		} 
		
		// The flag is cleared whatever the result.
		mAuthIsInvalid = false;
		
		// Only refreshAuthToken sets lockRequested, so results from signIntoFlow's background
		// attempt never call notifyAll.
		if (lockRequested) {
			// only kill the lock if we're supposed to
			lockRequested = false;			
			synchronized (lock) {
				lock.notifyAll();;				
			}				
		}
			
	}
	
	/**
	 * Marks the token invalid so isSignedIn becomes false, and removes only the stored username
	 * and password; the display name, the server index and the current Me are kept.
	 */
	public void signout() {
		log.info("Signing out user %1$s", getUsername());		
		mAuthToken = null;
		mAuthIsInvalid = true;	
		unsetPreferenceObjects(Arrays.asList(new String[] {UserNameSelector, PasswordSelector}));
		mUsername = null;	
		mPassword = null;
	}	

	// getters and setters
	public String getUsername() {
		return mUsername;
	}
	
	public void setUsername(String username) {
		mUsername = username;
	}
	
	public void setDisplayName(String displayName){
		mDisplayname = displayName;
	}

	public String getDisplayName(){
		return mDisplayname;
	}

	private String getPassword() {
		return mPassword;
	}
	
	public void setPassword(String password) {
		mPassword = password;
	}
	
	public boolean isSignedIn() {
		// This is true until refreshAuthToken or signout marks the token invalid, including right
		// after construction, because the flag starts false.
		return !mAuthIsInvalid;
	}

	public void setMe(Me me) {
		this.me = me;
	}
	
	private void setMe(String displayname, String username) {
		log.info("setting username");
		this.me = new Me(displayname, username, null);
	}

	public Me getMe() {
		return me;
	}
}
