/*
 * Serves files bundled in the app's assets through a content provider, mapping each URI path,
 * minus its leading slash, to an asset name. onCreate caches the AssetManager that openAssetFile,
 * openTypedAssetFile and query all read from, so it must run before them. query builds a one-row
 * cursor with the asset's name, its length when that can be read, a fixed JPEG MIME type and the
 * last path segment as data. delete and update change nothing and return zero; insert returns
 * null.
 */
package com.ixlerel.dev864390.app963326;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.io.IOException;

public class FileAssetProvider extends ContentProvider {
    private AssetManager assets;

    /**
     * Formats the localized open-failure string with the URI, using the application singleton
     * rather than this provider's context.
     */
    private static String buildOpenFailureMessage(final Uri uri) {
        return AndromoApplication.getInstance().getString(R.string.unable_to_open_file, uri);
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(final Uri uri) {
        // Every URI is reported as JPEG whatever the asset holds, the same type query puts in its
        // row.
        return "image/jpeg";
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        this.assets = getContext().getAssets();
        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(final Uri uri, final String mode) throws FileNotFoundException {
        // Drops the leading slash, so a URI path /images/a.jpg becomes the asset name
        // images/a.jpg.
        final String path = uri.getPath().substring(1);
        if (path != null) {
            try {
                return this.assets.openFd(path);
            } catch (final IOException e) {
                // Any failure to open the asset, such as a missing name, is rethrown as
                // FileNotFoundException with the localized message.
                throw new FileNotFoundException(buildOpenFailureMessage(uri));
            }
        }
        throw new FileNotFoundException(buildOpenFailureMessage(uri));
    }

    @Override
    public ParcelFileDescriptor openFile(final Uri uri, final String mode) {
        return null;
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(final Uri uri, final String mimeTypeFilter, final Bundle opts) throws FileNotFoundException {
        final String path = uri.getPath().substring(1);
        if (path != null) {
            try {
                return this.assets.openFd(path);
            } catch (final IOException e) {
                throw new FileNotFoundException(buildOpenFailureMessage(uri));
            }
        }
        throw new FileNotFoundException(buildOpenFailureMessage(uri));
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
        final String path;
        // Size stays 0 when the asset can't be opened, and a 0 size then leaves out the _size
        // column rather than reporting zero.
        long size = 0L;
        if ((path = uri.getPath().substring(1)) != null) {
            try {
                final AssetFileDescriptor afd = this.assets.openFd(path);
                if (afd != null) {
                    size = afd.getLength();
                    try {
                        // Only the length was needed, so the descriptor is closed at once; a
                        // failing close is ignored because the size has already been read.
                        afd.close();
                    } catch (final IOException e) {}
                }
            } catch (final IOException e) {}
        }
        final String[] projectionToUse;
        if (size == 0L) {
            projectionToUse = new String[]{"_display_name", "mime_type", "_data"};
        }
        else {
            projectionToUse = new String[]{"_display_name", "_size", "mime_type", "_data"};
        }
        final MatrixCursor cursor = new MatrixCursor(projectionToUse);
        final Object[] row;
        if (size == 0L) {
            // Without a size the row has three values, matching the three-column projection; each
            // branch keeps the row and projection aligned.
            row = new Object[]{uri.getLastPathSegment(), "image/jpeg", uri.getLastPathSegment()};
        }
        else {
            row = new Object[]{uri.getLastPathSegment(), size, "image/jpeg", uri.getLastPathSegment()};
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        return 0;
    }
}
