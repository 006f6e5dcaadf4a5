/*
 * Gets an SSO token by sending the username and password as HTTP Basic credentials to the SSO
 * server and returning the X-SSO-Token response header. A 200 or 204 succeeds, a 401 raises
 * FlowUnAuthorizedException and any other code raises a plain Exception.
 */
package com.hp.hpflow.authenticator;

import com.hp.hpflow.AppContext;
import com.hp.hpflow.exceptions.FlowUnAuthorizedException;
import com.hp.hpflow.util.MyBase64;

import java.io.UnsupportedEncodingException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class StoreServer {
	
	/**
	 * Encodes the text as UTF-8 bytes and then Base64 through MyBase64; if the encoding is
	 * unsupported, the exception is swallowed and null is returned.
	 */
	private static String EncodeTo64(String text)		{
		byte[] data;
		String base64 = null;
		try {
			data = text.getBytes("UTF-8");
			byte[] bt64 =  MyBase64.encodeBase64(data);
			base64 = new String(bt64,"UTF-8");
		} catch (UnsupportedEncodingException e) {
		}	
		return base64;
	}
	
	private static String getTokenFromConnectionHeaders(String user, String pass) throws Exception {
		try {			
		
			final String urlString = AppContext.SSO_SERVER;
			
			// The Basic scheme requires the username and password joined by a single colon before
			// encoding.
			String base64 = EncodeTo64(user + ":" + pass);
			
			String basicAuthHeader = "Basic " + base64;		    

			URL url = new URL(urlString);
			HttpsURLConnection urlConn = (HttpsURLConnection) url.openConnection();
			
			// This is a three-minute limit on connecting only.
			urlConn.setConnectTimeout(180000);		                			
			
			urlConn.setRequestProperty("Accept", "x-auth-token/header");    						
			urlConn.setRequestProperty("Authorization", basicAuthHeader);
			urlConn.setRequestProperty("Version", "1");				
			
			urlConn.connect();
			int responseCode = urlConn.getResponseCode();
			
			switch(responseCode){
			case 200:
			case 204: // no content 
				// The header value is returned as is, so a success response without X-SSO-Token
				// yields null, which RiptideServer then sends as its token header.
				return  urlConn.getHeaderField("X-SSO-Token");
				
			case 401: // unauthorized
				String exceptionString = (String.valueOf(responseCode) + "-UnAuthorized");
				throw new FlowUnAuthorizedException(new Exception(exceptionString));
				// 400 bad request
			case 400:
			default:
				exceptionString = (String.valueOf(responseCode) + "- Error Response Code");
				throw new Exception(exceptionString);        		
			}
			
			}catch(Exception ex){
			   throw ex;
			}       
		
		}
	
	public static String token(String user, String pass) throws Exception {	
		return getTokenFromConnectionHeaders(user, pass);
	}
	
}
