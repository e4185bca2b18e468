/*
 * Downloads one or more URLs into the public Downloads directory on a worker thread while a
 * horizontal progress dialog tracks the bytes received. When the save succeeds, it has the media
 * scanner index the saved file and then opens it in a viewer chosen by its MIME type.
 * doInBackground calls saveFile once per URL. saveFile streams the response body, takes the file
 * name from the Content-Disposition header through parseContentDisposition, and writes the target
 * into downloadFile and the outcome into isSuccess and strErrorMsg. onPostExecute reads that
 * shared state on the main thread after every saveFile call has returned.
 */
package com.fenralio.android.allways;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AsyncDownloadTask extends AsyncTask<String, Integer, Long> {
    public static final String TAG = "AsyncDownloadTask";

    /**
     * Matches only an attachment disposition followed by filename=, with or without quotes around
     * the value; group 1 is the raw name before URL-decoding.
     */
    private static final Pattern CONTENT_DISPOSITION_PATTERN = Pattern.compile("attachment;\\s*filename\\s*=\\s*\"?([^\"]+)\"?");
    /**
     * Used for the dialog, the toasts, the FileProvider lookup and starting the viewer activity.
     */
    private Context mContext;
    /**
     * The dialog cannot be cancelled by the user and its cancel listener does nothing, so it
     * closes only in onPostExecute or onCancelled.
     */
    protected ProgressDialog progressDialog;
    /**
     * The file saveFile most recently opened for writing. It is set before any bytes are written,
     * so after a failed transfer it can point at a partial file, and it stays null if no reply got
     * that far.
     */
    private File downloadFile;
    /**
     * True from onPreExecute until onPostExecute or onCancelled; read through isDownloading.
     */
    private boolean isDownlaoding = false;
    /**
     * Sum of saveFile results: each Content-Length read, which is -1 when the server sends none,
     * or 0 when the URL did not parse or the reply was not 200.
     */
    private long totalSize;
    private String strErrorMsg;
    /**
     * Each saveFile sets this to true after a complete save and to false when it throws, and
     * leaves it unchanged on a non-200 reply, so with several URLs it reflects the last call that
     * set it.
     */
    private boolean isSuccess = false;

    public AsyncDownloadTask(Context context) {
        this.mContext = context;

        // Progress Dialog 생성
        progressDialog = new ProgressDialog(this.mContext);
        progressDialog.setMessage("다운로드 중입니다...");
        progressDialog.setIndeterminate(false);
        // The horizontal style shows the progress/max bar that onProgressUpdate drives.
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
    }

    /**
     * Runs on the main thread before doInBackground. It queues a one-value update, which
     * onProgressUpdate turns into the length of downloadFile over totalSize, 0 of 0 before any
     * file is opened.
     */
    @Override
    protected void onPreExecute() {
        // 진행상태 초기화
        publishProgress(0);
        Toast.makeText(mContext, "다운로드를 시작합니다.", Toast.LENGTH_SHORT).show();
        isDownlaoding = true;
        progressDialog.show();
    }

    /**
     * Downloads the URLs one after another. onPostExecute receives the sum but decides on
     * isSuccess, not on this value.
     */
    @Override
    protected Long doInBackground(String... params) {
        for (final String url : params) {
            int ret = this.saveFile(url);
            totalSize += ret;
        }
        return totalSize;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Two values come from saveFile's read loop as bytes read and Content-Length. For example,
        // after three full 4096-byte reads of a 20000-byte body the bar shows 12288 of 20000.
        if (values.length == 2) {
            progressDialog.setProgress(values[0]);
            progressDialog.setMax(values[1]);
        } else if (values.length == 1) {
            // A single value comes only from onPreExecute. It shows the bytes already on disk
            // against totalSize.
            long curFileSize = (downloadFile == null) ? 0 : downloadFile.length();
            progressDialog.setProgress((int) curFileSize);
            progressDialog.setMax((int) totalSize);
        }
    }

    @Override
    protected void onPostExecute(Long result) {
        isDownlaoding = false;

        progressDialog.dismiss();
        if(isSuccess){
            Toast.makeText(mContext, "다운로드가 완료되었습니다.", Toast.LENGTH_SHORT).show();
            Uri returnUri;


            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                returnUri =  FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".provider", downloadFile);
            } else {
                returnUri = Uri.fromFile(downloadFile);
            }

            MediaScannerConnection.scanFile(mContext,
                    new String[] { downloadFile.getAbsolutePath() }, null,
                    null);

            // viewFile runs from this completion callback, so the viewer opens only once the scan
            // of the saved file has finished.
            MediaScannerConnection.scanFile(mContext,
                    new String[] { downloadFile.getAbsolutePath() }, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            // The scanner calls back on a binder thread; viewFile shows toasts, so it
                            // runs on the main thread.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    viewFile(downloadFile);
                                }
                            });
                            Log.i("FILE", "OK");
                        }
                    });
        }
        else
            Toast.makeText(mContext, "파일 저장에 실패하였습니다.(" + strErrorMsg +")", Toast.LENGTH_SHORT).show();
    }

    /**
     * Called instead of onPostExecute once the task was cancelled, after doInBackground returns.
     * It clears the flag and closes the dialog the same way.
     */
    @Override
    protected void onCancelled() {
        isDownlaoding = false;

        progressDialog.dismiss();
        Toast.makeText(mContext, "다운로드가 취소되었습니다.", Toast.LENGTH_SHORT).show();
    }

    public boolean isDownloading() {
        return isDownlaoding;
    }

    /**
     * Downloads one URL and returns its Content-Length, or 0 for a malformed URL or a non-200
     * reply. Failures are caught and recorded in isSuccess and strErrorMsg instead of thrown, so
     * doInBackground moves on to the next URL.
     */
    private int saveFile(final String fileUrl) {
        int fileSize = 0;
        HttpURLConnection conn = null;
        int totalReadBytes = 0;

        URL url = null;
        try {
            url = new URL(fileUrl);
        } catch (MalformedURLException e) {
            // This runs in the background: the dialog is shown from the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(mContext)
                            .setTitle(android.R.string.dialog_alert_title)
                            .setMessage("다운로드 경로가 올바르지 않습니다.")
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
            });
            // Returns without touching isSuccess, so a malformed URL leaves the previous outcome
            // in place.
            return 0;
        }
        try {
            // 다운로드 경로를 이용해서 실제 파일을 받아오자.
            int responseCode = 0;

            // 쿠키 전달
            String cookies = CookieManager.getInstance().getCookie(fileUrl);

            // Adds the WebView cookie store's cookies for this URL, so the request carries the
            // same cookies as pages loaded there.
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("Cookie", cookies);

            // getResponseCode sends the request. Only a 200 reply is saved; any other code is just
            // logged.
            responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                final String contentDisposition = conn.getHeaderField("Content-Disposition");
                String contentType = conn.getContentType();
                fileSize = conn.getContentLength();
                // A missing header or a header that does not match leads to an exception (null
                // header text, or a null name passed to new File), which the catch below records
                // as a failure.
                final String fileName = this.parseContentDisposition(contentDisposition);
                Log.v(TAG, "Content-Type = " + contentType);
                Log.v(TAG, "Content-Disposition = " + contentDisposition);
                Log.v(TAG, "Content-Length = " + fileSize);
                Log.v(TAG, "fileName = " + fileName);

                InputStream is = conn.getInputStream();

                File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                File file = new File(downloadDir, fileName);
                // Keeps the target inside Downloads. A name such as ../x resolves to the parent
                // folder and fails the prefix test. The appended separator keeps a sibling such as
                // Download2 from passing as a prefix match.
                if (!file.getCanonicalPath().startsWith(downloadDir.getCanonicalPath() + File.separator)) {
                    is.close();
                    throw new IOException("Invalid file name: " + fileName);
                }
                FileOutputStream fos = new FileOutputStream(file);
                // Recorded before the loop so onProgressUpdate and onPostExecute see the file
                // being written.
                downloadFile = file;
                final int BUFFER_SIZE = 4096;
                byte[] baf = new byte[BUFFER_SIZE];
                int read = 0;
                // Each read returns at most 4096 bytes, and every chunk is written and then
                // published as progress. Read returns -1 at end of stream.
                do {
                    read = is.read(baf);

                    if (read == -1) {
                        break;
                    }
                    fos.write(baf, 0, read);
                    totalReadBytes += read;

                    // 읽을 때마다 진행 상태 갱신
                    publishProgress(totalReadBytes, fileSize);
                } while (true);

                fos.close();
                is.close();

                Log.i(TAG, "File downloaded");
                isSuccess = true;
            } else {
                Log.d(TAG, "No file to download. Server replied HTTP code: " + responseCode);
            }
        } catch (Exception e) {
            // Shown in the failure toast in onPostExecute.
            strErrorMsg = e.toString();
            e.printStackTrace();
            isSuccess = false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        // An exception after the headers were read still returns the Content-Length already taken.
        return fileSize;
    }

    /**
     * Returns the URL-decoded name, or null when nothing matches. For example, attachment;
     * filename="a%20b+c.txt" gives "a b c.txt", because URLDecoder also turns + into a space.
     */
    private String parseContentDisposition(String contentDisposition) {
        try {
            Matcher m = CONTENT_DISPOSITION_PATTERN.matcher(contentDisposition);
            if (m.find()) {
                return URLDecoder.decode(m.group(1), "UTF-8");
            }
        } catch (IllegalStateException ex) {
            // This function is defined as returning null when it can't parse the header
            ex.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Opens the file in another app through ACTION_VIEW, taking the extension after the last dot:
     * report.pdf gives pdf. A name with no dot uses the whole name, since lastIndexOf returns -1
     * and the substring starts at 0.
     */
    public void viewFile(File file) {
        try
        {
            MimeTypeMap myMime = MimeTypeMap.getSingleton();
            Intent newIntent = new Intent(Intent.ACTION_VIEW);

            String mimeType;
            String exten = file.getName().substring(file.getName().lastIndexOf(".") + 1);

            // Only hwp, in any case, is mapped by hand; every other extension goes to the platform
            // MimeTypeMap, which returns null for unknown ones.
            if ("hwp".equalsIgnoreCase(exten))
            {
                mimeType = "application/hwp";
            }
            else
            {
                mimeType = myMime.getMimeTypeFromExtension(exten);
            }

            // Without a type no intent is sent, and a toast reports that no app is linked.
            if(mimeType == null){
                Toast.makeText(mContext, "연결된 애플리케이션이 없습니다.", Toast.LENGTH_SHORT).show();
                return;
            }

            Uri returnUri;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                returnUri =  FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".provider", file);
                newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                returnUri = Uri.fromFile(file);
            }

            newIntent.setDataAndType(returnUri, mimeType);
            // Throws ActivityNotFoundException when no app handles the type, which the catch below
            // turns into the failure toast.
            mContext.startActivity(newIntent);
        } catch (Exception e)
        {
            Toast.makeText(mContext, "파일 열기에 실패하였습니다.", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }
}
