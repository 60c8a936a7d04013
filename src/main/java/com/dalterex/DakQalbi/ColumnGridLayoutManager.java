package com.dalterex.DakQalbi;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid layout manager that, on large screens, widens the span count to keep columns near a target
 * width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);
    /**
     * No initializer: Java would run one after the superclass constructor and overwrite any value
     * setSpanCount stored during it.
     */
    protected int spanCount;
    // Each calculation starts from this count, so it gives the same result for the same widths
    private final int defaultSpanCount;

    public ColumnGridLayoutManager(Context context, int defaultSpanCount) {
        super(context, defaultSpanCount);
        this.defaultSpanCount = defaultSpanCount;
    }

    /**
     * Searches span counts from the default upwards for the one whose column width
     * is closest to the target column width.
     *
     * @param defaultSpanCount span count to start the search from
     * @return the span count to use
     */
    @SuppressWarnings("WeakerAccess")
    protected final int calculateSpanCount(int defaultSpanCount) {
        RecyclerView recyclerView = recyclerRef.get();
        int lenWidth;

        if (recyclerView == null) return defaultSpanCount;

        lenWidth = recyclerView.getWidth();

        // Before the first layout the width is 0, so the default is used until the listener
        // recalculates.
        if (lenWidth == 0) {
            // Recalculate once the view has been laid out and has a width
            ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(new SpanCountListener(recyclerView));
            return defaultSpanCount;
        }

        Context context = recyclerView.getContext();
        if (ScreenUtils.isLargeScreen(context)) {
            // defaultSpanCount must be at least 1. Example: screen 1200 and default 3 give a
            // target of 400. A 1600-wide view tries 533, then 400, then 320, stops there and picks
            // 4.
            int lenTarget = ScreenUtils.getScreenWidth(context) / defaultSpanCount;

            // Try up to 9 span counts starting at the default
            int spanCountsToTry = 9;

            int spanCountOptimal = defaultSpanCount;
            int minDiff = Integer.MAX_VALUE;
            int diff;
            int lastDiff = minDiff;
            for (int i = 0; i < spanCountsToTry; ++i) {
                int spanCount = defaultSpanCount + i;
                int colWidth = lenWidth / spanCount;
                diff = Math.abs(colWidth - lenTarget);

                if (diff < minDiff) {
                    minDiff = diff;
                    spanCountOptimal = spanCount;
                } else if (diff > lastDiff) {
                    // The difference has started to grow again; stop searching
                    break;
                }
                lastDiff = diff;
            }
            return spanCountOptimal;
        } else {
            return defaultSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<>(view);
        // The search starts from the constructor's default, so a re-attach keeps the count.
        setSpanCount(calculateSpanCount(this.defaultSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Holds the view strongly until the next global layout, then removes itself so it fires once.
     * The view's layout manager must be a GridLayoutManager.
     */
    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @SuppressWarnings("CanBeFinal")
        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener only exists from Jelly Bean (API 16); older releases
            // need the deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(calculateSpanCount(defaultSpanCount));
        }
    }
}
