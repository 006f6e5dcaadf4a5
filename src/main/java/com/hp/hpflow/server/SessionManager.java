/*
 * submitDownloadJob wraps each request in a DownloadSessionRequest, which registers itself in
 * requestMap under its job id, then starts a DownloadManagerTask with the shared retry handler and
 * records the task in requestTasks. On a redirect, a new wrapper with the same id replaces the map
 * entry. callCompleted and callFailed clear both entries and then pass the outcome to the
 * request's callback. Status-code retry decisions from the retry handler and from
 * checkRetryRequired both go through checkHttpRetryStatus, which may renew the auth token.
 */
package com.hp.hpflow.server;

import android.os.AsyncTask;

import com.hp.hpflow.ALog;
import com.hp.hpflow.AppContext;
import com.hp.hpflow.authenticator.AuthenticationManager;

import java.io.IOException;
import java.net.HttpRetryException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.protocol.HttpContext;

/**
 * Runs download jobs as async tasks and handles retries, redirects and
 * renewal of the auth token. Job results are routed back to the request callbacks.
 */
public class SessionManager {
	/**
	 * Both the retry handler and checkHttpRetryStatus retry only while the count is below this
	 * value.
	 */
	public static final int DOWNLOAD_RETRY_COUNT = 3;
	static final ALog log = new ALog("sess", false);
	/**
	 * getRedirectRequest follows a redirect only while numRetries is at most this value,
	 * inclusive.
	 */
	static final int MAX_NUM_REDIRECTS = 5;
	/**
	 * Set once when the class loads; used to tell whether a 401 or 403 came from this server.
	 */
	static String serverURL = AppContext.CMS_SERVER;

	/**
	 * Holds the current wrapper for each job id; a redirect overwrites it with the wrapper for the
	 * new URL.
	 */
	final Map<Integer, DownloadSessionRequest> requestMap =
			new ConcurrentHashMap<Integer, DownloadSessionRequest>();
	/**
	 * Holds the running task for each job id, so that cancelDownloadJob can find it.
	 */
	final Map<Integer, AsyncTask<?, ?, ?>> requestTasks =
			new ConcurrentHashMap<Integer, AsyncTask<?, ?, ?>>();

	/**
	 * Below the limit, HTTP status errors are judged by URI; no response and connect timeouts
	 * retry; unknown host, socket and HttpRetryException failures do not; any other IOException
	 * retries.
	 */
	private final HttpRequestRetryHandler downloadRetryHandler = new HttpRequestRetryHandler() {
		@Override
		public boolean retryRequest(IOException exception, int retryCount,
				HttpContext context) {
			boolean retry = false;
			if (retryCount < DOWNLOAD_RETRY_COUNT) {
				if (exception instanceof HttpResponseException) {
					if (context != null) {
						// HttpClient stores the outgoing request under "http.request"; its URI
						// decides whether the token is renewed.
						HttpRequest request = (HttpRequest) context.getAttribute("http.request");
						String uri = request.getRequestLine().getUri();
						retry = checkHttpRetryStatus((HttpResponseException)exception, retryCount, uri);
					}
				} else if ((exception instanceof NoHttpResponseException) ||
						(exception instanceof ConnectTimeoutException)) {
					retry = true;
				} else if (!(exception instanceof UnknownHostException) &&
						!(exception instanceof SocketException) &&
						!(exception instanceof HttpRetryException)) {
					retry = true;
				}
			}
			return retry;
		}
	};

	/**
	 * Creating the wrapper puts it in requestMap before the task starts. Submitting an id again
	 * replaces both map entries for it.
	 */
	public void submitDownloadJob(int id, DownloadRequest<?> request) {
		DownloadSessionRequest sessionRequest = new DownloadSessionRequest(request, id);
		AsyncTask<?, ?, ?> t = new DownloadManagerTask(downloadRetryHandler).execute(sessionRequest);
		requestTasks.put(id, t);
	}

