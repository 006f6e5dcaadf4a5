/*
 * Sends document requests to a server over HTTP and moves files to and from it. A single Apache
 * HttpClient per instance handles JSON PUTs that mark a document in use or rename it, a DELETE, a
 * tag lookup, a multipart upload with percent progress, publishing for a share link, and streamed
 * downloads either to a given file or to a temp folder on external storage. A static interceptor
 * stamps every request with the JSON Accept header, the client id and the current auth token. The
 * listener and job id passed to the setters are instance state that transfers read while they run,
 * so they must be set on the same instance before a transfer starts. Most failures come back as
 * false, an empty string or null instead of an exception.
 */
package com.hp.hpflow.transfer;

import android.os.AsyncTask;
import android.os.Environment;

import com.hp.hpflow.AppContext;
import com.hp.hpflow.authenticator.AuthenticationManager;
import com.hp.hpflow.interfaces.OnDatatransferProgressListener;
import com.hp.hpflow.server.DataUtils;
import com.hp.hpflow.util.CustomMultiPartEntity;
import com.hp.hpflow.util.ImageUpload;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.AbstractContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

public class FileWebdavClient {

	/**
	 * Overwritten on every getFileWebDavClient call and never read back.
	 */
	private static FileWebdavClient fileWebDavClient = null;
	/**
	 * The token is fetched at send time for each request, so a refreshed token is used without
	 * rebuilding the client.
	 */
	private static final HttpRequestInterceptor requestInterceptor = new HttpRequestInterceptor() {

		public void process(final HttpRequest request, final HttpContext context)
				throws HttpException, java.io.IOException {
			request.setHeader("Accept", "application/json");
			request.setHeader("X-Client-Id", AppContext.X_CLIENT_ID);
			request.setHeader("X-Auth-Token", AuthenticationManager
					.getAuthenticationManager().GetAuthToken());
		}
	};

	private OnDatatransferProgressListener mDataTransferListener;
	private DefaultHttpClient httpClient = null;
	private int mJobId;

	/**
	 * Both limits are 30 seconds: one for opening the connection and one for each socket read, so
	 * a server that stops sending for 30 seconds fails the request.
	 */
	private FileWebdavClient() {

		HttpParams my_httpParams = new BasicHttpParams();

		HttpConnectionParams.setConnectionTimeout(my_httpParams, 30000);
		HttpConnectionParams.setSoTimeout(my_httpParams, 30000);

		this.httpClient = new DefaultHttpClient(my_httpParams);
		httpClient.addRequestInterceptor(requestInterceptor);
	}

	/**
	 * Each call builds a new instance, so a listener set on one instance is not seen by the next.
	 * Callers must keep the reference they receive.
	 */
	public static FileWebdavClient getFileWebDavClient() {

		fileWebDavClient = new FileWebdavClient();
		return fileWebDavClient;
	}

