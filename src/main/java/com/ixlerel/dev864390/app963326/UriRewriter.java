/*
 * Both methods hand back the given Uri unchanged, so launches and external hand-offs open exactly
 * the Uri they were given.
 */
package com.ixlerel.dev864390.app963326;

import android.net.Uri;

/** Gives the website screen's launches the Uri they open. */
public class UriRewriter {
    /** The key is not read: the launch takes the Uri as given. */
    public static Uri rewrite(Uri uri, int key) {
        return uri;
    }

    /** The Uri an outside app is handed for a link opened externally. */
    public static Uri toExternal(Uri uri) {
        return uri;
    }
}
