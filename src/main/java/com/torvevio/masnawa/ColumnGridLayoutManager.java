package com.torvevio.masnawa;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A grid layout manager with a manage-able number of columns.
 */

public class ColumnGridLayoutManager extends GridLayoutManager {

    /*
     * Last span count set through {@link #setSpanCount(int)}
     */
    protected int spanCount;

    /**
     * Recycler view this manager is attached to, if any.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    /**
     * Span count this manager was built with, the basis of every calculation
     */
    private final int basicSpanCount;

    /**
     * Construct grid layout manager
     */
    public ColumnGridLayoutManager(final Context context, final int spanCount) {
        super(context, spanCount);
        this.basicSpanCount = spanCount;
    }

    /**
     * @param basicSpanCount Number of expected columns
     * @return Number of columns calculated basing on RecyclerView width
     */
    protected final int calculateSpanCount(final int basicSpanCount) {
        // basicSpanCount must be positive, because it is used as a divisor.
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return basicSpanCount;
        }
        // A width of 0 means the view has not been laid out yet. A one-shot listener recomputes
        // the count after layout, and meanwhile the basic count is used.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
            return basicSpanCount;
        }
        final Context context = recyclerView.getContext();

        if (ScreenUtils.shouldAdjustColumns(context)) {
            final int recyclerViewWidth = recyclerView.getWidth();
            // Target column width is the reference width divided by the basic count. The loop
            // tries basic to basic + 8 columns and keeps the count whose width is closest to the
            // target, stopping once the difference starts growing. Example: reference 360, basic
            // 2, view 720 gives 4 columns (diffs 180, 60, 0, then 36).
            final int prevColumnWidth = ScreenUtils.getReferenceWidth(context) / basicSpanCount;

            int prevDiffColumnWidth = Integer.MAX_VALUE;
            int calculatedSpanCount = basicSpanCount;
            int minDiffValue = Integer.MAX_VALUE;
            for (int i = 0; i < 9; i++) {
                final int column = basicSpanCount + i;
                final int columnWidth = recyclerViewWidth / column;
                final int diffWidth = Math.abs(columnWidth - prevColumnWidth);

                if (diffWidth < minDiffValue) {
                    minDiffValue = diffWidth;
                    calculatedSpanCount = column;
                } else if (diffWidth > prevDiffColumnWidth) {
                    return calculatedSpanCount;
                }

                prevDiffColumnWidth = diffWidth;
            }
            return calculatedSpanCount;
        }
        return basicSpanCount;
    }

    @Override
    public void onAttachedToWindow(final RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        // The basic count, not the stored one that may already be adjusted, is the basis, so
        // re-attaching does not grow the columns again.
        setSpanCount(calculateSpanCount(basicSpanCount));
    }

    @Override
    public void onDetachedFromWindow(final RecyclerView view, final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);
        // This keeps the last count set; attach and layout passes recalculate from the basic one.
        this.spanCount = spanCount;
    }

    /**
     * Holds a strong reference to the view until the first layout pass, then removes itself so it
     * runs only once.
     */
    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            final View view = recyclerView;

            // Below API 16, only the deprecated removeGlobalOnLayoutListener exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ((GridLayoutManager) recyclerView.getLayoutManager())
                    .setSpanCount(calculateSpanCount(basicSpanCount));
        }

        private RecyclerView recyclerView;

        public SpanCountLayoutListener(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }
    }
}
