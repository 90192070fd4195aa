/*
 * Sets a GridLayoutManager's span count from the RecyclerView's actual width, keeping each column
 * close to the width that the base count gives on the reference width. The count is recalculated
 * from the constructor's base on every attach to a window. When the view has not been measured
 * yet, a listener that removes itself repeats the calculation after layout.
 */
package com.kevin.o.chriss.offlinee;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int spanCount;
    /**
     * Weak, so the manager does not keep a detached RecyclerView alive; it is cleared on detach,
     * and a null referent makes calculateSpanCount return the base count.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    // The span count given to the constructor, that each calculation starts from
    protected final int baseSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        baseSpanCount = spanCount;
    }

    /**
     * baseCount must be positive, because widths are divided by it.
     */
    protected final int calculateSpanCount(int baseCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return baseCount;
        }
        // A width of 0 means the view is not laid out yet, so the base count is used for now; each
        // such call adds another listener.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutSpanUpdater(recyclerView));
            return baseCount;
        }
        Context context = recyclerView.getContext();

        int spanCount = baseCount;
        if (DisplayUtils.shouldAdjustColumns(context)) {
            int columnWidth = DisplayUtils.getReferenceWidth(context) / baseCount;
            int subviewWidth = recyclerView.getWidth();
            int curDiff = Integer.MAX_VALUE;
            int prevDiff = Integer.MAX_VALUE;
            int MAX_SPAN_COUNT_ITERS = 9;
            // Example: a reference width of 1080 and a base of 2 give columns of 540. A 1600-wide
            // view tries 2 (800, off by 260), 3 (533, off by 7) and 4 (400, off by 140), and
            // returns 3. The count never drops below the base and reaches at most base+8; on a tie
            // the smaller count is kept.
            for (int i = 0; i < MAX_SPAN_COUNT_ITERS; i++) {
                int newSpanCount = baseCount + i;
                // keep the span count whose column width is closest to the reference
                // column width, and stop as soon as the difference starts growing
                int spanDiff = Math.abs((subviewWidth / newSpanCount) - columnWidth);
                if (spanDiff < curDiff) {
                    spanCount = newSpanCount;
                    curDiff = spanDiff;
                } else if (spanDiff > prevDiff) {
                    return spanCount;
                }
                prevDiff = spanDiff;
            }
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        // Each attach recalculates from the base, so a reattach keeps the same count.
        setSpanCount(calculateSpanCount(baseSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Mirrors the value handed to the superclass, so subclasses can read the current count.
        this.spanCount = spanCount;
    }

    protected final class GlobalLayoutSpanUpdater
            implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public GlobalLayoutSpanUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Removes itself first so it runs only once; the JELLY_BEAN check picks the removal
            // method that the running API level provides.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(calculateSpanCount(baseSpanCount));
        }
    }
}
