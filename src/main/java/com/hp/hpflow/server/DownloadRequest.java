package com.hp.hpflow.server;

import android.os.SystemClock;

import com.hp.hpflow.interfaces.DownloadManagerCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

/**
 * Requests order by priority, lower number first, then by creation time, so equal priorities are
 * served in the order they were created.
 */
public abstract class DownloadRequest<ResponseType> implements Comparable<DownloadRequest<?>>  {
	/**
	 * Shared by all subclasses; atomic so concurrent constructors never get the same serial
	 * number.
	 */
	private static final AtomicInteger serialNumberCounter = new AtomicInteger(0);

	/**
	 * Lower values sort first in compareTo, so URGENT comes ahead of PRELOAD.
	 */
	public static final int PRIORITY_URGENT = 1;
	public static final int PRIORITY_HIGH = 2;
	public static final int PRIORITY_DEFAULT = 3;
	public static final int PRIORITY_SYNC = 4;
	public static final int PRIORITY_PRELOAD = 5;

	public final Integer serialNumber;
	public final String url;
	public final boolean isPost;
	public boolean isPut;
	public JSONObject jsonObject;
	public DownloadManagerCallback callback;
	/**
	 * Each key keeps every value added under it, in insertion order; repeated keys add values
	 * rather than replace them.
	 */
	private Map<String, List<String>> params;
	private final long timestamp;
	private int priority;
	private boolean allowGuestData;
	private boolean allowCompressedRequest;
	protected ResponseType responseData;

	/*
	 * @param url
	 * 			Relative or absolute path of the server link
	 * @param isPost
	 * 			A boolean variable holding the HTTP method
	 */
	public DownloadRequest(String url,boolean isPost) {
		this.serialNumber =  serialNumberCounter.getAndIncrement();
		this.url = url;
		this.params = new HashMap<String, List<String>>();
		this.isPost = isPost;
		// Uptime rather than wall-clock time, so changing the clock does not affect ordering. Used
		// only to break ties between equal priorities.
		this.timestamp = SystemClock.uptimeMillis();
		this.priority = PRIORITY_DEFAULT;
		this.allowGuestData = false;
		this.allowCompressedRequest = false;
	}

	public abstract void getResponseData(HttpResponse entity) throws Exception;

	public String toString() {
		return String.format("DownloadRequest: %1$s: %2$s: %3$s", url, getPrintableParams(), isPost ? "post" : "get");
	}


	/*
	 * @param url
	 * 			Relative or absolute path of the server link
	 */
	public DownloadRequest(String url) {
		// Without an explicit method the request is a POST.
		this(url, true);
	}

	@Override
	public int compareTo(DownloadRequest<?> other) {
		if (other == null)
			throw new NullPointerException();

		// Example: priorities 2 and 5 give -3, so the first request sorts ahead whatever the
		// timestamps.
		return (priority == other.priority) ?
				(int)(timestamp - other.timestamp) :
					(priority - other.priority);
	}

	public void addParameter(String key, String value) {
		String param;
		// A null value is stored as an empty string, so the key is still sent.
		if (value == null)
			param = "";
		else 
			param = value;

		// Appends to the existing list, so adding "id" 1 and then 2 yields id=[1, 2].
		if (params.containsKey(key)) {
			List<String> list = params.get(key);
			list.add(param);
			params.put(key, list);
		} else {
			// Copied into an ArrayList because Arrays.asList is fixed-size and later appends to it
			// would throw.
			params.put(key, new ArrayList<String>(Arrays.asList(param)));
		}
	}

	public void addParameter(String key, double value) {
		String param = Double.toString(value);

		if (params.containsKey(key)) {
			List<String> list = params.get(key);
			list.add(param);
			params.put(key, list);
		} else {
			params.put(key, new ArrayList<String>(Arrays.asList(param)));
		}
	}

	public void addParameter(String key, int value) {
		String param = Integer.toString(value);

		if (params.containsKey(key)) {
			List<String> list = params.get(key);
			list.add(param);
			params.put(key, list);
		} else {
			params.put(key, new ArrayList<String>(Arrays.asList(param)));
		}
	}

	public void addParameter(String key, boolean value) {
		String param = value ? "true" : "false";

		if (params.containsKey(key)) {
			List<String> list = params.get(key);
			list.add(param);
			params.put(key, list);
		} else {
			params.put(key, new ArrayList<String>(Arrays.asList(param)));
		}
	}

	/**
	 * Returns the live map, so changes made through it alter what is sent.
	 */
	public Map<String, List<String>> getParams() {
		return params;
	}

	public String getPrintableParams() {	
		boolean first = true;
		StringBuilder sb = new StringBuilder();

		for (Map.Entry<String, List<String>> e : getParams().entrySet()) {
			for (String str : e.getValue()) {
				if (first == false)
					sb.append("/");

				first = false;
				sb.append(String.format("%1s=%2s", e.getKey(), str));
			}
		}
		String printable = sb.toString();
		sb.setLength(0);
		sb.trimToSize();
		return printable;
	}

	/**
	 * Does nothing when no callback is set, for example after cancelCallback cleared it.
	 */
	public void doSuccessCallback() {
		if (callback != null) {
			callback.callCompleted(responseData);
		}	
	}

	public void doFailureCallback(int failureMessageId) {
		if (callback != null) {
			callback.callFailed(failureMessageId);
		}	
	}

	public void setCallback(DownloadManagerCallback downloadCallback) {
		callback = downloadCallback;
	}

	public void setPriority(int newPriority) {
		priority = newPriority;
	}

	/**
	 * Returns true if data request is to fetch data specific to the guest anyways
	 * 
	 * @return true if data request is to be executed on guest's tenant even when
	 *         logged in
	 */
	public boolean isGuestDataAllowedWhenLoggedIn() {
		return allowGuestData;
	}

	/**
	 * Use this to make sure that a data request gets to execute on guest tenant always
	 * 
	 * @param allow
	 */
	public void setGuestDataAllowedWhenLoggedIn(boolean allow) {
		allowGuestData = allow;
	}

	/**
	 * @return true if the request data may be sent compressed
	 */
	public boolean isCompressedRequestAllowed() {
		return allowCompressedRequest;
	}

	/**
	 * Sets whether the request data may be sent compressed
	 * 
	 * @param allow
	 */
	public void setCompressRequestData(boolean allow) {
		allowCompressedRequest = allow;
	}
}
