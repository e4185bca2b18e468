/*
 * Builds HTTP request headers for the app and manages WebView cookies. One lazily created shared
 * instance caches the User-Agent, app and device header strings after their first computation; the
 * cookie and date helpers are static. The User-Agent comes from WebSettings.getDefaultUserAgent on
 * KitKat and later, else from a reflected WebSettings constructor, else from a throwaway WebView,
 * and those last two run on the main thread. setAppRequestHeader copies the map from
 * getDefaultClientHeader onto a URLConnection, so it has to run before that connection opens.
 * Cookies are written through CookieManager and flushed with CookieSyncManager.sync.
 */
package net.fenneren.Request;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.lang.reflect.Constructor;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import net.fenneren.Util.LogUtil;

public class RequestHeaderManager {

	public static final String TAG = "RequestHeaderManager";
	public static final String USER_APP = "User-App";
	public static final String USER_DEVICE = "User-Device";
	public static final String ACCEPT_LANGUAGE = "Accept-Language";
	public static final String USER_AGENT = "User-Agent";
	public static final String TIMEZONE_OFFSET = "TimeZone-Offset";

	/**
	 * Created by the first getInstance call and reused afterwards; the cached fields below live on
	 * this one object.
	 */
	private static RequestHeaderManager instance;

	/**
	 * Null until a User-Agent has been generated; once set, generateUserAgentIfneeded returns
	 * early and it is never recomputed.
	 */
	private String mDefaultUserAgent = null;
	/**
	 * Built lazily by getUserAppHeader and getUserDeviceHeader and kept once set.
	 */
	private String mUserAppHeader = null;
	private String mUserDeviceHeader = null;
	private String mAcceptLanguage = null;
	/**
	 * set cookie expire max age duration.
	 */
	public static final int COOKIE_DURATION_DAYS = 365 * 20;

	private RequestHeaderManager() {
		// Only the language code is stored, such as "en" rather than "en-US"; setAcceptLanguage
		// can replace it.
		mAcceptLanguage = Locale.getDefault().getLanguage();
		if (mAcceptLanguage == null || mAcceptLanguage.length() == 0) {
			mAcceptLanguage = Locale.getDefault().getLanguage();
		}
	}

	public static RequestHeaderManager getInstance() {
		if (instance == null)
			instance = new RequestHeaderManager();

		return instance;
	}

	/**
	 * Call this before create request URLConnection if need to support
	 * non-WebView.
	 * 
	 * @param context
	 */
	public void generateUserAgentIfneeded(final Context context) {
		// Returns at once when a User-Agent is already cached, so repeated calls cost nothing.
		if (mDefaultUserAgent != null)
			return;
		// This path is tried only from API 19 on, although WebSettings.getDefaultUserAgent exists
		// from API 17.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) // 19
		{
			// Use default with new API
			LogUtil.v(TAG,
					"Generate User-Agent with new API from KitKat (Exclude JellyBean because of it use WebSettingsClassic).");
			// A failure is swallowed and leaves the field null, which sends control to the
			// WebView-based fallback below.
			try {
				mDefaultUserAgent = getDefaultUserAgentFromNewAPI(context);
			} catch (Throwable ignored) {
				// Do nothing on fail, will re-generate later use WebView
				// approach
			}
		}

		if (mDefaultUserAgent == null) {
			// The WebView approach has to run on the UI thread
			if (Looper.myLooper() == Looper.getMainLooper()) {
				// Already on the main thread, so the User-Agent is set before this method returns.
				mDefaultUserAgent = getWebViewUserAgent(context);
			} else {
				// Off the main thread the work is posted and the method returns at once; until the
				// Runnable runs, mDefaultUserAgent stays null and getDefaultUserAgent can return
				// null.
				final Handler h = new Handler(Looper.getMainLooper());
				h.post(new Runnable() {
					@Override
					public void run() {
						mDefaultUserAgent = getWebViewUserAgent(context);
					}
				});
			}
		}
	}

	/**
	 * Returns null when both the reflection path and the WebView path fail, so callers must cope
	 * with a null User-Agent.
	 */
	private String getWebViewUserAgent(Context context) {
		String webViewUserAgent = null;
		// Try the hidden WebSettings constructor through reflection first
		try {
			// Looks up a non-public WebSettings(Context, WebView) constructor; where it does not
			// exist this throws and the catch below creates a real WebView instead.
			Constructor<?> webSettingsConstructor = WebSettings.class.getDeclaredConstructor(
					Context.class, WebView.class);
			webSettingsConstructor.setAccessible(true);
			try {
				webViewUserAgent = ((WebSettings) webSettingsConstructor.newInstance(
						context, null)).getUserAgentString();

				LogUtil.v(TAG, "Generate User-Agent using reflection.");

			} finally {
				// Restores the accessibility flag whether or not the instance could be built.
				webSettingsConstructor.setAccessible(false);
			}
		} catch (Throwable ignored) {
			// Fall back to creating a WebView
			LogUtil.v(TAG, "Generate User-Agent with WebView.");
			try {
				WebView w = new WebView(context);
				WebSettings ws = w.getSettings();
				webViewUserAgent = ws.getUserAgentString();
			} catch (Throwable t) {
				// Just fail the request, no need kill App
				LogUtil.e(TAG, "Fail to get User-Agent using create WebView.", t);
			}
		}
		return webViewUserAgent;

	}

