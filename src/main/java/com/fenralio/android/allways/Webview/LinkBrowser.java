/*
 * Shows a web page in an in-app WebView, taking its address and header title from Intent extras,
 * with a back button that closes the screen. onCreate sets the layout, reads the extras and only
 * then wires the views, so both fields are filled before the page loads. Links the page follows
 * pass through LinkBrowserClient: addresses with the custom "allways" scheme are handled natively
 * and never loaded, while all other addresses load in the same WebView.
 */
package com.fenralio.android.allways.Webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fenralio.android.allways.MainActivity;
import com.fenralio.android.allways.R;
import com.fenralio.android.allways.Url.allways;

public class LinkBrowser extends Activity {

	private WebView linkWebView;
	private FrameLayout back_frm;
	private Button back;
	private String legacyUrl;
	private String title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_web);
		// initData has to run before initRes, because initRes shows title and loads legacyUrl;
		// both stay null when the starting Intent lacks the "url" or "title" extra.
		initData();
		initRes();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void initData() {
		legacyUrl = getIntent().getStringExtra("url");
		title = getIntent().getStringExtra("title");
	}

	public void initRes() {
		TextView linkTitleTV = (TextView) findViewById(R.id.link_title);
		linkTitleTV.setText(title);

		back = (Button) findViewById(R.id.btnback);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		back_frm = (FrameLayout) findViewById(R.id.btnback_frm);
		// The frame around the button forwards its clicks to the button, so tapping either one
		// ends in finish().
		back_frm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				back.performClick();
			}
		});
		
		linkWebView = (WebView) findViewById(R.id.link_webview);
		// Overview mode together with a wide viewport scales pages laid out for desktop widths
		// down to the screen width on first load.
		linkWebView.getSettings().setLoadWithOverviewMode(true);
		linkWebView.getSettings().setUseWideViewPort(true);
		linkWebView.getSettings().setJavaScriptEnabled(true);
		linkWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		linkWebView.setScrollbarFadingEnabled(false);
		
		linkWebView.getSettings().setBuiltInZoomControls(true);		// zoom 버튼 활성화(하단 Zoom 버튼 + . -)
		linkWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);	// 디폴트 zoom 을 FAR 로 세팅
		
		// 웹 디버깅 가능하게 만들기		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {				
			// Remote inspection is switched on only on API 19 and above, where
			// setWebContentsDebuggingEnabled exists, and only when the installed app carries the
			// debuggable flag.
			if ( 0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) ) {
				WebView.setWebContentsDebuggingEnabled(true);	
			}
		}
		
		linkWebView.setWebViewClient(new LinkBrowserClient(this));
		linkWebView.loadUrl(legacyUrl);

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private class LinkBrowserClient extends WebViewClient {
		Context mContext;
		
		public LinkBrowserClient(Context context) {
			mContext = context;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (url.equals("about:blank")) {

			} else if (url.startsWith("javascript:")) {

			} else {
			}

			super.onPageStarted(view, url, favicon);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Uri uri = Uri.parse(url);
			
			final String scheme = uri.getScheme();
			final String host	= uri.getHost();			
			
			
			if ("allways".equals(scheme)) {
				if ("showeventpage".equals(host)) {
					String nativeUrl = uri.getQueryParameter("url");					
					
					String linkUrl = allways.DOMAIN + nativeUrl;
					Intent intentLinkBrowser = new Intent(mContext, MainActivity.class);
					intentLinkBrowser.putExtra("linkUrl", linkUrl);
					startActivity(intentLinkBrowser);
				}
				return true;
			}
			// Other links load in this browser.
			return false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}
	}
}
