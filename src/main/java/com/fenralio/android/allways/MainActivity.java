/*
 * Hosts the web app. onCreate stores the last known position in the static LATITUDE and LONGITUDE.
 * It then copies the push and device values into the "user_agent" preferences before the web
 * view's user agent is set from them, sends downloads to AsyncDownloadTask, and loads the linkUrl
 * extra or allways.BASE_URL. Calls from the page come back through runCustomScheme and
 * sendUpdatedeviceinfobyScript, and the latter reads the same "user_agent" preferences.
 * onActivityResult completes the file chooser that SH_Webview opens by giving the picked or
 * photographed image to whichever callback is pending.
 */
package com.fenralio.android.allways;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.widget.Toast;

import com.fenralio.android.allways.Setting.SettingActivity;
import com.fenralio.android.allways.Url.allways;
import com.fenralio.android.allways.Webview.HybridWebView;

import org.json.JSONObject;

import net.fenneren.Activity.BaseActivity;
import net.fenneren.GPS.GpsInfo;
import net.fenneren.Request.DeviceUtil;
import net.fenneren.Web.SH_Webview;

/**
 * Main screen: the web app in a HybridWebView, on the "linkUrl" extra or allways.BASE_URL.
 */
public class MainActivity extends BaseActivity {

    /**
     * Public and static, so the value outlives this activity instance. It stays 0 until the first
     * onCreate, and is also 0 when GpsInfo finds no fix, since its fallback location is at 0,0.
     */
    public static double LATITUDE = 0;
    public static double LONGITUDE = 0;

    private HybridWebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // getLocation never returns null, so no null check is needed before reading the
        // coordinates.
        Location location = new GpsInfo(this).getLocation();
        LATITUDE = location.getLatitude();
        LONGITUDE = location.getLongitude();

        // The order matters: the preferences must be written before mWebView.userAgentSetting
        // reads them a few steps below.
        saveUserAgentInfo();

        mWebView = (HybridWebView) findViewById(R.id.webview);
        mWebView.userAgentSetting();
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Each download gets its own AsyncDownloadTask, and only the url is passed on to
                // it.
                new AsyncDownloadTask(MainActivity.this).execute(url);
            }
        });

        String linkUrl = getIntent().getStringExtra("linkUrl");
        // TextUtils.isEmpty covers both a missing extra (null) and an empty one, and both fall
        // back to the base address.
        mWebView.loadUrl(TextUtils.isEmpty(linkUrl) ? allways.BASE_URL : linkUrl);
    }

    /**
     * Writes the "user_agent" values that HybridWebView.userAgentSetting sends.
     */
    private void saveUserAgentInfo() {
        // PushInfo is only read here. A missing deviceId falls back to the ANDROID_ID, and a
        // missing push token to an empty string.
        SharedPreferences pushInfo = getSharedPreferences("PushInfo", MODE_PRIVATE);
        String uuid = pushInfo.getString("deviceId", null);
        // commit, not apply, so the write is finished before onCreate goes on to userAgentSetting.
        getSharedPreferences("user_agent", MODE_PRIVATE).edit()
                .putString("pushtoken", pushInfo.getString("pushToken", ""))
                .putString("uuid", uuid != null ? uuid : DeviceUtil.getDeviceID(this))
                .putString("os", DeviceUtil.getOS())
                .putString("osversion", DeviceUtil.getOSVersion())
                .putString("appVersion", DeviceUtil.getVersionName(this))
                .commit();
    }

    /**
     * allways:// links of the page: "allways://setting" opens the settings, a map route link goes
     * to SchemeManager.canOpenUri, and the rest to SchemeManager.openScheme.
     */
    public void runCustomScheme(Uri uri) {
        if ("setting".equals(uri.getHost())) {
            startActivity(new Intent(this, SettingActivity.class));
            return;
        }
        SchemeManager schemeManager = SchemeManager.getInstance(this);
        // openScheme runs only when canOpenUri returns false. A fresh position is read here rather
        // than the static LATITUDE/LONGITUDE.
        if (!schemeManager.canOpenUri(uri.toString(), new GpsInfo(this).getLocation())) {
            schemeManager.openScheme(uri.toString(), mWebView);
        }
    }

    /**
     * Hands the device info to the page's updateDeviceInfo(info) function.
     */
    public void sendUpdatedeviceinfobyScript() {
        SharedPreferences pref = getSharedPreferences("user_agent", MODE_PRIVATE);
        JSONObject info = new JSONObject();
        try {
            // These are the same five keys that saveUserAgentInfo writes. A missing key becomes
            // "", so the object always has all five.
            for (String key : new String[]{"pushtoken", "uuid", "os", "osversion", "appVersion"}) {
                info.put(key, pref.getString(key, ""));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // JSONObject.toString gives a JSON literal, so the script reads like
        // updateDeviceInfo({"os":"Android",...}). The null callback means any return value is
        // ignored.
        mWebView.evaluateJavascript("updateDeviceInfo(" + info + ")", null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are left to super alone.
        if (requestCode != SH_Webview.INPUT_FILE_REQUEST_CODE) {
            return;
        }
        // No data with an OK result means the camera wrote the photo to its temp file.
        Uri result = null;
        // A cancelled chooser leaves result null, and both callbacks receive that null, so the
        // page's file input is released.
        if (resultCode == RESULT_OK) {
            result = (data != null && data.getData() != null) ? data.getData() : Uri.parse(mWebView.getCameraPhotoPath());
        }
        ValueCallback<Uri[]> filePathCallback = mWebView.getFilePathCallback();
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(result != null ? new Uri[]{result} : null);
            // Cleared after use, so a later chooser does not answer this callback a second time.
            mWebView.setFilePathCallback(null);
        }
        ValueCallback<Uri> uploadMessage = mWebView.getUploadMessage();
        if (uploadMessage != null) {
            uploadMessage.onReceiveValue(result);
            mWebView.setUploadMessage(null);
        }
    }

    /**
     * Back goes back in the page history; at its start a first press warns, a second one exits.
     */
    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else if (!allways.AppFinishState) {
            allways.AppFinishState = true;
            Toast.makeText(this, "'뒤로' 버튼을 한번 더 누르면 종료됩니다.", Toast.LENGTH_SHORT).show();
        } else {
            finish();
        }
    }
}
