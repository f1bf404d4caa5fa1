/*
 * Keeps a grid's column count at or above a configured minimum and, on wide screens, raises it so
 * each column is close to the width it would have if the window were split into the minimum count.
 * Attaching stores a weak reference to the RecyclerView and recomputes the count. If the view has
 * no width yet, a one-shot global layout listener recomputes once it is laid out. Computed counts
 * go through the superclass setter, so columnCount keeps the minimum. Detaching clears the
 * reference, after which computing returns the minimum unchanged.
 */
package com.alteza.com;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Holds the span count last set through setSpanCount; the computed counts leave it alone.
     * computeSpanCount treats it as the minimum.
     */
    protected int columnCount;
    /**
     * A weak reference, so the layout manager does not hold the view in memory; an empty reference
     * means not attached, and computeSpanCount then returns the minimum.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<RecyclerView>(
            null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        columnCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        recyclerView = new WeakReference<RecyclerView>(view);
        // Calling the superclass setter skips the override above, so the computed count does not
        // replace the minimum in columnCount.
        super.setSpanCount(computeSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view,
                                     RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerView = new WeakReference<RecyclerView>(null);
    }

    protected final class ColumnLayoutListener implements
            ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView view;

        public ColumnLayoutListener(RecyclerView view) {
            this.view = view;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so it runs only once; below Jelly Bean the method
            // has its older name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            // The view's layout manager must be a GridLayoutManager for this cast to hold.
            GridLayoutManager layoutMgr = (GridLayoutManager) view.getLayoutManager();

            // The computed count is not stored in columnCount, which stays the minimum.
            if (layoutMgr == ColumnGridLayoutManager.this)
                ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columnCount));
            else
                layoutMgr.setSpanCount(computeSpanCount(columnCount));
        }
    }

    /**
     * Returns minCount when there is no view, when its width is still zero, or when the screen is
     * not wide; on wide screens minCount is a divisor and must be above zero.
     */
    protected final int computeSpanCount(int minCount) {
        int spanCount = minCount;

        RecyclerView recyclerView = this.recyclerView.get();

        if (recyclerView == null)
            return spanCount;

        if (recyclerView.getWidth() == 0) {
            // Not laid out yet; recompute once the width is known
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ColumnLayoutListener(recyclerView));

            return spanCount;
        }

        Context context = recyclerView.getContext();

        if (DisplayUtils.isWideScreen(context)) {
            final int spanCountOffsetIncr = 1;
            final int maxSpanCountOffset = 8;

            int minimumSpanCountOffset = 0;
            // Target column width: the window width split into the minimum column count
            int spanWidth = DisplayUtils.getWindowWidth(context) / minCount;
            int difference = Integer.MAX_VALUE;
            int lastDifference = difference;

            // Tries counts from minCount to minCount + 8. Example: window 1200, minCount 3 gives a
            // target of 400; a 1600-wide view gives 533 (off by 133) for 3, then 400 (off by 0)
            // for 4, then 320 (off by 80) for 5, which stops the loop, so 4 is chosen.
            for (int spanCountOffset = minimumSpanCountOffset; spanCountOffset <= maxSpanCountOffset; spanCountOffset += spanCountOffsetIncr) {
                int testSpanCount = minCount + spanCountOffset;
                // Taking off the remainder gives the same whole-pixel width as plain integer
                // division.
                int testRemainder = recyclerView.getWidth() % testSpanCount;
                int testSpanWidth = (recyclerView.getWidth() - testRemainder)
                        / testSpanCount;
                int testDifference = Math.abs(spanWidth - testSpanWidth);

                // A strict comparison, so on a tie the smaller count is kept.
                if (testDifference < difference) {
                    difference = testDifference;
                    spanCount = minCount + spanCountOffset;
                } else if (testDifference > lastDifference) {
                    break;
                }

                lastDifference = testDifference;
            }
        }

        return spanCount;
    }
}