	/**
	 * cancel(true) may interrupt the running task. Only the task entry is removed; requestMap and
	 * the request's callback are left as they are. An unknown id does nothing.
	 */
	public void cancelDownloadJob(Integer jobId) {
		AsyncTask<?,?,?> requestTask = requestTasks.get(jobId);
		if (requestTask != null) {
			requestTask.cancel(true);
			requestTasks.remove(jobId);
		}
	}

	/**
	 * Examples: 401 for "/jobs" refreshes the token and retries; 401 for another host does not
	 * retry; 404 retries because it is not excluded; 503 does not retry.
	 */
	private boolean checkHttpRetryStatus(HttpResponseException e, int retryCount, String uri) {
		boolean retry = false;
		if (retryCount < DOWNLOAD_RETRY_COUNT) {
			int rc = e.getStatusCode();
			if (rc == HttpStatus.SC_UNAUTHORIZED || rc == HttpStatus.SC_FORBIDDEN) {
				// Only renew the token for requests to our own server
				if (uri.startsWith(serverURL) || uri.startsWith("/")) {
					AuthenticationManager.getAuthenticationManager().refreshAuthToken();
					retry = true;
				}
			} else if (rc != HttpStatus.SC_INTERNAL_SERVER_ERROR &&
					rc != HttpStatus.SC_NOT_IMPLEMENTED &&
					rc != HttpStatus.SC_BAD_GATEWAY &&
					rc != HttpStatus.SC_SERVICE_UNAVAILABLE &&
					rc != HttpStatus.SC_GATEWAY_TIMEOUT &&
					rc != HttpStatus.SC_HTTP_VERSION_NOT_SUPPORTED &&
					rc != HttpStatus.SC_CONFLICT &&
					rc != HttpStatus.SC_BAD_REQUEST) {
				retry = true;
			}
		}
		return retry;
	}

	/**
	 * Wraps a download request together with its job id and the URL it is sent to.
	 */
	public class DownloadSessionRequest implements Comparable<DownloadSessionRequest> {
		private final DownloadRequest<?> dataRequest;
		private final int jobId;
		/**
		 * The URL actually sent: it starts as the request's url and becomes the Location value
		 * after a redirect.
		 */
		private final String finalURL;

		private DownloadSessionRequest(DownloadRequest<?> dataRequest, int id) {
			this(dataRequest, false, id);
		}

		/**
		 * Registers itself under the id, replacing any earlier wrapper for that id.
		 */
		private DownloadSessionRequest(DownloadRequest<?> dataRequest, boolean isUpload, int id) {
			this.dataRequest = dataRequest;
			this.finalURL = dataRequest.url;
			this.jobId = id;
			requestMap.put(jobId, this);
		}

		/**
		 * Keeps the request and job id but targets newUrl, and overwrites the map entry so later
		 * lookups see the redirected wrapper.
		 */
		private DownloadSessionRequest(DownloadSessionRequest request, String newUrl) {
			this.dataRequest = request.dataRequest;
			this.jobId = request.jobId;
			this.finalURL = newUrl;
			requestMap.put(jobId, this);
		}

		/**
		 * The entries are removed before the callback, so a callback that resubmits the same id
		 * keeps its new entries.
		 */
		public void callCompleted() {
			requestMap.remove(jobId);
			requestTasks.remove(jobId);
			dataRequest.doSuccessCallback();
		}

		public void callFailed(int failureMessageId) {
			requestMap.remove(jobId);
			requestTasks.remove(jobId);
			log.info("Job %1$s failed.", finalURL);
			dataRequest.doFailureCallback(failureMessageId);
		}

		/**
		 * doSuccessCallback and doFailureCallback then do nothing; the download itself goes on.
		 */
		public void cancelCallback() {
			dataRequest.setCallback(null);
		}

