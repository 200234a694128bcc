// Stand-in for the handmark PullToRefresh library's base view: a FrameLayout around the refreshable
// view that calls OnRefreshListener2 when a drag pulls down at its top or (in BOTH) up at its end.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public abstract class PullToRefreshBase<T extends View> extends FrameLayout {

    public enum Mode { PULL_FROM_START, BOTH }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private final T mRefreshableView;
    private Mode mMode = Mode.PULL_FROM_START;
    private OnRefreshListener2<T> mListener;
    private boolean mRefreshing;
    private float mDownY;
    private boolean mReadyStart, mReadyEnd;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRefreshableView = createRefreshableView(context);
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context);

    /** Whether the content is at its top (a downward drag refreshes). */
    protected abstract boolean isReadyForPullStart();

    /** Whether the content is at its end (an upward drag loads more). */
    protected abstract boolean isReadyForPullEnd();

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public final void setMode(Mode mode) {
        mMode = mode;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mListener = listener;
    }

    /** Ends the refreshing state so that the next pull calls the listener again. */
    public final void onRefreshComplete() {
        mRefreshing = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Readiness is taken where the drag starts, before the list scrolls.
                mDownY = ev.getY();
                mReadyStart = isReadyForPullStart();
                mReadyEnd = isReadyForPullEnd();
                break;
            case MotionEvent.ACTION_UP:
                float dy = ev.getY() - mDownY;
                int need = getHeight() > 0 ? Math.min(100, getHeight() / 4) : 100;
                if (mListener != null && !mRefreshing) {
                    if (dy > need && mReadyStart) {
                        mRefreshing = true;
                        mListener.onPullDownToRefresh(this);
                    } else if (-dy > need && mReadyEnd && mMode == Mode.BOTH) {
                        mRefreshing = true;
                        mListener.onPullUpToRefresh(this);
                    }
                }
                break;
        }
        super.dispatchTouchEvent(ev);
        return true;
    }
}
