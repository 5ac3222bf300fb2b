/*
 * Two device helpers. sendEmail builds a mailto SENDTO intent with address, subject and body.
 * isWallpaperUnsupported asks WallpaperManager, through the application instance, whether
 * wallpapers may be set.
 */
package com.ixlerel.dev864390.app963326;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

public class DeviceFeatures {
    /**
     * Opens an e-mail app with the message filled in. The context may be any context, so the
     * activity is started as a new task.
     */
    public static void sendEmail(Context context, String address, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** True when this device or its user may not set a wallpaper: the wallpaper actions are then hidden. */
    public static boolean isWallpaperUnsupported() {
        // isSetWallpaperAllowed exists only from API 24, so older devices are treated as
        // supporting wallpapers.
        if (Build.VERSION.SDK_INT < 24) {
            return false;
        }
        // The application context is used, so the method needs no caller context.
        WallpaperManager manager = WallpaperManager.getInstance(AndromoApplication.getInstance());
        return !manager.isWallpaperSupported() || !manager.isSetWallpaperAllowed();
    }
}
