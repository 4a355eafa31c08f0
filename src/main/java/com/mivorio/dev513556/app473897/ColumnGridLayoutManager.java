package com.mivorio.dev513556.app473897;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Custom GridLayoutManager that automatically adjusts the number of columns based on the
 * width of its RecyclerView.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * The count asked for, set by the setSpanCount override; the counts adjusted to the width go
     * to the superclass alone, so they never become the base of the next adjustment.
     */
    protected int spanCount;   // ideal span count that we would like to have

    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(final Context context, final int spanCount) {
        super(context, spanCount);
    }

    /**
     * Picks the count, from spanCount up to spanCount + 8, whose cell width is closest to the
     * theme column width divided by spanCount. For example, column width 600, spanCount 2 and view
     * width 1000 give a target of 300. Two columns give 500 (diff 200), three give 333 (diff 33)
     * and four give 250 (diff 50), so the result is 3. A spanCount of 0 would divide by zero.
     */
    protected final int computeSpanCount(final int spanCount) {

        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {

            // leave span count unchanged
            return spanCount;

        } else {

            // A zero width means the view has not been laid out yet. The count is recomputed from
            // the listener once a layout pass gives it a width.
            if (recyclerView.getWidth() == 0) {
                // width not available yet

                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new GlobalLayoutListener(recyclerView));

                // leave span count unchanged
                return spanCount;
            }

            Context context = recyclerView.getContext();
            if (ThemeUtils.hasColumnWidth(context)) {
                int newSpanCount;

                int spanCountToTest;    // span count that's being tested
                int spanWidth;          // the width of each cell for the span count being tested
                int diff;               // the difference between the current span width and the target span width
                int minDiff = Integer.MAX_VALUE;  // the min difference found so far
                int lastDiff = Integer.MAX_VALUE;  // the difference found in the previous pass

                int minSpanWidth = ThemeUtils.getColumnWidth(context) / spanCount;

                int maxTries = 9;

                newSpanCount = spanCountToTest = spanCount;

                // calculate the number of columns that's closest to the target column width
                for (int i = 0; i < maxTries; i++) {
                    spanCountToTest = spanCount + i;                // span count to try
                    spanWidth = recyclerView.getWidth() / spanCountToTest;  // span width of span count to try
                    diff = Math.abs(spanWidth - minSpanWidth);      // get difference between current span width and target span width
                    if (diff < minDiff) {
                        newSpanCount = spanCountToTest;
                        minDiff = diff;
                    } else if (diff > lastDiff) {
                        // as we're looking for the min difference, if the current diff is now larger than the previous
                        // difference, then we've passed the minimum so can stop looking
                        break;
                    }
                    lastDiff = diff;
                }

                return newSpanCount;

            } else {

                // leave span count unchanged
                return spanCount;

            }

        }
    }

    @Override
    public void onAttachedToWindow(final RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);

        // save a weak reference to the associated RecyclerView, so that we can reference it later
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);

        // adjust column count to the RecyclerView's width
        int newSpanCount = computeSpanCount(this.spanCount);

        super.setSpanCount(newSpanCount);
    }

    @Override
    public void onDetachedFromWindow(final RecyclerView view, final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        // Clearing the reference makes computeSpanCount leave the count unchanged until the view
        // is attached again.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * If the RecyclerView was attached to the window prior to being explicitly laid-out, then its
     * width will now be available, so at this point we can adjust the column count.
     */
    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {

            // The listener is removed first so it runs only once per registration.
            if (Build.VERSION.SDK_INT < 16) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // adjust column count to the RecyclerView's width
            // The target width is derived from the count asked for, which this adjustment leaves
            // as it is.
            final int currentSpanCount = ColumnGridLayoutManager.this.spanCount;
            final int newSpanCount = computeSpanCount(currentSpanCount);
            ColumnGridLayoutManager.super.setSpanCount(newSpanCount);

        }

    }

    @Override
    public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);
        // Keeps the count asked for, by the constructor or a caller; adjustments bypass it.
        this.spanCount = spanCount;
    }

}
