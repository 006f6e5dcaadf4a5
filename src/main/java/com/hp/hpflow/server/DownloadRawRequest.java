package com.hp.hpflow.server;

import java.io.InputStream;

import org.apache.http.HttpResponse;

/**
 * Downloads a URL's raw response and saves it as a file in the public downloads directory.
 */
public class DownloadRawRequest extends DownloadRequest<byte[]> {

	private String mFileName = null;

	public DownloadRawRequest(String urlStr) {
		super(urlStr);
	}

	public DownloadRawRequest(String urlStr, String fileName, boolean isPost) {
		super(urlStr, isPost);
		mFileName = fileName;
	}

	public DownloadRawRequest(String urlStr, boolean isPost) {
		super(urlStr, isPost);
	}

	/**
	 * The body is streamed straight into a file named mFileName in Downloads, and responseData is
	 * not assigned here.
	 */
	@Override
	public void getResponseData(HttpResponse response) throws Exception {
		InputStream is = DataUtils.getInputStreamFromResponse(response);
		DataUtils.downloadBytesToSD(is, mFileName);
	}
}
