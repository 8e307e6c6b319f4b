/*
 * Grid layout manager that can widen its column count so each column stays near the width the
 * requested count would give across the whole screen. It keeps the requested count in a field and
 * applies the adapted count straight through the superclass, so repeated recomputation always
 * starts from what the caller asked for. The RecyclerView is held only while attached, and if it
 * has no width yet, a one-shot layout listener retries after the next layout pass.
 */
package com.quavebex.djparty;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Refers to nothing while detached, so computeSpanCount then returns the requested count
     * unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(final Context context, final int spanCount) {
        super(context, spanCount);
    }

    /**
     * Returns a count of at least spanCount, trying spanCount to spanCount plus 8 when adaptive
     * columns are enabled.
     */
    protected final int computeSpanCount(final int spanCount) {
        final RecyclerView recyclerView = this.recyclerViewRef.get();

        if (recyclerView == null) {
            return spanCount;
        } else if (recyclerView.getWidth() == 0) {
            // Not laid out yet, recompute after the next layout pass
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanCountUpdater(recyclerView));
            return spanCount;
        } else {
            final Context context = recyclerView.getContext();

            if (ScreenUtils.useAdaptiveColumns(context)) {
                int newSpanCount = spanCount;

                int previousDiff = Integer.MAX_VALUE;

                final int viewWidthPixels = recyclerView.getWidth();
                int diffWidth = Integer.MAX_VALUE;

                // Target width, for example 1080 screen pixels divided by 3 gives 360.
                final int columnWidthPixels = ScreenUtils.getScreenWidthPixels(context) / spanCount;

                /*
                 * Try up to 9 span counts starting at the given one and pick the one whose column width is closest to the
                 * required column width.
                 */
                for (int plusPos = 0; plusPos < 9; ++plusPos) {
                    // With a 1440 pixel view, a count of 3 gives 480 (diff 120) and 4 gives 360
                    // (diff 0). Then 5 gives 288 (diff 72), which is worse than the previous diff,
                    // so the loop stops and returns 4.
                    final int newSpanCountCandidate = spanCount + plusPos;
                    final int diffWidthCandidate = Math.abs(viewWidthPixels / newSpanCountCandidate - columnWidthPixels);

                    // A strict comparison keeps the smaller count when two candidates tie.
                    if (diffWidthCandidate < diffWidth) {
                        newSpanCount = newSpanCountCandidate;
                        diffWidth = diffWidthCandidate;
                    } else if (diffWidthCandidate > previousDiff) {
                        // The difference is getting worse again, stop here
                        break;
                    }

                    previousDiff = diffWidthCandidate;
                }

                return newSpanCount;
            } else {
                return spanCount;
            }
        }
    }

    @Override
    public void onAttachedToWindow(final RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerViewRef = new WeakReference<RecyclerView>(view);

        // This bypasses the override, so the adapted count never replaces the stored requested
        // count.
        super.setSpanCount(this.computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(final RecyclerView view, final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);
        // Only external callers reach this, so the field holds the requested count, not the
        // adapted one.
        this.spanCount = spanCount;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@Override
        public final void onGlobalLayout() {
            // Older platforms only offer the deprecated removal method. Removing first makes the
            // listener run once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // If the width is still 0, computeSpanCount adds a fresh listener and waits for
            // another layout pass. The computed count is not stored, so spanCount stays the
            // requested one.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

}
