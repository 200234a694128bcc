// Stand-in for the com.kingggg base library: the 3x3 gesture password view.
package com.kingggg.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.kingggg.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Points 0..8 row by row; point i's centre is (w*(2*(i%3)+1)/6, h*(2*(i/3)+1)/6), hit within min(w,h)/10.
 */
public class LocusPassWordView extends View {
    private static final int COLOR_IDLE = 0xFFCCCCCC, COLOR_OK = 0xFF2E8BEF, COLOR_ERROR = 0xFFE53935;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Integer> path = new ArrayList<>();
    private float touchX = -1, touchY;
    private boolean error;
    private String shortPWDHint;
    private OnCompleteListener onCompleteListener;
    private final Runnable clearTask = new Runnable() {
        @Override
        public void run() {
            clear();
        }
    };

    public interface OnCompleteListener {
        void onComplete(String mPassword);
    }

    public LocusPassWordView(Context context) {
        super(context);
    }

    public LocusPassWordView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setShortPWDHint(String hint) {
        shortPWDHint = hint;
    }

    public void setOnCompleteListener(OnCompleteListener listener) {
        onCompleteListener = listener;
    }

    /** 以错误颜色显示当前路径 */
    public void markError() {
        error = true;
        invalidate();
    }

    public void clearPassword(long delayMillis) {
        removeCallbacks(clearTask);
        if (delayMillis <= 0) {
            clear();
        } else {
            postDelayed(clearTask, delayMillis);
        }
    }

    private void clear() {
        path.clear();
        error = false;
        touchX = -1;
        invalidate();
    }

    private float centerX(int i) {
        return getWidth() * (2 * (i % 3) + 1) / 6f;
    }

    private float centerY(int i) {
        return getHeight() * (2 * (i / 3) + 1) / 6f;
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 10f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = radius();
        int color = error ? COLOR_ERROR : COLOR_OK;
        paint.setStrokeWidth(r / 10);
        for (int i = 0; i < 9; i++) {
            boolean selected = path.contains(i);
            paint.setColor(selected ? color : COLOR_IDLE);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(centerX(i), centerY(i), r, paint);
            if (selected) {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(centerX(i), centerY(i), r / 3, paint);
            }
        }
        paint.setColor(color);
        for (int k = 1; k < path.size(); k++) {
            int a = path.get(k - 1), b = path.get(k);
            canvas.drawLine(centerX(a), centerY(a), centerX(b), centerY(b), paint);
        }
        if (!path.isEmpty() && touchX >= 0) {
            int last = path.get(path.size() - 1);
            canvas.drawLine(centerX(last), centerY(last), touchX, touchY, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                removeCallbacks(clearTask);
                clear();
                // fall through
            case MotionEvent.ACTION_MOVE:
                touchX = event.getX();
                touchY = event.getY();
                for (int i = 0; i < 9; i++) {
                    if (!path.contains(i) && Math.hypot(touchX - centerX(i), touchY - centerY(i)) <= radius()) {
                        path.add(i);
                    }
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                touchX = -1;
                if (path.isEmpty()) {
                    return true;
                }
                if (path.size() < 4) {
                    ToastUtils.show(getContext(), shortPWDHint);
                    clear();
                    return true;
                }
                StringBuilder password = new StringBuilder();
                for (int i : path) {
                    password.append(i);
                }
                invalidate();
                onCompleteListener.onComplete(password.toString());
                return true;
            case MotionEvent.ACTION_CANCEL:
                clear();
                return true;
        }
        return super.onTouchEvent(event);
    }
}
