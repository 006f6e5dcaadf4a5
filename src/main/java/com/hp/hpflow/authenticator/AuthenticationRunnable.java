/*
 * Runs the two-step login off the caller's thread. It exchanges the username and password for an
 * SSO token, exchanges that token for a Me that carries the auth token, and posts the outcome to
 * the listener on the handler's thread.
 */
package com.hp.hpflow.authenticator;

import android.os.Handler;

import com.hp.hpflow.R;
import com.hp.hpflow.exceptions.FlowException;
import com.hp.hpflow.interfaces.OnAuthenticationResultListener;

/**
 * Handles logging in - both SSO and Server logins are done on a separate thread.
 */
public class AuthenticationRunnable implements Runnable {
	private final String mUser;
	private final String mPass;
	private OnAuthenticationResultListener mListener;
	private Handler mHandler;
	
	public AuthenticationRunnable(String username, String password){		
			// A null username throws NullPointerException here, in the constructor.
			mUser = username.trim(); // remove whitespace at the front or end of the user
			mPass = password;			
			mListener = null;		
	}
	
	public void setOnAuthenticationResultListener(OnAuthenticationResultListener listener, Handler handler) {
		mListener = listener;
		mHandler = handler;
	}
	
	@Override
	public void run() {		
		Me me = null;
		try {			
			final String ssoToken = StoreServer.token(mUser, mPass);			
			me = RiptideServer.token(ssoToken);	
			// On success, the error argument carries the flow_common_ok string resource id.
			postResult(true, me, R.string.flow_common_ok);
		} catch (Exception ex) {
			// me is still null on any failure, because it is assigned only after both server calls
			// succeed; the int code comes from FlowException's log message.
			postResult(false, me, new FlowException(ex).getLogMessage());			
		} 
	}
	
	private void postResult(final boolean success, final Me me, final int error) {
		// If no listener and handler were set, the result is silently dropped.
		if (mHandler != null && mListener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mListener.onAuthenticationResult(success, me, error);
				}
			});				
		}
	}		
}
