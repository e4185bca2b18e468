/*
 * Runnable walkthrough of the launch path under Robolectric. Each screen is built from the intent
 * the previous one started, so StartActivity, IntroActivity, PermissionPopupActivity, the two push
 * popups and MainActivity are driven in the order the app drives them. Its one assertion is that
 * MainActivity's web view loads allways.BASE_URL, which MainActivity does when the intent carries
 * no linkUrl.
 */
package com.fenralio.android.allways;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenralio.android.allways.Popup.PermissionPopupActivity;
import com.fenralio.android.allways.Url.allways;
import com.fenralio.android.allways.Webview.HybridWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


import java.time.Duration;

/**
 * Starts the app as its launcher would, follows each screen it opens, answers the first-run
 * screens with OK and prints what it reaches: mvn -B test -Dtest=LaunchExample
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {

    @Test
    public void launch() {
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        print(start);
        // Built from the intent StartActivity started, so any extras it put there reach the intro.
        ActivityController<IntroActivity> intro = Robolectric.buildActivity(IntroActivity.class,
                shadowOf(start).getNextStartedActivity()).setup();
        print(intro.get());

        // The 2 s splash ends on the permission explanation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Activity popup = Robolectric.buildActivity(PermissionPopupActivity.class,
                shadowOf(intro.get()).getNextStartedActivity()).setup().get();
        print(popup);
        // OK finishes the popup. The intro only learns of this when it is resumed below.
        popup.findViewById(R.id.btn_permission_ok).performClick();

        // Back on the intro, which asks for READ_PHONE_STATE; the user allows it.
        intro.pause().resume();
        String[] asked = shadowOf(intro.get()).getLastRequestedPermission().requestedPermissions;
        // Granted on the shadow first, so the result delivered below matches the permission state.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Delivered by hand, since no real permission dialog runs under Robolectric.
        intro.get().onRequestPermissionsResult(IntroActivity.READ_PHONE_STATE_REQUEST_CODE, asked,
                new int[]{PackageManager.PERMISSION_GRANTED});

        PopupWindow consent = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        System.out.println("screen: push consent popup");
        consent.getContentView().findViewById(R.id.btn_confirm_ok).performClick();
        // Confirming consent brings up the next popup, so the same lookup now finds the push
        // setting popup.
        PopupWindow pushSetting = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        System.out.println("screen: push setting popup "
                + ((TextView) pushSetting.getContentView().findViewById(R.id.textCurDate)).getText());
        pushSetting.getContentView().findViewById(R.id.btn_push_set_ok).performClick();

        Intent next = shadowOf(intro.get()).getNextStartedActivity();
        // Built from the intro's own intent, so onCreate sees whatever linkUrl extra the intro
        // set, if any.
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        print(main);
        // The shadow records the last url passed to loadUrl.
        String loaded = shadowOf((HybridWebView) main.findViewById(R.id.webview)).getLastLoadedUrl();
        System.out.println("MainActivity loaded: " + loaded);
        assertEquals(allways.BASE_URL, loaded);
    }

    private static void print(Activity activity) {
        System.out.println("screen: " + activity.getClass().getSimpleName());
    }
}
