/*
 * Builds the settings screen. Three rows open web pages in LinkBrowser with a title and URL, two
 * image switches toggle push consent and an etiquette mode, two spinners pick the etiquette start
 * and end hours, and the help-desk texts dial a phone number. Choices are kept as strings in the
 * private "pref" SharedPreferences file. Each change is also posted to the server through
 * AsyncNetworkTask, together with the device token read from the "PushInfo" file. initRes wires
 * every view once from onCreate. The etiquette switch listener uses the spinner fields, which
 * initRes assigns later in the same call but before any tap can reach the listener.
 */
package com.fenralio.android.allways.Setting;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenralio.android.allways.AsyncNetworkTask;
import com.fenralio.android.allways.R;
import com.fenralio.android.allways.Url.allways;
import com.fenralio.android.allways.Webview.LinkBrowser;

/**
 * 설정 Activity
 */
public class SettingActivity extends Activity
{
    /**
     * Buttons and their surrounding frames for back and the three link rows. Each frame or row
     * forwards its tap to its button with performClick, so the action is written only in the
     * button's listener.
     */
    private Button btn_back, btn_push_list, btn_provision, btn_policy;
    private FrameLayout btn_back_frm, btn_push_list_frm, btn_provision_frm, btn_policy_frm;
    private LinearLayout push_list_frm, provision_frm, policy_frm;

    private ImageView pushSet, etiquetteSet;

    private String pushYn = "N";
    private String etiquetteYn = "N";

    /**
     * Hour pickers for the etiquette window. The selected position, not the item text, is what
     * gets stored and sent.
     */
    private Spinner spinStartTime, spinEndTime;

    String strHelpDesk;

    private TextView textViewversion;

    private TextView textHelpDesk;
    private TextView textHelpDeskTitle;

    private final String TAG = "devtag";

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult to pick
     * out this request's result.
     */
    private final int PERMISSIONS_REQUEST_RECEIVE_CALL_PHONE = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before initRes, because its findViewById calls look up views in
        // this layout.
        setContentView(R.layout.setting);

