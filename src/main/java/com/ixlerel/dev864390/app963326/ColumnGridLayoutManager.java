/*
 * Sets a grid's column count from the width of its RecyclerView on large screens. When the view is
 * attached, it computes a count and applies it through setSpanCount. If the view has no width yet,
 * it waits for a one-shot global layout callback and computes again. The view is held only weakly
 * and is cleared on detach.
 */
package com.ixlerel.dev864390.app963326;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Mirrors the count last passed to setSpanCount.
     */
    protected int spanCount;

    /**
     * The count asked for, from which every computation starts, so a widened count never becomes
     * the next minimum.
     */
    private final int baseSpanCount;

    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        baseSpanCount = spanCount;
    }

    @SuppressWarnings("deprecation")
    protected final class LayoutSpanListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public LayoutSpanListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) recyclerView.getLayoutManager()).
                    setSpanCount(computeSpanCount(baseSpanCount));
        }
    }

    /**
     * Returns the given count unchanged when the view is missing, not laid out yet, or not on a
     * large screen.
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null)
            return spanCount;
        int viewWidth = recyclerView.getWidth();

        // Width 0 means there is no layout yet. The listener recomputes once the width is known.
        if (viewWidth == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new LayoutSpanListener(recyclerView));
            return spanCount;
        }

        Context context = recyclerView.getContext();

        int minSpanCount = spanCount;
        int bestFitSpanCount = spanCount;
        if (ScreenUtils.isLargeScreen(context)) {
            int screenW = ScreenUtils.getScreenWidth(context);
            // Example: screen width 1200 and base count 3 give a target column width of 400.
            int targetWidth = screenW / minSpanCount;
            int diff = Integer.MAX_VALUE;

            // try up to nine extra columns, stopping once the column width moves away from the target
            for (int i = 0; i < 9; i++) {
                int numColumns = minSpanCount + i;
                int columnWidth = viewWidth / numColumns;
                int newDiff = Math.abs(columnWidth - targetWidth);
                if (newDiff < diff) {
                    diff = newDiff;
                    bestFitSpanCount = numColumns;
                } else if (newDiff > diff) {
                    break;
                }
            }
            spanCount = bestFitSpanCount;
        }

        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        setSpanCount(computeSpanCount(baseSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Dropping the view makes later computations return the count unchanged.
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
