/*
 * Sends GET, plain POST, encoded POST and multipart requests to the TestServer rule, then reads
 * back what the server received to check query order, body layout and headers. It also covers JSON
 * parsing into maps and lists, downloads to bytes, files and images, cookie storage through the
 * WebKit cookie manager, and which exception each failure raises. The one cookie test uses a raw
 * socket for its first answer, then reuses the stored cookie against the shared server.
 */
package net.fenneren.Request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.webkit.CookieManager;

import com.fenralio.android.allways.TestServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final TestServer server = new TestServer(0);

    /**
     * Builds an insertion-ordered map from alternating key and value arguments, so expected query
     * strings have a fixed order; an odd count makes pairs[i + 1] throw
     * ArrayIndexOutOfBoundsException.
     */
    private static Map<String, Object> params(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    public void getAppendsItsParametersAndReturnsTheBody() throws Exception {
        server.answer("/list", 200, "plain answer");
        // The query already in the URL stays first and the map's pairs follow in insertion order;
        // the int 10 is sent as the text 10.
        String body = new HttpRequest().request(app, server.url("/list?page=2"), params("q", "shoes", "n", 10));

        assertEquals("plain answer", body);
        TestServer.Request request = server.next();
        assertEquals("GET", request.method);
        assertEquals("page=2&q=shoes&n=10", request.query);
        // Each request carries a non-empty User-Agent, which RequestHeaderManager sets on the
        // connection.
        assertTrue(request.headers.getFirst("User-Agent").length() > 0);
    }

    @Test
    public void postSendsTheFormBodyEncodedOrAsItIs() throws Exception {
        HttpRequest post = new HttpRequest();
        post.setPostMethod(true);
        // For POST, the URL's own query from=app moves into the body after the map's pairs, and
        // the text stays unencoded.
        post.request(app, server.url("/save?from=app"), params("name", "김 철수"));
        TestServer.Request plain = server.next();
        assertEquals("POST", plain.method);
        assertEquals("name=김 철수&from=app", plain.bodyText());

        // With encoding on, UTF-8 bytes are percent-encoded and the space becomes +; the content
        // type is set to form-urlencoded.
        post.setUrlEncoding(true);
        post.request(app, server.url("/save"), params("name", "김 철수"));
        TestServer.Request encoded = server.next();
        assertEquals("name=%EA%B9%80+%EC%B2%A0%EC%88%98", encoded.bodyText());
        assertTrue(encoded.headers.getFirst("Content-Type").startsWith("application/x-www-form-urlencoded"));
    }

    @Test
    public void multipartSendsEachFieldAsAPart() throws Exception {
        HttpRequest multipart = new HttpRequest();
        multipart.setMultipart(true);
        multipart.request(app, server.url("/upload"), params("title", "hello"));

        TestServer.Request request = server.next();
        assertEquals("POST", request.method);
        // The boundary is generated per request, so it is read from the Content-Type header before
        // the body is checked.
        String boundary = request.headers.getFirst("Content-Type").split("boundary=")[1];
        // Each field becomes one text/plain UTF-8 part, and the body ends with the closing
        // boundary followed by two dashes and CRLF.
        assertEquals("--" + boundary + "\r\nContent-Disposition: form-data; name=\"title\"\r\n"
                + "Content-Type: text/plain; charset=UTF-8\r\n\r\nhello\r\n--" + boundary + "--\r\n", request.bodyText());
    }

    @Test
    public void requestDataParsesJsonIntoMapsAndLists() throws Exception {
        server.answer("/data", 200, "{\"result\":{\"items\":[{\"id\":1},{\"id\":2}],\"next\":null},\"count\":2}");
        // JSON objects become HashMaps, arrays become ArrayLists and whole numbers become
        // Integers; a JSON null still leaves its key in the map.
        HashMap data = new HttpRequest().requestData(app, server.url("/data"));

        assertEquals(2, data.get("count"));
        HashMap result = (HashMap) data.get("result");
        ArrayList items = (ArrayList) result.get("items");
        assertEquals(1, ((HashMap) items.get(0)).get("id"));
        assertTrue(result.containsKey("next"));
    }

    @Test
    public void downloadsFilesBytesAndImages() throws Exception {
        byte[] bytes = {1, 2, 3, 4, 5};
        server.answer("/f.bin", 200, bytes);
        assertArrayEquals(bytes, new HttpRequest().downloadBytes(app, server.url("/f.bin")));
        File file = folder.newFile("f.bin");
        // null is accepted in the third argument, and the file is written with the raw response
        // bytes.
        new HttpRequest().downloadFile(app, server.url("/f.bin"), null, file);
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        server.answer("/i.png", 200, png.toByteArray());
        File image = folder.newFile("i.png");
        new HttpRequest().downloadImage(app, server.url("/i.png"), null, image);
        // A width of 6 shows that the saved file decodes as the original 6x4 PNG.
        assertEquals(6, BitmapFactory.decodeFile(image.getPath()).getWidth());
    }

    @Test
    public void setCookieIsSyncedToWebKitAndSentBack() throws Exception {
        // The test server spells header names its own way: this answer is written by hand.
        try (ServerSocket login = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The one-shot server accepts a single connection, reads the request once and writes a
            // fixed reply that sets a session cookie.
            new Thread(() -> {
                try (Socket socket = login.accept()) {
                    socket.getInputStream().read(new byte[8192]);
                    socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nSet-Cookie: session=abc123; Path=/\r\n"
                            + "Content-Length: 2\r\nConnection: close\r\n\r\nok").getBytes(StandardCharsets.US_ASCII));
                } catch (IOException ignored) {
                }
            }).start();
            // The request completes before try-with-resources closes the listening socket.
            new HttpRequest().request(app, "http://localhost:" + login.getLocalPort() + "/login");
        }
        assertTrue(CookieManager.getInstance().getCookie("http://localhost/").contains("session=abc123"));

        new HttpRequest().request(app, server.url("/me"));
        // The TestServer is also on localhost, so the stored cookie is sent with the next request
        // as a bare name=value.
        assertEquals("session=abc123", server.next().headers.getFirst("Cookie"));
    }

    @Test
    public void errorStatusesAndALostNetworkThrowTheirExceptions() throws Exception {
        server.answer("/broken", 500, "stack trace");
        server.answer("/missing", 404, "");
        // 500 and 404 both raise ServerException; the body text plays no part.
        for (String path : new String[]{"/broken", "/missing"}) {
            try {
                new HttpRequest().request(app, server.url(path));
                fail(path);
            } catch (ServerException expected) {
            }
        }

        // With no active network and the server shut down, the failure is reported as
        // NetworkException rather than ServerException.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The URL is taken before close(), so it points at a port that no longer answers.
        String closed = server.url("/");
        server.close();
        try {
            new HttpRequest().request(app, closed);
            fail();
        } catch (NetworkException expected) {
        }
    }
}
