/*
 * Grid layout manager that, on large screens, picks a span count whose column width is close to
 * the screen width divided by the requested count. It recomputes when attached to a RecyclerView.
 * If the view has no width yet, it waits for the first global layout through a listener that
 * removes itself after one run.
 */
package cm.stRock;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    /**
     * Follows the last value passed to setSpanCount, including computed ones. A later attach
     * therefore starts from the adjusted count.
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
        recyclerViewRef = new WeakReference<>(recyclerView);
        setSpanCount(computeSpanCount(spanCount));
    }
    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Returns the requested count unchanged when the view is detached, not yet measured, or not on
     * a large screen. Otherwise it tries counts from the request up to the request plus 8 and
     * stops once the error begins to grow.
     */
    protected final int computeSpanCount(int requestedSpanCount) {
        int spanCount = requestedSpanCount;
        
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView != null) {
            if (recyclerView.getWidth() == 0) {
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
            } else {
                final Context context = recyclerView.getContext();
                if (ScreenUtils.isLargeScreen(context)) {
                    final int width = recyclerView.getWidth();
                    final int targetWidth = ScreenUtils.getScreenWidth(context) / requestedSpanCount;
                    spanCount = requestedSpanCount;
                    int bestDelta = Integer.MAX_VALUE;
                    int lastDelta = Integer.MAX_VALUE;

                    // Try a few larger span counts and keep the one whose column width is closest to the target
                    for (int delta = 0; delta < 9; delta++) {
                        int candidate = requestedSpanCount + delta;
                        int actualWidth = width / candidate;
                        int newDelta = Math.abs(actualWidth - targetWidth);
                        if (newDelta < bestDelta) {
                            bestDelta = newDelta;
                            spanCount = candidate;
                        } else if (newDelta > lastDelta) {
                            break;
                        }
                        lastDelta = newDelta;
                    }
                } else {
                    recyclerView.getWidth();
                }
            }
        }

        return spanCount;
    }

    protected final class SpanUpdateListener implements android.view.ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }
        
        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Removed first so that the setSpanCount below, which can trigger another layout,
                // does not run this listener again.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            layoutManager.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
