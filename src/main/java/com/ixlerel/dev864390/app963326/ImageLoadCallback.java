/*
 * One instance per request, holding the view and the name its tag was set to; onImageLoaded
 * receives the drawable once loaded.
 */
package com.ixlerel.dev864390.app963326;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/**
 * Puts an image that AdConfig loaded into its view, but only while the view still waits for that
 * image: its tag names it. A recycled view that now waits for another image is left alone.
 */
public class ImageLoadCallback {
    private final ImageView view;
    private final String imageName;

    public ImageLoadCallback(ImageView view, String imageName) {
        this.view = view;
        this.imageName = imageName;
    }

    public void onImageLoaded(BitmapDrawable drawable) {
        if (imageName.equals(view.getTag())) {
            view.setImageDrawable(drawable);
            // Clearing the tag marks the view as served, so a second callback for the same name is
            // ignored.
            view.setTag(null);
        }
    }
}
