/*
 * Sends one HTTP GET or POST through HttpURLConnection and returns the response as a string, a
 * parsed map, a saved image, a file or a byte array. Each public request method calls
 * requestStream. That method builds the URL or body from the configured flags, applies app headers
 * and WebKit cookies, checks the status code and returns a buffered response stream. The caller
 * reads the stream and then, in its finally block, disconnects the shared mConn and clears
 * mContext. Since mConn, mParams, mContext and mResponseHeaders are instance fields, one instance
 * can run only one request at a time. Setters take effect only on requests started after they are
 * called.
 */
package net.fenneren.Request;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import net.fenneren.Config.BuildConfig;
import net.fenneren.Util.LogUtil;

/**
 * @description for http request.
 */
public class HttpRequest {

	public final static String TAG = "HttpRequest";
	/**
	 * BUFF_SIZE_OUTPUT buffers the POST body stream; BUFF_SIZE is used for string responses, the
	 * 500 error body and the buffered response stream; BUFF_SIZE_DOWNLOAD is used for file and
	 * byte downloads.
	 */
	public final static int BUFF_SIZE_OUTPUT = 1024;
	public final static int BUFF_SIZE = 4096;
	public final static int BUFF_SIZE_DOWNLOAD = 8192;
	/**
	 * Multipart headers and parts are separated by CRLF, so every multipart line ends with this
	 * value.
	 */
	public final static String LINE_FEED = "\r\n";

	/**
	 * Set by requestStream; each public method disconnects it and sets it to null in its finally
	 * block.
	 */
	private HttpURLConnection mConn;

	// request config
	private int mTimeoutConnection = 10000;
	/**
	 * Both timeouts are in milliseconds and are passed to setConnectTimeout and setReadTimeout, so
	 * the default allows 10 seconds for each.
	 */
	private int mTimeoutRead = 10000;
	/**
	 * Used to decode response strings, encode the POST body into bytes, URL-encode values and
	 * label the Content-Type.
	 */
	private String mCharset = "UTF-8";
	/**
	 * Fixed when the instance is built, so every multipart request from this instance uses the
	 * same boundary.
	 */
	private String mBoundary = "WishLinkBoundary" + System.currentTimeMillis();
	/**
	 * On by default, but cookies are only exchanged when a Context is also available.
	 */
	private boolean mUseCookie = true;
	private boolean mIsPostMethod = false;
	private boolean mIsMultipart = false;
	/**
	 * Changes several paths: it encodes the GET query, encodes POST and multipart values, and adds
	 * the form Content-Type header.
	 */
	private boolean mIsUrlEncoding = false;
	private boolean mKeepAlive = false;

	// request field
	private Context mContext = null;
	/**
	 * Replaced on every request; for POST, the parameters from the URL's query string are merged
	 * into it.
	 */
	private Map<String, Object> mParams;
	/**
	 * Filled once the status code is read, so it also holds the headers of a non-200 response; it
	 * keeps the last request's headers until the next request.
	 */
	private Map<String, List<String>> mResponseHeaders = null;

	public int getTimeoutConnection() {
		return mTimeoutConnection;
	}

	public void setTimeoutConnection(int timeout) {
		mTimeoutConnection = timeout;
	}

	public int getTimeoutRead() {
		return mTimeoutRead;
	}

	public void setTimeoutRead(int timeout) {
		mTimeoutRead = timeout;
	}

	public String getCharset() {
		return mCharset;
	}

	public void setCharset(String charset) {
		mCharset = charset;
	}

	/**
	 * 요청 데이터를 URL 인코딩 할지 여부를 반환합니다.
	 */
	public boolean isUrlEncoding() {
		return mIsUrlEncoding;
	}

	/**
	 * 요청 데이터를 URL 인코딩 할지 여부를 설정합니다.
	 *
	 * @param enable URL 인코딩 여부
	 */
	public void setUrlEncoding(boolean enable) {
		mIsUrlEncoding = enable;
	}

	public boolean isKeepAlive() {
		return mKeepAlive;
	}

