/*
 * Exchanges an SSO token for the user's profile. token sends a request to the CMS server's
 * /users/me path with the client id and SSO token headers. On 200 or 204 with an X-Auth-Token
 * header, it builds a Me from the JSON name and email plus that header. A 401 raises
 * FlowUnAuthorizedException and any other code raises a plain Exception.
 */
package com.hp.hpflow.authenticator;

import com.hp.hpflow.AppContext;
import com.hp.hpflow.exceptions.FlowUnAuthorizedException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class RiptideServer {
	public static final String nameJSONKey = "name";
	public static final String emailJSONKey = "email";	
	
	/**
	 * Returns null when the key is absent or its value cannot be read as a string; the
	 * JSONException is swallowed.
	 */
	private static String getStringFromJSONGivenKey(final JSONObject jo,
			final String key) {
		try {
			if (jo.has(key))
				return jo.getString(key);
		} catch (JSONException ex) {
		}
		return null;
	}

	private static String getNameFromJSON(final JSONObject jo) {
		return getStringFromJSONGivenKey(jo, nameJSONKey);
	}

	private static String getEmailFromJSON(final JSONObject jo) {
		return getStringFromJSONGivenKey(jo, emailJSONKey);
	}
	
	public static Me token(String ssoToken) throws Exception {
		String urlString = AppContext.CMS_SERVER + "/users/me";
		Me me = null;		
		
		try	{				
			URL url = new URL(urlString);
			HttpsURLConnection urlConn = (HttpsURLConnection)url.openConnection();
			
			// 180000 ms is a three-minute limit on connecting only.
			urlConn.setConnectTimeout(180000);			
			
			urlConn.setRequestProperty("Accept", "application/json");
			urlConn.setRequestProperty("X-Client-Id", AppContext.X_CLIENT_ID);
			urlConn.setRequestProperty("X-SSO-Token", ssoToken);			
			
    		urlConn.connect();
    		int responseCode = urlConn.getResponseCode();					
    		
    		switch(responseCode){
    		// ok
    		case 200:
    		case 204: // no content    		
    			// The token header is required even on success; if it is missing, the result is an
    			// exception such as "200- No X-Auth-Token".
    			String authCookie = urlConn.getHeaderField("X-Auth-Token");
    			if (authCookie != null){
        	    	String unparsedJSONData = getHttpInputString(urlConn.getInputStream());
        	    	// a 204 carries no body: no name or e-mail, still a success
        	    	JSONObject jobj = new JSONObject(unparsedJSONData.length() == 0 ? "{}" : unparsedJSONData);
        	    	String userLoggedInAs = getNameFromJSON(jobj);
        	    	me = new Me(userLoggedInAs, getEmailFromJSON(jobj), authCookie);    	    	    			
    			} else {
    				throw new Exception(String.valueOf(responseCode) + "- No X-Auth-Token");
    			}
        	    
        	    break;
        	case 401: // unauthorized
        		String exceptionString = (String.valueOf(responseCode) + "-UnAuthorized");
        		// The 401 case is wrapped in its own exception type so callers can tell rejected
        		// credentials apart from other failures.
        		throw new FlowUnAuthorizedException(new Exception(exceptionString));
        	// 400 bad request
        	case 400:	    	
    		default:
        		// A 400 falls through to here together with every other unlisted code; for
        		// example, 500 produces "500- Error Response Code".
        		exceptionString = (String.valueOf(responseCode) + "- Error Response Code");
        		throw new Exception(exceptionString);        		
    		}
    		
	    } catch(Exception ex) {
	    	throw ex;
	    }
    	return me;
	}

	public static String getHttpInputString(InputStream is) {
		
    	InputStreamReader reader = new InputStreamReader(is);
    	StringBuilder sb = new StringBuilder();
    	
    	try {
			
    		// Reads 4096-char chunks until read returns -1, decoding with InputStreamReader's
    		// default charset.
    		char[] buffer = new char[4096];
    		int cur;
    		
    		while ((cur = reader.read(buffer)) != -1) {
    			sb.append(buffer, 0, cur);
    		    
    		}
    	} catch (IOException e) {
			// An IOException is printed and whatever text was read so far is returned.
			e.printStackTrace();
    	} finally {
    		try {
				// Closing the reader also closes the underlying response stream.
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	
    	return sb.toString();
    }
	
}
