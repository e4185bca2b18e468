/*
 * Robolectric tests of IntroActivity on first and later launches, checking the order of its
 * screens and what each answer writes to the "pref" and "PushInfo" preferences. On a first run,
 * the splash leads to PermissionPopupActivity. Resuming then asks for READ_PHONE_STATE, then the
 * push consent popup follows, and after consent a date popup comes before MainActivity. A denied
 * permission stores no phone number, and a cancelled consent goes straight to MainActivity. A
 * later launch, with both screens answered and the permission granted, shows no popup at all.
 */
package com.fenralio.android.allways;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenralio.android.allways.Popup.PermissionPopupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class IntroFlowTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is MODE_PRIVATE. This is the file that holds the intro's Y/N flags.
     */
    private final SharedPreferences pref = app.getSharedPreferences("pref", 0);

    /** First run up to the READ_PHONE_STATE answer; returns the intro. */
    private IntroActivity firstRunUntilPhoneState(int answer) {
        // Set before the activity starts, so a granted permission has a number to store.
        shadowOf((TelephonyManager) app.getSystemService(Application.TELEPHONY_SERVICE)).setLine1Number("01012345678");
        ActivityController<IntroActivity> intro = Robolectric.buildActivity(IntroActivity.class).setup();
        // Two seconds of looper time let the splash delay pass, and the permission popup is
        // started only after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        Intent explain = shadowOf(intro.get()).getNextStartedActivity();
        assertEquals(PermissionPopupActivity.class.getName(), explain.getComponent().getClassName());
        Activity popup = Robolectric.buildActivity(PermissionPopupActivity.class, explain).setup().get();
        // OK both closes the popup and records that it was shown, which is what lets a later
        // launch skip it.
        popup.findViewById(R.id.btn_permission_ok).performClick();
        assertTrue(popup.isFinishing());
        assertEquals("Y", pref.getString("showPermissionPopup", ""));

        // Pausing and resuming replays what the intro sees when the popup closes. The permission
        // request comes on resume and sets callPermissionCheck to N.
        intro.pause().resume();
        assertEquals("N", pref.getString("callPermissionCheck", ""));
        String[] asked = shadowOf(intro.get()).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_PHONE_STATE, asked[0]);
        // For a grant, the shadow permission is set as well, so later permission checks agree with
        // the answer delivered below.
        if (answer == PackageManager.PERMISSION_GRANTED) {
            shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        }
        // Delivered by hand, because Robolectric shows no system dialog to answer.
        intro.get().onRequestPermissionsResult(IntroActivity.READ_PHONE_STATE_REQUEST_CODE, asked, new int[]{answer});
        return intro.get();
    }

    private PopupWindow popup() {
        // Returns the newest popup window, or null when none was shown, so the consent and date
        // popups can be fetched one after the other.
        return shadowOf(app).getLatestPopupWindow();
    }

    private void assertStartedMain(Activity activity) {
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // isFinishing shows the intro called finish after starting main.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void grantedAndConsentedFirstRunShowsTheDateThenMain() {
        IntroActivity intro = firstRunUntilPhoneState(PackageManager.PERMISSION_GRANTED);
        // The number set on the telephony shadow reaches PushInfo only with the permission
        // granted.
        assertEquals("01012345678", app.getSharedPreferences("PushInfo", 0).getString("phoneNumber", null));

        PopupWindow consent = popup();
        assertTrue(consent.isShowing());
        consent.getContentView().findViewById(R.id.btn_confirm_ok).performClick();
        assertFalse(consent.isShowing());
        assertEquals("Y", pref.getString("showPushConfirmPopup", ""));
        assertEquals("Y", pref.getString("isSendPushYN", ""));

        PopupWindow date = popup();
        // Formatted with the pattern the popup's date text is expected to use, at the moment the
        // test runs.
        String today = new SimpleDateFormat("yyyy년MM월dd일").format(new Date());
        assertEquals("(ALLWAYS, " + today + ")",
                ((TextView) date.getContentView().findViewById(R.id.textCurDate)).getText().toString());
        assertTrue(date.isShowing());
        date.getContentView().findViewById(R.id.btn_push_set_ok).performClick();
        assertStartedMain(intro);
    }

    @Test
    public void deniedAndCancelledFirstRunGoesStraightToMain() {
        IntroActivity intro = firstRunUntilPhoneState(PackageManager.PERMISSION_DENIED);
        assertNull(app.getSharedPreferences("PushInfo", 0).getString("phoneNumber", null));

        PopupWindow consent = popup();
        // Back goes to the window with focus: the popup if it takes focus, else the intro.
        View focused = consent.isFocusable() ? consent.getContentView().getRootView() : intro.getWindow().getDecorView();
        // Runs pending main-thread work before the key events are sent.
        shadowOf(Looper.getMainLooper()).idle();
        focused.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        focused.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Back must not close the consent popup. It stays until one of its buttons is pressed.
        assertTrue(consent.isShowing());
        consent.getContentView().findViewById(R.id.btn_confirm_cancel).performClick();
        // Cancel stores N for push but leaves showPushConfirmPopup unset, so the consent screen is
        // not marked as answered.
        assertEquals("N", pref.getString("isSendPushYN", ""));
        assertEquals("", pref.getString("showPushConfirmPopup", ""));
        assertStartedMain(intro);
    }

    @Test
    public void secondLaunchSkipsTheAnsweredScreens() {
        // Y marks both first-run screens as answered before the intro starts.
        pref.edit().putString("showPermissionPopup", "Y").putString("showPushConfirmPopup", "Y").commit();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Application.TELEPHONY_SERVICE)).setLine1Number("01099998888");

        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // Longer than the two seconds the first run needs, so any delayed start has run before the
        // checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        assertEquals("01099998888", app.getSharedPreferences("PushInfo", 0).getString("phoneNumber", null));
        // null means no popup window was shown at any point in this run.
        assertNull(popup());
        assertStartedMain(intro);
    }
}
