/*
 * Shows a full-screen splash and then runs a chain of delayed steps before opening MainActivity.
 * The chain starts PermissionPopupActivity, makes the READ_PHONE_STATE runtime request, and shows
 * a two-stage push consent popup. The steps are linked by Handler.postDelayed, onResume and
 * onRequestPermissionsResult. Flags in the "pref" preferences (showPermissionPopup,
 * callPermissionCheck, showPushConfirmPopup, isSendPushYN) decide which steps run and are skipped
 * on later launches. Once readable, the device phone number is saved under phoneNumber in the
 * "PushInfo" preferences. Every place that starts MainActivity finishes this activity right after.
 */
package com.fenralio.android.allways;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenralio.android.allways.Popup.PermissionPopupActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.fenneren.Activity.BaseActivity;
import net.fenneren.Request.DeviceUtil;

import pub.devrel.easypermissions.EasyPermissions;

public class IntroActivity extends BaseActivity {
    /**
     * Tags the phone-state request so onRequestPermissionsResult can tell it apart from codes it
     * passes on to EasyPermissions.
     */
    public static final int READ_PHONE_STATE_REQUEST_CODE = 200;
    /**
     * Set by the first run of popuphandler; a later run sees true and goes straight to
     * MainActivity. The direct call to ShowPushConfirmPopup from onRequestPermissionsResult does
     * not set it.
     */
    private boolean isShowPushConfirmPopup = false;

    /**
     * Kept in a field so the button listeners can dismiss the popup that showed them.
     */
    PopupWindow wndPushConfirmPopup;
    private Button btnPushConfirmOK;
    private Button btnPushConfirmCancel;

    PopupWindow wndPushSetPopup;
    private Button btnPushSetClosePopup;