	/**
	 * 요청을 Keep Alive 처리 할지 여부를 설정합니다. 기본값은 close 처리입니다.
	 *
	 * @param enbale Keep Alive 처리할지 여부
	 */
	public void setKeepAlive(boolean enbale) {
		this.mKeepAlive = enbale;
	}

	public boolean isMultipart() {
		return mIsMultipart;
	}

	/**
	 * Turning multipart on forces POST, but turning it off leaves the method as POST.
	 */
	public void setMultipart(boolean isMultipart) {
		mIsMultipart = isMultipart;
		if (isMultipart) {
			mIsPostMethod = true;
		}
	}

	/**
	 * A null context keeps any earlier context. Every request clears mContext when it finishes, so
	 * the context usually has to be passed to the request call.
	 */
	public void enableCookieSync(Context context) {
		mUseCookie = true;
		if (context != null) {
			mContext = context;
		}
	}

	public boolean isPostMethod() {
		return mIsPostMethod;
	}

	public void setPostMethod(boolean use) {
		mIsPostMethod = use;
	}

	public void disableCookieSync() {
		mUseCookie = false;
	}

	/**
	 * Returns false after any finished request until a context is supplied again, because each
	 * request clears mContext.
	 */
	public boolean availableCookieSync() {
		return mUseCookie && mContext != null;
	}

	public Map<String, List<String>> getResponseHeaders() {
		return mResponseHeaders;
	}

	// ################################################################################################
	// methods to execute
	// ################################################################################################

	public String request(Context context, String url) throws RequestException {
		return request(context, url, null);
	}

	/**
	 * Reads the whole response into memory and then decodes it with mCharset. A RequestException
	 * passes through unchanged; any other failure is wrapped in one.
	 */
	public String request(Context context, String url, Map<String, Object> params) throws RequestException {
		String retString = null;
		InputStream in = null;
		ByteArrayOutputStream out = null;

		try {
			in = requestStream(context, url, params);

			// 응답 데이터 변환 처리
			out = new ByteArrayOutputStream(BUFF_SIZE);
			int len = -1;
			byte[] buffer = new byte[BUFF_SIZE];
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			in = null;

			// Decoding after the full read avoids splitting a multi-byte character across two
			// buffer reads.
			retString = new String(out.toByteArray(), mCharset);
			out.close();

		} catch (final RequestException ex) {
			throw ex;
		} catch (final Throwable ex) {
			throw new RequestException("Fail to get response string.", ex);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ignored) {
				}
				in = null;
			}
			if (out != null) {
				try {
					out.close();
				} catch (Exception ignored) {
				}
			}

