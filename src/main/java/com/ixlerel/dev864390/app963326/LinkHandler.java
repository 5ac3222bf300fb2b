/*
 * openAppLink maps a link's host onto an activity class of this package, createIntent picks the
 * messaging action by scheme, and openUrl views any URL.
 */
package com.ixlerel.dev864390.app963326;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Opens the website screen's links in this app or in others. */
public class LinkHandler {
    /**
     * Opens andromo://screen/page: the app's screen of that class name, with the page as its
     * navigation page. False when the app has no such screen.
     */
    public static boolean openAppLink(Activity activity, Uri uri) {
        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + uri.getHost());
        if (activity.getPackageManager().resolveActivity(intent, 0) == null)
            return false;
        // getPath keeps its leading slash: host Website_1602537374_933e2f1b7f with path /about
        // opens that screen with page /about.
        activity.startActivity(intent.putExtra("com.ixlerel.dev864390.app963326.NAVIGATION_PAGE", uri.getPath()));
        return true;
    }

    /** The messaging intent of an sms: (view) or smsto: (send to) link. */
    public static Intent createIntent(Uri uri, String scheme) {
        return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    public static void openUrl(Context context, String url) {
        // Unlike sendEmail, no NEW_TASK flag is added, so the context should be an activity.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
