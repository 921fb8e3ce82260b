// Stand-in for ActionBar-PullToRefresh's PullToRefreshLayout: a FrameLayout that turns a downward drag on a pullable child at its top into a refresh.
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PullToRefreshLayout extends FrameLayout {
    private final int touchSlop;
    private final int threshold;
    private OnRefreshListener listener;
    private int[] pullableIds = new int[0];
    private ProgressBar progressBar;
    private boolean refreshing;
    /** The pullable child under the current gesture while it may still become a pull. */
    private View pulled;
    private float startY;

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // This stub starts a refresh after a fixed pull of 72 dp, while the library sets the
        // needed distance as a fraction of the pulled view's height.
        threshold = (int) (72 * getResources().getDisplayMetrics().density);
    }

    void setUp(OnRefreshListener listener, int[] pullableIds) {
        this.listener = listener;
        this.pullableIds = pullableIds;
        if (progressBar == null) {
            // This stub shows a horizontal progress bar inside the layout at its top, while the
            // library shows its progress header in the Activity's window over the action bar.
            progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(refreshing ? VISIBLE : GONE);
            addView(progressBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        }
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        if (progressBar != null) {
            progressBar.setVisibility(refreshing ? VISIBLE : GONE);
        }
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = event.getY();
                pulled = refreshing ? null : pullableChildAt(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // Take the gesture from the child once it is clearly a downward drag at its top.
                if (pulled != null && event.getY() - startY > touchSlop && !pulled.canScrollVertically(-1)) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pulled = null;
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (pulled == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (event.getY() - startY >= threshold) {
                    View view = pulled;
                    pulled = null;
                    setRefreshing(true);
                    if (listener != null) {
                        listener.onRefreshStarted(view);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pulled = null;
                break;
        }
        return true;
    }

    /** The shown pullable child that contains the point and cannot scroll up, else null. */
    private View pullableChildAt(float x, float y) {
        for (int id : pullableIds) {
            View child = findViewById(id);
            if (child == null || !child.isShown() || child.canScrollVertically(-1)) {
                continue;
            }
            Rect bounds = new Rect(0, 0, child.getWidth(), child.getHeight());
            offsetDescendantRectToMyCoords(child, bounds);
            if (bounds.contains((int) x, (int) y)) {
                return child;
            }
        }
        return null;
    }
}