    private Timer mTimer;
    private TimerTask mTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_intro);

        // Keeps the splash visible for 2000 ms before the next step. The no-argument Handler binds
        // to the main looper because onCreate runs on the main thread.
        new Handler().postDelayed(new splashhandler(), 2000);
    }

    /**
     * Runs after the splash delay. Until showPermissionPopup reads Y it starts
     * PermissionPopupActivity on top of this activity, and the chain continues only when onResume
     * later finds callPermissionCheck set to Y.
     */
    private class splashhandler implements Runnable {
        public void run() {
            SharedPreferences appData = getSharedPreferences("pref", MODE_PRIVATE);
            String showPermissionPopup = appData.getString("showPermissionPopup", "");
            // A missing key reads as the "" default, so a first launch takes this branch.
            if(!showPermissionPopup.equals("Y")) {
                // 퍼미션 권한 팝업
                Intent permission_intent = new Intent(IntroActivity.this, PermissionPopupActivity.class);
                startActivity(permission_intent);
            } else {
                permissionCheckPhonestate();
            }
        }
    }

    /**
     * Posted after the phone-state step; first run shows the push consent popup, any later run
     * opens MainActivity.
     */
    private class popuphandler implements Runnable {
        public void run() {
            if(!isShowPushConfirmPopup){
                isShowPushConfirmPopup = true;
                ShowPushConfirmPopup();
            } else {
                startActivity(new Intent(getApplication(), MainActivity.class));
                finish();
            }
        }
    }

    /**
     * Lays content out under the status and navigation bars and hides both, on KitKat and later
     * only.
     */
    void hideSystemBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    /**
     * Left empty without calling super, so Back never finishes the intro while the delayed steps
     * are pending.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Opens MainActivity with no transition animation; overridePendingTransition must follow
     * startActivity to apply to that switch.
     */
    private void setInitDatas() {
        startActivity(new Intent(IntroActivity.this, MainActivity.class));
        overridePendingTransition(0, 0);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        SharedPreferences appData = getSharedPreferences("pref", MODE_PRIVATE);
        String callPermissionCheck = appData.getString("callPermissionCheck", "");
        // A one-shot signal: it triggers the phone-state check once per time it is set to Y.
        if(callPermissionCheck.equals("Y")){
            SharedPreferences.Editor editor = appData.edit();
            // Reset before the check, so later resumes, such as the one after the system
            // permission dialog closes, do not start another request.
            editor.putString("callPermissionCheck", "N");
            editor.commit();

            permissionCheckPhonestate();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Android 6.0 and later (above LOLLIPOP_MR1) need a runtime grant for READ_PHONE_STATE. Below
     * that level the step only waits and moves on to the popup.
     */
    private void permissionCheckPhonestate() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            List<String> permissions = new ArrayList<>();

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED) {
                Log.d("permission", "READ_PHONE_STATE PERMISSION_DENIED");
                permissions.add(Manifest.permission.READ_PHONE_STATE);
            }

            // The list holds at most one entry, so the request has one permission and one result.
            if (permissions.size() > 0) {
                String[] array = new String[permissions.size()];
                for (int i = 0; i < permissions.size(); i++) {
                    array[i] = permissions.get(i);
                }
                // The answer arrives in onRequestPermissionsResult, which shows the consent popup
                // directly rather than through popuphandler.
                ActivityCompat.requestPermissions(IntroActivity.this, array, READ_PHONE_STATE_REQUEST_CODE);
            } else {
                // Already granted: the number is read now and saved synchronously by commit before
                // the delayed popup step.
                String phoneNumber = DeviceUtil.getPhoneNumber(this);
                SharedPreferences pref = getSharedPreferences("PushInfo", MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("phoneNumber", phoneNumber);
                editor.commit();
                new Handler().postDelayed(new popuphandler(), 2000);
            }
        } else {
            // The phone number is not read on this path.
            new Handler().postDelayed(new popuphandler(), 2000);
        }
    }

    /**
     * Shows the push consent popup unless showPushConfirmPopup is already Y; in that case it goes
     * straight to MainActivity.
     */
    private void ShowPushConfirmPopup() {
        SharedPreferences appData = getSharedPreferences("pref", MODE_PRIVATE);
        String showPushConfirmPopup = appData.getString("showPushConfirmPopup", "");
        if(!showPushConfirmPopup.equals("Y")) {
            try {
                // 디바이스 해상도 get
                Display display = getWindowManager().getDefaultDisplay();
                DisplayMetrics outMetrics = new DisplayMetrics();
                display.getMetrics(outMetrics);
                // These metrics leave out system decorations, so they are replaced below by the
                // full screen size where the platform provides it.
                int width  = outMetrics.widthPixels;
                int height = outMetrics.heightPixels;

                // 실제 영역
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
                {
                    try {
                        // On API 14 to 16 the raw size comes through reflection; if a call fails,
                        // the metrics values stay.
                        width = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                        height = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
                    } catch (Exception e) {

                    }
                }

                // 물리적인 영역
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                {
                    try {
                        Point realSize = new Point();
                        // From API 17 getRealSize gives the whole panel, including the navigation
                        // bar. For example, metrics of 1080×1794 become 1080×1920 on a device
                        // whose bar is 126 px tall. A failure keeps the metrics values.
                        Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
                        width = realSize.x;
                        height = realSize.y;
                    } catch (Exception e) {
                    }
                }

                // 팝업 레이아웃 가져오기
                LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
                View popupView = inflater.inflate(R.layout.push_confirm_popup, (ViewGroup) findViewById(R.id.push_confirm_popup_element));

                // The popup covers the whole screen and receives touches. It does not take focus, so
                // Back goes to the intro, which ignores it, and cannot dismiss the popup unanswered.
                wndPushConfirmPopup = new PopupWindow(popupView, width, height, false);

                // 확인 버튼
                btnPushConfirmOK = (Button) popupView.findViewById(R.id.btn_confirm_ok);
                btnPushConfirmOK.setOnClickListener(confirmok_button_click_listener);
                // 취소 버튼
                btnPushConfirmCancel = (Button) popupView.findViewById(R.id.btn_confirm_cancel);
                btnPushConfirmCancel.setOnClickListener(confirmcancel_button_click_listener);

                // Centred over the decor view with no offset; at full screen size it covers the
                // whole intro.
                wndPushConfirmPopup.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            } catch (Exception e) {
                // A failure is only logged, and the user stays on the intro screen with no popup
                // and no way forward.
                e.printStackTrace();
            }
        } else {
            // 메인 페이지로 이동
            startActivity(new Intent(getApplication(), MainActivity.class));
            finish();
        }
    }

    // 확인 버튼 클릭
    private View.OnClickListener confirmok_button_click_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SharedPreferences appData = getSharedPreferences("pref", MODE_PRIVATE);
            SharedPreferences.Editor editor = appData.edit();
            // Y here makes ShowPushConfirmPopup skip the popup on later launches; isSendPushYN
            // records the consent.
            editor.putString("showPushConfirmPopup", "Y");
            editor.putString("isSendPushYN", "Y");
            editor.commit();

            wndPushConfirmPopup.dismiss();
            ShowPushSettingPopup();
        }
    };

    // 취소 버튼 클릭
    private View.OnClickListener confirmcancel_button_click_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only isSendPushYN is written, so showPushConfirmPopup stays unset and the popup
            // appears again on the next launch.
            wndPushConfirmPopup.dismiss();

            SharedPreferences appData = getSharedPreferences("pref", MODE_PRIVATE);
            SharedPreferences.Editor editor = appData.edit();

            editor.putString("isSendPushYN", "N");
            editor.commit();

            // 메인 페이지로 이동
            startActivity(new Intent(getApplication(), MainActivity.class));
            finish();
        }
    };

    /**
     * Builds a second full-screen popup, sized the same way as the consent popup, showing the
     * current date; its button leads to MainActivity.
     */
    private void ShowPushSettingPopup() {
        try {
            // 디바이스 해상도 get
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);
            int width  = outMetrics.widthPixels;
            int height = outMetrics.heightPixels;

            // 실제 영역
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
            {
                try {
                    width = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                    height = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
                } catch (Exception e) {

                }
            }

            // 물리적인 영역
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            {
                try {
                    Point realSize = new Point();
                    Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
                    width = realSize.x;
                    height = realSize.y;
                } catch (Exception e) {
                }
            }

            // 팝업 레이아웃 가져오기
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
            View popupView = inflater.inflate(R.layout.push_setting_popup, (ViewGroup) findViewById(R.id.push_setting_popup_element));

            wndPushSetPopup = new PopupWindow(popupView, width, height, false);

            // Formats today's date with the pattern shown, in the device's default locale and time
            // zone; the text reads ALLWAYS followed by that date, inside parentheses.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy년MM월dd일");
            Date date = new Date();
            String currentDate = "(ALLWAYS, "+dateFormat.format(date)+")";

            TextView textCurDate = (TextView)popupView.findViewById(R.id.textCurDate);
            textCurDate.setText(currentDate);

            // 확인 버튼
            btnPushSetClosePopup = (Button) popupView.findViewById(R.id.btn_push_set_ok);
            btnPushSetClosePopup.setOnClickListener(pushsetok_button_click_listener);

            wndPushSetPopup.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 확인 버튼 클릭
    private View.OnClickListener pushsetok_button_click_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Closing the popup before finish keeps its window from outliving the activity it is
            // attached to.
            wndPushSetPopup.dismiss();
            startActivity(new Intent(getApplication(), MainActivity.class));
            finish();
        }
    };

    /**
     * Handles the phone-state answer and forwards any other request code to EasyPermissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case READ_PHONE_STATE_REQUEST_CODE:
                // An empty result array, as after an interrupted request, counts as denied. The
                // number is saved only when the permission is granted.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    String phoneNumber = DeviceUtil.getPhoneNumber(this);
                    SharedPreferences pref = getSharedPreferences("PushInfo", MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("phoneNumber", phoneNumber);
                    editor.commit();
                }
                // Runs whether or not the permission was granted, so a denial still continues to
                // the consent popup.
                ShowPushConfirmPopup();
                break;
            default:
                EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
        }
    }

    /**
     * Same request logic as AsyncNetworkTask, but as an inner class, so each instance holds a
     * reference to this activity while its request runs.
     */
    public class NetworkTask extends AsyncTask<Void, Void, String> {
        private String url;
        private ContentValues values;

        public NetworkTask(String url, ContentValues values) {
            this.url = url;
            this.values = values;
        }

        @Override
        protected String doInBackground(Void... params) {
            String result; // 요청 결과를 저장할 변수.
            RequestHttpConnection requestHttpConnection = new RequestHttpConnection();
            result = requestHttpConnection.request(url, values); // 해당 URL로 부터 결과물을 얻어온다.
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }
}
