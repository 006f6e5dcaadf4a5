package com.hp.hpflow.interfaces;

import com.hp.hpflow.authenticator.Me;

/**
 * Listener interface for reporting the result of an authentication attempt.
 * 
 */
public interface OnAuthenticationResultListener {

	/**
	 * 
	 * @param result
	 *            is <code>true</code> if the operation was successful or
	 *            <code>false</code> otherwise.
	 * @param me
	 *            the authenticated user
	 * @param fragmentId
	 *            id of the fragment that requested the authentication
	 */
	public void onAuthenticationResult(boolean result, Me me, int fragmentId);

}
