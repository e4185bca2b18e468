/*
 * A WebView subclass that loads pages with headers naming the app, rebuilds its user-agent string
 * from stored device values and current coordinates, and sends non-web links to outside apps. The
 * constructors end in init, which applies shared settings, registers this object as listener on
 * the inherited clients, and builds the header map that every loadUrl(String) sends.
 * shouldOverrideUrlLoading tests the URL against prefixes in a fixed order. A match starts an
 * activity, opens a store page or shows an install dialog and returns true; a non-match returns
 * false so the WebView loads the URL itself. The bank-transfer path stores two query values in
 * public fields. Page start and finish callbacks reset a static flag and, on index.php pages, ask
 * MainActivity to send device info by script.
 */
package com.fenralio.android.allways.Webview;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.fenralio.android.allways.MainActivity;
import com.fenralio.android.allways.R;
import com.fenralio.android.allways.Url.allways;
import com.fenralio.android.allways.util.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.fenneren.Web.SH_Webview;
import net.fenneren.Web.WebViewSettingManager;

public class HybridWebView extends SH_Webview implements SH_Webview.WebChromeListener, SH_Webview.WebViewListener {
    /**
     * Starts empty and is overwritten by makeBankPayData with the "callbackparam1" value, or with
     * null when that key is absent; BANK_TID is handled the same way for "user_key".
     */
    public String  NICE_BANK_URL = "";
    public String BANK_TID = "";
    /**
     * Header map passed with every loadUrl(String); built once in init and never rebuilt, so both
     * entries hold the package name read at construction.
     */
    HashMap additionalHeaders;
    Context mContext;
    private String WAP_URL = "wpoolvilla://";
    /**
     * Store links opened from the install dialogs; each is the store page of the package that
     * shouldOverrideUrlLoading checks for before launching that payment app.
     */
    final String ISP_LINK= "market://details?id=kvp.jjy.MispAndroid320";
    final String KFTC_LINK= "market://details?id=com.kftc.bankpay.android";
    /**
     * Page posted to with an empty body when the user declines an install dialog.
     */
    final String MERCHANT_URL = "http://web.nicepay.co.kr/smart/mainPay.jsp";
    private String mTitle;
    private String mPDFURL;
    private boolean mIsPDFViewer;
    private final static String GOOGLE_PDF_VIEWER_URL_TYPE_1 = "docs.google.com";	// 구글 뷰어 1번 URL
    private final static String GOOGLE_PDF_VIEWER_URL_TYPE_2 = "drive.google.com";	// 구글 뷰어 2번 URL

    /**
     * Keys of the two extra request headers; both get the same package-name value in
     * webHeaderSetting.
     */
    private final String HTTP_USER_AGENT= "http_user_agent";
    private final String USER_AGENT= "user-agent";

    /**
     * The shorter constructors chain to the three-argument one, so every construction path runs
     * init exactly once.
     */
    public HybridWebView(Context context) {
        this(context, null);
    }

    public HybridWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HybridWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // mContext must be set before init, because webHeaderSetting reads the package name from
        // it.
        mContext = context;