	/**
	 * Formats now plus duration days in GMT with an unpadded day and an English month
	 * abbreviation; duration 0 gives the current GMT time, COOKIE_DURATION_DAYS (7300) a moment
	 * 7300 days ahead, and a negative value a past time.
	 */
	public static String getGMTCookieExpireString(int duration) {
		final SimpleDateFormat sdf = new SimpleDateFormat("d MMM y HH:mm:ss 'GMT'", Locale.US);
		TimeZone gmtTZ = TimeZone.getTimeZone("GMT");
		sdf.setTimeZone(gmtTZ);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(gmtTZ);
		calendar.add(Calendar.DAY_OF_YEAR, duration);
		return sdf.format(calendar.getTime());
	}

	/**
	 * 
	 * @param context
	 * @param name
	 */
	public static String getCookie(Context context, String name) {

		try {
			// Makes sure the CookieSyncManager singleton exists before CookieManager is used.
			CookieSyncManager.createInstance(context);

			final String url = "baseUrl";
			// Splits the stored cookie string on ';' and returns the value of the first trimmed
			// entry starting with name and '=': "a=1; b=2" with name "b" gives "2". Null comes
			// back when nothing is stored, nothing matches, the entry has no value, or anything
			// throws.
			String cookieRet = CookieManager.getInstance().getCookie(url);// "cursor1=1;csession1=0"
			if (cookieRet != null) {

				String $cookies[] = cookieRet.split(";");
				for (int i = 0, imax = $cookies.length; i < imax; i++) {
					String cookie = $cookies[i].trim();
					if (cookie.startsWith(name + "=")) {
						// Splitting on every '=' keeps only the text up to a second '=', so
						// "k=x=y" yields "x"; the name plus '=' prefix test stops "b" from
						// matching "bb=3".
						String[] cookies = cookie.split("="); // $session=j%3Aundefined;
						if (cookies.length > 1) {
							return cookies[1];
						}
					}
				}
			}
		} catch (Throwable e) {
			LogUtil.w(TAG, "Failed to get cookie with key: " + name, e);
		}
		return null;
	}

	/**
	 * Set cookies for the WebView.
	 * 
	 * This method will:
	 * <ol>
	 * <li>Create CookieSyncManager instance.</li>
	 * <li>Get CookieManager for the current webview.</li>
	 * <li>Enable CookieManager to accept cookies</li>
	 * <li>Set cookies into the cookie manager.</li>
	 * <li>Sync the cookies into the webview.</li>
	 * </ol>
	 * 
	 * 
	 * @param context
	 * @param cookieData
	 */

	public static void setCookies(final Context context, final Object cookieData) {

		// cookieData that is neither an ArrayList nor a HashMap, and list elements that are not
		// HashMaps, set no cookie; sync still runs.
		final CookieSyncManager csm = CookieSyncManager.createInstance(context);
		final CookieManager cookieManager = CookieManager.getInstance();
		// Turns on cookie acceptance on the app-wide CookieManager, not only for this call.
		cookieManager.setAcceptCookie(true);
		if (cookieData instanceof ArrayList) {
			for (Object cookie : ((ArrayList) cookieData)) {
				if (cookie instanceof HashMap) {
					setCookie(cookieManager, (HashMap) cookie);
				}
			}
		} else if (cookieData instanceof HashMap) {
			setCookie(cookieManager, (HashMap) cookieData);
		}
		csm.sync();
	}

