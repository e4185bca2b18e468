/*
 * Exercises the shared helpers: the OK/cancel dialog wrapper and its button callback, the one-shot
 * Utility calls (hash, timestamp, package lookup, alert), query-map parsing of URIs, and the
 * network task that posts form values. Dialog checks read the latest dialog through Robolectric's
 * shadow. The network check runs against the TestServer rule, which records each request so the
 * test can inspect method and form fields.
 */
package com.fenralio.android.allways.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;

import com.fenralio.android.allways.AsyncNetworkTask;
import com.fenralio.android.allways.TestServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Rule
    public final TestServer server = new TestServer(0);

    /**
     * JUnit makes a new test instance for each test method, so every test gets its own freshly
     * set-up activity to host dialogs.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private AlertDialog shown() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void okCancelDialogShowsItsTextsAndTellsTheCallbackWhichButton() {
        // A one-element array lets the lambda write the clicked button back, since a captured
        // local must be effectively final.
        int[] which = {0};
        CommonAlertDialog.showOkCancelDialog(activity, "제목", "내용", w -> which[0] = w);
        AlertDialog dialog = shown();
        assertEquals("제목", shadowOf(dialog).getTitle().toString());
        assertEquals("내용", shadowOf(dialog).getMessage().toString());
        // The positive button falls back to the platform's own OK string when no text is set.
        assertEquals(activity.getString(android.R.string.ok), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Draining the main looper runs the click handling before which[0] and isShowing() are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CommonAlertDialog.BUTTON_CANCEL, which[0]);
        assertFalse(dialog.isShowing());

        // With only a message passed to show(), the dialog uses its default title, 알림, and shows
        // only the OK button.
        CommonAlertDialog ok = new CommonAlertDialog(activity);
        ok.setButtonText(CommonAlertDialog.BUTTON_OK, "알겠어요");
        ok.show("안내");
        assertEquals("알림", shadowOf(shown()).getTitle().toString());
        assertEquals("알겠어요", shown().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertFalse(shown().getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        try {
            // setButtonText takes only the dialog's own button constants; a platform constant such
            // as BUTTON_NEUTRAL is rejected with IllegalArgumentException.
            ok.setButtonText(DialogInterface.BUTTON_NEUTRAL, "x");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void utilityHashesDatesPackagesAndAlerts() {
        // MD5("abc") as hex, then Base64 with its line end.
        assertEquals("OTAwMTUwOTgzY2QyNGZiMGQ2OTYzZjdkMjhlMTdmNzI=\n", Utility.encrypt("abc"));
        // The timestamp is fourteen digits in yyyyMMddHHmmss order, so its first eight must equal
        // today's date.
        String now = Utility.getyyyyMMddHHmmss();
        assertTrue(now.matches("\\d{14}"));
        assertTrue(now.startsWith(new SimpleDateFormat("yyyyMMdd").format(new Date())));
        // The app's own package always resolves, so it is the positive case; a name not installed
        // gives false.
        assertTrue(Utility.isPackageInstalled(activity, activity.getPackageName()));
        assertFalse(Utility.isPackageInstalled(activity, "com.example.absent"));

        Utility.AlertDialog("제목", "내용", activity);
        assertEquals("내용", shadowOf(shown()).getMessage().toString());
    }

    @Test
    public void queryMapSplitsOnDoubleAmpersands() {
        // Pairs are split on &&, and both keys and values are percent-decoded: user_id maps to 1
        // and the encoded Korean key maps to its decoded value.
        Map<String, String> map = UriHelper.getQueryMap(Uri.parse("http://h/p?user_id=1&&%EB%82%98=%EA%B0%80"));
        assertEquals("1", map.get("user_id"));
        assertEquals("가", map.get("나"));
        // A URI with no query gives an empty map rather than null.
        assertTrue(UriHelper.getQueryMap(Uri.parse("http://h/p")).isEmpty());
        try {
            // mailto: is an opaque URI with no hierarchical query, and the helper throws
            // UnsupportedOperationException for it.
            UriHelper.getQueryMap(Uri.parse("mailto:a@b.c"));
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void networkTaskPostsItsValuesAndReturnsTheAnswer() throws Exception {
        server.answer("/ok", 200, "line1\nline2");
        server.answer("/gone", 410, "");
        ContentValues values = new ContentValues();
        values.put("id", "id1");
        // The & and + must be encoded on the way out, or the server would split or alter this
        // value.
        values.put("name", "Tom & Jerry+1");

        // Response lines are joined with their line breaks dropped, so line1 and line2 come back
        // as line1line2.
        assertEquals("line1line2", new AsyncNetworkTask(server.url("/ok"), values).execute().get(10, TimeUnit.SECONDS));
        TestServer.Request request = server.next();
        assertEquals("POST", request.method);
        assertEquals("id1", request.form().get("id"));
        assertEquals("Tom & Jerry+1", request.form().get("name"));
        // A non-success status such as 410 yields null instead of a body.
        assertNull(new AsyncNetworkTask(server.url("/gone"), values).execute().get(10, TimeUnit.SECONDS));
    }
}