	/**
	 * Updates inUse of a document.
	 * 
	 * @param documentId
	 * @param inUse
	 *            Whether the document is in use or not.
	 * @return True if the PUT was executed successfully
	 */
	public boolean setInUse(String documentId, boolean inUse) {
		boolean result = false;

		HttpPut request = new HttpPut(AppContext.CMS_SERVER + "/documents/"
				+ documentId);
		request.setHeader("Content-Type", "application/json");

		try {
			JSONObject jsonObject = new JSONObject().put("inUse", inUse);

			ByteArrayEntity entity = new ByteArrayEntity(
					getJSONAsBytes(jsonObject));

			request.setEntity(entity);

			HttpResponse response = httpClient.execute(request);

			int status = response.getStatusLine().getStatusCode();
			// Only 200, 201 and 204 count as success. Any other status, or any JSON, encoding or
			// network exception, leaves the result false.
			if (status == 200 || status == 201 || status == 204) {
				result = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * @param documentId
	 * @return It deletes a document from server
	 */
	public boolean deleteFile(String documentId) {
		// Succeeds only on 200, 201 or 204. Every exception is printed and turned into false.
		boolean result = false;

		HttpDelete request = new HttpDelete(AppContext.CMS_SERVER
				+ "/documents/" + documentId);
		try {
			HttpResponse response = httpClient.execute(request);

			int status = response.getStatusLine().getStatusCode();
			if (status == 200 || status == 201 || status == 204) {
				result = true;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return result;
	}

	/**
	 * @param documentId
	 * @param newDocumentName
	 * @return It renames document from server
	 */
	public boolean renameFile(String documentId, String newDocumentName) {
		boolean result = false;

		HttpPut request = new HttpPut(AppContext.CMS_SERVER + "/documents/"
				+ documentId);
		request.setHeader("Content-Type", "application/json");

		try {
			// The body is {"name": newDocumentName}. JSONObject escapes any quotes in the name.
			JSONObject jsonObject = new JSONObject().put("name",
					newDocumentName);

			ByteArrayEntity entity = new ByteArrayEntity(
					getJSONAsBytes(jsonObject));

			request.setEntity(entity);

			HttpResponse response = httpClient.execute(request);

			int status = response.getStatusLine().getStatusCode();
			if (status == 200 || status == 201 || status == 204) {
				result = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	private static byte[] getJSONAsBytes(JSONObject jsonobject)
			throws UnsupportedEncodingException {
		// The bytes are UTF-8, so non-ASCII names survive inside the byte entity.
		return jsonobject.toString().getBytes("UTF-8");
	}

	public String getGlobalTags(String text)  {
		// Stays empty on any failure. BasicResponseHandler throws for statuses of 300 and above,
		// and the catch blocks below swallow that, so only a 2xx body is returned.
		String result = "";

		// Trims the text and percent-encodes it for the query string, each space as '+'. " red car "
		// becomes "red+car".
		String newText = DataUtils.encodeURIComponent(text.trim()).replace("%20", "+");
		HttpGet request = new HttpGet(AppContext.CMS_SERVER
				+ AppContext.API_DOCUMENT_TAGS + newText);

		try {
			
			ResponseHandler<String> rHandler = new BasicResponseHandler();
			result = httpClient.execute(request, rHandler);
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		

		return result;
	}

	public void putFile(String localFile, String folderPath, String mime_type,String name,String tags)
			throws Exception {

		// The document is posted under the folder path. Unlike the other methods, errors from
		// execute propagate to the caller.
		HttpPost request = new HttpPost(AppContext.CMS_SERVER + "/documents/"
				+ folderPath);
		request.setHeader("X-OCR", "lang=en;score=true");
		
		
		File f = new File(localFile);
		// Progress is reported under the given name, or under the local file's name when name is
		// null.
		UploadProgressListener upl = new UploadProgressListener(
				name != null ? name : f.getName());

		// Create MultipartEntity
		CustomMultiPartEntity multipart = new CustomMultiPartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE, upl);
		multipart.listener = upl;

		// Put data as parts
		writeFilesAsParts(localFile, multipart, name);
		
		// A tag part that fails to build is dropped, and the upload continues without it.
		if (tags != null) {
			try {
			writeTagsAsParts(multipart,tags);
			}catch(Exception e) {
				//Do nothing
			}
		}
	
		// The total is read only after every part is added, so percentages cover the file, name
		// and tag parts together.
		upl.setTotal(multipart.getContentLength());
		request.setEntity(multipart);

		HttpResponse response = httpClient.execute(request);

		int status = response.getStatusLine().getStatusCode();
		// Only 404 is treated as a failure. Any other status returns normally.
		if (status == 404) {
			throw new Exception();
		}

	}

	private void writeTagsAsParts(MultipartEntity multipartEntity, String tags) throws Exception {
		// Commas and the spaces around them split the tags: "red , car,blue" gives red, car and
		// blue. Trailing empty entries are dropped, so "a," gives only a. Each tag becomes its own
		// part named "tags".
		List<String> list = Arrays.asList(tags.split("\\s*,\\s*"));
		
		for (String tag : list) {
			StringBody tagBody = new StringBody(tag, Charset.forName("UTF-8"));
			multipartEntity.addPart("tags", tagBody);
		}
	
	}

	/**
	 * Returns the Location header of a successful publish, or null. A success without a Location
	 * header throws NullPointerException, which the generic catch turns into null.
	 */
	public String shareFile(String systemid) {

		String retVal = null;

		String uriSubPart = String.format(AppContext.API_DOCUMENT_PUBLISH,
				systemid);

		HttpPost request = new HttpPost(AppContext.CMS_SERVER + uriSubPart);

		try {

			HttpResponse response = httpClient.execute(request);

			int status = response.getStatusLine().getStatusCode();
			boolean result;
			if (status == 200 || status == 201 || status == 204) {
				result = true;
			} else {
				result = false;
			}

			if (result) {
				retVal = response.getFirstHeader("Location")
						.getValue();
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return retVal;

	}

	/**
	 * Adds the part that ImageUpload builds for the file under the field "file". Returns the
	 * entity's length after adding it.
	 */
	private long writeImageAsParts(String localFile,
			MultipartEntity multipartEntity, String filename) {
		ImageUpload imgUpload = new ImageUpload(localFile, 0, -1);
		imgUpload.setFileName(filename);

		multipartEntity.addPart("file", imgUpload.getAsPart());

		return multipartEntity.getContentLength();
	}

	/**
	 * The file always goes in as "file". A "name" part is added only when name is non-null,
	 * encoded as UTF-8.
	 */
	private long writeFilesAsParts(String localFile,
			MultipartEntity multipartEntity, String name) {

		AbstractContentBody cbFile = new FileBody(new File(localFile));
		multipartEntity.addPart("file", cbFile); // Adds the file part
		if (name != null) {
			StringBody entityFilename;
			try {
				entityFilename = new StringBody(name, Charset.forName("UTF-8"));
				multipartEntity.addPart("name", entityFilename);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		return multipartEntity.getContentLength(); // Returns the entity length
													// (total size)

	}

	/**
	 * A null task is never treated as cancelled. Otherwise cancellation is checked before the
	 * request, between steps, and before each 4096-byte chunk is written.
	 */
	public boolean downloadFile(AsyncTask<?, ?, ?> task,
			String remoteFileSystemid, long version, File targetFile) {

		boolean result = false;

		if (task == null || !task.isCancelled()) {

			String uriSubPart = String.format(
					AppContext.API_DOCUMENT_CONTENT, remoteFileSystemid,
					String.valueOf(version));

			HttpGet request = new HttpGet(AppContext.CMS_SERVER + uriSubPart);
			FileOutputStream fos = null;

			try {

				HttpResponse response;
				response = httpClient.execute(request);
				checkForCancel(task);

				int status = response.getStatusLine().getStatusCode();
				checkForCancel(task);

				// Only 200, 201 and 204 lead to writing the body. Any other status returns false
				// without touching the file.
				if (status == 200 || status == 201 || status == 204) {
					result = true;
				} else {
					result = false;
				}

				checkForCancel(task);

				if (result) {
					checkForCancel(task);
					// If the file already exists it is reused, and the FileOutputStream below
					// truncates it.
					targetFile.createNewFile();
					InputStream is = response.getEntity().getContent();

					BufferedInputStream bis = new BufferedInputStream(is);
					fos = new FileOutputStream(targetFile);

					int readResult;
					byte[] bytes = new byte[4096];

					while ((readResult = bis.read(bytes)) != -1) {

						checkForCancel(task);
						if (mDataTransferListener != null) {
							// Each callback gets the byte count of this chunk, not a running
							// total. The job id is the one from
							// setDownloadDataTransferProgressListener.
							mDataTransferListener.transferProgressForJob(
									readResult, mJobId);
							mDataTransferListener.transferProgress(readResult);
						}
						fos.write(bytes, 0, readResult);
					}

				}

			} catch (Exception ex) {
				ex.printStackTrace();
				result = false;

			} finally {
				// The file is closed, and abort drops the connection of a response not read to
				// its end (a failure or a cancel).
				IOUtils.closeQuietly(fos);
				request.abort();
				// Delete file if failed
				if (!result && targetFile.exists()) {
					targetFile.delete();
				}
			}

		}

		return result;

	}

	/**
	 * Cancellation is signalled with a plain Exception, so downloadFile's catch treats it like any
	 * other failure.
	 */
	private void checkForCancel(AsyncTask<?, ?, ?> task) throws Exception {

		if (task != null && task.isCancelled()) {
			throw new Exception();
		}

	}

	private final String getTemporalPath(String filename) {
		File sdCard = Environment.getExternalStorageDirectory();
		// Called with "" it gives the temp directory itself, which downloadPublicFile uses as the
		// allowed parent.
		return sdCard.getAbsolutePath() + "/HPFlow/tmp/" + filename;
	}

	/**
	 * Download a file from the server using the public url. This lets us
	 * download the document specified, even without knowing any useful
	 * information about it such as the filename or the version.
	 * 
	 * @param remoteFileSystemid
	 *            The document to download
	 * @return The File object representing the downloaded file, or
	 *         <code>null</code> if the server did not answer successfully or
	 *         the file was not received whole
	 */
	public File downloadPublicFile(String remoteFileSystemid) {

		boolean result = false;
		String uriSubPart = String.format(
				AppContext.API_DOCUMENT_PUBLIC_CONTENT, remoteFileSystemid);

		HttpGet request = new HttpGet(AppContext.CMS_SERVER + uriSubPart);

		File tgt = null;
		FileOutputStream fos = null;
		try {

			HttpResponse response;
			response = httpClient.execute(request);

			int status = response.getStatusLine().getStatusCode();

			if (status == 200 || status == 201 || status == 204) {
				result = true;
			} else {
				result = false;
			}

			if (!result) {
				return tgt;
			}

			// Gets the document size
			String contentLength = response.containsHeader("Content-Length") ? response
					.getFirstHeader("Content-Length").getValue() : null;
			if (contentLength != null && mDataTransferListener != null) {
				try {
					mDataTransferListener.transferTotalContentLength(Long
							.valueOf(contentLength));
				} catch (Exception e) {
					// ignore
				}
			}

			// Gets the document name
			String cd = response.getFirstHeader("Content-Disposition")
					.getValue();
			String filename = null;
			// The name is the first double-quoted text: filename="report.pdf" gives report.pdf.
			// getName then keeps only the last path segment, so "a/b.pdf" gives b.pdf.
			Pattern p = Pattern.compile("\"[^\"]*\"");
			Matcher m = p.matcher(cd);

			if (m.find()) {
				filename = m.group(0);
				String filenameonly = filename.substring(1,
						filename.length() - 1);
				filename = new File(filenameonly).getName();
			}

			// Now that we got the filename, download the file

			File candidate = new File(getTemporalPath(filename));
			File baseDir = new File(getTemporalPath("")).getCanonicalFile();
			File candidateParent = candidate.getCanonicalFile().getParentFile();
			if (candidateParent == null || !candidateParent.equals(baseDir)) {
				throw new IOException("Invalid file name: " + filename);
			}

			tgt = candidate;
			// Creates the temp folder the first time it is needed.
			tgt.getParentFile().mkdirs();
			tgt.createNewFile();

			InputStream is = response.getEntity().getContent();
			BufferedInputStream bis = new BufferedInputStream(is);
			fos = new FileOutputStream(tgt);

			int readResult;
			byte[] bytes = new byte[4096];

			while ((readResult = bis.read(bytes)) != -1) {

				if (mDataTransferListener != null) {

					// Gets this chunk's byte count only. There is no per-job callback on this
					// path.
					mDataTransferListener.transferProgress(readResult);
				}

				fos.write(bytes, 0, readResult);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			result = false;

		} finally {
			// The file is closed, and abort drops the connection of a response not read to its
			// end.
			IOUtils.closeQuietly(fos);
			request.abort();

			// Delete file if failed
			if (!result && tgt != null && tgt.exists()) {
				tgt.delete();
			}
		}

		// The file is returned only when the whole stream was written without an exception.
		return result ? tgt : null;

	}

	/**
	 * Leaves mJobId at whatever value was set earlier.
	 */
	public void setDataTransferProgressListener(
			OnDatatransferProgressListener listener) {
		mDataTransferListener = listener;
	}

	public void setDownloadDataTransferProgressListener(
			OnDatatransferProgressListener listener, int jobid) {
		mDataTransferListener = listener;
		mJobId = jobid;
	}

	/**
	 * Reads the outer instance's current listener at each callback, so replacing the listener
	 * during an upload redirects the remaining progress.
	 */
	private class UploadProgressListener implements
			CustomMultiPartEntity.ProgressListener {

		private final String name;
		float mTotal = 0;

		public UploadProgressListener(String name) {
			this.name = name;
		}

		public void setTotal(float total) {
			mTotal = total;
		}

		@Override
		public void transferred(long progress_rate) {

			// Percent is progress_rate divided by the total set before sending, truncated: 1500 of
			// 4000 bytes gives 37.
			int progressPercent = (int) (progress_rate / mTotal * 100);

			if (mDataTransferListener != null) {

				mDataTransferListener.transferProgressAsPercent(name,
						progressPercent);

			}

		}
	}
}
