/*
 * Grid layout manager that, in landscape, raises the column count so each column stays near the
 * width a column would have if the whole screen were split into the base count. The count is
 * recomputed when the manager is attached to a RecyclerView; if the view has no width yet, a
 * one-shot global layout listener redoes it after layout. columnCount follows every setSpanCount
 * call and serves as the base for each recomputation.
 */
package com.prinovan.sukisivam;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int columnCount;
    /**
     * Holds the view without keeping it reachable; reset to empty on detach, after which
     * computeSpanCount returns the base unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        setSpanCount(computeSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        columnCount = spanCount;
    }

    protected final int computeSpanCount(int baseSpanCount) {
        RecyclerView rv = recyclerViewRef.get();
        if (rv == null) {
            return baseSpanCount;
        } else {
            // Width is 0 before the first layout pass, so the real count is deferred to
            // SpanCountUpdater.
            if (rv.getWidth() == 0) {
                ViewTreeObserver vto = rv.getViewTreeObserver();
                vto.addOnGlobalLayoutListener(new SpanCountUpdater(rv));
                return baseSpanCount;
            }

            Context ctx = rv.getContext();
            int newSpanCount = baseSpanCount;

            if (ScreenUtils.isLandscape(ctx)) {
                int recyclerWidth = rv.getWidth();

                int numcols = baseSpanCount;
                // Example: base 2 and a screen width of 1920 give a target of 960; an 1800-wide
                // view scores 60 at 2 columns and 360 at 3, so the loop stops and keeps 2.
                int colwidth = ScreenUtils.getScreenWidth(ctx) / baseSpanCount;
                int cdiff = Integer.MAX_VALUE;

                // try up to 9 column counts, picking the one whose column width is closest to the target
                for (int i = 0; i < 9; ++i) {
                    int ncols = baseSpanCount + i;
                    int ncdiff = Math.abs(recyclerWidth / ncols - colwidth);
                    // Stops at the first count whose distance grows; a tie neither replaces the
                    // choice nor stops the loop.
                    if (ncdiff < cdiff) {
                        numcols = ncols;
                        cdiff = ncdiff;
                    } else if (ncdiff > cdiff) {
                        break;
                    }
                }
                // Because setSpanCount stores this in columnCount, the next recomputation starts
                // from the raised count.
                newSpanCount = numcols;
            }
            return newSpanCount;
        }
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView view) {
            recyclerView = view;
        }

        @Override
        public final void onGlobalLayout() {
            // Removes itself first so it runs only once; the older method name is used below Jelly
            // Bean.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager gm = (GridLayoutManager) recyclerView.getLayoutManager();
            int newSpanCount = computeSpanCount(columnCount);
            gm.setSpanCount(newSpanCount);
        }
    }
}
