package com.hp.hpflow.server;

import android.os.AsyncTask;

import com.hp.hpflow.ALog;
import com.hp.hpflow.AppContext;
import com.hp.hpflow.R;
import com.hp.hpflow.authenticator.AuthenticationManager;
import com.hp.hpflow.server.SessionManager.DownloadSessionRequest;

import java.io.IOException;

import javax.net.ssl.SSLProtocolException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * The DownloadManagerTask handles all the HTTP networking. Each task is given a single request to execute on. If auto
 * retries are required, multiple executions of the request object are made.
 */
public class DownloadManagerTask extends AsyncTask<DownloadSessionRequest, Void, Void> {

	private final static ALog log = new ALog("downloadTask", false);

	/**
	 * 60000 ms, used for both the connect timeout and the socket read timeout.
	 */
	private final static int CONNECTION_TIMEOUT = 1 * 60 * 1000; 										// 1
																											// min

	public DownloadManagerTask(HttpRequestRetryHandler httpRetryHandler) {
		HttpParams my_httpParams = new BasicHttpParams();

		HttpConnectionParams.setConnectionTimeout(my_httpParams, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(my_httpParams, CONNECTION_TIMEOUT);

		// Each manager task is going to have its own HTTP client so that connection pools can be maintained for parallel
		// downloads.
		httpClient = new DefaultHttpClient(my_httpParams);
		httpClient.setHttpRequestRetryHandler(httpRetryHandler);
		httpClient.addRequestInterceptor(requestInterceptor);

	}

	/**
	 * Runs on every execute, including retries and redirects, so the auth token is read fresh on
	 * each attempt and setHeader replaces any earlier value.
	 */
	final private static HttpRequestInterceptor requestInterceptor = new HttpRequestInterceptor() {

		public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {

			request.setHeader("Accept", "application/json");
			request.setHeader("X-Client-Id", AppContext.X_CLIENT_ID);
			request.setHeader("X-Client-Version", AppContext.getAppContext().getAppVersion());

			String authToken = AuthenticationManager.getAuthenticationManager().GetAuthToken();
			request.setHeader("X-Auth-Token", authToken);
		}
	};

	/**
	 * Important to note that our DownloadRequest objects are NOT thread safe. They just have all the state for this
	 * request and are reset before the beginning of each execution attempt.
	 */
	DownloadSessionRequest currentRequest;

	/**
	 * Yet another important note: Some of these HTTP objects are connection type objects. We need to make sure that the
	 * response entity's content gets consumed until it returns end of stream. Otherwise, the thread-pools used by
	 * httpclient can be leaked.
	 */
	HttpResponse response = null;
	/**
	 * Held in a field so that onCancelled can abort a request that is still blocking in execute.
	 */
	HttpUriRequest httpReq = null;
	private final DefaultHttpClient httpClient;

	@Override
	protected Void doInBackground(DownloadSessionRequest... params) {
		// Only the first request passed to execute is used.
		currentRequest = params[0];
		if (isCancelled()) {
			return null;
		}

		try {
			boolean needsRetry;
			int failureCount = 0, numRedirects = 0;

			do {

				if (isCancelled()) {
					return null;
				}

				httpReq = currentRequest.getHTTPRequest();
				response = httpClient.execute(httpReq);

				if (isCancelled()) {
					return null;
				}

				// we check if we should be redirected, if yes, lets start with that as our current request. We use subsequent
				// cases only if we don't redirect.
				DownloadSessionRequest redirectRequest = currentRequest.getRedirectRequest(response, ++numRedirects);

				if (isCancelled()) {
					return null;
				}

				if (null != redirectRequest) {

					currentRequest = (redirectRequest);
					// when we redirect, retries start all over, ie failurecount starts with 0
					failureCount = 0;
					needsRetry = true;
				} else {
					if (isCancelled()) {
						return null;
					}
					// failureCount includes the current attempt, so the first check passes 1.
					needsRetry = currentRequest.checkRetryRequired(++failureCount, response);
				}
				if (isCancelled()) {
					return null;
				}
				// if we know we need to retry, we don't need to process response data and auth tokens. Retry first.
				if (!needsRetry) {
					try {
						if (isCancelled()) {
							return null;
						}
						// Read data from response once
						currentRequest.getResponseData(response);
						if (isCancelled()) {
							return null;
						}
						currentRequest.getResponseAuthTokenIfAny(response);
						if (isCancelled()) {
							return null;
						}

					} catch (SSLProtocolException e) {
						// Log and retry unless more than 3 attempts have already failed.
						if (failureCount > 3) {
							throw e;
						}
						log.warn("SSLProtocolException thrown for DownloadRequest " + currentRequest.getDataRequest().serialNumber + ", now retrying: ", e);
						needsRetry = true;
					}
				}
			} while (needsRetry);
		} catch (Exception ex) {
			ex.printStackTrace();
			currentRequest.callFailed(R.string.flow_downloadmgr_networkError);
		} finally {
			if (response != null && response.getEntity() != null) {
				// Consume the content fully so the connection can be released.
				try {
					response.getEntity().consumeContent();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// this forcibly shuts down connection threads.
		httpClient.getConnectionManager().shutdown();
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see android.os.AsyncTask#onCancelled()
	 */
	@Override
	protected void onCancelled() {
		if (httpReq != null) {
			// Aborting makes the blocked execute call fail, which ends doInBackground.
			httpReq.abort();
		}
		if (currentRequest != null) {
			// Once the task is cancelled, AsyncTask calls this instead of onPostExecute, so
			// callCompleted does not run.
			currentRequest.callFailed(R.string.flow_downloadmgr_cancelled);
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		// Inform the current request that the download has completed.
		if (currentRequest != null) {
			// This also runs after callFailed, because doInBackground catches its exceptions and
			// returns normally.
			currentRequest.callCompleted();
		}
	}

}
