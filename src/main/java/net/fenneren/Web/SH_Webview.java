/*
 * Sends the WebView's page events to optional listeners and answers the page's file inputs with a
 * chooser that offers image pickers plus the camera. The constructor installs one
 * CommonWebViewClient and one CommonWebChromeClient, kept in protected fields so subclasses can
 * reach their listeners and state. A file input stores its callback in the chrome client, and
 * imageChooser starts the chooser for a result from the hosting Activity. The host's
 * onActivityResult must then answer that callback and clear it.
 */
package net.fenneren.Web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;

import net.fenneren.Util.CameraUtil;

/**
 * WebView whose clients hand their events to a WebViewListener and a WebChromeListener, and whose
 * file inputs open a camera / picker chooser. The host activity returns the chosen file to
 * mFilePathCallback (or mUploadMessage) from onActivityResult for INPUT_FILE_REQUEST_CODE.
 */
public class SH_Webview extends WebView {

    /**
     * The chooser is started with this request code and the host's onActivityResult matches on it,
     * so both sides must use this constant.
     */
    public static final int INPUT_FILE_REQUEST_CODE = 2001;

    /**
     * Only the url-loading decision returns a value. The intercept methods just observe, and the
     * client still returns the default response.
     */
    public interface WebViewListener {
        boolean shouldOverrideUrlLoading(WebView view, String url);

        void onPageStarted(WebView view, String url, Bitmap favicon);

        void onPageFinished(WebView view, String url);

        void shouldInterceptRequest(WebView view, WebResourceRequest request);

        void shouldInterceptRequest(WebView view, String url);
    }

    public interface WebChromeListener {
        void onProgressChanged(WebView view, int percent);
    }

    protected CommonWebViewClient mCommonWebViewClient = new CommonWebViewClient();
    protected CommonWebChromeClient mCommonWebChromeClient = new CommonWebChromeClient();

    /**
     * Installs both clients at once, so page events reach the listeners from the first load.
     */
    public SH_Webview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWebViewClient(mCommonWebViewClient);
        setWebChromeClient(mCommonWebChromeClient);
    }

    public class CommonWebViewClient extends WebViewClient {
        private WebViewListener mListener;

        public void setWebViewListener(WebViewListener listener) {
            mListener = listener;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Without a listener the default WebViewClient decides. With one, its answer decides
            // whether the WebView loads the url itself (false) or leaves it alone (true).
            return mListener != null ? mListener.shouldOverrideUrlLoading(view, url) : super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // super runs first. The listener is optional and can be set or replaced at any time.
            if (mListener != null) mListener.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (mListener != null) mListener.onPageFinished(view, url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // The listener only observes: the response always comes from super, so it cannot
            // replace page content.
            if (mListener != null) mListener.shouldInterceptRequest(view, request);
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // The string-based variant follows the same rule as the request-based one.
            if (mListener != null) mListener.shouldInterceptRequest(view, url);
            return super.shouldInterceptRequest(view, url);
        }
    }

    public class CommonWebChromeClient extends WebChromeClient {
        private WebChromeListener mListener;
        /**
         * Public so the host can read the photo path and the callbacks after the chooser returns.
         */
        public String mCameraPhotoPath;
        public ValueCallback<Uri> mUploadMessage;
        public ValueCallback<Uri[]> mFilePathCallback;

        public void setWebChromeListener(WebChromeListener listener) {
            mListener = listener;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            if (mListener != null) mListener.onProgressChanged(view, newProgress);
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
            // A chooser still open gets an empty answer, so the page can ask again.
            if (mFilePathCallback != null) mFilePathCallback.onReceiveValue(null);
            // Kept until the host answers it from onActivityResult.
            mFilePathCallback = filePathCallback;
            imageChooser();
            // Returning true tells the WebView that this callback will be answered, with null when
            // the user cancels.
            return true;
        }

        // Called by WebViews before Android 5.
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            mUploadMessage = uploadMsg;
            imageChooser();
        }

        /**
         * Offers the camera, writing to a temp file (shared through the app's FileProvider) kept in
         * mCameraPhotoPath, beside the image pickers.
         */
        public void imageChooser() {
            // The view's context must be an Activity, because the chooser is started for a result
            // from it below. Any other context fails the cast.
            Context context = getContext();
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            try {
                // If the temp file or the FileProvider lookup fails, the camera entry is dropped
                // and the chooser still opens with the pickers only.
                File photoFile = CameraUtil.generateTempFile(context);
                // The "file:" prefix makes a uri string that the host can Uri.parse when the
                // camera returns no data.
                mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        FileProvider.getUriForFile(context, context.getPackageName() + ".provider", photoFile));
            } catch (Exception e) {
                e.printStackTrace();
                takePictureIntent = null;
            }

            // CATEGORY_OPENABLE limits picks to content the resolver can open as a stream, and the
            // type lets only images through.
            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("image/*");

            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            // Initial intents appear beside the picker in the chooser. An empty array leaves only
            // the picker.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                    takePictureIntent != null ? new Intent[]{takePictureIntent} : new Intent[0]);
            ((Activity) context).startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);
        }
    }
}