        init();
    }

    /**
     * Order matters here: layout params and shared settings come first, then the listener hookup,
     * then the header map that loadUrl relies on.
     */
    private void init(){
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.setLayoutParams(lp);

        WebViewSettingManager.getInstance().setWebSettings(this, true);

        // Registers this view as listener on both inherited clients, so their page and chrome
        // events reach the overrides below.
        mCommonWebViewClient.setWebViewListener(this);
        mCommonWebChromeClient.setWebChromeListener(this);

        getSettings().setDisplayZoomControls(false);
        // Called before any loadUrl in this class. A loadUrl made during super's constructor would
        // pass a null map here.
        additionalHeaders = webHeaderSetting();
    }

    /**
     * For a package named a.b.c the map holds http_user_agent=a.b.c and user-agent=a.b.c.
     */
    private HashMap webHeaderSetting(){
        HashMap map = new HashMap();

        map.put(HTTP_USER_AGENT, mContext.getPackageName());
        map.put(USER_AGENT, mContext.getPackageName());

        return map;
    }

    /**
     * Appends eight ";key=value" entries to the WebView's current user agent and installs the
     * result. Nothing here reads the location; it must be stored in
     * MainActivity.LATITUDE/LONGITUDE before the call, or stale values are sent. Any Throwable is
     * printed and swallowed.
     */
    public void userAgentSetting()
    {
        // 앱 사용 웹뷰에서 필요한 키 값만 빼내서 보낸다.
        try {
            // Values come from the "user_agent" preferences file; a key that was never stored
            // reads as null.
            SharedPreferences pref = mContext.getSharedPreferences("user_agent", mContext.MODE_PRIVATE);
            String pushtoken = pref.getString("pushtoken", null);
            String uuid = pref.getString("uuid", null);
            String os = pref.getString("os", null);
            String osversion = pref.getString("osversion", null);
            String appVersion = pref.getString("appVersion", null);

            // The order of this list sets the order of the appended entries, so servers that parse
            // by position see http_user_agent first and longitude last.
            ArrayList<String> arr = new ArrayList<String>();
            arr.add("http_user_agent");
            arr.add("pushtoken");
            arr.add("uuid");
            arr.add("os");
            arr.add("osversion");
            arr.add("appVersion");
            arr.add("latitude");
            arr.add("longitude");


            StringBuffer wv_userAgent = new StringBuffer(getSettings().getUserAgentString());
            // Splitting on ";" gives the segments of the current agent string. A segment is only
            // reused below when it equals a key name exactly, with no "=value" part.
            String[] arr2 = wv_userAgent.toString().split(";");


            StringBuffer userAgent = new StringBuffer();
            // The new string always starts with the whole existing agent, so entries are added
            // after it and never replace it.
            userAgent.append(wv_userAgent);

            for(String name : arr)
            {
                boolean flag = false;
                for(String keyval : arr2)
                {
                    // Example: an agent "X;uuid;Y" holds a bare segment "uuid", which is appended
                    // again as ";uuid" instead of ";uuid=<stored value>".
                    if(keyval.equals(name))
                    {
                        // Even when a bare coordinate segment matches, the live coordinate is sent
                        // rather than the bare name.
                        if(keyval.startsWith("latitude"))
                            userAgent.append(";latitude=" + Double.toString(MainActivity.LATITUDE));
                        else if(keyval.startsWith("longitude"))
                            userAgent.append(";longitude=" + Double.toString(MainActivity.LONGITUDE));
                        else
                            userAgent.append(";" + keyval);
                        flag = true;
                    }
                }

                // With no matching segment the key is written with its value, e.g. latitude 37.5
                // gives ";latitude=37.5".
                if(flag == false)
                {
                    // Missing preferences are appended as the literal text "null". Negative
                    // coordinates keep their sign, so -33.8 is sent as -33.8.
                    if(name.equals("http_user_agent"))
                        userAgent.append(";" + name + "=" + mContext.getPackageName());
                    else if(name.equals("pushtoken"))
                        userAgent.append(";" + name + "=" + pushtoken);
                    else if(name.equals("uuid"))
                        userAgent.append(";" + name + "=" + uuid);
                    else if(name.equals("os"))
                        userAgent.append(";" + name + "=" + os);
                    else if(name.equals("osversion"))
                        userAgent.append(";" + name + "=" + osversion);
                    else if(name.equals("appVersion"))
                        userAgent.append(";" + name + "=" + appVersion);
                    else if(name.equals("latitude"))
                        userAgent.append(";"+ name +"=" + Double.toString(MainActivity.LATITUDE));
                    else if(name.equals("longitude")) {
                        userAgent.append(";" + name + "=" + Double.toString(MainActivity.LONGITUDE));
                    }
                }
            }


            Log.e("Webview", "userAgent length = " + userAgent.toString().length());
            // Setting the agent is the last step, so an exception anywhere above leaves the
            // previous agent in place.
            this.getSettings().setUserAgentString(userAgent.toString());
        }catch(Throwable e)
        {
            e.printStackTrace();
        }
    }


    private void setCookie(android.webkit.CookieManager manager, String url, String host, String key, String value, String path, String expires){
        StringBuilder val = new StringBuilder();
        val.append(key).append("=").append(value);
        if(host != null && host.length() > 0){
            val.append("; Domain=").append(host);
        }
        if(path != null && path.length() > 0){
            val.append("; Path=").append(path);
        }
        if(expires != null && expires.length() > 0){
            val.append("; Expires=").append(expires);
        }

        manager.setCookie(url, val.toString());

    }


    /**
     * Every String-only load made through this class carries the extra headers. Calls that pass
     * their own header map, or postUrl, skip them.
     */
    @Override
    public void loadUrl(String url){
        super.loadUrl(url, additionalHeaders);
    }



    /**
     * These helpers ignore null and print, rather than throw, a close failure, so they can run in
     * a finally block after a normal close without masking the first result.
     */
    public static void closeFileOutputStream(FileOutputStream param) {
        if (param != null) {
            try {
                param.close();
            } catch (IOException _e) {
                _e.printStackTrace();
            }
        }
    }

    /**
     * A null connection is ignored, so this can follow a failed openConnection.
     */
    public static void disconnectHttpURLConnection(HttpURLConnection param) {
        if (param != null) {
            param.disconnect();
        }
    }

    public static void closeInputStream(InputStream param) {
        if (param != null) {
            try {
                param.close();
            } catch (IOException _e) {
                _e.printStackTrace();
            }
        }
    }

    private void downloadManager2(String url){
        DownloadManager downloadManager;

        File downloadDir = Environment.getExternalStorageDirectory();
        downloadDir.canRead();
        Uri downloadUri = Uri.fromFile(new File(downloadDir + "/download/" + mTitle));
        downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri Download_Uri = Uri.parse(url);
        String cookie = CookieManager.getInstance().getCookie(Download_Uri.toString());
        DownloadManager.Request request = null;

        request = new DownloadManager.Request(Download_Uri);
        if (cookie != null)
            request.addRequestHeader("Cookie", cookie);

        request.setTitle(mTitle);
        request.setDescription("Download");
        request.setDestinationUri(downloadUri);
        final long reqestId = downloadManager.enqueue(request);

        BroadcastReceiver onCompleteReceive = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if(DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action))
                {
                    long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                    if(downloadId == reqestId)
                    {
                        context.unregisterReceiver(this);
                    }
                }
            }
        };

        mContext.registerReceiver(onCompleteReceive, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    private void downloadPDF(final String url){

        new AsyncTask<String, Void, String>(){
            ProgressDialog progressDialog = null;
            @Override
            protected void onPreExecute() {
                progressDialog = new ProgressDialog(mContext);
                progressDialog.setMessage(mContext.getResources().getString(R.string.pdf_downloading));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            @Override
            protected String doInBackground(final String... aurl) {
                int count;
                InputStream is = null;
                FileOutputStream fo = null;
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection)new URL(aurl[0]).openConnection();
                    conn.setRequestMethod("GET");
                    conn.setDoOutput(true);
                    conn.connect();
                    File downloadDir = Environment.getExternalStorageDirectory();

                    String result = "";

                    if(downloadDir.canRead()){
                        String path = downloadDir + "/download/" + mTitle;
                        File file = new File(path );
                        if ( !file.exists() ) {
                            file.getParentFile().mkdir();
                        }
                        file.createNewFile();
                        fo = new FileOutputStream(file);

                        is = conn.getInputStream();
                        byte[] buffer = new byte[4096];
                        while( (count = is.read(buffer)) > 0 ) {
                            fo.write(buffer, 0, count);
                        }

                        fo.close();
                        is.close();
                        conn.disconnect();

                        result = String.format(mContext.getResources().getString(R.string.alert_format_pdf_download_completed), mTitle);
                    }else{
                        result = mContext.getResources().getString(R.string.alert_please_insert_sdcard);
                    }
                    return result;
                } catch (Exception e) {
                    e.printStackTrace();
                    return mContext.getResources().getString(R.string.alert_pdf_download_error);
                }finally{
                    closeFileOutputStream(fo);
                    closeInputStream(is);
                    disconnectHttpURLConnection(conn);
                }
            }

            @Override
            protected void onPostExecute(String result) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        }.execute(url);
    }

    /**
     * The prefix checks run in this order and the first match wins. "ispmobile" and "kftc-bankpay"
     * are tested before the generic "intent" and custom-scheme handling. Every handled case
     * returns true so the WebView does not try to load a non-web scheme.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The package check happens first. If it passes but no activity takes the URL, the same
        // install dialog is shown as when the app is absent.
        if(url.startsWith("ispmobile")){
            boolean isISP = Utility.isPackageInstalled(mContext.getApplicationContext(),"kvp.jjy.MispAndroid320");
            if(isISP){
                Intent ispIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
                try{
                    mContext.startActivity(ispIntent);
                }catch(ActivityNotFoundException e){
                    installISP();
                }

            }else{
                installISP();
            }
            return true;
        }

        // The URL is never loaded by the WebView. Either the bank app is started with the decoded
        // query, or the install dialog is shown.
        if(url.startsWith("kftc-bankpay")){
            boolean isKFTC = Utility.isPackageInstalled(mContext.getApplicationContext(), "com.kftc.bankpay.android");
            if(isKFTC){
                // Keeps everything from index 22 of the URL on as the parameter string. A URL
                // shorter than 22 characters throws StringIndexOutOfBoundsException here.
                String parameters = url.substring(22);
                try {
                    // If decoding fails, the raw undecoded text is passed on.
                    parameters = URLDecoder.decode(parameters, "utf-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
                // Besides returning the parameters unchanged, this call sets BANK_TID and
                // NICE_BANK_URL.
                String bankUrl2 = makeBankPayData(parameters);

                Intent bankIntent = new Intent(Intent.ACTION_MAIN);

                // The app's activity is named explicitly. The launch after this casts mContext to
                // Activity and uses request code 1, so the hosting context must be an Activity and
                // must handle that result code.
                bankIntent.setComponent(new ComponentName("com.kftc.bankpay.android", "com.kftc.bankpay.android.activity.MainActivity"));
                bankIntent.putExtra("requestInfo", bankUrl2);
                ((Activity) mContext).startActivityForResult(bankIntent, 1);
            }else{
                installKFTC();
            }
            return true;
        }

        // Intent URLs go to intentSchemeParser, whose return value decides whether the WebView
        // loads the URL.
        if(url.startsWith("intent")) {
            return checkAppInstalled(view, url, "intent");
        }else if (url != null && url.startsWith("market://")) {
            try {
                // Parsing with URI_INTENT_SCHEME keeps only what the string encodes. Adding
                // BROWSABLE and clearing component and selector limits resolution to handlers that
                // accept links from a browser.
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                if (intent != null) {
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    mContext.startActivity(intent);
                }
                return true;
            } catch (URISyntaxException e) {
                e.printStackTrace();
                return true;
            }
        }else if(url.startsWith("tel:")) {
            // ACTION_DIAL only fills in the dialer, so it needs no permission.
            Intent tel_intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            mContext.startActivity(tel_intent );
            return true;
        } else if (url.startsWith("openexternalurl:")) {
            String callurl = url.replaceFirst("openexternalurl://","");
            if(!callurl.startsWith("http://") && !callurl.startsWith("https://")) {
                callurl = "http://" + callurl;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(callurl));
            mContext.startActivity(intent);
            return true;
        } else {
            /*	URL Scheme Handling */
            Uri uri = Uri.parse(url);
            // The app's own scheme is handed to MainActivity. This needs mContext to be a
            // MainActivity, otherwise the cast throws.
            if("allways".equals(uri.getScheme())) {
                ((MainActivity)mContext).runCustomScheme(uri);

                return true;
            }
            // Unknown schemes return false from customSchemeParser and fall through to the final
            // return, so ordinary http and https pages load in place.
            boolean isSchemeProcessed = checkAppInstalled(view, url, "customLink");

            if (isSchemeProcessed) return true;
        }
        return false;

    }

    /**
     * Dispatches on a fixed label: "intent" or "customLink". Any other label returns false.
     */
    private boolean checkAppInstalled(WebView view, String url, String schemeType) {
        if (schemeType.equals("intent")) {
            return intentSchemeParser(view, url);
        } else if (schemeType.equals("customLink")) {
            return customSchemeParser(view, url);
        }
        return false;
    }

    /**
     * If no activity resolves the parsed intent and it names a package, that package's store page
     * opens. Otherwise only the intent's data URI is reopened as a plain VIEW, dropping its
     * package and extras.
     */
    private boolean intentSchemeParser(WebView view, String url) {
        try {
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            // A resolvable intent, or one without a package, skips the store branch and goes
            // straight to the VIEW launch below.
            if(mContext.getPackageManager().resolveActivity( intent, 0 ) == null) {
                String packageName = intent.getPackage();
                if (packageName != null) {
                    Uri uri = Uri.parse("market://details?id="+packageName);
                    Intent intent2 = new Intent(Intent.ACTION_VIEW, uri);
                    mContext.startActivity(intent2);
                    return true;
                }
            }
            Uri intentURI = Uri.parse(intent.getDataString());
            Intent intent3 = new Intent(Intent.ACTION_VIEW, intentURI);
            mContext.startActivity(intent3);
            return true;
        } catch (ActivityNotFoundException e) {
            // No app handles the link: it is still taken, and the page stays.
            return true;
        } catch (URISyntaxException e) {
        }
        return false;
    }

    /**
     * Maps a fixed set of URL prefixes to one app package each. The match picks a package and is
     * then tested for installation; the URL itself is only parsed if that app is installed.
     */
    private boolean customSchemeParser(WebView view, String url) {
        String packageNm = "";
        if (url.startsWith("shinhan-sr-ansimclick://")) {	// 신한카드 ISP
            packageNm = "com.shcard.smartpay";	// 신한카드 ISP APP 패키지 명
        }else if (url.startsWith("mpocket.online.ansimclick://")) { 	// 삼성카드
            packageNm = "kr.co.samsungcard.mpocket";	// 삼성카드
        }else if (url.startsWith("hdcardappcardansimclick://")) {	// 현대카드 ISP
            packageNm = "com.hyundaicard.appcard";	// 현대카드 ISP APP 패키지 명
        }else if (url.startsWith("droidxantivirusweb:")) {	// 롯데카드 ISP
            packageNm = "net.nshc.droidxantivirus";	// 롯데카드 ISP APP 패키지 명
        }else if (url.startsWith("vguardstart://") || url.startsWith("vguardend://")) {	// 우리카드 ISP
            packageNm = "kr.co.shiftworks.vguardweb";	// 우리카드 ISP APP 패키지 명
        }else if (url.startsWith("hanaansim")) {
            packageNm = "com.ilk.visa3d";
        }else if (url.startsWith("nhappcardansimclick://")) {	// 농협카드 ISP APP
            packageNm = "nh.smart.mobilecard";	// 농협카드 ISP APP 패키지 명
        }else if (url.startsWith("ahnlabv3mobileplus")) {	// V3Lite
            packageNm = "com.ahnlab.v3mobileplus";
        }else if (url.startsWith("smartxpay-transfer://")	// SmartXPay
                || url.startsWith("lguthepay-xpay://")
                || url.startsWith("lguthepay://")) {	// LG U+ smartxpay
            packageNm = "kr.co.uplus.ecredit";
        }else{
            // Returning false here is what lets shouldOverrideUrlLoading hand unrecognized URLs
            // back to the WebView.
            return false;
        }

        // When installed, the link's data URI is opened with ACTION_VIEW. A parse failure returns
        // false, so the WebView then tries to load the link itself.
        if (chkAppInstalled(view, packageNm)) {
            try {
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                Uri apiurl = Uri.parse(intent.getDataString());
                Intent intent2 = new Intent(Intent.ACTION_VIEW, apiurl);
                mContext.startActivity(intent2);
                return true;
            }catch(URISyntaxException ex) {
                ex.printStackTrace();
                return false;
            }
        }
        // When the app is missing, its store page opens and the link is consumed.
        Uri uri = Uri.parse("market://details?id="+packageNm);
        Intent intent = new Intent(Intent.ACTION_VIEW,uri);
        mContext.startActivity(intent);
        return true;
    }

    /**
     * getPackageInfo throws NameNotFoundException for an absent package, and that exception is the
     * only way this returns false.
     */
    private boolean chkAppInstalled(WebView view, String packageNm) {
        PackageManager pm = mContext.getPackageManager();
        boolean isInstalled = false;
        try {
            pm.getPackageInfo(packageNm, PackageManager.GET_ACTIVITIES);
            isInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            isInstalled = false;
        }
        return isInstalled;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Cleared at the start of every page load, including redirects and subframe-free
        // navigations reported by the client.
        allways.AppFinishState = false;
    }

    /**
     * Uses view.getUrl() rather than the url argument, so the test follows the view's current
     * address. A malformed address leaves path false and skips the call.
     */
    @Override
    public void onPageFinished(WebView view, String url) {

        boolean path = false;
        try {
            // Matches anywhere in the path: "/index.php" and "/m/index.php" both count, but a
            // query such as "?p=index.php" does not, since getPath excludes the query.
            path = new URL(view.getUrl()).getPath().contains("/index.php");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        // Requires mContext to be a MainActivity, as with the custom scheme above.
        if(path == true) {
            ((MainActivity)mContext).sendUpdatedeviceinfobyScript();
        }

    }

    /**
     * These accessors read and replace the pending file-chooser callbacks and camera path stored
     * on the shared chrome client. Code outside the view uses them to deliver or clear a chooser
     * result.
     */
    public String getCameraPhotoPath() {
        return mCommonWebChromeClient.mCameraPhotoPath;
    }

    public ValueCallback<Uri> getUploadMessage() {
        return mCommonWebChromeClient.mUploadMessage;
    }

    public void setUploadMessage(ValueCallback<Uri> UploadMessage) {
        mCommonWebChromeClient.mUploadMessage = UploadMessage;
    }

    public ValueCallback<Uri[]> getFilePathCallback() {
        return mCommonWebChromeClient.mFilePathCallback;
    }

    public void setFilePathCallback(ValueCallback<Uri[]> FilePathCallback) {
        mCommonWebChromeClient.mFilePathCallback = FilePathCallback;
    }

    public void imageChooser() {
        mCommonWebChromeClient.imageChooser();
    }

    /**
     * Shown on the UI thread from shouldOverrideUrlLoading. Confirming opens ISP_LINK. Declining
     * cancels the dialog and posts to MERCHANT_URL.
     */
    private void installISP(){
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("ISP결제를 하기 위해서는 ISP앱이 필요합니다.\n"
                + "설치 페이지로  진행하시겠습니까?").setTitle("ISP 설치");
        builder.setPositiveButton("확인", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog,int which){
                Intent i = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse(ISP_LINK));
                mContext.startActivity(i);
            }});
        builder.setNegativeButton("아니요", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which){
                dialog.cancel();
                // postUrl with a null body sends an empty POST, moving the page off the payment
                // step.
                postUrl(MERCHANT_URL,null);
            }});
        builder.show();
    }

    /**
     * Splits "a=1&b=2" into pairs and keeps the first two parts of each. For
     * "user_key=k&callbackparam1=c&x", BANK_TID becomes "k", NICE_BANK_URL becomes "c", and "x" is
     * skipped.
     */
    private String makeBankPayData(String parameters){
        String[] params = parameters.split("&");
        Map<String, String> map = new HashMap<String, String>();
        for(int i=0;i < params.length;i++){
            try{
                // "a=b=c" keeps only "b" as the value. A later duplicate key replaces an earlier
                // one.
                String[] values = params[i].split("=");
                map.put(values[0], values[1]);
            }catch(Exception e){
                // pairs without a value are skipped
            }
        }
        // A missing key sets the field to null, replacing its earlier value.
        BANK_TID = map.get("user_key");
        NICE_BANK_URL = map.get("callbackparam1");
        return parameters;
    }
    /**
     * Same flow as installISP, for bank-transfer payments: confirming opens KFTC_LINK, declining
     * posts to MERCHANT_URL.
     */
    private void installKFTC(){
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("계좌이체 결제를 하기 위해서는 BANKPAY 앱이 필요합니다.\n"
                + "설치 페이지로  진행하시겠습니까?").setTitle("계좌이체 BANKPAY 설치");
        builder.setPositiveButton("확인", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog,int which){
                Intent i = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse(KFTC_LINK));
                mContext.startActivity(i);
            }});
        builder.setNegativeButton("아니요", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which){
                dialog.cancel();
                postUrl(MERCHANT_URL,null);
            }});
        builder.show();
    }

    /**
     * Required by the listener interfaces. Progress and request notifications are received here
     * and ignored.
     */
    @Override
    public void onProgressChanged(final WebView view, final int _percent) {
    }

    @Override
    public void shouldInterceptRequest(WebView view, WebResourceRequest request) {

    }

    @Override
    public void shouldInterceptRequest(WebView view, String url) {

    }
}
