/*
 * Robolectric tests of AsyncDownloadTask against a local TestServer. A download whose quoted,
 * percent-encoded file name arrives in Content-Disposition must be saved in the public Downloads
 * folder under the decoded name, reach the media scanner, and open through the FileProvider. A
 * download with no file name, with a name that climbs out of the folder, or with an address that
 * is no url must save nothing and report failure.
 */
package com.fenralio.android.allways;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AsyncDownloadTaskTest {

    /**
     * The JUnit Rule wraps each test, so each test gets the server for its own run.
     */
    @Rule
    public final TestServer server = new TestServer(0);
    private Activity activity;
    private File downloads;

    @Before
    public void setUp() throws Exception {
        TestServer.useDeviceStorage();
        downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // mkdirs ensures the folder exists for the file count at the end, where list() on a
        // missing folder would give null.
        downloads.mkdirs();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private AsyncDownloadTask download(String url) throws Exception {
        AsyncDownloadTask task = new AsyncDownloadTask(activity);
        task.execute(url);
        // execute works in the background, so the helper waits until isDownloading turns false
        // before any check.
        TestServer.idleUntil(() -> !task.isDownloading());
        return task;
    }

    @Test
    public void savesUnderTheDecodedNameThenScansAndOpensIt() throws Exception {
        byte[] body = "%PDF-1.4 report".getBytes(StandardCharsets.UTF_8);
        // The %20 in the header must be decoded: "month%20report.pdf" has to be saved as "month
        // report.pdf".
        server.answer("/get", 200, body, "Content-Disposition", "attachment; filename=\"month%20report.pdf\"");

        AsyncDownloadTask task = download(server.url("/get"));

        File saved = new File(downloads, "month report.pdf");
        assertArrayEquals(body, Files.readAllBytes(saved.toPath()));
        // Progress ends at the byte count of the body, 15 for "%PDF-1.4 report".
        assertEquals(body.length, task.progressDialog.getProgress());
        assertFalse(task.progressDialog.isShowing());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getAbsolutePath()));
        task.viewFile(saved); // what the scanner's completion calls
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        // The space is encoded back to %20 in the content uri that the viewer receives.
        assertEquals("content://com.fenralio.android.allways.provider/external_files/Download/month%20report.pdf",
                open.getDataString());
    }

    @Test
    public void missingNameEscapingNameOrBadUrlSaveNothing() throws Exception {
        server.answer("/plain", 200, "data");
        server.answer("/escape", 200, "data", "Content-Disposition", "attachment; filename=\"../../evil.pdf\"");
        // Three failures: no Content-Disposition, a name containing ../, and an address that is no
        // url. Each must end in a toast starting with the same failure text.
        for (String url : new String[]{server.url("/plain"), server.url("/escape"), "not a url"}) {
            download(url);
            assertTrue(url, ShadowToast.getTextOfLatestToast().startsWith("파일 저장에 실패하였습니다."));
        }
        // Only the latest alert dialog is checked, after all three runs.
        assertEquals("다운로드 경로가 올바르지 않습니다.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Nothing may be in Downloads, and nothing two levels up, where ../../ from Downloads
        // would point.
        assertEquals(0, downloads.list().length);
        assertFalse(new File(downloads.getParentFile().getParentFile(), "evil.pdf").exists());
    }
}
