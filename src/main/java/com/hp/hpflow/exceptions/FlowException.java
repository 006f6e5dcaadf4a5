/*
 * Wraps a caught exception and maps its type to an Android string resource id, so the UI can show
 * a network, server, unauthorized or internal error message for it.
 */
package com.hp.hpflow.exceptions;

import com.hp.hpflow.R;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import org.apache.http.HttpException;
import org.apache.http.conn.ConnectTimeoutException;

public class FlowException extends Exception {
	private static final long serialVersionUID = 9167879699428669497L;

	private Exception mException = null;

	public FlowException(Exception exception) {
		mException = exception;
	}

	public Exception getException() {
		return mException;
	}

	public int getLogMessage() {

		int msg = R.string.flow_network_error;

		if (mException != null) {

			// Order matters: these socket, timeout, URL, host and SSL types are all IOException
			// subclasses, so they are tested before the general IOException branch below to get
			// the network message.
			if (mException instanceof SocketException
					|| mException instanceof SocketTimeoutException
					|| mException instanceof ConnectTimeoutException
					|| mException instanceof MalformedURLException
					|| mException instanceof UnknownHostException
					|| mException instanceof SSLException) {

				msg = R.string.flow_network_error; // Network error
			} else if (mException instanceof HttpException) {

				msg = R.string.flow_application_error; // server error
			} else if (mException instanceof IOException) {

				// Any other IOException, for example a FileNotFoundException, lands here and gets
				// the unauthorized message.
				msg = R.string.flow_application_error_unauthorized; // authorization
																// or other
																// error
			} else if (mException instanceof FlowUnAuthorizedException) {

				msg = R.string.flow_application_error_unauthorized;
			} else if (mException instanceof FlowInternalErrorException) {

				msg = R.string.flow_application_error_internal; // internal
																// error
			} else
				msg = R.string.flow_application_error_internal; // internal
																// error

		} else {
			// A FlowException built with a null cause reports the internal error message.
			msg = R.string.flow_application_error_internal;
		}

		return (msg);
	}
}
