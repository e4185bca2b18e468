/*
 * Uploads form fields and files through MultipartRequest against the TestServer rule, then checks
 * the wire format, the listener's callback order, the final status and the returned body. The
 * upload helper wires a listener that records every callback as a string and can cancel the
 * request from within onStart. One request object is reused for a second upload. Error statuses
 * are mapped to the error codes passed to onFailed.
 */
package net.fenneren.Request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenralio.android.allways.TestServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MultipartRequestTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Rule
    public final TestServer server = new TestServer(0);
    /**
     * Callbacks are recorded as strings in arrival order; the list is synchronized so that appends
     * from any thread are ordered against the test's reads.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * Read inside onStart, so a test sets it before calling request().
     */
    private boolean cancelOnStart;

    private MultipartRequest upload(String path) {
        // A one-element array lets the anonymous listener reach the request it is being passed to,
        // which exists only after the constructor returns.
        MultipartRequest[] request = new MultipartRequest[1];
        request[0] = new MultipartRequest(RuntimeEnvironment.getApplication(), server.url(path),
                new MultipartRequest.MultipartRequestListener() {
                    public void onStart(Object userContext) {
                        events.add("start");
                        // Cancelling from inside onStart stops the upload before any progress or
                        // success callback.
                        if (cancelOnStart) request[0].cancel();
                    }

                    public void onProgressChanged(Object userContext, int percent) {
                        events.add("progress " + percent);
                    }

                    public void onSuccess(Object userContext, String response) {
                        events.add("success " + response);
                    }

                    public void onFailed(Object userContext, ErrorCode errorCode) {
                        events.add("failed " + errorCode);
                    }

                    public void onCancelled(Object userContext) {
                        events.add("cancelled");
                    }

                    public void onFinished(Object userContext) {
                        events.add("finished");
                    }
                });
        return request[0];
    }

    @Test
    public void fieldsAndFileReachTheServerWithProgressAndCallbacksInOrder() throws Exception {
        // A fixed seed gives the same 10000 bytes each run, so a mismatch points at the upload and
        // not at the data.
        byte[] photo = new byte[10000];
        new java.util.Random(7).nextBytes(photo);
        File file = folder.newFile("photo.jpg");
        Files.write(file.toPath(), photo);
        server.answer("/upload", 200, "{\"saved\":true}");

        MultipartRequest request = upload("/upload");
        request.addParameter("memo", "안녕");
        // The .jpg name is what gives this part the image/jpeg type checked below.
        request.addFile("image", file);
        File notes = folder.newFile("notes");
        Files.write(notes.toPath(), "memo".getBytes(StandardCharsets.UTF_8));
        // A file name with no extension is sent as application/octet-stream.
        request.addFile("doc", notes);
        assertEquals("{\"saved\":true}", request.request());

        TestServer.Request received = server.next();
        String boundary = received.headers.getFirst("Content-Type").split("boundary=")[1];
        // ISO-8859-1 maps each byte to one char, so indexOf on this string gives byte offsets into
        // received.body.
        String body = new String(received.body, StandardCharsets.ISO_8859_1);
        // The Korean field is checked on a UTF-8 decode, because the byte-per-char view would show
        // its bytes as separate characters.
        assertTrue(new String(received.body, StandardCharsets.UTF_8).contains("name=\"memo\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n안녕\r\n"));
        String fileHead = "name=\"image\"; filename=\"photo.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n";
        // Start of the image bytes: the offset of the part header plus its length, which is valid
        // only because of the byte-per-char decode.
        int start = body.indexOf(fileHead) + fileHead.length();
        assertArrayEquals(photo, Arrays.copyOfRange(received.body, start, start + photo.length));
        assertTrue(body.contains("filename=\"notes\"\r\nContent-Type: application/octet-stream\r\n\r\nmemo\r\n"));
        assertTrue(body.endsWith("\r\n--" + boundary + "--\r\n"));

        assertEquals("start", events.get(0));
        int success = events.indexOf("success {\"saved\":true}");
        // Progress reaches 100 before onSuccess is called.
        assertTrue(events.subList(0, success).contains("progress 100"));
        // onSuccess and onFinished are the last two callbacks, in that order.
        assertEquals(Arrays.asList("success {\"saved\":true}", "finished"), events.subList(success, events.size()));
        assertEquals(MultipartRequest.Status.SUCCESS, request.getStatus());

        // The same instance uploads again.
        events.clear();
        // The added fields and files stay on the instance, so a second request() sends a body of
        // the same length.
        assertEquals("{\"saved\":true}", request.request());
        assertEquals(received.body.length, server.next().body.length);
        assertEquals(Arrays.asList("success {\"saved\":true}", "finished"), events.subList(events.size() - 2, events.size()));
        assertEquals(MultipartRequest.Status.SUCCESS, request.getStatus());
    }

    @Test
    public void cancelStopsTheUpload() throws Exception {
        cancelOnStart = true;
        MultipartRequest request = upload("/upload");
        request.addParameter("memo", "x");

        // A cancelled upload returns null without throwing, and only start, cancelled and finished
        // are reported.
        assertNull(request.request());
        assertEquals(Arrays.asList("start", "cancelled", "finished"), events);
        assertEquals(MultipartRequest.Status.CANCELED, request.getStatus());
    }

    @Test
    public void errorStatusesGiveTheirCodes() throws Exception {
        server.answer("/404", 404, "");
        server.answer("/500", 500, "trace");
        server.answer("/503", 503, "");
        // 404 maps to BAD_REQUEST; both 500 and 503 map to INTERNAL_SERVER_ERROR.
        String[][] cases = {{"/404", "BAD_REQUEST"}, {"/500", "INTERNAL_SERVER_ERROR"}, {"/503", "INTERNAL_SERVER_ERROR"}};
        for (String[] c : cases) {
            events.clear();
            MultipartRequest request = upload(c[0]);
            request.addParameter("memo", "x");
            try {
                request.request();
                fail(c[0]);
            } catch (RequestException expected) {
            }
            // The event list is put in the failure message to show which callback arrived instead.
            assertTrue(c[0] + " " + events, events.contains("failed " + c[1]));
            assertEquals(MultipartRequest.Status.FAILED, request.getStatus());
        }
    }
}
