/*
 * Classifies links by scheme, compared case-insensitively, and derives display text and dialer
 * Uris from them; every method is static and keeps no state.
 */
package com.ixlerel.dev864390.app963326;

import android.net.Uri;

/** Tells the website screen's links apart and gives their readable forms for toasts. */
public class UriUtils {
    private static final int MAX_DISPLAY_LENGTH = 40;

    /** An in-app link, andromo://screen/page: opened by LinkHandler.openAppLink. */
    public static boolean isAppLink(Uri uri) {
        return "andromo".equalsIgnoreCase(uri.getScheme());
    }

    /** A bundled page: no other app can open it, so it stays in the WebView. */
    public static boolean opensInternally(Uri uri) {
        return "file".equalsIgnoreCase(uri.getScheme());
    }

    public static String getDisplayUrl(Uri uri) {
        // Uri.decode turns percent escapes back into readable characters.
        return Uri.decode(uri.toString());
    }

    /** Keeps the end of a long display URL, which names the page. */
    public static String shortenDisplayUrl(String displayUrl) {
        if (displayUrl.length() <= MAX_DISPLAY_LENGTH)
            return displayUrl;
        // For a 50-character URL the last 40 characters are kept, giving 41 characters with the
        // leading ellipsis.
        return "\u2026" + displayUrl.substring(displayUrl.length() - MAX_DISPLAY_LENGTH);
    }

    /** The number of a tel: link (tel:123 or tel://123) as the dialer takes it. */
    public static Uri getDialUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        if (number.startsWith("//"))
            number = number.substring(2);
        return Uri.fromParts("tel", number, null);
    }
}
