/*
 * A request whose result type is String, but whose response handler reads nothing, so responseData
 * stays null and any success callback receives null.
 */
package com.hp.hpflow.server;

import org.apache.http.HttpResponse;

public class DownloadSessionCookieRequest extends DownloadRequest<String> {

	public DownloadSessionCookieRequest(String url) {
		super(url);
	}

	/**
	 * The two URL parts are joined as they are, with no separator added, and like the one-argument
	 * form this sends a POST.
	 */
	public DownloadSessionCookieRequest(String firstPartOfUrl, String secondPartOfUrl) {
		super(firstPartOfUrl + secondPartOfUrl);
	}
	
	public DownloadSessionCookieRequest(String url,boolean isPost) {
		super(url, isPost);
	}

	public DownloadSessionCookieRequest(String firstPartOfUrl, String secondPartOfUrl, boolean isPost) {
		super(firstPartOfUrl + secondPartOfUrl, isPost);
	}

	@Override
	public void getResponseData(HttpResponse entity) throws Exception {
		
	}
}
