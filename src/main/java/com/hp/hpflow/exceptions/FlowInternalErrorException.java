/*
 * Internal failure that carries either a wrapped cause, or a server and response code; the
 * wrapping constructor leaves the code 0 and the server null.
 */
package com.hp.hpflow.exceptions;

public class FlowInternalErrorException extends Exception {

	private static final long serialVersionUID = 3427330772279698393L;

	private int mResponseCode;
	private String mServer;

	public FlowInternalErrorException(Exception ex) {
		super(ex);
	}

	public FlowInternalErrorException(String server, int responseCode) {
		mResponseCode = responseCode;
		mServer = server;
	}

	public int getResponseCode() {
		return mResponseCode;
	}

	public String getServer() {
		return mServer;
	}

}
