// Stand-in for the daimajia SwipeLayout: a FrameLayout whose last child (the surface) slides aside
// on a swipe towards the drag edge's opposite side, showing the bottom view given to addDrag.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeLayout extends FrameLayout {

    public enum ShowMode { LayDown, PullOut }

    public enum DragEdge { Left, Right, Top, Bottom }

    private ShowMode mShowMode = ShowMode.PullOut;
    private DragEdge mEdge;
    private View mBottomView;
    private float mDownX, mDownY;
    private final int mTouchSlop;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setShowMode(ShowMode mode) {
        mShowMode = mode;
    }

    /** The bottom view stays hidden until the surface is swiped away from edge. */
    public void addDrag(DragEdge edge, View bottomView) {
        mEdge = edge;
        mBottomView = bottomView;
        bottomView.setVisibility(INVISIBLE);
    }

    private boolean isVertical() {
        return mEdge == DragEdge.Top || mEdge == DragEdge.Bottom;
    }

    // The drag along the edge's axis, positive when it opens (towards the opposite side).
    private float openDistance(MotionEvent ev) {
        float d = isVertical() ? ev.getY() - mDownY : ev.getX() - mDownX;
        return mEdge == DragEdge.Right || mEdge == DragEdge.Bottom ? -d : d;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
        }
        // A drag along the axis is taken from the children (no click on them) and from the parents.
        if (mBottomView != null && ev.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.abs(openDistance(ev)) > mTouchSlop) {
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mBottomView != null && ev.getActionMasked() == MotionEvent.ACTION_UP) {
            int size = isVertical() ? mBottomView.getHeight() : mBottomView.getWidth();
            float need = size > 0 ? Math.min(size / 3f, 50) : 50;
            float d = openDistance(ev);
            if (d > need) {
                slide(true, size);
            } else if (d < -need) {
                slide(false, size);
            }
        }
        return true;
    }

    private void slide(boolean open, int size) {
        View surface = getChildAt(getChildCount() - 1);
        int sign = mEdge == DragEdge.Right || mEdge == DragEdge.Bottom ? -1 : 1;
        float surfaceShift = open ? sign * size : 0;
        // LayDown keeps the bottom view still under the surface; PullOut moves it in with the surface.
        float bottomShift = open || mShowMode == ShowMode.LayDown ? 0 : -sign * size;
        if (isVertical()) {
            surface.setTranslationY(surfaceShift);
            mBottomView.setTranslationY(bottomShift);
        } else {
            surface.setTranslationX(surfaceShift);
            mBottomView.setTranslationX(bottomShift);
        }
        mBottomView.setVisibility(open ? VISIBLE : INVISIBLE);
    }
}
