package com.hp.hpflow.server;

import android.net.Uri;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

/**
 * Static helpers that build HTTP requests and read response bodies for the download requests.
 */
public class DataUtils {

	/**
	 * These characters will NOT be encoded when doing encodeURIComponent.
	 */
	public static final String URL_ALLOWED_CHARS =
			"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-_.!~*'()";

	/**
	 * This utility funciton returns an inputstream that essentially has the full response from the HTTP server.
	 * 
	 * @param response
	 *            - HttpResponse object to pull response data from.
	 * @return
	 * @throws IOException
	 */
	public static InputStream getInputStreamFromResponse(HttpResponse response) throws IOException {
		return response.getEntity().getContent();
	}

	/**
	 * This utility function allows you to get an HTTPRequest from a particular URL string and a list of parameters to
	 * be encoded.
	 * 
	 * @param urlStr
	 *            - URL we are trying to access
	 * @param params
	 *            - name-value pairs of parameters to be used in accessing such URL
	 * @param isPost
	 *            - whether this is a post, else a put (when downloadrequest.isPut) or a get
	 * @param compress
	 *            - if true, compress params for sending else send uncompressed
	 * @return
	 */
	public static HttpUriRequest getHttpRequest(String urlStr,
			Map<String, List<String>> params,
			boolean isPost,
			boolean compress,
			DownloadRequest<?> downloadrequest) {
		HttpUriRequest httpReq = null;
		if (isPost || downloadrequest.isPut) {
			httpReq = isPost ? new HttpPost(urlStr) : new HttpPut(urlStr);
			// Both calls need non-null arguments: params is dereferenced here and
			// downloadrequest in setJSONRequestEntity. downloadrequest is read in the test above for a
			// GET as well, and a GET copies params, so both must be non-null there too.
			setRequestEntity(params.entrySet(), (HttpEntityEnclosingRequestBase) httpReq, compress);
			// Keep this after setRequestEntity. When the request carries a JSON object, its body
			// and Content-Type replace the form body set just before.
			setJSONRequestEntity((HttpEntityEnclosingRequestBase) httpReq, downloadrequest);
		} else {
			String getUrlStr = createURLStringForGet(urlStr, params);
			httpReq = new HttpGet(getUrlStr);
		}

		return httpReq;
	}