        initRes();
    }

    /**
     * Looks up each view, attaches its listener and restores saved states from the "pref" file;
     * called once from onCreate.
     */
    public void initRes()
    {
        btn_back = (Button) SettingActivity.this.findViewById(R.id.back);
        btn_back.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                SettingActivity.this.finish();
            }
        });

        btn_back_frm = (FrameLayout) this.findViewById(R.id.back_frm);
        btn_back_frm.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // Delegates to the back button so that finishing the screen is handled in one
                // place.
                btn_back.performClick();
            }
        });
        /*btn_push_list*/
        btn_push_list = (Button) SettingActivity.this.findViewById(R.id.btn_push_list);
        btn_push_list.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                Intent linkBrowser = new Intent(getApplicationContext(), LinkBrowser.class);
                // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing LinkBrowser instance in the
                // task to the front instead of stacking a new one; the title and url extras are
                // the values it receives.
                linkBrowser.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                linkBrowser.putExtra("title", "알림발송내역");
                linkBrowser.putExtra("url", allways.PUSHLIST_URL);
                SettingActivity.this.startActivity(linkBrowser);
            }
        });

        btn_push_list_frm = (FrameLayout) this.findViewById(R.id.btn_push_list_frm);
        btn_push_list_frm.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                btn_push_list.performClick();
            }
        });

        // The whole row is clickable as well, so a tap anywhere on it opens the push history.
        push_list_frm = (LinearLayout) this.findViewById(R.id.push_list_frm);
        push_list_frm.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                btn_push_list.performClick();
            }
        });

        /*btn_provision*/
        btn_provision = (Button) SettingActivity.this.findViewById(R.id.btn_provision);
        btn_provision.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                Intent linkBrowser = new Intent(getApplicationContext(), LinkBrowser.class);
                linkBrowser.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                linkBrowser.putExtra("title", "이용약관");
                linkBrowser.putExtra("url", allways.PROVISION_URL);
                SettingActivity.this.startActivity(linkBrowser);
            }
        });

        btn_provision_frm = (FrameLayout) this.findViewById(R.id.btn_provision_frm);
        btn_provision_frm.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                btn_provision.performClick();
            }
        });

        provision_frm = (LinearLayout) this.findViewById(R.id.provision_frm);
        provision_frm.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                btn_provision.performClick();
            }
        });

        /*btn_policy*/
        btn_policy = (Button) SettingActivity.this.findViewById(R.id.btn_policy);
        btn_policy.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                Intent linkBrowser = new Intent(getApplicationContext(), LinkBrowser.class);
                linkBrowser.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                linkBrowser.putExtra("title", "개인정보 보호정책");
                linkBrowser.putExtra("url", allways.POLICY_URL);
                SettingActivity.this.startActivity(linkBrowser);
            }
        });

        btn_policy_frm = (FrameLayout) this.findViewById(R.id.btn_policy_frm);
        btn_policy_frm.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                btn_policy.performClick();
            }
        });

        policy_frm = (LinearLayout) this.findViewById(R.id.policy_frm);
        policy_frm.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                btn_policy.performClick();
            }
        });

        //Shared Preference
        SharedPreferences pref = getSharedPreferences("pref", MODE_PRIVATE);
        // The default is "" rather than "N", so a value that was never set stays distinct from
        // off.
        pushYn = pref.getString("isSendPushYN", "");
        pushSet = (ImageView) findViewById(R.id.push);
        // The consent the intro stored. Unset, it reads as "", so the switch shows no image until
        // the first tap, which sets it to "Y".
        pushSet.setBackgroundResource(setToggle(pushYn));

        pushSet.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Anything other than "Y", including the unset "", toggles to "Y".
                if( pushYn.equals("Y") )
                {
                    pushYn = "N";
                }
                else
                {
                    pushYn = "Y";
                }

                pushSet.setBackgroundResource(setToggle(pushYn));
                // commit writes synchronously before the server call, so the local preference
                // holds the new state whatever the request later does.
                getSharedPreferences("pref", MODE_PRIVATE).edit().putString("isSendPushYN", pushYn).commit();

                // Posts the new state with the device token; its outcome is not read here.
                sendPushYN(pushYn);
            }
        });

        // Unlike push, the etiquette default is "N", so an unset preference shows the off image.
        etiquetteYn = pref.getString("etiquetteYN", "N");
        etiquetteSet = (ImageView) findViewById(R.id.etiquette);
        etiquetteSet.setBackgroundResource(setToggle(etiquetteYn));

        etiquetteSet.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if( etiquetteYn.equals("Y") )
                {
                    etiquetteYn = "N";

                    // The spinners are usable only while etiquette is on; disabling them keeps the
                    // stored hours but blocks changes.
                    spinStartTime.setEnabled(false);
                    spinEndTime.setEnabled(false);
                }
                else
                {
                    etiquetteYn = "Y";

                    spinStartTime.setEnabled(true);
                    spinEndTime.setEnabled(true);
                }

                etiquetteSet.setBackgroundResource(setToggle(etiquetteYn));

                // This must be saved before sendEtiquetteSet, because that method rereads
                // etiquetteYN from preferences rather than taking the field.
                SharedPreferences pref = getSharedPreferences("pref", MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("etiquetteYN", etiquetteYn);
                editor.commit();
                sendEtiquetteSet();
            }
        });

        // "starttime" holds the spinner position as a decimal string, e.g. "3" for the fourth
        // item. An absent key reads as "0", the first hour.
        int starttime   = Integer.parseInt(pref.getString("starttime", "0"));
        spinStartTime   = (Spinner) findViewById(R.id.spinStartTime);
        spinStartTime.setSelection(starttime);
        // The enabled state mirrors the saved switch, matching what the switch listener sets on
        // each tap.
        spinStartTime.setEnabled(etiquetteYn.equals("Y"));
        spinStartTime.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String strStartTime = Integer.toString(i);

                SharedPreferences pref = getSharedPreferences("pref", MODE_PRIVATE);
                int starttime = Integer.parseInt(pref.getString("starttime", "0"));
                // Compares the chosen position with the stored one, so reselecting the saved
                // position writes and sends nothing. Example: stored "3" and the user picks
                // position 5, so "5" is committed and the window is posted.
                if( starttime != i )
                {
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("starttime", strStartTime);
                    editor.commit();

                    sendEtiquetteSet();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // parseInt needs the stored value to be a decimal string; the listeners only ever write
        // Integer.toString output.
        int endtime    = Integer.parseInt(pref.getString("endtime", "0"));
        spinEndTime     = (Spinner) findViewById(R.id.spinEndTime);
        spinEndTime.setSelection(endtime);
        spinEndTime.setEnabled(etiquetteYn.equals("Y"));
        spinEndTime.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                SharedPreferences pref = getSharedPreferences("pref", MODE_PRIVATE);
                int endtime =  Integer.parseInt(pref.getString("endtime", "0"));
                // Same guard as the start spinner: only a change of position is saved and sent.
                if( endtime != i )
                {
                    String strEndTime = Integer.toString(i);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("endtime", strEndTime);
                    editor.commit();

                    sendEtiquetteSet();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        /*앱버전 추가*/

        String version = "";
        try {
            // Prefixing "" turns a null versionName into the text "null" instead of passing null
            // to setText.
            version = "" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

            textViewversion = (TextView)findViewById(R.id.textViewversion);
            textViewversion.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Both the help-desk number text and its title start the same dial flow.
        textHelpDesk = (TextView)findViewById(R.id.texthelpdesk);
        textHelpDesk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callHelpDesk();
            }
        });

        textHelpDeskTitle = (TextView)findViewById(R.id.texthelpdesktitle);
        textHelpDeskTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callHelpDesk();
            }
        });
    }

    /**
     * Maps a "Y"/"N" flag to the on or off switch drawable for either switch. null or "" yields 0,
     * which setBackgroundResource treats as no background.
     */
    private int setToggle(String pushYn)
    {
        int rtVal = 0;

        if( !TextUtils.isEmpty(pushYn) )
        {
            if( pushYn.equals("Y") )
            {
                rtVal = R.drawable.swich_setting_on;
            }
            else
            {
                rtVal = R.drawable.swich_setting_off;
            }
        }

        return rtVal;
    }
    /** PUSH수신여부 설정 */
    private void sendPushYN(String pushYn)
    {
        // The device token comes from a separate "PushInfo" file and is "" until one is stored.
        SharedPreferences preferences           = getSharedPreferences("PushInfo", MODE_PRIVATE);
        String pushToken                        = preferences.getString("pushToken",  "");

        // Form fields for the push-setting request: the new flag, the token, and the fixed
        // platform code "AND".
        ContentValues values                    = new ContentValues();
        values.put("push", pushYn);
        values.put("devicetoken", pushToken);
        values.put("PhoneType", "AND");

        // A fresh task object is built for each change, with the push-setting URL and these
        // fields.
        AsyncNetworkTask networkTask            = new AsyncNetworkTask(allways.PUSHSETTING_URL, values);
        networkTask.execute();
    }

    /** 에티켓사용 설정 */
    private void sendEtiquetteSet()
    {
        // Reads every value from storage rather than from fields, so callers must commit their
        // change first, and all three listeners do. The hours go out as spinner positions, for
        // example "3" and "9", with "0" when never saved.
        SharedPreferences preferences   = getSharedPreferences("PushInfo", MODE_PRIVATE);
        SharedPreferences pref          = getSharedPreferences("pref", MODE_PRIVATE);
        // The default here is "", unlike "N" in initRes; the switch only ever writes "Y" or "N".
        String etiquetteYn              = pref.getString("etiquetteYN", "");
        String starttime                = pref.getString("starttime", "0");
        String endtime                  = pref.getString("endtime", "0");
        String pushToken                = preferences.getString("pushToken",  "");

        ContentValues values            = new ContentValues();
        values.put("devicetoken", pushToken);
        values.put("etiquette", etiquetteYn);
        values.put("starttime", starttime);
        values.put("endtime", endtime);

        // The etiquette URL receives the token, flag and both hours together on every change, even
        // when only one spinner moved.
        AsyncNetworkTask networkTask    = new AsyncNetworkTask(allways.ETIQUETTE_URL, values);
        networkTask.execute();
    }

    /**
     * 고객센터 연결
     */
    public void callHelpDesk() {
        // Dial intent for the help-desk number. It is built before the permission check but used
        // only in the granted branch.
        Intent intent1 = new Intent(Intent.ACTION_DIAL, Uri.parse("tel://070-0000-0000"));

        // Without CALL_PHONE granted, the dialer is not opened now. On API 23 and later a runtime
        // request is made, and the result handler calls this method again.
        if (ActivityCompat.checkSelfPermission(SettingActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, PERMISSIONS_REQUEST_RECEIVE_CALL_PHONE);
            }
        } else {
            startActivity(intent1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only the call request code is handled; any other code passes through with no action.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_RECEIVE_CALL_PHONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Rerunning callHelpDesk now finds the permission granted and starts the dial
                    // intent; a denial leaves the screen as it is.
                    callHelpDesk();
                }
                return;
            }
        }
    }
}
