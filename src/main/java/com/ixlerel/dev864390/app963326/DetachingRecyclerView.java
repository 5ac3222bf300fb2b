package com.ixlerel.dev864390.app963326;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A {@link RecyclerView} that detaches its {@link RecyclerView.Adapter} from the views in its view
 * hierarchy (effectively releasing the views from the {@link RecyclerView}) when
 * {@link #onDetachedFromWindow()} is called.
 */
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(final Context context) {
        super(context);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The adapter is dropped only after the superclass has finished its own detach work.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // With removeAndRecycleExistingViews set to true, the current item views are recycled and
        // no adapter stays attached while the view is off-window.
        swapAdapter(null, true);
    }
}
