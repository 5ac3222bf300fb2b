/*
 * Gives every cell the same inset on all four sides: two neighbours together leave a full spacing
 * between them, while the grid's outer edge gets only half.
 */
package com.ixlerel.dev864390.app963326;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

/** Spaces the cells of a grid: half the spacing (given in dp) on each side of every cell. */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int halfSpacing;

    public GridSpacingDecoration(Context context, float spacingDp) {
        // dp become pixels before halving: 8 dp at density 2.0 is 16 px, so each side gets 8 px.
        halfSpacing = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spacingDp,
                context.getResources().getDisplayMetrics()) / 2);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(halfSpacing, halfSpacing, halfSpacing, halfSpacing);
    }
}
