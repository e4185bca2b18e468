/*
 * Runs RequestLoadTask against the TestServer rule and captures what reaches its listener, so that
 * each server answer can be matched to an error code. The listener fields are written by the
 * callbacks and read by the test after load() waits. A 500 answer is checked under the Korean
 * locale for its message, and a late answer must time out. The device parameters are checked for
 * their key order and values.
 */
package net.fenneren.Request;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;

import com.fenralio.android.allways.TestServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;

@RunWith(RobolectricTestRunner.class)
public class RequestLoadTaskTest {

    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final TestServer server = new TestServer(0);
    /**
     * Written only by the listener callbacks; a test reads them after load() returns.
     */
    private Object data;
    private ErrorCode error;
    private String message;

    private final DataLoadTask.RequestListener listener = new DataLoadTask.RequestListener() {
        @Override
        public void onSuccessLoadRequest(Object caller, DataLoadTask.RequestType requestType, String uri, HashMap option, Object result) {
            data = result;
            error = ErrorCode.SUCCESS;
        }

        @Override
        public void onErrorLoadRequest(Object caller, ErrorCode errCode, String errMessage, DataLoadTask.RequestType requestType, String uri, HashMap option, Object result) {
            error = errCode;
            message = errMessage;
        }

        @Override
        public void onCancelledLoadData(Object caller, DataLoadTask.RequestType requestType, String uri, HashMap option) {
        }
    };

    /**
     * error is cleared first so that the wait ends on this request's callback and not a value left
     * from the one before.
     */
    private ErrorCode load(String path) throws Exception {
        error = null;
        new RequestLoadTask(app, server.url(path), null, listener).execute();
        // Waits until a success or error callback has set error.
        TestServer.idleUntil(() -> error != null);
        return error;
    }

    @Test
    public void resultDataReachesTheListener() throws Exception {
        server.answer("/ok", 200, "{\"result\":{\"name\":\"allways\"}}");
        assertEquals(ErrorCode.SUCCESS, load("/ok"));
        assertEquals("allways", ((HashMap) data).get("name"));
    }

    @Test
    @Config(qualifiers = "ko")
    public void failuresReachTheListenerWithTheirCodeAndMessage() throws Exception {
        server.answer("/empty", 200, "{}");
        server.answer("/nothing", 200, "{\"result\":{}}");
        server.answer("/refused", 200, "{\"result\":{\"success\":false}}");
        server.answer("/broken", 500, "error");
        // The answer is held for 11000 ms, so the task must time out within that time to report
        // TIMEOUT.
        server.answerLate("/slow", 11000, 200, "{\"result\":1}".getBytes(StandardCharsets.UTF_8));

        // Without a result key the answer counts as a bad response.
        assertEquals(ErrorCode.BAD_RESPONSE, load("/empty"));
        // An empty result object means no data was found.
        assertEquals(ErrorCode.NOT_FOUND_DATA, load("/nothing"));
        // A result with success false is reported as a failure message from the server.
        assertEquals(ErrorCode.RECEIVED_FAILURE_MESSAGE, load("/refused"));
        assertEquals(ErrorCode.INTERNAL_SERVER_ERROR, load("/broken"));
        // Under the ko qualifier, a server error gives a Korean error message.
        assertEquals("서버에 오류가 발생했습니다.", message);
        assertEquals(ErrorCode.TIMEOUT, load("/slow"));

        // No active network and a closed server together are reported as NOT_CONNECTED.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        server.close();
        assertEquals(ErrorCode.NOT_CONNECTED, load("/ok"));
    }

    @Test
    public void appParametersDescribeTheDevice() {
        // deviceId is the secure ANDROID_ID, so a known value is stored first.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        LinkedHashMap parameters = RequestLoadTask.getAppParameters(app);
        // The map is insertion-ordered, and callers get the keys in exactly this order.
        assertEquals("[os, osVersion, model, deviceId, deviceType, versionName]", parameters.keySet().toString());
        assertEquals("Android", parameters.get("os"));
        assertEquals(Build.VERSION.RELEASE, parameters.get("osVersion"));
        assertEquals("phone", parameters.get("deviceType"));
        assertEquals("1.0", parameters.get("versionName"));
        assertEquals("a1b2c3", parameters.get("deviceId"));
    }
}
