/*
 * Robolectric tests for the settings screen: switch images and spinners reflect stored
 * preferences, and each toggle or hour change posts a form to the local server and updates the
 * stored values. Settings live in the "pref" file and the push token in "PushInfo". setUp stores
 * token-1 there before each screen opens, and every form carries it as devicetoken. open idles the
 * main looper after setup, so work the screen posts while starting has run before a test looks at
 * views or the server queue.
 */
package com.fenralio.android.allways.Setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenralio.android.allways.R;
import com.fenralio.android.allways.TestServer;
import com.fenralio.android.allways.Url.allways;
import com.fenralio.android.allways.Webview.LinkBrowser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The screen's own settings file; tests seed it before open and read it after changes.
     */
    private final SharedPreferences pref = app.getSharedPreferences("pref", 0);
    @Rule
    public final TestServer server = TestServer.onDomain();

    @Before
    public void setUp() throws Exception {
        app.getSharedPreferences("PushInfo", 0).edit().putString("pushToken", "token-1").commit();
    }

    private SettingActivity open() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private int switchImage(SettingActivity activity, int id) {
        // Reads which drawable resource made the view's background, the on or off image of a
        // switch.
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void freshInstallOpensWithFirstHoursAndVersionAndPostsWithoutAToken() throws Exception {
        // Without a stored token, posts send an empty devicetoken.
        app.getSharedPreferences("PushInfo", 0).edit().clear().commit();
        SettingActivity activity = open();

        Spinner start = activity.findViewById(R.id.spinStartTime);
        assertEquals(0, start.getSelectedItemPosition());
        assertFalse(start.isEnabled());
        assertEquals(R.drawable.swich_setting_off, switchImage(activity, R.id.etiquette));
        assertEquals("1.0", ((TextView) activity.findViewById(R.id.textViewversion)).getText().toString());
        // Opening the screen alone posts nothing within half a second.
        assertNull(server.nextSoon());

        activity.findViewById(R.id.push).performClick();
        // Each click posts one form, read in order from the queue.
        assertEquals("", server.next().form().get("devicetoken"));
        activity.findViewById(R.id.etiquette).performClick();
        assertEquals("", server.next().form().get("devicetoken"));
    }

    @Test
    public void pushSwitchShowsTheIntroConsentPostsAndKeepsItsState() throws Exception {
        // Y in isSendPushYN shows the push switch on.
        pref.edit().putString("isSendPushYN", "Y").commit();
        SettingActivity activity = open();
        assertEquals(R.drawable.swich_setting_on, switchImage(activity, R.id.push));

        activity.findViewById(R.id.push).performClick();
        assertEquals(R.drawable.swich_setting_off, switchImage(activity, R.id.push));
        TestServer.Request post = server.next();
        assertEquals("/api/pushsetting.php", post.path);
        Map<String, String> form = post.form();
        assertEquals("N", form.get("push"));
        assertEquals("token-1", form.get("devicetoken"));
        assertEquals("AND", form.get("PhoneType"));

        // A second screen over the same preferences shows the switch off, so the toggle was saved.
        assertEquals(R.drawable.swich_setting_off, switchImage(open(), R.id.push));
    }

    @Test
    public void etiquetteToggleAndHoursPostTheirSettings() throws Exception {
        SettingActivity activity = open();
        Spinner start = activity.findViewById(R.id.spinStartTime);
        Spinner end = activity.findViewById(R.id.spinEndTime);

        activity.findViewById(R.id.etiquette).performClick();
        // Turning etiquette on enables both hour spinners and posts Y with both hours at position
        // 0.
        assertTrue(start.isEnabled());
        assertTrue(end.isEnabled());
        Map<String, String> form = server.next().form();
        assertEquals("Y", form.get("etiquette"));
        assertEquals("token-1", form.get("devicetoken"));
        assertEquals("0", form.get("starttime"));
        assertEquals("0", form.get("endtime"));

        // The selection reaches the listener only after the main looper runs; the post then
        // carries endtime 7 and pref stores "7".
        end.setSelection(7);
        shadowOf(Looper.getMainLooper()).idle();
        TestServer.Request post = server.next();
        assertEquals("/api/etiquette.php", post.path);
        assertEquals("7", post.form().get("endtime"));
        assertEquals("7", pref.getString("endtime", null));

        activity.findViewById(R.id.etiquette).performClick();
        // Turning it off disables the spinners again and posts N.
        assertFalse(start.isEnabled());
        assertEquals("N", server.next().form().get("etiquette"));
    }

    @Test
    public void helpDeskDialsOnceCallPhoneIsGranted() {
        SettingActivity activity = open();
        // Tapping the help desk asks for CALL_PHONE first.
        activity.findViewById(R.id.texthelpdesk).performClick();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.CALL_PHONE, asked[0]);

        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // The result arrives with request code 100; once the permission is granted, the screen
        // starts the dialer.
        activity.onRequestPermissionsResult(100, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel://070-0000-0000", dial.getDataString());
    }

    @Test
    public void linkRowsOpenTheLinkBrowserAndBackCloses() {
        SettingActivity activity = open();
        // Each row lists three views that open the same link: the button, its frame and the row
        // frame.
        int[][] rows = {
                {R.id.btn_push_list, R.id.btn_push_list_frm, R.id.push_list_frm},
                {R.id.btn_provision, R.id.btn_provision_frm, R.id.provision_frm},
                {R.id.btn_policy, R.id.btn_policy_frm, R.id.policy_frm}};
        String[] titles = {"알림발송내역", "이용약관", "개인정보 보호정책"};
        String[] urls = {allways.PUSHLIST_URL, allways.PROVISION_URL, allways.POLICY_URL};
        for (int row = 0; row < rows.length; row++) {
            // Each click starts one LinkBrowser intent carrying the row's title and URL.
            for (int id : rows[row]) {
                activity.findViewById(id).performClick();
                Intent link = shadowOf(activity).getNextStartedActivity();
                assertEquals(LinkBrowser.class.getName(), link.getComponent().getClassName());
                assertEquals(titles[row], link.getStringExtra("title"));
                assertEquals(urls[row], link.getStringExtra("url"));
            }
        }
        // The URLs are built on the allways.domain setting, so they point at the test server's
        // host.
        assertTrue(urls[0].startsWith(System.getProperty("allways.domain")));

        // The back frame finishes the screen.
        activity.findViewById(R.id.back_frm).performClick();
        assertTrue(activity.isFinishing());
    }
}
