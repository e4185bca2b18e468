/*
 * Checks the header and cookie helpers of RequestHeaderManager. It sets the default WebView user
 * agent on a connection and stores cookies from a list of maps into the WebKit cookie manager,
 * then reads them back. It also formats cookie expiry dates in GMT and gives the time-zone offset
 * as whole hours.
 */
package net.fenneren.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.webkit.CookieManager;
import android.webkit.WebSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class RequestHeaderManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void connectionGetsTheDefaultUserAgent() throws Exception {
        // openConnection() does not connect, so headers can be set and read back with no server
        // listening.
        URLConnection connection = new URL("http://localhost/").openConnection();
        RequestHeaderManager.getInstance().setAppRequestHeader(app, connection);
        assertEquals(WebSettings.getDefaultUserAgent(app), connection.getRequestProperty("User-Agent"));
    }

    @Test
    public void cookiesSetFromDataAreReadBack() {
        HashMap<String, Object> cookie = new HashMap<>();
        cookie.put("key", "sid");
        cookie.put("value", "42");
        // The url string is used as given, and the cookie is read back under the same string.
        cookie.put("url", "baseUrl");
        cookie.put("domain", "");
        cookie.put("path", "/");
        // An expire value of 3600 keeps the cookie alive long enough to read back.
        cookie.put("expire", 3600);
        ArrayList<Object> cookies = new ArrayList<>();
        cookies.add(cookie);
        RequestHeaderManager.setCookies(app, cookies);

        assertTrue(CookieManager.getInstance().getCookie("baseUrl").contains("sid=42"));
        // getCookie picks the value for one name out of the stored cookie string: sid gives 42.
        assertEquals("42", RequestHeaderManager.getCookie(app, "sid"));
    }

    @Test
    public void expiryAndOffsetStrings() {
        SimpleDateFormat day = new SimpleDateFormat("d MMM y", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("GMT"));
        // One day from now in GMT, as d MMM y, e.g. 5 Mar 2024; getGMTCookieExpireString(1) must
        // start with it and end with a GMT time.
        String tomorrow = day.format(new Date(System.currentTimeMillis() + 24 * 3600 * 1000L));
        assertTrue(RequestHeaderManager.getGMTCookieExpireString(1).matches(tomorrow + " \\d\\d:\\d\\d:\\d\\d GMT"));
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));
            // Seoul is nine hours ahead, so the offset is the bare number 9, with no plus sign.
            assertEquals("9", RequestHeaderManager.getTimeZoneOffset());
            TimeZone.setDefault(TimeZone.getTimeZone("America/St_Johns"));
            // This zone is offset by a half hour, yet the answer keeps only the whole hours and
            // gives -3.
            assertEquals("-3", RequestHeaderManager.getTimeZoneOffset());
        } finally {
            // The JVM-wide default zone is restored so that later tests see the zone they started
            // with.
            TimeZone.setDefault(zone);
        }
    }
}
