/*
 * Configures Android WebView instances through one shared, lazily created instance. It covers
 * focus, zoom controls, cache mode, general web settings, and a user agent extended with values
 * read from the "user_agent" SharedPreferences file. setWebSettings is the full setup path: it
 * calls ensureFocus first and then applies the same cache branch as setUseCache.
 * setHiddenWebSettings applies a smaller set and also removes zoom controls. Both user-agent
 * methods cut off whatever a previous call appended, found by the marker ";http_user_agent=",
 * before appending again, so they may be called repeatedly or one after the other.
 */
package net.fenneren.Web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ZoomButtonsController;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class WebViewSettingManager {

    private static final String TAG = "CWebView";

    /**
     * Holds the single instance; it stays null until the first getInstance call, which creates it,
     * and every later call returns that same object.
     */
    private static WebViewSettingManager instance;

    public static WebViewSettingManager getInstance() {

        if (instance == null) {
            instance = new WebViewSettingManager();
        }

        return instance;
    }

    /**
     * Private, so getInstance is the only way callers obtain an object of this class.
     */
    private WebViewSettingManager() {
    }

    // foucus
    @SuppressLint("ClickableViewAccessibility")
    public void ensureFocus(WebView webView) {
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        // Requests focus as if moving downward, so the WebView takes focus once it is laid out and
        // focusable.
        webView.requestFocus(View.FOCUS_DOWN);
        /**
         * OnTouchListener를 설정하여 포커스가 맞지 않았을 때 강제로 포커스를 잡는 코드
         */
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
                    if (!v.hasFocus()) {
                        v.requestFocus();
                    }
                }
                // Returning false leaves the event unconsumed, so the WebView still scrolls and
                // handles taps itself; the listener only restores focus on press and release.
                return false;
            }
        });
    }

    /**
     * Remove webView zoom controls
     */
    @SuppressLint("NewApi")
    public void removeZoomControls(WebView webView) {


        final int sdkVersion = Build.VERSION.SDK_INT;

        // From Honeycomb on, hiding the on-screen zoom buttons does not turn zoom off; the early
        // return means the reflective path below runs only on older releases.
        if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
            webView.getSettings().setDisplayZoomControls(false);
            return;
        }

        //deprecated code
        try {
            // Looks up getZoomButtonsController on the WebView's runtime class. Any failure, such
            // as a missing method or a null controller, is only logged, and the controls then stay
            // visible.
            Method method = webView.getClass().getMethod("getZoomButtonsController");
            ZoomButtonsController zoomButtonsController = (ZoomButtonsController) method.invoke(webView, (Object[]) null);
            zoomButtonsController.getContainer().setVisibility(View.GONE);
        } catch (RuntimeException e) {
            Log.e(TAG, "Fail to removeZoomControls", e);
        } catch (Exception e) {
            Log.e(TAG, "Fail to removeZoomControls", e);
        }

    }

    protected void disableWebViewCache()
    {
        // Before Jelly Bean, the static CacheManager.setCacheDisabled(true) is called through
        // reflection with a null receiver. Every Throwable is swallowed, so if the class or method
        // is absent the call simply does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
        {
            try
            {
                Class<?> cls = Class.forName("android.webkit.CacheManager");
                Method method = cls.getDeclaredMethod("setCacheDisabled",boolean.class);
                method.setAccessible(true);
                method.invoke(null, true);
            }
            catch (Throwable localThrowable) {}
        }
    }

    /**
     * With true, the app cache lives in the app's cache directory and LOAD_DEFAULT follows HTTP
     * cache headers. With false, LOAD_NO_CACHE always fetches from the network and the legacy
     * cache is disabled. setWebSettings repeats this branch inline.
     */
    public void setUseCache(WebView webView, boolean useCache) {
        WebSettings webSetting = webView.getSettings();
        if (useCache){
            // 캐시 사용설정
            webSetting.setAppCacheEnabled(true);
            webSetting.setAppCachePath(getAppCachePath(webView));
            webSetting.setCacheMode(WebSettings.LOAD_DEFAULT);
        }else {
            webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
            disableWebViewCache();
        }
    }

    /**
     * Setting Default WebView
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public void setWebSettings(WebView webView, boolean useCache) {

        //웹뷰포커스
        ensureFocus(webView);


        // Runs after ensureFocus, so the touch listener and initial focus are in place before the
        // settings change.
        WebSettings webSetting = webView.getSettings();
        // JavaScript 사용 여부
        webSetting.setJavaScriptEnabled(true);
        // 화면에 포커스를 요구하는 JavaScript 이벤트의 기본 동작 여부
        webSetting.setNeedInitialFocus(false);
        // JavaScript API를 통해 GeoLocation APIs 설정  1
        webSetting.setGeolocationEnabled(true);
        // 이미지지원 자동 설정
        webSetting.setLoadsImagesAutomatically(true);
        // Widnow size를 HTML에 맟추는 경우 설정 HTML에서 Viewport를 정의한경우 Window Size에 맞춤 2
        webSetting.setLoadWithOverviewMode(true);
        // HTML뷰를 Window Size에 맞춤 3
        webSetting.setUseWideViewPort(true);
        //webview가 파일 시스템을 접근할 수 있게 할 것인지
        webSetting.setAllowFileAccess(true);
        // ContentProvider 접근을 사용할 것인지
        webSetting.setAllowContentAccess(true);
        //  html5 DOM Storage사용 가능?
        webSetting.setDomStorageEnabled(true);
        //database를 엑세스 할 수 있는지
        webSetting.setDatabaseEnabled(true);

        //window.open() 지원시 설정
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        //webview가 다중창을 만들 수 있게 지원하는지?
        webSetting.setSupportMultipleWindows(true);

        webView.setHorizontalScrollBarEnabled(true);
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollbarOverlay(true);
        webView.setVerticalScrollbarOverlay(true);
            // Scripts on file: pages may not read other file: URLs or content from any other
            // origin, even though plain file access is allowed above.
            webSetting.setAllowFileAccessFromFileURLs(false);
            webSetting.setAllowUniversalAccessFromFileURLs(false);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            // The flags test is nonzero only when the app is built as debuggable.
            // setWebContentsDebuggingEnabled is static, so it enables remote inspection for every
            // WebView in the process.
            if (0 != (webView.getContext().getApplicationContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        webSetting.setSupportZoom(true);
        // Together with setSupportZoom this enables pinch zoom; unlike setHiddenWebSettings, this
        // path leaves the built-in zoom buttons in place.
        webSetting.setBuiltInZoomControls(true);


        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // Lets HTTPS pages load some HTTP subresources. Cookie acceptance is global to the
            // CookieManager, while third-party cookies are enabled only for this WebView.
            webSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }



        // 브라우저 캐시 허용 여부
        if (useCache){
            // 캐시 사용설정
            webSetting.setAppCacheEnabled(true);
            webSetting.setAppCachePath(getAppCachePath(webView));
            webSetting.setCacheMode(WebSettings.LOAD_DEFAULT);
        }else {
            webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
            disableWebViewCache();
        }



        // Any Throwable in this block ends it silently. A failure in setLayoutAlgorithm therefore
        // also skips the pre-JELLY_BEAN_MR2 calls, though settings made above remain.
        try {


            webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2){
                webSetting.setRenderPriority(WebSettings.RenderPriority.HIGH);
                webSetting.setPluginState(WebSettings.PluginState.ON);
                // Points the legacy database store at the directory computed by getDatabasePath.
                webSetting.setDatabasePath(getDatabasePath(webView));
            }

        } catch (Throwable e) {
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public void setHiddenWebSettings(WebView webView){
        // Does no focus setup and has no cache choice: the cache mode is always LOAD_DEFAULT, and
        // zoom controls are removed at the end.
        WebSettings webSetting = webView.getSettings();
        // JavaScript 사용 여부
        webSetting.setJavaScriptEnabled(true);
        // 이미지지원 자동 설정
        webSetting.setLoadsImagesAutomatically(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        //webview가 파일 시스템을 접근할 수 있게 할 것인지
        webSetting.setAllowFileAccess(true);
        // ContentProvider 접근을 사용할 것인지
        webSetting.setAllowContentAccess(true);
        //  html5 DOM Storage사용 가능?
        webSetting.setDomStorageEnabled(true);
        //database를 엑세스 할 수 있는지
        webSetting.setDatabaseEnabled(true);

        removeZoomControls(webView);

    }


    private String getDatabasePath(WebView webView) {
        File path = webView.getContext().getApplicationContext().getDatabasePath("webview");
        // Walks two levels up from the database file. For example, .../app/databases/webview gives
        // .../app/databases and then .../app, the app's data directory.
        String databasePath = path.getParentFile().getParent();
        return databasePath;
    }

    private String getAppCachePath(WebView webView) {
        File path = webView.getContext().getApplicationContext().getCacheDir();
        // Returns the path of the application context's cache directory, as used by
        // setAppCachePath.
        String cacheDirPath = path.getPath();
        return cacheDirPath;
    }

    public void userAgentSetting(Context context, WebView webView){
        try {
            String pushToken;
            String uuid;
            String os;
            String appVersion;



            SharedPreferences prefs = context.getSharedPreferences("user_agent",Context.MODE_PRIVATE);
            // A missing key yields null, which is appended as the text "null"; only os has a
            // fallback, "Android".
            pushToken = prefs.getString("pushtoken",null);
            uuid = prefs.getString("uuid",null);
            os = prefs.getString("os","Android");
            appVersion = prefs.getString("appVersion",null);



            // The list order fixes the order of the appended fields, since the loop below appends
            // one field per entry.
            ArrayList<String> settings = new ArrayList<>();

            settings.add("http_user_agent");
            settings.add("pushtoken");
            settings.add("uuid");
            settings.add("os");
            settings.add("appVersion");


            // Starts from the current user agent without the fields an earlier call added, so they
            // are not appended twice.
            String current = webView.getSettings().getUserAgentString();
            int added = current.indexOf(";http_user_agent=");
            // Cuts at the first marker. For example, "Base;http_user_agent=pkg;pushtoken=t"
            // becomes "Base", and any text after the marker is dropped with the old fields.
            StringBuffer userString = new StringBuffer(added < 0 ? current : current.substring(0, added));

            for(String setting : settings){
                if (setting.equals("http_user_agent")){
                    // After the loop the value reads like
                    // "Base;http_user_agent=<package>;pushtoken=t;uuid=u;os=Android;appVersion=1.0".
                    userString.append(";"+setting+"="+context.getPackageName());
                }else if (setting.equals("pushtoken")){
                    userString.append(";"+setting+"="+pushToken);
                }else if (setting.equals("uuid")){
                    userString.append(";"+setting+"="+uuid);
                }
                else if (setting.equals("os")){
                    userString.append(";"+setting+"="+os);
                }else if (setting.equals("appVersion")){
                    userString.append(";"+setting+"="+appVersion);
                }

            }

            // The user agent carries the push token, so only its length is logged
            Log.e(TAG, "userAgent length = " + userString.toString().length());

            // The new string applies to requests the WebView makes from now on.
            webView.getSettings().setUserAgentString(userString.toString());

        }catch (Throwable e){
            // Any failure, such as a null user agent reaching indexOf, is only printed, and the
            // WebView keeps its previous user agent.
            e.printStackTrace();
        }


    }

    /**
     * Builds the same fields as userAgentSetting, plus the given coordinates appended last.
     */
    public void userAgentPosSetting(Context context, WebView webView, double latitude, double longitude){
        try {
            String pushToken;
            String uuid;
            String os;
            String appVersion;



            SharedPreferences prefs = context.getSharedPreferences("user_agent",Context.MODE_PRIVATE);
            pushToken = prefs.getString("pushtoken",null);
            uuid = prefs.getString("uuid",null);
            os = prefs.getString("os","Android");
            appVersion = prefs.getString("appVersion",null);



            ArrayList<String> settings = new ArrayList<>();

            settings.add("http_user_agent");
            settings.add("pushtoken");
            settings.add("uuid");
            settings.add("os");
            settings.add("appVersion");
            settings.add("latitude");
            settings.add("longitude");


            // latitude and longitude are added after appVersion, so code that reads the fields by
            // position sees the same first five fields as userAgentSetting. Fields an earlier call
            // added are dropped first.
            String current = webView.getSettings().getUserAgentString();
            int added = current.indexOf(";http_user_agent=");
            StringBuffer userString = new StringBuffer(added < 0 ? current : current.substring(0, added));

            StringBuffer sb = new StringBuffer();
            // The fields are appended to this copy, not to userString; the copy starts from the
            // same base.
            sb.append(userString);

            for(String setting : settings){
                if (setting.equals("http_user_agent")){
                    sb.append(";"+setting+"="+context.getPackageName());
                }else if (setting.equals("pushtoken")){
                    sb.append(";"+setting+"="+pushToken);
                }else if (setting.equals("uuid")){
                    sb.append(";"+setting+"="+uuid);
                }
                else if (setting.equals("os")){
                    sb.append(";"+setting+"="+os);
                }else if (setting.equals("osversion")){
                }else if (setting.equals("appVersion")){
                    sb.append(";"+setting+"="+appVersion);
                }else if (setting.equals("latitude")){
                    // Southern and western positions keep their sign, e.g. "latitude=-33.87".
                    sb.append(";"+setting+"="+Double.toString(latitude));
                }else if (setting.equals("longitude")){
                    // Double.toString writes 126.978 as "126.978", but values under 0.001 in
                    // magnitude use exponent form, so 0.0001 appears as "1.0E-4".
                    sb.append(";"+setting+"="+Double.toString(longitude));
                }

            }

            // The user agent carries the push token, so only its length is logged
            Log.e(TAG, "userAgent length = " + sb.toString().length());

            // A later userAgentSetting call finds the same marker and strips these coordinates
            // together with the other fields.
            webView.getSettings().setUserAgentString(sb.toString());
        }catch (Throwable e){
            // As in userAgentSetting, a failure is only printed and the previous user agent stays
            // in effect.
            e.printStackTrace();
        }


    }


}