			if (mConn != null) {
				mConn.disconnect();
				mConn = null;
			}
			// Cleared so the instance keeps no Context after the call; the next call must supply
			// one again.
			mContext = null;
		}
		return retString;
	}

	public HashMap requestData(Context context, String url) throws RequestException {
		return requestData(context, url, null);
	}

	/**
	 * Unlike the other request methods, a failure other than RequestException is only logged, and
	 * the method returns null.
	 */
	public HashMap requestData(Context context, String url, Map<String, Object> params) throws RequestException {
		HashMap retMap = null;
		InputStream in = null;

		try {
			in = requestStream(context, url, params);

			// 응답 데이터 변환 처리
			retMap = DataUtil.parseJSON(in);
		} catch (final RequestException ex) {
			throw ex;
		} catch (final Throwable ex) {
			LogUtil.e(TAG, "response is null or response data is not map");
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ignored) {
				}
				in = null;
			}
			if (mConn != null) {
				mConn.disconnect();
				mConn = null;
			}
			mContext = null;
		}
		return retMap;
	}

	/**
	 * The response is decoded into a Bitmap and re-encoded at quality 100. It is saved as JPEG
	 * only when the URL ends in ".jpg", in any case; for example ".JPG" gives JPEG, while ".jpeg"
	 * or ".webp" gives PNG.
	 */
	public void downloadImage(Context context, String url, Map<String, Object> params, File toFile) throws RequestException {
		Bitmap bitmap = null;
		InputStream in = null;
		OutputStream out = null;

		try {
			in = requestStream(context, url, params);

			// 응답 데이터 변환 처리
			bitmap = BitmapFactory.decodeStream(in);
			out = new BufferedOutputStream(new FileOutputStream(toFile), BUFF_SIZE);
			if (url.toLowerCase().endsWith(".jpg")) {
				bitmap.compress(CompressFormat.JPEG, 100, out);
			}
			else {
				bitmap.compress(CompressFormat.PNG, 100, out);
			}

		} catch (final RequestException ex) {
			throw ex;
		} catch (final Throwable ex) {
			// The target file is deleted once it has been created, so no empty or partial image stays.
			if (out != null && toFile != null && toFile.exists()) {
				toFile.delete();
			}
			throw new RequestException("Fail to download image.", ex);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ignored) {
				}
				in = null;
			}
			if (out != null) {
				try {
					out.close();
				} catch (Exception ignored) {
				}
			}
			// Recycling frees the bitmap's pixel memory right away instead of waiting for garbage
			// collection.
			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}

			if (mConn != null) {
				mConn.disconnect();
				mConn = null;
			}
			mContext = null;
		}
	}

	/**
	 * Streams the body to disk in 8192-byte chunks, so a large response is never held in memory at
	 * once. A null target is rejected before any network access.
	 */
	public void downloadFile(Context context, String url, Map<String, Object> params, File toFile) throws RequestException {
		if (toFile == null) {
			throw new RequestException("Invalid download file.");
		}

		InputStream in = null;
		OutputStream out = null;

		try {
			in = requestStream(context, url, params);

			// 응답 데이터 변환 처리
			out = new BufferedOutputStream(new FileOutputStream(toFile), BUFF_SIZE_DOWNLOAD);
			int len = -1;
			byte[] buffer = new byte[BUFF_SIZE_DOWNLOAD];
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}

		} catch (final RequestException ex) {
			throw ex;
		} catch (final Throwable ex) {
			// A non-null out means the FileOutputStream was opened and the file created, so only a
			// file this call created is deleted.
			if (out != null && toFile != null && toFile.exists()) {
				toFile.delete();
			}
			throw new RequestException("Fail to get response data.", ex);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ignored) {
				}
				in = null;
			}
			if (out != null) {
				try {
					out.close();
				} catch (Exception ignored) {
				}
			}

			if (mConn != null) {
				mConn.disconnect();
				mConn = null;
			}
			mContext = null;
		}
	}

	/**
	 * Sends no parameters, and the method follows mIsPostMethod like every other request.
	 */
	public byte[] downloadBytes(Context context, String url) throws RequestException {
		byte[] bytes = null;
		InputStream in = null;
		ByteArrayOutputStream out = null;

		try {
			in = requestStream(context, url, null);

			// 응답 데이터 변환 처리
			out = new ByteArrayOutputStream(BUFF_SIZE_DOWNLOAD);
			int len = -1;
			byte[] buffer = new byte[BUFF_SIZE_DOWNLOAD];
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			bytes = out.toByteArray();

		} catch (final RequestException ex) {
			throw ex;
		} catch (final Throwable ex) {
			throw new RequestException("Fail to get response data.", ex);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ignored) {
				}
				in = null;
			}
			if (out != null) {
				try {
					out.close();
				} catch (Exception ignored) {
				}
			}

			if (mConn != null) {
				mConn.disconnect();
				mConn = null;
			}
			mContext = null;
		}
		return bytes;
	}

	// ################################################################################################
	// private methods
	// ################################################################################################

	private InputStream requestStream(Context context, String url, Map<String, Object> params) throws RequestException {
		// A null argument leaves any context set earlier through enableCookieSync.
		if (context != null) {
			mContext = context;
		}
		mParams = params;

		InputStream in = null;
		BufferedOutputStream bos = null;
		try {
			URL requestUrl;
			if (mIsPostMethod) {
				final int index = url.indexOf("?");
				if (index > 0) {
					final String addUrl = url.substring(0, index);
					final String queryString = url.substring(index + 1);
					// A map is created when none was given, so the query parameters have somewhere
					// to go.
					if (mParams == null) {
						mParams = new HashMap<>();
					}
					mParams = URLUtil.addParamsWithQueryString(mParams, queryString);
					url = addUrl;
				}

				requestUrl = new URL(url);
				// A full URL is logged only in debug; otherwise only the path and query from
				// getFile are logged.
				LogUtil.i(TAG, "Request[POST] to: " + (LogUtil.DEBUG ? url : requestUrl.getFile()));
			}
			else {
				// GET appends parameters to the URL. Encoding runs only when the final URL has a
				// query part.
				if (mParams != null && mParams.size() > 0) {
					url = URLUtil.addParamsToURL(url, mParams);
				}
				if (mIsUrlEncoding && url.contains("?")) {
					url = URLUtil.encodeQuery(url);
				}

				requestUrl = new URL(url);
				LogUtil.i(TAG, "Request[GET] to: " + (LogUtil.DEBUG ? url : requestUrl.getFile()));
			}

			mConn = (HttpURLConnection) requestUrl.openConnection();
			mConn.setConnectTimeout(mTimeoutConnection);
			mConn.setReadTimeout(mTimeoutRead);

			if (mContext != null) {
				RequestHeaderManager.getInstance().setAppRequestHeader(mContext, mConn);
			}
			// Default is "close", so the server does not keep the socket open after the response.
			if (mKeepAlive) {
				mConn.setRequestProperty("Connection", "Keep-Alive");
			}
			else {
				mConn.setRequestProperty("Connection", "close");
			}

			if (mUseCookie && mContext != null) {
				// WebKit 에서 현재 설정된 cookie 적용
				setCookieFromWebkit(TAG, mContext, mConn);
			}

			String body = null;
			// A GET has no body, so body stays null and the later logs leave out the "?body"
			// suffix.
			if (!mIsPostMethod) {
				mConn.setRequestMethod("GET");
			}
			else {
				// POST 요청 데이터 설정
				mConn.setRequestMethod("POST");
				mConn.setDoOutput(true);
				if (mIsMultipart) {
					mConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + mBoundary);
					body = generateMultipartBody(mParams);
				}
				else {
					if (mIsUrlEncoding) {
						mConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + mCharset);
					}
					body = generateBody(mParams);
				}

				// The body is encoded once, and its byte length, not its character count, sets
				// fixed-length streaming. With UTF-8, "a=é" is 3 characters but 4 bytes. This must
				// be set before getOutputStream.
				byte[] bodyBytes = body.getBytes(mCharset);
				mConn.setFixedLengthStreamingMode(bodyBytes.length);
				bos = new BufferedOutputStream(mConn.getOutputStream(), BUFF_SIZE_OUTPUT);
				bos.write(bodyBytes);

				// Closing here flushes the full body before connect and getResponseCode read the
				// reply.
				bos.close();
				bos = null;
			}
			mConn.connect();

			// 서버 응답 체크
			int respStatusCode = mConn.getResponseCode();
			mResponseHeaders = mConn.getHeaderFields();
			// Only 200 counts as success; any other code, including other 2xx codes such as 204,
			// is turned into an exception.
			if (respStatusCode != HttpURLConnection.HTTP_OK) {
				switch (respStatusCode) {
					// For 500 the error body is read only so it can be logged; the request URL and
					// body are logged only in debug builds.
					case HttpURLConnection.HTTP_INTERNAL_ERROR:
						in = new BufferedInputStream(mConn.getErrorStream(), BUFF_SIZE);
						ByteArrayOutputStream baos = new ByteArrayOutputStream(BUFF_SIZE);
						int len = -1;
						byte[] buf = new byte[BUFF_SIZE];
						while ((len = in.read(buf)) != -1) {
							baos.write(buf, 0, len);
						}
						in.close();
						in = null;

						String errorReason = new String(baos.toByteArray(), mCharset);
						baos.close();

						if (BuildConfig.DEBUG) {
							LogUtil.e(TAG, "Internal server error.\nrequest: " + url + "?" + body + "\n" + errorReason);
						}
						else {
							LogUtil.e(TAG, "Internal server error.\n" + errorReason);
						}
						throw new ServerException("Internal server error. http status code: "
								+ respStatusCode + " request: " + url);
					// Other codes are blamed on the network only when a context is known and
					// reports no connection; otherwise a ServerException is thrown.
					default:
						if (mContext != null && !NetworkUtil.isConnected(mContext)) {
							throw new NetworkException("Not connected network. http status code: "
									+ respStatusCode + " request: " + url);
						}
						else {
							throw new ServerException("Response error. http status code: "
									+ respStatusCode + " request: " + url);
						}
				}
			}

			// 응답 스트림을 받는다
			in = mConn.getInputStream();
			in = new BufferedInputStream(in, BUFF_SIZE);

			// WebKit 으로 서버에서 필요한 경우 반환된 cookie 적용
			if (mUseCookie && mContext != null) {
				syncCookieToWebkit(TAG, mContext, mConn);
			}

			if (LogUtil.DEBUG) {
				LogUtil.d(TAG, "Response from: " + url + (body != null ? "?" + body : ""));
			}

		} catch (final SocketTimeoutException e) {
			in = null;
			throw new TimeoutException("Timeout occurred. request: " + url, e);
		} catch (final Throwable ex) {
			in = null;

			// A RequestException, including one thrown above, passes unchanged; any other failure
			// is reported as a network failure only if a known context shows no connection.
			if (ex instanceof RequestException) {
				throw (RequestException) ex;
			}
			else if (mContext != null && !NetworkUtil.isConnected(mContext)) {
				throw new NetworkException("Not connected network.", ex);
			}
			else {
				throw new RequestException("Fail to request.", ex);
			}

		} finally {
			// bos is still non-null only when writing the body failed before it was closed.
			if (null != bos) {
				try {
					bos.close();
				} catch (final Exception ignored) {
				}
			}
		}
		return in;
	}

	/**
	 * Wraps the stream in GZIPInputStream only when Content-Encoding is exactly "gzip"; a null
	 * stream is returned as null.
	 */
	@Nullable
	private static InputStream applyDecompressionIfApplicable(HttpURLConnection connection,
			@Nullable InputStream inputStream) throws IOException {
		if (inputStream != null && "gzip".equals(connection.getContentEncoding())) {
			return new GZIPInputStream(inputStream);
		}
		return inputStream;
	}

	/**
	 * Joins entries as key=value with '&' and no encoding; a null value gives "key=" and a null
	 * map gives "". For example {a=1, b=null} gives "a=1&b=", in map iteration order.
	 */
	public static String generateParameters(Map<String, String> params) {
		if (params == null) {
			return "";
		}

		StringBuilder stringBuilder = new StringBuilder();
		Set<Entry<String, String>> entrys = params.entrySet();
		String key;
		String value;
		Iterator<Entry<String, String>> itor = entrys.iterator();
		while (itor.hasNext()) {
			Entry<String, String> entry = itor.next();
			key = entry.getKey();
			value = entry.getValue();
			stringBuilder.append(key).append('=');
			stringBuilder.append(value != null ? value : "");
			if (itor.hasNext()) {
				stringBuilder.append('&');
			}
		}
		return stringBuilder.toString();
	}

	/**
	 * WebKit 에 저장된 cookie 를 설정합니다.
	 */
	public static void setCookieFromWebkit(String tag, Context context, URLConnection conn) {
		try {
			CookieSyncManager.createInstance(context);
			CookieManager cookieManager = CookieManager.getInstance();
			String cookies = cookieManager.getCookie(conn.getURL().toString());
			if (cookies != null) {
				conn.setRequestProperty("Cookie", cookies);
				if (LogUtil.DEBUG) {
					LogUtil.v(tag, "Cookie: " + cookies);
				}
			}
		} catch (final Throwable ex) {
			LogUtil.w(tag, "Fail to set cookie from Webkit.", ex);
		}
	}

	/**
	 * 응답 헤더에 cookie 가 있을 경우 WebKit 에 설정합니다.
	 */
	public static void syncCookieToWebkit(String tag, Context context, URLConnection conn) {
		try {
			Map<String, List<String>> hdrMap = conn.getHeaderFields();
			if (hdrMap != null) {
				List<String> cookieList = hdrMap.get("Set-Cookie");
				if (cookieList != null) {
					CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
					CookieManager cookieManager = CookieManager.getInstance();
					cookieManager.setAcceptCookie(true);

					String url = conn.getURL().toString();
					Iterator<String> it = cookieList.iterator();
					while (it.hasNext()) {
						String cookie = it.next();
						if (LogUtil.DEBUG) {
							LogUtil.v(tag, "Set-Cookie: " + cookie + " for " + url);
						}
						cookieManager.setCookie(url, cookie);
					}

					cookieSyncManager.sync();
				}
			}
		} catch (final Throwable ex) {
			LogUtil.w(tag, "Fail to sync cookie to Webkit.", ex);
		}
	}

	// ################################################################################################
	// For request body
	// ################################################################################################

	protected String generateBody(Map<String, Object> params) throws UnsupportedEncodingException {
		StringBuilder stringBuilder = new StringBuilder();
		if (params != null) {
			Set<Entry<String, Object>> entrys = params.entrySet();
			String key;
			Object value;
			Iterator<Entry<String, Object>> itor = entrys.iterator();
			while (itor.hasNext()) {
				Entry<String, Object> entry = itor.next();
				key = entry.getKey();
				value = entry.getValue();
				stringBuilder.append(key).append('=');
				if (value != null) {
					if (mIsUrlEncoding) {
						stringBuilder.append(URLEncoder.encode(value.toString(), mCharset));
					}
					else {
						stringBuilder.append(value.toString());
					}
				}
				if (itor.hasNext()) {
					stringBuilder.append('&');
				}
			}
		}
		return stringBuilder.toString();
	}

	/*
	 * This method generates multipart form data body
	 */
	protected String generateMultipartBody(Map<String, Object> params) throws UnsupportedEncodingException {
		String multipartBody;

		StringBuilder strBuilder = new StringBuilder();
		if (params != null) {
			Set<Entry<String, Object>> entries = params.entrySet();
			for (Entry<String, Object> entry : entries) {
				String key = entry.getKey();
				Object value = entry.getValue();
				strBuilder.append(getFormFieldString(key, value));
			}
			strBuilder.append(getMultipartEndString());
		}
		multipartBody = strBuilder.toString();

		return multipartBody;
	}

	/*
	 * Get form field string.
	 */
	protected String getFormFieldString(String key, Object value) throws UnsupportedEncodingException {
		StringBuilder strBuilder = new StringBuilder();

		// Boundary space
		strBuilder.append("--").append(mBoundary).append(LINE_FEED);

		// Content info
		strBuilder.append("Content-Disposition: form-data; name=\"");
		strBuilder.append(key).append("\"").append(LINE_FEED);

		if (mIsUrlEncoding) {
			strBuilder.append("Content-Type: text/plain; charset=");
			strBuilder.append(mCharset).append(LINE_FEED);
			strBuilder.append(LINE_FEED);
			strBuilder.append(value != null ? URLEncoder.encode(value.toString(), mCharset) : "");
			strBuilder.append(LINE_FEED);
		}
		else {
			strBuilder.append("Content-Type: text/plain; charset=");
			strBuilder.append(mCharset).append(LINE_FEED);
			strBuilder.append(LINE_FEED);
			strBuilder.append(value != null ? value.toString() : "");
			strBuilder.append(LINE_FEED);
		}

		return strBuilder.toString();
	}

	/*
	 * Get multipart end string.
	 */
	protected String getMultipartEndString() {
		// The closing delimiter is the boundary with a trailing "--", which ends the multipart
		// body.
		return "--" + mBoundary + "--" + LINE_FEED;
	}

}
