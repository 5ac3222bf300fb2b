/*
 * A ViewPager subclass adding one package-visible field; both constructors only pass through to
 * ViewPager.
 */
package com.ixlerel.dev864390.app963326;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/** The photo viewer's pager (R.id.pager of photo_main): one PhotoViewerFragment a page. */
public class PhotoViewPager extends ViewPager {
    /** Kept for the page last shown; the viewer clears it when another page is selected. */
    Object d;

    public PhotoViewPager(Context context) {
        super(context);
    }

    /**
     * This is the constructor layout inflation calls.
     */
    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
