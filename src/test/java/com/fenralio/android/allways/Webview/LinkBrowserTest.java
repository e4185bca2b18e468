package com.fenralio.android.allways.Webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.fenralio.android.allways.MainActivity;
import com.fenralio.android.allways.R;
import com.fenralio.android.allways.Url.allways;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LinkBrowserTest {

    @Test
    public void showsItsPageOpensEventPagesInMainAndClosesOnBack() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LinkBrowser.class)
                .putExtra("title", "이용약관").putExtra("url", allways.PROVISION_URL);
        LinkBrowser browser = Robolectric.buildActivity(LinkBrowser.class, intent).setup().get();

        assertEquals("이용약관", ((TextView) browser.findViewById(R.id.link_title)).getText().toString());
        WebView web = browser.findViewById(R.id.link_webview);
        assertEquals(allways.PROVISION_URL, shadowOf(web).getLastLoadedUrl());

        // false tells the WebView to load this page itself, so browsing within the domain stays in
        // this screen.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, allways.DOMAIN + "m/terms2.php"));
        // true means the client consumed the custom scheme; its url query value, /e/1, is appended
        // to the domain as it stands to give the linkUrl checked below.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "allways://showeventpage?url=/e/1"));
        Intent main = shadowOf(browser).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(allways.DOMAIN + "/e/1", main.getStringExtra("linkUrl"));

        // Clicking the frame, not a system back key, is what finishes the activity here.
        browser.findViewById(R.id.btnback_frm).performClick();
        assertTrue(browser.isFinishing());
    }
}
