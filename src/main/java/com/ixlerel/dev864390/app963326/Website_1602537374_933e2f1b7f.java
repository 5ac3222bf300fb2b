/*
 * Shows one web page inside an activity, either a configured start address, a bundled asset page
 * named by an intent extra, or a restored session, and routes non-web links to other apps.
 * onCreate configures the WebView and attaches ChromeClient for storage quota and geolocation
 * prompts and PageClient for URL routing, loading state and connection errors. PageClient's
 * callbacks keep the shared fields currentUrl, loading and refreshItem in step, so the toolbar
 * spinner and the refresh action follow the page. ChromeClient parks a geolocation prompt in
 * pendingGeoCallback and pendingGeoOrigin, and onRequestPermissionsResult answers it under request
 * code 1. The lifecycle methods forward pause and resume to the WebView, switch cookie syncing on
 * and off, and set the resumed flag that decides whether error dialogs may appear.
 */
package com.ixlerel.dev864390.app963326;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website_1602537374_933e2f1b7f extends AndromoActivity {
    /**
     * Both location permissions are requested together, and the result handler allows the page
     * location access only if every entry in this array is granted.
     */
    private static String[] LOCATION_PERMISSIONS = new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION };
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
    WebView webView;
    /**
     * -1 means not yet resolved; onCreate resolves it once through ThemeResolver and keeps any
     * value already set.
     */
    int theme = -1;
    /**
     * Null until onCreateOptionsMenu runs, so every use checks for null first; the page may start
     * loading before the menu exists.
     */
    MenuItem refreshItem;
    /**
     * Address of the last page that started loading other than about:blank; refresh and the Retry
     * button reload it, and showConnectionError compares failing URLs against it.
     */
    private String currentUrl;
    private int retryCount = -1;
    /**
     * When false, sms and smsto links open through LinkHandler intents; when true, those links and
     * ordinary links reach the external-opening branch of handleUrl instead.
     */
    private boolean openLinksExternally = false;
    private boolean loading = false;
    /**
     * True only between onResume and onPause; showConnectionError shows its dialog only while this
     * is true.
     */
    private boolean resumed;
    /**
     * While false, onCreate leaves WebView geolocation off and ChromeClient denies every location
     * prompt at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives four zoom and viewport settings in onCreate at the same time.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds the WebView's pending location prompt while the runtime permission request is open;
     * onRequestPermissionsResult answers it and then clears it together with pendingGeoOrigin.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    // calls a WebView lifecycle method by name, if present
    private void invokeWebView(String methodName) {
        // getMethod finds only a public method that takes no arguments; if the lookup or the call
        // fails, the exception is swallowed, so a missing method makes this a no-op.
        if (this.webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(this.webView);
            } catch (NoSuchMethodException ignored) {} catch (IllegalAccessException ignored) {} catch (InvocationTargetException ignored) {}
        }
    }

    /**
     * Swaps the refresh icon for the progress layout; onPageFinished puts the icon back by
     * clearing the action view.
     */
    protected final void showRefreshing() {
        if (this.refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website_1602537374_933e2f1b7f_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared NavigationHelper and passes the fixed key "material".
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Web chrome callbacks for local database quota and for page requests to use the device
     * location.
     */
    final class ChromeClient extends android.webkit.WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, android.webkit.WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the page's estimate whatever the current quota is; for example, an
            // estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // There are three outcomes: the feature is off, so deny; both permissions are already
            // granted, so allow; otherwise store the prompt and ask for the permissions, with an
            // explanation dialog first when the system asks for one.
            if (geolocationEnabled) {
                // ask for location permissions unless both are already granted
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Website_1602537374_933e2f1b7f.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        android.support.v4.content.ContextCompat.checkSelfPermission(Website_1602537374_933e2f1b7f.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // A third argument of false means WebView does not remember the answer, so the
                    // next prompt from this origin comes back here.
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before any request is made, so the asynchronous permission result can
                    // still reach the page's callback.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website_1602537374_933e2f1b7f.this, android.Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Website_1602537374_933e2f1b7f.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK starts the system permission request under code 1, which
                                // onRequestPermissionsResult recognises; Cancel answers the page
                                // with a denial at once.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website_1602537374_933e2f1b7f.this, LOCATION_PERMISSIONS, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Website_1602537374_933e2f1b7f.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, handler)
                                .setNegativeButton(android.R.string.cancel, handler)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        // Dismissing the dialog without pressing a button denies
                                        // access just as Cancel does, so the page is not left
                                        // waiting.
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    }
                                })
                                .create()
                                .show();
                    } else {
                        // No explanation is needed, so the system permission dialog opens directly
                        // and its answer arrives in onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(Website_1602537374_933e2f1b7f.this, LOCATION_PERMISSIONS, 1);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Decides for each navigation whether the WebView loads it or another app handles it, and
     * tracks loading state and connection errors.
     */
    final class PageClient extends WebViewClient {
        /**
         * Last URL loaded or handed to another app; it starts empty, and when the WebView lands on
         * about:blank, handleUrl replays it.
         */
        String lastUrl;

        PageClient() {
            this.lastUrl = "";
        }

        private void showConnectionError(final WebView view, String errorUrl) {
            // Errors for any URL other than the current main page, such as a failing image
            // reported by the newer callback, are ignored.
            if (currentUrl != null && currentUrl.equals(errorUrl)) {
                // The blank page replaces the browser error page; onPageStarted does not store
                // about:blank in currentUrl, so Retry and refresh still reach the failed address.
                view.loadUrl("about:blank");
                // While the activity is paused or finishing, no dialog is shown and the page
                // simply stays blank.
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(Website_1602537374_933e2f1b7f.this);
                    alertDialogBuilder.setTitle("No Internet connection");
                    alertDialogBuilder.setMessage("Please check your connection and try again.");
                    alertDialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null)
                                view.loadUrl(currentUrl);
                        }
                    });
                    alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int which) {
				    		dialog.dismiss();
						}
                    });
                    alertDialogBuilder.create().show();
                }
            }
        }

        /**
         * Starts an intent with the given action and URI and returns whether that worked; on any
         * exception it shows the message only if the id is not 0. lastUrl is recorded before the
         * attempt, so it is set even when the launch fails.
         */
        private boolean launchAction(String action, Uri uri, int errorMessageId) {
            boolean launched = true;
            this.lastUrl = uri.toString();
            try {
                startActivity(new Intent(action, uri));
            } catch (Exception e) {
                launched = false;
                if (errorMessageId != 0)
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
            }
            return launched;
        }

        /**
         * Like launchAction, but LinkHandler builds the intent from the URI and scheme, and a
         * failure always shows the generic no-app message.
         */
        private boolean launchIntentForUri(Uri uri, String scheme) {
            boolean launched = true;
            this.lastUrl = uri.toString();
            try {
                startActivity(LinkHandler.createIntent(uri, scheme));
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                launched = false;
            }
            return launched;
        }

        /**
         * The return value has the meaning of shouldOverrideUrlLoading: true keeps the WebView
         * from loading the URL, false lets it load. The checks run in order: app links, tel, sms
         * or smsto when not opening externally, mailto, geo, market, vnd.youtube, external mode,
         * the asset folder, about:blank, and finally ordinary pages.
         */
        private boolean handleUrl(WebView webView, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            // App links are checked before anything else, whatever openLinksExternally says; on
            // success or failure the WebView does not load them.
            if (UriUtils.isAppLink(uri)) {
                if (!LinkHandler.openAppLink(Website_1602537374_933e2f1b7f.this, uri))
                    Toast.makeText(getApplicationContext(), Website_1602537374_933e2f1b7f.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                this.lastUrl = uri.toString();
            } else if ("tel".equals(scheme)) {
                // The DIAL action opens the dialer with the number filled in but does not place
                // the call.
                launchAction("android.intent.action.DIAL", UriRewriter.rewrite(UriUtils.getDialUri(uri), 5432), R.string.dialer_not_available);
            } else {
                // With openLinksExternally true this test is skipped, and sms links pass through
                // the scheme checks below to the external branch.
                if (!openLinksExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                    launchIntentForUri(UriRewriter.rewrite(uri, 5432), scheme);
                } else if ("mailto".equals(scheme)) {
                    launchAction("android.intent.action.VIEW", UriRewriter.rewrite(uri, 5418), R.string.no_email_clients_configured);
                } else if ("geo".equals(scheme)) {
                    launchAction("android.intent.action.VIEW", UriRewriter.rewrite(uri, 5418), R.string.no_app_found_to_open_map_location);
                } else if ("market".equals(scheme)) {
                    launchAction("android.intent.action.VIEW", UriRewriter.rewrite(uri, 5432), R.string.no_app_found_to_open_market_link);
                } else if ("vnd.youtube".equals(scheme)) {
                    launchAction("android.intent.action.VIEW", UriRewriter.rewrite(uri, 5383), R.string.no_app_found_to_open_url);
                } else if (openLinksExternally) {
                    Uri externalUri = null;
                    try {
                        if (UriUtils.opensInternally(uri)) {
                            lastUrl = url;
                            return false;
                        }
                        externalUri = UriRewriter.toExternal(uri);
                        url = externalUri.toString();
                        try {
                            LinkHandler.openUrl(webView.getContext(), url);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = url;
                    } catch (Exception e) {
                        // For any other failure the message depends on how far the work got: a
                        // shortened display URL for links meant to open internally, the rewritten
                        // URL if one was built, and otherwise the original display URL.
                        Context applicationContext;
                        Object[] formatArgs;
                        if (UriUtils.opensInternally(uri)) {
                            applicationContext = getApplicationContext();
                            formatArgs = new Object[]{ UriUtils.shortenDisplayUrl(UriUtils.getDisplayUrl(uri))};
                        } else if (externalUri != null) {
                            Toast.makeText(getApplicationContext(), Website_1602537374_933e2f1b7f.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
                            lastUrl = url;
                            return true;
                        } else {
                            applicationContext = getApplicationContext();
                            formatArgs = new Object[]{ UriUtils.getDisplayUrl(uri)};
                        }
                        Toast.makeText(applicationContext, Website_1602537374_933e2f1b7f.this.getString(R.string.failed_to_open_url, formatArgs), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    }
                } else if ("file:///android_asset/webkit/".equals(url)) {
                    return false;
                } else if ("about:blank".equalsIgnoreCase(url)) {
                    // back on the blank page: hand app links to their handler, reload anything else
                    Uri lastUri = Uri.parse(this.lastUrl);
                    // The scheme list matches the branches above plus "andromo", so a replayed
                    // lastUrl of "geo:0,0" goes back through the geo branch, while a web address
                    // is loaded again in the WebView.
                    boolean isAppScheme = false;
                    if (lastUri != null) {
                        String lastScheme = lastUri.getScheme();
                        if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme))
                            isAppScheme = true;
                    }
                    if (isAppScheme)
                        handleUrl(webView, lastUri);
                    else
                        webView.loadUrl(this.lastUrl);
                } else {
                    // An ordinary page is remembered and loaded by the WebView itself.
                    this.lastUrl = url;
                    return false;
                }
            }
            // Reaching this point means the URL was handled outside the WebView or replayed, so
            // the WebView's own load is cancelled.
            return true;
        }

        @Override
        public final void onLoadResource(WebView webView, String url) {
        }

        @Override
        public final void onPageFinished(WebView webView, String url) {
            // Together with onPageStarted, keeps the loading flag that onCreateOptionsMenu reads
            // when it decides whether to show the spinner.
            loading = false;
            if (refreshItem != null)
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
            CookieSyncManager.getInstance().sync();
            // Clearing the back and forward list on the blank error page makes canGoBack false, so
            // Back then leaves the activity through onKeyDown.
            if (url.equals("about:blank"))
                webView.clearHistory();
        }

        @Override
        public final void onPageStarted(WebView webView, String url, Bitmap favicon) {
            // about:blank is skipped so that currentUrl keeps the failed address for Retry and
            // refresh.
            if (!url.equals("about:blank"))
                currentUrl = url;
            loading = true;
            showRefreshing();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String errorUrl) {
            // The older error callback; both overloads pass through the URL check in
            // showConnectionError.
            this.showConnectionError(view, errorUrl);
        }

        @TargetApi(android.os.Build.VERSION_CODES.N)
        @Override
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            this.showConnectionError(view, request.getUrl().toString());
        }

        @Override
        public final boolean onRenderProcessGone (WebView view, RenderProcessGoneDetail detail) {
            // This refers to the activity's webView field, not the view parameter; after it is
            // nulled, onKeyDown, refresh, pause, resume and state saving all skip the WebView.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }

            // Returning true tells the system the app has dealt with the lost renderer, so the app
            // process is not ended along with it.
            return true;
        }

        @Override
        public final android.webkit.WebResourceResponse shouldInterceptRequest(android.webkit.WebView webView, String url) {
            return super.shouldInterceptRequest(webView, url);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // A null or empty URL is stored as lastUrl, and the WebView is told not to load it.
            if (url == null || url.equals(""))
                lastUrl = url;
            else
                return handleUrl(webView, Uri.parse(url));
            return true;
        }

        @TargetApi(24)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            // The request-based overload on API 24 and above passes the request URI straight to
            // handleUrl.
            return handleUrl(webView, request.getUrl());
        }
    }

    @Override
    public void onBackPressed() {
        // onKeyDown consumes Back while the WebView has history, so this runs only when there is
        // none left.
        super.onBackPressed();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (this.theme == -1)
            this.theme = ThemeResolver.resolveTheme(this);

        setToolbarTitle(R.string.Website_1602537374_933e2f1b7f_activity_title);

        // The sync manager must exist before onResume, onPause and onPageFinished call getInstance
        // on it.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) findViewById(R.id.webView1);
        // Both clients are attached before any load, so the very first navigation already passes
        // through PageClient.
        this.webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled)
            this.webView.getSettings().setGeolocationEnabled(true);
        this.webView.setWebViewClient(new PageClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Local databases are stored under this app's own data directory, named by package.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.setAcceptFileSchemeCookies(true);
        // Mixed content mode and third-party cookie settings exist only from API 21.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (android.os.Build.VERSION.SDK_INT > 7)
            this.webView.getSettings().setPluginState(android.webkit.WebSettings.PluginState.ON);
        // With zoomEnabled true, pages allow pinch zoom without on-screen buttons and start zoomed
        // out to their wide viewport.
        this.webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(zoomEnabled);
        this.webView.setDownloadListener(new DownloadListener() {
            // The download is offered first to an app for its MIME type; if no app matches,
            // LinkHandler.openUrl opens the plain URL instead.
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    LinkHandler.openUrl(webView.getContext(), url);
                }
            }
        });
        String navPage = "";
        Intent intent = getIntent();
        if (intent != null)
            navPage = intent.getStringExtra("com.ixlerel.dev864390.app963326.NAVIGATION_PAGE");
        if (navPage == null || navPage.equals(""))
            if (savedInstanceState != null)
                this.webView.restoreState(savedInstanceState);
            else
                this.webView.loadUrl(getString(R.string.Website_1602537374_933e2f1b7f_webview_content));
        else
            this.webView.loadUrl("file:///android_asset/Website_1602537374_933e2f1b7f" + navPage);

        // onDelayedAdLoad loads the banner into the same layout again.
        AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Loading may already have begun in onCreate before the menu exists, so the spinner is
        // applied here if a page is still loading.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (loading)
            showRefreshing();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history first and leaves the activity only when there is
        // none, or no WebView after its render process died.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.refresh)
            return super.onOptionsItemSelected(item);

        // Loading currentUrl rather than calling reload retries the failed address after an error
        // has left the WebView on about:blank; reload is used only when no page has started yet.
        if (this.webView != null)
            if (currentUrl != null)
                this.webView.loadUrl(currentUrl);
            else
                this.webView.reload();
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();

        this.invokeWebView("onPause");
        CookieSyncManager.getInstance().stopSync();
        // Once this is false, connection errors stop producing dialogs until onResume sets it
        // again.
        this.resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Code 1 is the location request made by ChromeClient.
            case 1: {
                if ((pendingGeoCallback != null) && (pendingGeoOrigin != null)) {
                    boolean allowed = true;
                    // Empty results, as when the request is interrupted, count as a denial, and so
                    // does any single denied entry; fine denied with coarse granted gives false.
                    if (grantResults.length > 0) {
                        for (int grantResult : grantResults) {
                            if (grantResult != PackageManager.PERMISSION_GRANTED)
                                allowed = false;
                        }
                    } else {
                        allowed = false;
                    }
                    pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
                    // Clearing both fields sends any later code-1 result without a stored prompt
                    // to the superclass.
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                } else {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Mirrors onPause in reverse: the WebView resumes, cookie syncing restarts and error
        // dialogs are allowed again.
        this.invokeWebView("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The saved back and forward list is restored in onCreate only when no navigation-page
        // extra is present.
        if (this.webView != null)
            this.webView.saveState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        // This layout must contain webView1 and contentAdLayout, which onCreate and
        // onDelayedAdLoad look up.
        setContentView(R.layout.webview_main);
    }
}
