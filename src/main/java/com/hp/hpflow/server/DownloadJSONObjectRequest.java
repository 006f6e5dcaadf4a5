package com.hp.hpflow.server;

import com.hp.hpflow.ALog;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

/**
 * Downloads a URL in JSONObject form; this version of DownloadRequest encapsulates the idea of an ordinary HTTP
 * request, that is, we are downloading a generic URL's response and keeping it in memory.
 */
public class DownloadJSONObjectRequest extends DownloadRequest<JSONObject> {
	private final ALog log = new ALog("ServerCalls", false);

	public DownloadJSONObjectRequest(String urlStr, boolean isPost) {
		super(urlStr, isPost);
	}

	public DownloadJSONObjectRequest(String urlStr, boolean isPost, boolean isPut) {
		super(urlStr, isPost);
		this.isPut = isPut;
	}

	/**
	 * The whole body is read as text, and a body that is not a JSON object throws out of this
	 * method.
	 */
	@Override
	public void getResponseData(HttpResponse response) throws Exception {
		InputStream is = DataUtils.getInputStreamFromResponse(response);
		String unparsedJSON = DataUtils.getHttpInputString(is);
		responseData = new JSONObject(unparsedJSON);
	}
}
