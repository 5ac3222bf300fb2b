package com.ixlerel.dev864390.app963326;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

/** Content Uris for the app's own files, served by the support library's FileProvider. */
public class FileProviderWrapper {
    public static Uri getUriForFile(Context context, String authority, File file) {
        return FileProvider.getUriForFile(context, authority, file);
    }
}
