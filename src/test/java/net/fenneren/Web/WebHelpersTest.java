/*
 * Robolectric tests for the web and UI helpers. WebViewSettingManager must switch on scripting,
 * DOM storage, zoom and touch focus, toggle the cache mode, and append app values and position to
 * the user agent. UIUtil must convert density units, parse colors, report screen data and detach
 * views.
 */
package net.fenneren.Web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import net.fenneren.Request.UIUtil;

@RunWith(RobolectricTestRunner.class)
public class WebHelpersTest {

    /**
     * JUnit makes a new test instance for each method, so every test gets its own resumed
     * activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void settingsCacheAndHiddenSettings() {
        WebView web = new WebView(activity);
        WebViewSettingManager manager = WebViewSettingManager.getInstance();
        // With true, the cache mode must come out as LOAD_DEFAULT; setUseCache with false later
        // switches it to LOAD_NO_CACHE.
        manager.setWebSettings(web, true);
        WebSettings settings = web.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getBuiltInZoomControls());
        assertEquals(WebSettings.LOAD_DEFAULT, settings.getCacheMode());
        assertTrue(web.isFocusableInTouchMode());

        manager.setUseCache(web, false);
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());

        WebView hidden = new WebView(activity);
        manager.setHiddenWebSettings(hidden);
        assertTrue(hidden.getSettings().getJavaScriptEnabled());
        assertEquals(WebSettings.LOAD_DEFAULT, hidden.getSettings().getCacheMode());
    }

    @Test
    public void userAgentsCarryTheAppValuesAndPosition() {
        // The values go into the user_agent preferences, and commit() writes them before
        // userAgentSetting reads them.
        activity.getSharedPreferences("user_agent", 0).edit().putString("pushtoken", "t1").putString("uuid", "u1")
                .putString("appVersion", "1.0").commit();
        WebView web = new WebView(activity);
        // This is the WebView's own agent string, captured first; the helpers are expected to
        // append semicolon-separated key=value pairs to it.
        String base = web.getSettings().getUserAgentString();

        WebViewSettingManager.getInstance().userAgentSetting(activity, web);
        assertEquals(base + ";http_user_agent=com.fenralio.android.allways;pushtoken=t1;uuid=u1;os=Android;appVersion=1.0",
                web.getSettings().getUserAgentString());

        // The position form adds latitude and longitude after the same app fields, and it rebuilds
        // the agent from the base rather than appending to the previous call's result.
        WebViewSettingManager.getInstance().userAgentPosSetting(activity, web, 37.5, -122.4);
        assertEquals(base + ";http_user_agent=com.fenralio.android.allways;pushtoken=t1;uuid=u1;os=Android;appVersion=1.0"
                + ";latitude=37.5;longitude=-122.4", web.getSettings().getUserAgentString());
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void uiConversionsAndViewHelpers() {
        // The hdpi qualifier sets a density of 1.5: 3 dp is 4.5 px, expected as 5, and 5 px is
        // about 3.33 dp, expected as 3.
        assertEquals(5, UIUtil.dpToPx(activity, 3));
        assertEquals(3, UIUtil.pxToDp(activity, 5));
        // A hex string without # must still parse, and a lone # must give 0 rather than throw.
        assertEquals(Color.RED, UIUtil.parseColor("ff0000"));
        assertEquals(0, UIUtil.parseColor("#"));
        assertEquals("hdpi", UIUtil.getResourceParameter(activity));
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        assertEquals(metrics.widthPixels, UIUtil.getDeviceWidth(activity));
        assertFalse(UIUtil.isTablet(activity));

        FrameLayout parent = new FrameLayout(activity);
        TextView child = new TextView(activity);
        parent.addView(child);
        parent.addView(new TextView(activity));
        // removeFromParent detaches just that child and leaves one view; removeChildComponentViews
        // then empties the parent.
        UIUtil.removeFromParent(child);
        assertEquals(1, parent.getChildCount());
        UIUtil.removeChildComponentViews(parent);
        assertEquals(0, parent.getChildCount());
    }
}
