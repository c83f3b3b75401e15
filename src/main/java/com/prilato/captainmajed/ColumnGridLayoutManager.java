/*
 * Adjusts a grid's column count to the RecyclerView's width on large screens, while keeping the
 * configured base count apart from the count actually applied. On attach, the count is computed
 * from the base and applied through super.setSpanCount, which bypasses the override. If the view
 * has no width yet, a one-shot global layout listener repeats the computation after layout.
 * Detaching clears the weak view reference, after which computeSpanCount returns its input
 * unchanged.
 */
package com.prilato.captainmajed;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * A weak reference, so holding the manager does not keep a detached view alive.
     */
    protected WeakReference<RecyclerView> attachedView = new WeakReference<>(null);
    /**
     * The configured base count. Filled by the setSpanCount override, which the base constructor
     * calls. It has no initializer, so that value is not reset by field initialization. A computed
     * count is applied without replacing it, so each attach starts again from this base.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);

        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);

        this.attachedView = new WeakReference<>(recyclerView);

        super.setSpanCount(computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        this.attachedView = new WeakReference<>(null);
    }

    /**
     * With a view width of 1800, a screen width of 1200 and a base of 3, the reference item width
     * is 400. Three columns give a difference of 200, four give 50 and five give 40; six give 100,
     * which is worse than the previous 40, so the search stops and 5 is returned. At most nine
     * counts, from the base upward, are tried.
     */
    protected final int computeSpanCount(int oldSpanCount) {
        final RecyclerView recyclerView = this.attachedView.get();

        if (recyclerView == null)
            return oldSpanCount;

        if (recyclerView.getWidth() == 0) {
            // Not laid out yet; recompute once the width is known.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
            return oldSpanCount;
        }

        final Context context = recyclerView.getContext();
        if (ScreenUtils.isLargeScreen(context)) {
            // Pick the span count whose column width comes closest to the reference item width.
            int width = recyclerView.getWidth();
            int itemWidth = ScreenUtils.getScreenWidth(context) / oldSpanCount;
            int newSpanCount = oldSpanCount;
            int bestDiff = Integer.MAX_VALUE;
            int maxSpan = 9;
            int prevDiff = bestDiff;
            for (int i = 0; i < maxSpan; i++) {
                int candidateSpanCount = oldSpanCount + i;
                int diff = Math.abs(width / candidateSpanCount - itemWidth);
                if (diff < bestDiff) {
                    bestDiff = diff;
                    newSpanCount = candidateSpanCount;
                }
                else if (diff > prevDiff) {
                    break;
                }
                prevDiff = diff;
            }
            return newSpanCount;
        }
        else {
            return oldSpanCount;
        }
    }

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so it runs only once. Versions before Jelly Bean
            // need the older method name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            final GridLayoutManager layoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();
            final int baseSpanCount = spanCount;
            layoutManager.setSpanCount(computeSpanCount(baseSpanCount));
            // If the manager is this class, the setSpanCount override has just stored the computed
            // count as the base; restoring the base keeps the next computation starting from it.
            spanCount = baseSpanCount;
        }
    }
}
