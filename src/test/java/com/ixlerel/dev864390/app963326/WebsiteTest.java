/*
 * Tests the Website_1602537374_933e2f1b7f screen under Robolectric. It covers opening the screen
 * from the launcher list, the WebView settings and bundled start page, and how the WebViewClient
 * routes links to other apps, to new screens or back into the WebView. It also covers the retry
 * dialog after a failed load, the refresh spinner, Back and Up, downloads, and location prompts.
 * Each test must call open() or show() first, because these fill the shared activity, webView and
 * client fields that the other helpers read. Robolectric's WebView loads nothing itself, so load()
 * plays page callbacks and history by hand, and the checks read the shadow's last loaded URL or
 * the next started intent.
 */
package com.ixlerel.dev864390.app963326;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {
    private static final String ASSETS = "file:///android_asset/Website_1602537374_933e2f1b7f/";
    private static final String START = ASSETS + "index.html";
    private static final String WEB = "https://www.example.com/";

    /**
     * These three fields are replaced on every show(), so after a second open() they point at the
     * new screen.
     */
    private Website_1602537374_933e2f1b7f activity;
    private WebView webView;
    private WebViewClient client;

    /** Starts from the launcher, taps Website and builds the screen with the started intent. */
    private ActivityController<Website_1602537374_933e2f1b7f> open() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) main.findViewById(android.R.id.list);
        // A ListView creates no child rows until it has been measured and laid out; the 480 by 800
        // area gives its entries room to appear as children.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++)
            if ("Website".equals(((TextView) list.getChildAt(i)).getText().toString()))
                list.performItemClick(list.getChildAt(i), i, i);
        // The screen is built from the intent the launcher actually started, so any extras the
        // launcher adds reach it.
        return show(shadowOf(main).getNextStartedActivity());
    }

    private ActivityController<Website_1602537374_933e2f1b7f> show(Intent intent) {
        ActivityController<Website_1602537374_933e2f1b7f> controller =
                Robolectric.buildActivity(Website_1602537374_933e2f1b7f.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        activity = controller.get();
        webView = (WebView) activity.findViewById(R.id.webView1);
        // The tests call the client's callbacks directly to act as the WebView would.
        client = shadowOf(webView).getWebViewClient();
        return controller;
    }

    /** Plays the WebView's part in loading a page: callbacks and history. */
    private void load(String url) {
        // The order follows a real load: start, then a history entry, then finish. The history
        // entry is what makes getUrl() and canGoBack() reflect the page, because calling the
        // client alone changes neither.
        client.onPageStarted(webView, url, null);
        shadowOf(webView).pushEntryToHistory(url);
        client.onPageFinished(webView, url);
    }

    private Intent nextStarted() {
        // Returns null when nothing was started; each call takes one intent off the queue.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void opensTheBundledStartPageWithTheScreensSettings() throws Exception {
        open();
        assertEquals(START, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertTrue(webView.getSettings().getBuiltInZoomControls());
        assertFalse(webView.getSettings().getDisplayZoomControls());
        try (InputStream in = activity.getAssets().open("Website_1602537374_933e2f1b7f/index.html")) {
            // The "\A" delimiter makes the whole stream a single token, so the entire page is
            // read.
            String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            // Checks that the start page carries a link for every scheme the other tests send
            // through the client.
            for (String link : new String[] { WEB, "andromo:", "tel:", "sms:", "smsto:", "mailto:", "geo:", "market:", "vnd.youtube:" })
                assertTrue(link, page.contains("href=\"" + link));
        }
    }

    @Test
    public void savedStateIsRestoredOnRecreation() {
        ActivityController<Website_1602537374_933e2f1b7f> controller = open();
        load(START);
        load(WEB);
        // Only webView is refreshed from the recreated screen; activity and client still refer to
        // the old one and are not read again here.
        webView = (WebView) controller.recreate().get().findViewById(R.id.webView1);
        assertEquals(WEB, webView.getUrl());
        // Two history entries are restored, so Back has a page to return to.
        assertTrue(webView.canGoBack());
    }

    @Test
    public void appLinkOpensTheBundledPageInANewScreen() {
        open();
        // Returning true tells the WebView not to load the URL itself. The screen must pass on
        // only the path after the screen name, here "/more.html".
        assertTrue(client.shouldOverrideUrlLoading(webView, "andromo://Website_1602537374_933e2f1b7f/more.html"));
        Intent started = nextStarted();
        assertEquals("/more.html", started.getStringExtra("com.ixlerel.dev864390.app963326.NAVIGATION_PAGE"));
        show(started);
        // ASSETS ends in a slash and the extra starts with one, yet the loaded URL has a single
        // slash, so the new screen must join them without doubling it.
        assertEquals(ASSETS + "more.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void linksOpenTheirApps() {
        open();
        String[][] links = {
                { "tel:+15550100", Intent.ACTION_DIAL }, { "sms:+15550100", Intent.ACTION_VIEW },
                { "smsto:+15550100", Intent.ACTION_SENDTO }, { "mailto:contact@example.com", Intent.ACTION_VIEW },
                { "geo:48.8584,2.2945", Intent.ACTION_VIEW }, { "market://details?id=com.example.app", Intent.ACTION_VIEW },
                { "vnd.youtube:aqz-KE-bpKQ", Intent.ACTION_VIEW } };
        for (String[] link : links) {
            assertTrue(link[0], client.shouldOverrideUrlLoading(webView, link[0]));
            Intent started = nextStarted();
            // tel: must give ACTION_DIAL and smsto: must give ACTION_SENDTO, while every other
            // scheme gives ACTION_VIEW.
            assertEquals(link[0], link[1], started.getAction());
            assertEquals(Uri.parse(link[0]).getScheme(), started.getScheme());
            // Only the scheme and the part after it are compared, so the intent may hold a rebuilt
            // URI. For example, the market link must keep "//details?id=com.example.app".
            assertEquals(Uri.parse(link[0]).getSchemeSpecificPart(), started.getData().getSchemeSpecificPart());
        }
        // about:blank replays the last link
        assertTrue(client.shouldOverrideUrlLoading(webView, "about:blank"));
        // The last link in the loop is the YouTube one, so that is what about:blank must start
        // again.
        assertEquals("vnd.youtube:aqz-KE-bpKQ", nextStarted().getDataString());
    }

    @Test
    public void webLinksStayInTheWebViewAndAboutBlankReloadsTheLast() {
        open();
        // Returning false leaves web pages to the WebView, and no other app is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, WEB));
        assertNull(nextStarted());
        assertTrue(client.shouldOverrideUrlLoading(webView, "about:blank"));
        // about:blank is caught and replaced by a fresh load of the last web URL.
        assertEquals(WEB, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void linksWithNoAppShowTheirToasts() {
        open();
        // With activity checks on, Robolectric throws ActivityNotFoundException for intents that
        // nothing resolves, so every link below falls through to its toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        String[][] links = {
                { "tel:123", "No dialer available." },
                { "sms:123", "No app found to open this link." },
                { "mailto:a@example.com", "No e-mail app is set up." },
                { "geo:1,2", "No app found to open this map location." },
                { "market://details?id=x", "No app store found to open this link." },
                { "vnd.youtube:x", "No app found to open this link." },
                { "andromo://NoSuchScreen/x.html", "Failed to open andromo://NoSuchScreen/x.html" } };
        for (String[] link : links) {
            assertTrue(link[0], client.shouldOverrideUrlLoading(webView, link[0]));
            // Only the newest toast is read, so each link must show its own message.
            assertEquals(link[0], link[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void failedLoadOfTheShownPageShowsTheRetryDialog() {
        ActivityController<Website_1602537374_933e2f1b7f> controller = open();
        client.onPageStarted(webView, WEB, null);
        // The failing URL is a sub-resource, not the page that was started, so the WebView must
        // stay on the start page with no dialog.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", WEB + "style.css");
        assertEquals(START, shadowOf(webView).getLastLoadedUrl()); // a failed sub-resource is ignored
        assertNull(ShadowDialog.getLatestDialog());

        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", WEB);
        // A failed load of the page itself replaces it with a blank page and shows the retry
        // dialog.
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button retries the URL that failed; idling the looper runs the click's
        // posted work.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WEB, shadowOf(webView).getLastLoadedUrl());

        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", WEB);
        Dialog second = ShadowDialog.getLatestDialog();
        ((AlertDialog) second).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(second.isShowing());
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());

        controller.pause(); // in the background: the blank page, no dialog
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", WEB);
        // After pause(), an error must still blank the page but must not create a new dialog, so
        // the latest dialog is still the second one.
        assertEquals(second, ShadowDialog.getLatestDialog());
    }

    @Test
    public void refreshReloadsTheCurrentPageWithItsSpinner() {
        open();
        client.onPageStarted(webView, WEB, null);
        // refreshItem is read straight off the activity. While a page is loading, its action view
        // is a ProgressBar, and it is cleared when the page finishes.
        assertTrue(activity.refreshItem.getActionView() instanceof ProgressBar);
        client.onPageFinished(webView, WEB);
        assertNull(activity.refreshItem.getActionView());
        // The WebView is moved off the page first, so refresh must reload the last page the client
        // saw, not the WebView's current URL.
        webView.loadUrl("about:blank");
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertEquals(WEB, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backStepsThroughHistoryThenLeavesAndUpReturnsToTheLauncher() {
        open();
        load(START);
        load(WEB);
        // Back is sent as a full press, a down event then an up event, as a device sends it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The first Back steps back through history, so the screen stays open.
        assertEquals(START, webView.getUrl());
        assertFalse(activity.isFinishing());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());

        // With the WebView gone after its render process died, Back leaves the screen.
        open();
        load(START);
        load(WEB);
        // A null detail is enough here. Once the render process is gone, Back must finish the
        // screen instead of stepping back through history.
        client.onRenderProcessGone(webView, null);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());

        open();
        shadowOf(activity).clickMenuItem(android.R.id.home);
        // Up must start the launcher explicitly and also finish this screen.
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadGoesToAViewerOrElseIsOpenedAsALink() throws Exception {
        open();
        String file = WEB + "files/guide.pdf";
        // The arguments are the URL, user agent, content disposition, MIME type and content
        // length.
        shadowOf(webView).getDownloadListener().onDownloadStart(file, "agent", "", "application/pdf", 10);
        // Activity checks are still off, so the typed viewer intent starts even though nothing
        // handles PDFs.
        Intent viewer = nextStarted();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertEquals(file, viewer.getDataString());

        Application app = RuntimeEnvironment.getApplication();
        // With checks on, only a browser that views https links with no type is registered. The
        // PDF intent then fails, and the screen must fall back to opening the file as a plain
        // link.
        shadowOf(app).checkActivities(true);
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter views = new IntentFilter(Intent.ACTION_VIEW);
        views.addCategory(Intent.CATEGORY_DEFAULT);
        views.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, views);
        shadowOf(webView).getDownloadListener().onDownloadStart(file, "agent", "", "application/pdf", 10);
        Intent link = nextStarted();
        // The fallback intent carries no MIME type, otherwise the browser filter would not match
        // it.
        assertNull(link.getType());
        assertEquals(file, link.getDataString());
    }

    @Test
    public void locationRequestsAreDenied() {
        open();
        final Object[] answer = new Object[3];
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://www.example.com",
                (origin, allow, retain) -> { answer[0] = origin; answer[1] = allow; answer[2] = retain; });
        assertEquals("https://www.example.com", answer[0]);
        assertEquals(false, answer[1]);
        // The request must be denied and must not be remembered, so later requests prompt again.
        assertEquals(false, answer[2]);
    }
}