	/**
	 * An exception from one map is logged and swallowed, so the remaining cookies in a list are
	 * still set.
	 */
	private static void setCookie(final CookieManager cookieManager, final HashMap cookieMap) {
		try {

			final String key = DataUtil.getString(cookieMap, "key");
			final String value = DataUtil.getString(cookieMap, "value");
			String url = DataUtil.getString(cookieMap, "url");
			final String domain = DataUtil.getString(cookieMap, "domain");
			final String path = DataUtil.getString(cookieMap, "path");
			// An empty url falls back to the domain as the address the cookie is stored under.
			if (url.length() == 0) {
				url = domain;
			}
			String expire = "";
			// "expire" wins over "expires": it counts seconds from now, so 3600 becomes the
			// current time plus 3,600,000 ms in GMT, whereas "expires" is copied as a ready-made
			// string.
			if (cookieMap.containsKey("expire")) {
				int expireSeconds = DataUtil.getInt(cookieMap, "expire", -1);
				Date now = new Date();
				// The 1000L factor makes the multiplication long, so large second counts do not
				// overflow int.
				now.setTime(now.getTime() + expireSeconds * 1000L);
				SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss zzz",
						Locale.US);
				sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
				expire = sdf.format(now);
			} else if (cookieMap.containsKey("expires")) {
				expire = DataUtil.getString(cookieMap, "expires");
			}
			setCookie(cookieManager, url, domain, key, value, path, expire);

		} catch (Throwable t) {
			LogUtil.e(TAG, "Error on set cookie. " + t.getMessage(), t);
		}
	}

	/**
	 * Builds a Set-Cookie style string and omits each null or empty attribute: key "k", value "v",
	 * domain "d", no path and expire "e" give "k=v; Domain=d; Expires=e".
	 */
	private static void setCookie(final CookieManager cookieManager, final String url,
			final String domain, final String key, final String value, final String path,
			final String expire) {
		final StringBuilder $sb = new StringBuilder();

		$sb.append(key).append("=").append(value);
		if (domain != null && domain.length() > 0) {
			$sb.append("; Domain=").append(domain);
		}

		if (path != null && path.length() > 0) {
			$sb.append("; Path=").append(path);
		}

		if (expire != null && expire.length() > 0) {
			$sb.append("; Expires=").append(expire);
		}
		cookieManager.setCookie(url, $sb.toString());
		if (LogUtil.DEBUG)
			LogUtil.v(TAG, "Set cookie url: " + url + " domain: " + domain + " key: " + key
					+ " value: " + value + " path: " + path + " expires: " + expire);
	}

	/**
	 * Returns a new empty map on each call, so callers may add to it freely.
	 */
	public HashMap<String, String> getDefaultWebKitHeader(Context context) {
		HashMap<String, String> header = new HashMap<String, String>();
		return header;
	}

	/**
	 * @param context
	 *            application context
	 * @return Default client header include header from WebKitHeader
	 * @throws IllegalAccessException
	 */
	public HashMap<String, String> getDefaultClientHeader(Context context)
			throws IllegalAccessException {
		HashMap<String, String> header = getDefaultWebKitHeader(context);
		// The value can be null if generation failed or is still pending on the main thread.
		header.put(USER_AGENT, getDefaultUserAgent(context));
		return header;
	}

	/**
	 * Add header to this URLConnection.
	 * 
	 * @param context
	 *            App context
	 * @param request
	 * @throws IllegalAccessException
	 */
	public void setAppRequestHeader(Context context, URLConnection request)
			throws IllegalAccessException {

		// setRequestProperty works only before the connection is opened; once connected,
		// URLConnection throws IllegalStateException.
		HashMap<String, String> headers = getDefaultClientHeader(context);
		for (Map.Entry<String, String> entry : headers.entrySet()) {
			request.setRequestProperty(entry.getKey(), entry.getValue());
		}

		if (LogUtil.DEBUG)
			LogUtil.v("HttpRequest", "Request Header: " + headers);
	}

	public void setAcceptLanguage(String acceptLanguage) {
		mAcceptLanguage = acceptLanguage;
	}

	public String getAcceptLanguage() {
		return mAcceptLanguage;
	}

	public String getUserAppHeader(Context context) {
		// The first call fixes the value, so a first call with a null context caches
		// "_android_1.1.0" for every later call.
		if (mUserAppHeader == null) {
			String appName = "";
			String versionName = "1.1.0";
			if (context != null) {
				try {
					// Just in case, let me try to extract from context
					context = context.getApplicationContext();
					final PackageInfo packageInfo = (context.getPackageManager().getPackageInfo(
							context.getPackageName(), 0));
					// Produces something like "pkg.name_android_2.0"; if the lookup throws, the
					// defaults "" and "1.1.0" remain.
					appName = packageInfo.packageName;
					versionName = packageInfo.versionName;
				} catch (PackageManager.NameNotFoundException ne) {
					LogUtil.e(TAG, "Fail to getVersionName.", ne);
				}
			}
			mUserAppHeader = appName + "_android_" + versionName;
		}
		return mUserAppHeader;
	}

	public String getUserDeviceHeader(Context context) {
		if (mUserDeviceHeader == null) {
			// Needs a non-null context to reach the WindowManager.
			Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay();

			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);

			// Gives MODEL/WIDTHxHEIGHT in pixels, such as "ModelX/1080x1920", cached from the
			// first call.
			mUserDeviceHeader = String.format("%s/%dx%d", Build.MODEL, metrics.widthPixels,
					metrics.heightPixels);
		}
		return mUserDeviceHeader;
	}

	public String getDefaultUserAgent(Context context) throws IllegalAccessException {
		if (mDefaultUserAgent == null)
			generateUserAgentIfneeded(context);
		return mDefaultUserAgent;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private String getDefaultUserAgentFromNewAPI(Context context) {
		return WebSettings.getDefaultUserAgent(context);
	}

	/**
	 * Raw offset of the default time zone in whole hours, eg: "9"
	 */
	public static String getTimeZoneOffset() {
		// getRawOffset leaves out daylight saving, and HOURS.convert truncates toward zero: +5:30
		// is 19,800,000 ms and becomes "5", while -3:30 becomes "-3".
		Calendar cal = new GregorianCalendar();
		int offsetMillisecond = cal.getTimeZone().getRawOffset();

		String offset = String.valueOf(TimeUnit.HOURS.convert(offsetMillisecond,
				TimeUnit.MILLISECONDS));
		return offset;
	}
}