	/**
	 * Include request entity from the json data if it available in download request object
	 * 
	 * @param httpReq
	 * @param downloadRequest
	 */
	private static void setJSONRequestEntity(HttpEntityEnclosingRequestBase httpReq, DownloadRequest<?> downloadRequest) {
		// Without a JSON object, any form body already set stays in place.
		if (downloadRequest.jsonObject != null) {
			httpReq.setHeader("Content-Type", "application/json");
			ByteArrayEntity entity;
			try {
				entity = new ByteArrayEntity(getJSONAsBytes(downloadRequest.jsonObject));
				httpReq.setEntity(entity);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * @param jsonobject
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	private static byte[] getJSONAsBytes(JSONObject jsonobject) throws UnsupportedEncodingException {
		return jsonobject.toString().getBytes("UTF-8");
	}

	/**
	 * This function sets the request body of the given HTTP post if there are request parameters to be passed.
	 * 
	 * @param params
	 * @param httpReq
	 */
	private static void setRequestEntity(Collection<Map.Entry<String, List<String>>> params,
			HttpEntityEnclosingRequestBase httpReq,
			boolean compress) {
		// Null or empty params leave the POST with no body and no Content-Type.
		if (params != null && !params.isEmpty()) {
			httpReq.setHeader("Content-Type", "application/x-www-form-urlencoded");
			// Content-Encoding is set only after gzip succeeds. On an IOException this falls
			// through to a plain body that is never advertised as gzip.
			if (compress) {
				try {
					HttpEntity reqEntity = getParamsAsGzippedEntity(params);
					httpReq.setEntity(reqEntity);
					httpReq.setHeader("Content-Encoding", "gzip");
					return;
				} catch (IOException e) {
				}
			}

			try {
				StringEntity strEntity = new StringEntity(getParamsAsString(params), "UTF-8");
				httpReq.setEntity(strEntity);
			} catch (UnsupportedEncodingException e) {
			}
		}
	}

	public static String getLocaleString() {
		Locale locale = Locale.getDefault();

		String country, language;
		// Gives an Accept-Language style value. A default locale en_US gives "en-US, en;q=0.8",
		// and a locale with no country gives just "en".
		if (!"".equals(country = locale.getCountry())) {
			language = locale.getLanguage();
			return language + "-" + country + ", " + language + ";q=0.8";
		} else {
			return locale.getLanguage();
		}

	}

	/**
	 * Behaves like ECMAscript's function. For example, it will replace a question mark "?" with "%3F". current
	 * implementation not the best, sorry.
	 * 
	 * @param param
	 * @return
	 */
	public static String encodeURIComponent(String param) {
		// Null is treated as empty and returns "".
		param = param != null ? param : "";
		if (!"".equals(param)) {
			int l = param.length();
			StringBuilder o = new StringBuilder(l * 3);
			try {
				for (int i = 0; i < l; i = param.offsetByCodePoints(i, 1)) {
					// Works one character (code point) at a time. Any character outside
					// URL_ALLOWED_CHARS becomes its UTF-8 bytes, each written as %XX: "?" gives "%3F",
					// "é" gives "%C3%A9" and a space gives "%20".
					String e = param.substring(i, param.offsetByCodePoints(i, 1));
					if (URL_ALLOWED_CHARS.indexOf(e) == -1) {
						byte[] b = e.getBytes("utf-8");
						o.append(getHex(b));
						continue;
					}
					o.append(e);
				}
				param = o.toString();
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
		}
		return param;
	}

	private static String getHex(byte[] buf) {
		StringBuilder o = new StringBuilder(buf.length * 3);
		for (int i = 0; i < buf.length; i++) {
			// The mask turns a signed byte into 0..255, so 0xC3 prints as "C3" and not as a
			// negative number. Values below 16 get a leading zero, so 0x0A becomes "%0A".
			int n = buf[i] & 0x000000FF;
			o.append("%");
			if (n < 0x10) {
				o.append("0");
			}
			o.append(Long.toString(n, 16).toUpperCase());
		}
		return o.toString();
	}

	private static void writeParamsAsParts(Collection<Map.Entry<String, List<String>>> params, MultipartEntity entity) {
		for (Map.Entry<String, List<String>> param : params) {
			try {
				for (String value : param.getValue()) {
					entity.addPart(param.getKey(), new StringBody(value, Charset.forName("UTF8")));
				}
			} catch (UnsupportedEncodingException e) {
			}
		}
	}

	/**
	 * Gzips the same form string that getParamsAsString builds.
	 */
	private static HttpEntity getParamsAsGzippedEntity(Collection<Map.Entry<String, List<String>>> params)
			throws IOException {
		String paramString = getParamsAsString(params);
		ByteArrayOutputStream paramsBytes = null;
		GZIPOutputStream paramGZip = null;
		try {
			paramsBytes = new ByteArrayOutputStream();
			paramGZip = new GZIPOutputStream(paramsBytes);
			paramGZip.write(paramString.getBytes("UTF8"));
			// finish() writes the gzip trailer, so it must come before toByteArray. Without it the
			// body would be truncated.
			paramGZip.finish(); // flush out the compressed bytes
			return new ByteArrayEntity(paramsBytes.toByteArray());
		} finally {
			if (paramGZip != null) {
				try {
					paramGZip.close();
				} catch (IOException e) {
				}
			}
			if (paramsBytes != null) {
				try {
					paramsBytes.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Builds "k=v1&k=v2&k2=v3", repeating a key once per value. Keys and values are both
	 * percent-encoded. Pair order follows the collection's iteration order.
	 */
	private static String getParamsAsString(Collection<Map.Entry<String, List<String>>> params) {
		StringBuilder paramString = new StringBuilder();
		Iterator<Map.Entry<String, List<String>>> paramIterator = params.iterator();
		while (paramIterator.hasNext()) {
			Map.Entry<String, List<String>> param = paramIterator.next();
			String encodedKey = encodeURIComponent(param.getKey());
			Iterator<String> valueIterator = param.getValue().iterator();
			while (valueIterator.hasNext()) {
				String value = valueIterator.next();

				paramString.append(encodedKey).append("=").append(encodeURIComponent(value));
				if (valueIterator.hasNext()) {
					paramString.append("&");
				}
			}
			if (paramIterator.hasNext()) {
				paramString.append("&");
			}
		}
		return paramString.toString();
	}

	/**
	 * Takes into account parameters currently present in urlStr.
	 * 
	 * @param urlStr
	 *            - the plain url
	 * @param params
	 *            - the get params
	 * @return
	 */
	public static String createURLStringForGet(String urlStr, Map<String, List<String>> params) {
		// The work is done on a copy, so the caller's map is never modified.
		Map<String, List<String>> paramsForGet = new HashMap<String, List<String>>();
		paramsForGet.putAll(params);
		try {
			// parse the urlStr and if the get params therein are already in params, then dont override.
			List<NameValuePair> oldParams = URLEncodedUtils.parse(new URI(urlStr), "UTF-8");
			for (NameValuePair nvp : oldParams) {
				// A name given in params overrides the same name already in urlStr. For a name
				// repeated in the URL, only its first value is kept, because containsKey is true
				// after the first put.
				if (!paramsForGet.containsKey(nvp.getName())) {
					paramsForGet.put(nvp.getName(), new ArrayList<String>(Arrays.asList(nvp.getValue())));
				}
			}

			Uri uri = Uri.parse(urlStr);
			Uri.Builder uriBuilder = uri.buildUpon();
			uriBuilder.encodedQuery(getParamsAsString(paramsForGet.entrySet()));
			return uriBuilder.build().toString();
		} catch (URISyntaxException e) {
			// If urlStr is not a valid URI, it is returned unchanged and params are dropped.
			return urlStr;
		}
	}

	/**
	 * <pre>
	 * This utility function provides an easy way to read data from an HTTP InputStream. 
	 * After calling this function, you should not try to read anything from the InputStream anymore.
	 * </pre>
	 * 
	 * @param is
	 *            - The HTTP Input stream to be read.
	 * @return The downloaded HTTP response from the InputStream.
	 * @throws IOException
	 */
	public static String getHttpInputString(InputStream is) throws IOException {
		// Decodes with the platform default charset. The stream is closed in the finally block, so
		// it cannot be read again afterwards.
		InputStreamReader input = new InputStreamReader(is);
		StringBuilder inputBuffer = new StringBuilder();
		int cur;
		try {
			char[] buffer = new char[4096];
			while ((cur = input.read(buffer)) != -1) {
				inputBuffer.append(buffer, 0, cur);
			}
		} catch (IOException ioe) {
			throw ioe;
		} finally {
			try {
				input.close();
			} catch (IOException ioe) {
				throw ioe;
			}
		}

		return inputBuffer.toString();
	}

	/**
	 * <pre>
	 * This utility function provides an easy way to read data from an HTTP InputStream. 
	 * After calling this function, you should not try to read anything from the InputStream anymore.
	 * </pre>
	 * 
	 * @param is
	 *            - The HTTP Input stream to be read.
	 * @return The downloaded HTTP response from the InputStream.
	 * @throws IOException
	 */
	public static byte[] getHttpInputBytes(InputStream is) throws IOException {
		// Reads to end of stream but leaves is open; the caller closes it.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int n;
		try {
			while (-1 != (n = is.read(buf))) {
				out.write(buf, 0, n);
			}
			byte[] retVal = out.toByteArray();
			out.close();
			return retVal;
		} catch (IOException ioe) {
			throw ioe;
		}
	}

	public static void returnHttpInputStream(InputStream is) throws Exception {
		if (is != null) {
			is.close();
		}
	}

	/**
	 * Returns 32 lowercase hex chars for the 16 digest bytes; for example, byte 0x0A gives "0a".
	 * Returns null if MD5 or UTF8 is unavailable.
	 */
	public static String md5(String string) {
		try {
			MessageDigest mDigest = MessageDigest.getInstance("MD5");
			mDigest.reset();

			try {
				mDigest.update(string.getBytes("UTF8"));
				byte[] a = mDigest.digest();
				int len = a.length;
				StringBuilder sb = new StringBuilder(len << 1);
				for (int i = 0; i < len; i++) {
					sb.append(Character.forDigit((a[i] & 0xf0) >> 4, 16));
					sb.append(Character.forDigit(a[i] & 0x0f, 16));
				}
				return sb.toString();
			} catch (UnsupportedEncodingException e) {
			}
		} catch (NoSuchAlgorithmException e) {
		}
		return null;
	}

	/**
	 * This method tries to get the auth token from the HTTP response header. If we dont find such a token, we return
	 * null.
	 * 
	 * @param resp
	 * @return
	 */
	public static String getAuthTokenFromResponse(HttpResponse resp) {
		String authToken = null;
		// Only the first X-Auth-Token header is used, and the result is null when there is none.
		Header[] headers = resp.getHeaders("X-Auth-Token");
		if (headers.length > 0)
			authToken = headers[0].getValue();
		return authToken;
	}

	/**
	 * Helper function to download bytes to default "download" directory in SD card
	 * 
	 * @param is
	 * @param mFileName
	 */
	public static void downloadBytesToSD(InputStream is, String mFileName) {
		// Writes to the public Downloads directory, replacing any file of the same name. An
		// IOException is only printed, and is is never closed here.
		try {
			File targetDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			assureThatDirectoryExist(targetDir);
			File file = new File(targetDir, mFileName);
			OutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[1024];
			int n;
			while (-1 != (n = is.read(buf))) {
				out.write(buf, 0, n);
			}
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ensure that directory of file exists in SD card
	 * 
	 * @param targetDir
	 */
	private static void assureThatDirectoryExist(File targetDir) {
		// mkdirs also creates any missing parent directories.
		if (!targetDir.exists()) {
			targetDir.mkdirs();
		}
	}
}
