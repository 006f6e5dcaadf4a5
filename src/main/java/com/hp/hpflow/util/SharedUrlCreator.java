/*
 * Holds a scheme and a host, but encodeURL parses the raw string as it is with java.net.URL and
 * does not use them.
 */
package com.hp.hpflow.util;

import com.hp.hpflow.ALog;

import java.net.MalformedURLException;
import java.net.URL;

public class SharedUrlCreator {
	private static final ALog log = new ALog("sharedUrl", true);
	private final String scheme;
	private final String host;

	public SharedUrlCreator(String scheme, String host) {
		this.scheme = scheme;
		this.host = host;
	}

	public URL encodeURL(String rawURL) throws MalformedURLException {
		return new URL(rawURL);

	}

}
