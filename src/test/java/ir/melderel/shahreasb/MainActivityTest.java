/*
 * Checks MainActivity's WebView settings and its handling of back presses, tel: titles and the
 * not-available title. It uses Robolectric's WebView shadow to seed history and to read back loads
 * and go-back calls. Each test builds a fresh resumed activity and takes its WebView from the
 * layout.
 */
package ir.melderel.shahreasb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private WebView webView;
    private ShadowWebView shadowWebView;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The view is looked up by id, so the tests also confirm that the layout's webview is the
        // one the activity configures.
        webView = activity.findViewById(R.id.webview);
        shadowWebView = shadowOf(webView);
    }

    @Test
    public void opensWebAppInLayoutWebView() {
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
        assertTrue(settings.getAllowFileAccess());
        assertNotNull(shadowWebView.getWebViewClient());
        assertNotNull(shadowWebView.getWebChromeClient());
        assertEquals("https://webapp.example/mobile", shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void backOnHomeWarnsThenSecondQuickPressLeaves() {
        // Only the current URL changes, so the back press sees the home page under activity.url.
        webView.loadUrl(activity.url + "/home");

        activity.onBackPressed();
        // The first press on home shows the exit warning toast and keeps the activity; a second
        // quick press finishes it.
        assertEquals("برای خروج دوبار دکمه برگشت را فشار دهید", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backOffHomeGoesBackInHistoryOrReloadsAndAPressAfter500MsStays() throws Exception {
        // Two history entries make canGoBack true, so back steps the WebView back once instead of
        // warning.
        shadowWebView.pushEntryToHistory(activity.url);
        shadowWebView.pushEntryToHistory(activity.url + "/page");
        activity.onBackPressed();
        assertEquals(1, shadowWebView.getGoBackInvocations());

        // Waiting 600 ms puts the next press past the 500 ms window of the one before, so it
        // counts as a fresh press.
        Thread.sleep(600);
        webView.loadUrl(activity.url + "/page");
        // Off home with no history left, back reloads activity.url and the activity stays open.
        shadowWebView.setCanGoBack(false);
        activity.onBackPressed();
        assertEquals(activity.url, shadowWebView.getLastLoadedUrl());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void telLinkOpensDialerAndStepsBack() {
        shadowWebView.pushEntryToHistory(activity.url);
        shadowWebView.pushEntryToHistory("tel:+982112345678");

        // The reported title carries the tel: link; the activity starts ACTION_DIAL with it and
        // goes back, leaving the page at activity.url.
        shadowWebView.getWebChromeClient().onReceivedTitle(webView, "tel:+982112345678");

        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:+982112345678"), dial.getData());
        assertEquals(activity.url, webView.getUrl());
    }

    @Test
    public void onlyTheNotAvailableTitleOpensErrorScreen() {
        WebChromeClient chrome = shadowWebView.getWebChromeClient();

        // The title must equal Webpage not available exactly; a longer title that contains it
        // starts nothing.
        chrome.onReceivedTitle(webView, "Webpage not available yet");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        chrome.onReceivedTitle(webView, "Webpage not available");
        assertEquals(Errorss.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