		/**
		 * For example, finalURL "/jobs" becomes CMS_SERVER + "/jobs", while an absolute URL is
		 * used unchanged.
		 */
		public HttpUriRequest getHTTPRequest() {
			boolean isRelativePath = checkRelativePath();
			String url = isRelativePath ? AppContext.CMS_SERVER + finalURL : finalURL;
			return DataUtils.getHttpRequest(url, dataRequest.getParams(),
					dataRequest.isPost, false, dataRequest);
		}

		/**
		 * finalURL must not be empty, because charAt(0) throws on an empty string.
		 */
		private boolean checkRelativePath() {
			return finalURL.charAt(0) == '/';
		}

		/**
		 * Returns null when there is no Location header, when numRetries exceeds
		 * MAX_NUM_REDIRECTS, or when the code is not 301, 302, 303 or 307. A Location starting
		 * with "/" is later prefixed by getHTTPRequest.
		 */
		public DownloadSessionRequest getRedirectRequest(HttpResponse response, int numRetries) {
			int redirectCode = response.getStatusLine().getStatusCode();
			Header locationHeader = response.getFirstHeader("location");
			DownloadSessionRequest redirectRequest = null;
			if (locationHeader != null && numRetries <= MAX_NUM_REDIRECTS) {
				if (redirectCode == HttpStatus.SC_MOVED_PERMANENTLY || 
						redirectCode == HttpStatus.SC_MOVED_TEMPORARILY ||
						redirectCode == HttpStatus.SC_SEE_OTHER ||
						redirectCode == HttpStatus.SC_TEMPORARY_REDIRECT) {
					String newUrl = locationHeader.getValue();
					try {
						if (response.getEntity() != null) {
							// Reading the body to its end releases the connection before the
							// redirected request is made.
							response.getEntity().consumeContent();
						}
					} catch (IOException ex) {
						log.error("IOException closing entity", ex);
					}
					log.info("Redirecting %1s to %2s", finalURL, newUrl);
					redirectRequest = new DownloadSessionRequest(this, newUrl);
				}
			}
			return redirectRequest;
		}

		/**
		 * 200 and 201 return false. For any other code the body is consumed, and the method either
		 * returns true if checkHttpRetryStatus allows a retry or throws the exception; for
		 * example, 500 throws, while 404 with numAttempts 1 returns true.
		 */
		public boolean checkRetryRequired(int numAttempts, HttpResponse response) throws HttpResponseException {
			boolean retry = false;
			int rc = response.getStatusLine().getStatusCode();
			if ((rc != HttpStatus.SC_OK) && (rc != HttpStatus.SC_CREATED)) {
				log.error("Error occured for %1$s. Unexpected HTTP response: " + rc, finalURL);
				HttpResponseException e = new HttpResponseException(rc, "Unexpected HTTP response for " + finalURL);
				try {
					if (response.getEntity() != null) {
						response.getEntity().consumeContent();
					}
				} catch (IOException ex) {
					log.error("IOException closing entity", ex);
				}
				if (!checkHttpRetryStatus(e, numAttempts, finalURL)) {
					throw e;
				} else {
					retry = true;
				}
			}
			return retry;
		}

		public void getResponseData(HttpResponse response) throws Exception {
			dataRequest.getResponseData(response);
		}

		public void getResponseAuthTokenIfAny(HttpResponse response) {
			// A token that the server renews is saved, so that later requests use it.
			String renewedAuthToken = DataUtils.getAuthTokenFromResponse(response);
			if (renewedAuthToken != null) {
				AuthenticationManager.getAuthenticationManager().setAuthToken(renewedAuthToken);
			}
		}

		public DownloadRequest<?> getDataRequest() {
			return dataRequest;
		}

		/**
		 * Orders by the request's priority and then by creation time, lower values first.
		 */
		@Override
		public int compareTo(DownloadSessionRequest another) {
			return dataRequest.compareTo(another.dataRequest);
		}
	}
}
