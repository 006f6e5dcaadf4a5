/*
 * Holds a user's name, e-mail and auth token; the setters are private, so the values are fixed
 * once the constructor has run and can only be read afterwards.
 */
package com.hp.hpflow.authenticator;

public class Me {

	private String mName;
	private String mEmail;
	private String mAuthToken;

	public String getName() {
		return mName;
	}
	
	private void setName(String name) {
		mName = name;
	}
	
	public String getEmail() {
		return mEmail;
	}
	
	private void setEmail(String email) {
		mEmail = email;
	}
	
	public String getAuthToken() {
		return mAuthToken;
	}
	
	private void setAuthToken(String cookie) {
		mAuthToken = cookie;
	}
	
	public Me(String name, String email, String cookie) {
		setName(name);
		setEmail(email);
		setAuthToken(cookie);
	}
}
