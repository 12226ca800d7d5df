package cm.stRock;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView variant that, when detached from its window, drops its
 * adapter so the adapter and its views are not kept alive after the
 * window is gone.
 */
public class DetachingRecyclerView extends RecyclerView {
	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Passing true removes and recycles the current views. The adapter is dropped, so a reattached
	 * view shows nothing until one is set again.
	 */
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Release the adapter and recycle the existing views.
		swapAdapter(null, true);
	}
}
