/*
 * Robolectric tests that start MainActivity, or the gateway screen that forwards to it, and drive
 * its web view through the shadow's view client, chrome client and download listener. They check
 * which URLs load and which intents, dialogs and toasts follow. setUp fixes what the screen reads
 * at start: granted location, a last known GPS fix, and a stored push token and device id. Tests
 * can therefore expect those values in the user agent, the injected script and map routes. open
 * must run before web(), navigate or started, because it fills controller, main and webView;
 * started pops one launched intent per call.
 */
package com.fenralio.android.allways;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebViewClient;

import com.fenralio.android.allways.Gateway.GateWayActivity;
import com.fenralio.android.allways.Setting.SettingActivity;
import com.fenralio.android.allways.Url.allways;
import com.fenralio.android.allways.Webview.HybridWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.atomic.AtomicReference;

import net.fenneren.Web.SH_Webview;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by open; each test opens its own activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private HybridWebView webView;

    @Before
    public void setUp() throws Exception {
        // Resets the shared external storage before each test; the file chooser test expects the
        // camera output to be created there.
        TestServer.useDeviceStorage();
        // Location must be granted and a GPS fix known before the activity starts, so the user
        // agent carries latitude 37.5 and longitude -127.25 and map routes start from there.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.5);
        here.setLongitude(-127.25);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // commit writes synchronously, so the activity finds token-9 and device-9 when it builds
        // its user agent and device info script.
        app.getSharedPreferences("PushInfo", 0).edit().putString("pushToken", "token-9").putString("deviceId", "device-9").commit();
    }

    private void open(Intent intent) {
        // setup runs create, start and resume; with open(null) Robolectric supplies a plain launch
        // intent, so no linkUrl extra is present.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        main = controller.get();
        webView = main.findViewById(R.id.webview);
    }

    private ShadowWebView web() {
        return shadowOf(webView);
    }

    /** The page navigates to url; returns whether the app took it over. */
    private boolean navigate(String url) {
        WebViewClient client = web().getWebViewClient();
        // Calls the client directly, as the web view would; true means the app handled the URL
        // itself.
        return client.shouldOverrideUrlLoading(webView, url);
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Once the package is registered, the next navigation to its scheme launches it instead of
        // offering the store.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private Intent started() {
        // Pops the oldest intent started from any activity of the application; null when none is
        // left.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void opensTheLinkWithItsUserAgent() {
        // linkUrl names the page to load in place of the base URL.
        open(new Intent(app, MainActivity.class).putExtra("linkUrl", allways.DOMAIN + "m/event.php"));

        assertEquals(allways.DOMAIN + "m/event.php", web().getLastLoadedUrl());
        String agent = webView.getSettings().getUserAgentString();
        // The user agent carries semicolon-prefixed key=value parts; osversion is checked only by
        // its key.
        for (String part : new String[]{";http_user_agent=com.fenralio.android.allways", ";pushtoken=token-9",
                ";uuid=device-9", ";os=Android", ";osversion=", ";appVersion=1.0", ";latitude=37.5", ";longitude=-127.25"}) {
            assertTrue(agent + " lacks " + part, agent.contains(part));
        }
    }

    @Test
    public void gatewayHandsItsDataOrNothingToMain() {
        // The page URL travels as the intent data; the gateway forwards it and finishes at once.
        Activity gateway = Robolectric.buildActivity(GateWayActivity.class,
                new Intent(app, GateWayActivity.class).setData(Uri.parse(allways.DOMAIN + "m/push.php?id=3"))).setup().get();
        assertTrue(gateway.isFinishing());
        open(started());
        assertEquals(allways.DOMAIN + "m/push.php?id=3", web().getLastLoadedUrl());

        // With no data, the forwarded intent opens the base URL.
        Robolectric.buildActivity(GateWayActivity.class).setup();
        open(started());
        assertEquals(allways.BASE_URL, web().getLastLoadedUrl());

        // No activity is registered to answer this app link as an outside view intent.
        assertTrue(app.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_VIEW, Uri.parse("allways://setting")), 0).isEmpty());
    }

    @Test
    public void paymentAppsOpenWhenInstalledAndOfferTheStoreOtherwise() {
        open(null);
        // Without the payment app installed, the link is still taken and a dialog offers the
        // store.
        assertTrue(navigate("ispmobile://TID=1"));
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs anything the click posted before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=kvp.jjy.MispAndroid320", started().getDataString());

        install("kvp.jjy.MispAndroid320");
        // Once installed, the same scheme opens directly with the link as its data.
        assertTrue(navigate("ispmobile://TID=2"));
        assertEquals("ispmobile://TID=2", started().getDataString());

        // The bank transfer link also shows a dialog while its app is absent.
        assertTrue(navigate("kftc-bankpay://eftpay?callbackparam1=x"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        install("com.kftc.bankpay.android");
        assertTrue(navigate("kftc-bankpay://eftpay?callbackparam1=x"));
        // The bank app is started for a result; an OK result must leave the screen open.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertFalse(main.isFinishing());

        // This card link goes straight to the store when its app is missing, with no dialog.
        assertTrue(navigate("shinhan-sr-ansimclick://pay"));
        assertEquals("market://details?id=com.shcard.smartpay", started().getDataString());
    }

    @Test
    public void deviceLinksGoToTheirApps() {
        open(null);
        // An intent link whose package is absent leads to that package's store page.
        assertTrue(navigate("intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"));
        assertEquals("market://details?id=com.example.scanner", started().getDataString());

        // market links are relaunched as browsable views of the same URI.
        assertTrue(navigate("market://details?id=com.example.app"));
        Intent market = started();
        assertEquals("market://details?id=com.example.app", market.getDataString());
        assertTrue(market.hasCategory(Intent.CATEGORY_BROWSABLE));

        // tel links open the dialer, not a direct call.
        assertTrue(navigate("tel:0212345678"));
        assertEquals(Intent.ACTION_DIAL, started().getAction());

        // The openexternalurl scheme is swapped for http and handed to an outside browser.
        assertTrue(navigate("openexternalurl://www.example.com/a"));
        Intent browser = started();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.example.com/a", browser.getDataString());

        // Ordinary web pages stay in the web view.
        assertFalse(navigate("https://www.example.com/page"));

        // checkActivities makes an unresolvable start throw; an intent link with no package must
        // still be taken without the exception reaching the test.
        shadowOf(app).checkActivities(true);
        assertTrue(navigate("intent://scan/#Intent;scheme=zxing;end"));
    }

    @Test
    public void appLinksOpenPagesSettingsAndMapRoutes() {
        open(null);
        // The url parameter is everything after url=, so its own query with & survives whole.
        assertTrue(navigate("allways://open/webview?url=https://www.example.com/x?a=1&b=2"));
        assertEquals("https://www.example.com/x?a=1&b=2", web().getLastLoadedUrl());

        // A link without its query loads nothing and is still taken.
        assertTrue(navigate("allways://open/webview"));
        assertEquals("https://www.example.com/x?a=1&b=2", web().getLastLoadedUrl());

        assertTrue(navigate("allways://setting"));
        assertEquals(SettingActivity.class.getName(), started().getComponent().getClassName());

        assertTrue(navigate("allways://m/open/Map/?helpkakao=walk&lat=37.28&long=127.05"));
        // The route starts at the fix set in setUp (37.5, -127.25) and ends at the link's lat and
        // long; walk becomes by=FOOT.
        assertEquals("daummaps://route?sp=37.5,-127.25&ep=37.28, 127.05&by=FOOT", started().getDataString());

        // Without the map app, the store offer shows on the screen that is open now.
        controller.pause().stop().destroy();
        // A fresh activity, so the check below can tell the new screen from the destroyed one.
        open(null);
        shadowOf(app).checkActivities(true);
        assertTrue(navigate("allways://m/open/Map/?helpkakao=walk&lat=37.28&long=127.05"));
        // The dialog's context wraps the activity shown now, not the one destroyed above.
        assertSame(main, ((ContextWrapper) ShadowAlertDialog.getLatestAlertDialog().getContext()).getBaseContext());
    }

    @Test
    public void finishedIndexPageReceivesTheDeviceInfo() {
        open(null);
        // Finishing the base URL triggers the device info call.
        web().getWebViewClient().onPageFinished(webView, allways.BASE_URL);
        String script = web().getLastEvaluatedJavascript();
        // The script passes a JSON object to updateDeviceInfo with the stored token and id.
        assertTrue(script, script.startsWith("updateDeviceInfo({"));
        assertTrue(script, script.contains("\"pushtoken\":\"token-9\"") && script.contains("\"uuid\":\"device-9\""));
    }

    @Test
    public void fileInputReceivesThePickedOrPhotographedFile() {
        open(null);
        AtomicReference<Uri[]> picked = new AtomicReference<>();
        // The chooser params argument is null here.
        web().getWebChromeClient().onShowFileChooser(webView, picked::set, null);
        // The app starts a chooser for a result; its first initial intent is the camera capture.
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent camera = ((Intent[]) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))[0];
        // The camera writes to a content URI, as a file provider gives.
        assertEquals("content", ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getScheme());

        Uri image = Uri.parse("content://media/external/images/media/7");
        // A result with data returns the picked URI as the single element.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image));
        assertArrayEquals(new Uri[]{image}, picked.get());

        web().getWebChromeClient().onShowFileChooser(webView, picked::set, null);
        // A result with no data is taken as a camera shot, so the file input gets the saved photo
        // path as a file URI.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        assertEquals(webView.getCameraPhotoPath(), picked.get()[0].toString());
        assertTrue(picked.get()[0].toString().startsWith("file:/"));
    }

    @Test
    public void backGoesBackThenExitsOnTheSecondPress() {
        open(null);
        // With history, back goes back in the web view.
        web().setCanGoBack(true);
        main.onBackPressed();
        assertEquals(1, web().getGoBackInvocations());

        web().setCanGoBack(false);
        // On the index page with no history, back asks first: one press shows a toast, the second
        // finishes.
        web().getWebViewClient().onPageStarted(webView, allways.BASE_URL, null);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertNotNull(ShadowToast.getTextOfLatestToast());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void downloadLinkIsFetched() throws Exception {
        open(null);
        try (TestServer server = TestServer.onDomain()) {
            // The arguments are URL, user agent, content disposition, MIME type and length; the
            // app fetches the URL from the test server.
            web().getDownloadListener().onDownloadStart(allways.DOMAIN + "files/a.pdf", "", "", "application/pdf", 0);
            // Idling runs any posted work that starts the fetch; next then waits up to 10 s for it
            // to arrive.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("/files/a.pdf", server.next().path);
        }
    }
}
