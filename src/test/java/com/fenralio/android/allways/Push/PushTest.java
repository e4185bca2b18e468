/*
 * Robolectric tests for push handling: storing a new or refreshed token, turning data messages
 * into notifications that open a page through the gateway, and registering the token with the
 * server. The server rule runs the local HTTP server on the port of allways.domain for each test.
 * Image downloads and registration calls the app makes to its domain therefore land there and can
 * be read back with next. Replies are handled off the test thread, so tests either wait on the
 * server queue or idle the main looper until the stored state changes.
 */
package com.fenralio.android.allways.Push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;

import com.fenralio.android.allways.Gateway.GateWayActivity;
import com.fenralio.android.allways.MainActivity;
import com.fenralio.android.allways.R;
import com.fenralio.android.allways.TestServer;
import com.fenralio.android.allways.Url.allways;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import net.fenneren.Push.FCMInstanceIdService;
import net.fenneren.Push.PushManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final TestServer server = TestServer.onDomain();

    private Notification[] posted() {
        // Reads every notification the shadow manager holds so far.
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications().toArray(new Notification[0]);
    }

    /**
     * Builds a message data map from alternating keys and values; an odd count throws
     * ArrayIndexOutOfBoundsException on the last key, and a repeated key keeps its last value.
     */
    private static Map<String, String> data(String... pairs) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    public void newTokenIsStoredWithADeviceId() {
        PushInstanceMessageService service = Robolectric.setupService(PushInstanceMessageService.class);
        service.onNewToken("token-7");

        SharedPreferences pushInfo = app.getSharedPreferences("PushInfo", 0);
        assertEquals("token-7", pushInfo.getString("pushToken", null));
        // The device id is generated, so only its presence is checked.
        assertNotNull(pushInfo.getString("deviceId", null));
    }

    @Test
    public void dataMessagePostsANotificationThatOpensItsPage() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 4 by 3 PNG, so the width check below proves the image was downloaded and decoded.
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        server.answer("/img/1.png", 200, png.toByteArray(), "Content-Type", "image/png");
        PushInstanceMessageService service = Robolectric.setupService(PushInstanceMessageService.class);

        // myUrl and myImg are paths relative to the domain; the null second argument leaves the
        // message with data only.
        service.onMessageReceived(new RemoteMessage(
                data("title", "새 소식", "message", "할인 안내", "myUrl", "m/event.php?id=5", "myImg", "img/1.png"), null));

        Notification[] posted = posted();
        assertEquals(1, posted.length);
        assertEquals("새 소식", shadowOf(posted[0]).getContentTitle().toString());
        assertEquals("할인 안내", shadowOf(posted[0]).getContentText().toString());
        assertEquals(4, shadowOf(posted[0]).getBigPicture().getWidth());
        assertEquals(R.drawable.push_icon, posted[0].getSmallIcon().getResId());
        // The image was fetched from the domain path given in myImg.
        assertEquals("/img/1.png", server.next().path);

        // The tap intent goes to the gateway with the full page URL as data.
        Intent tap = shadowOf(posted[0].contentIntent).getSavedIntent();
        assertEquals(GateWayActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(allways.DOMAIN + "m/event.php?id=5", tap.getDataString());
        // Running the gateway with that intent hands the URL on to MainActivity as linkUrl.
        GateWayActivity gateway = Robolectric.buildActivity(GateWayActivity.class, tap).setup().get();
        Intent main = shadowOf(gateway).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(allways.DOMAIN + "m/event.php?id=5", main.getStringExtra("linkUrl"));

        // When the image request fails with 404, the message still posts, but without a big
        // picture.
        server.answer("/img/2.png", 404, "");
        service.onMessageReceived(new RemoteMessage(
                data("title", "t", "message", "m", "myUrl", "m/event.php?id=6", "myImg", "img/2.png"), null));
        assertNull(shadowOf(posted()[0]).getBigPicture());
    }

    @Test
    public void incompleteOrNotificationOnlyMessagesPostNothing() {
        PushInstanceMessageService service = Robolectric.setupService(PushInstanceMessageService.class);
        // A message missing myImg, or one with only a notification body, posts nothing.
        service.onMessageReceived(new RemoteMessage(data("title", "t", "message", "m", "myUrl", "u"), null));
        service.onMessageReceived(new RemoteMessage(null, "body only"));
        assertEquals(0, posted().length);
    }

    @Test
    public void refreshedTokenReachesTheListenerAndTheStore() {
        FCMInstanceIdService service = Robolectric.setupService(FCMInstanceIdService.class);
        AtomicReference<String> heard = new AtomicReference<>();
        // The listener receives the refreshed token.
        service.setListener(heard::set);

        service.onTokenRefresh();

        // The expected token is whatever the instance id returns in this environment, so no fixed
        // value is assumed.
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, heard.get());
        assertEquals(token, PushManager.getInstance().getPushToken(app));
    }

    @Test
    public void pushRegistStoresTheTokenOnlyWhenTheServerAgrees() throws Exception {
        PushManager push = PushManager.getInstance();
        server.answer("/api/regist.php", 500, "error");
        // ${uuid} and ${pushToken} are filled from the last two arguments.
        push.pushRegist(app, allways.DOMAIN + "api/regist.php?uuid=${uuid}&token=${pushToken}", "u-1", "t-1");
        TestServer.Request request = server.next();
        assertEquals("uuid=u-1&token=t-1", request.query);
        // The reply is handled in the background and posted to the main looper; the pause and idle
        // let the 500 run its course before checking the state stayed false.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(push.pushRegistState(app));

        // A body with result.registered set to Y counts as success.
        server.answer("/api/regist.php", 200, "{\"result\":{\"registered\":\"Y\"}}");
        push.pushRegist(app, allways.DOMAIN + "api/regist.php?uuid=${uuid}&token=${pushToken}", "u-1", "t-2");
        // Waits up to 15 s for registration to be stored; the new token is saved along with it.
        TestServer.idleUntil(() -> push.pushRegistState(app));
        assertEquals("t-2", push.getPushToken(app));
        assertTrue(push.pushRegistState(app));
    }
}
