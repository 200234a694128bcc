/*
 * Base for fragments that need a one-time set-up when their view is first built, plus separate
 * hooks for when they become visible. onCreateView inflates and binds the subclass layout only
 * once and keeps it, so later calls return the same view. Visibility is tracked from three
 * sources: the user-visible hint, show/hide, and resume/pause. All three are routed into
 * onVisibleCheck or onVisiblePause. onVisibleCheck runs onVisibleCreateView only the first time
 * and onVisibleResume on every call.
 */
package com.elrotro.key.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.elrotro.key.R;

public abstract class BaseFragment extends Fragment {

    private static final String TAG = BaseFragment.class.getSimpleName();
    /**
     * Set once onVisibleCreateView has run. It is reset only on the single inflation in
     * onCreateView.
     */
    protected boolean isLoad;
    private View mRootView;
    protected Context mContext;
    private boolean canPullToStart;
    /**
     * Time of the last click accepted by isDoubleClick, in milliseconds. Starting at 0 means the
     * first click is always accepted.
     */
    private long firstClickTime=0;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext=context;
    }

    @Nullable
    @Override
    public Context getContext() {
        // Falls back to the framework context until onAttach has stored one.
        return mContext==null?super.getContext():mContext;
    }

    /**
     * Needs the root view built in onCreateView and a layout containing iv_back. The same holds
     * for tv_title in setTitle.
     */
    public void goneBackView() {
        mRootView.findViewById(R.id.iv_back).setVisibility(View.GONE);
    }

    public void setTitle(String title) {
        ((TextView)mRootView.findViewById(R.id.tv_title)).setText(title);
    }

    protected abstract int getLayoutResId();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept when the fragment's view is recreated, so inflation, binding and
        // onInitCreateView happen once per fragment instance.
        if (mRootView == null) {
            isLoad = false;
            mRootView = inflater.inflate(getLayoutResId(), container, false);
            ButterKnife.bind(this, getContentView());
            Log.e(TAG, this.getClass().getSimpleName() + "://onCreateView->onInitCreateView");
            onInitCreateView();
        }
        return mRootView;
    }

    /**
     * By default key events are left unhandled; subclasses return true to consume one.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    protected abstract void onInitCreateView();

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        // Compared before super stores the new hint, so it detects a real change. Callbacks fire
        // only while resumed; otherwise onResume picks up the visible state later.
        boolean isVisibleChanged = isVisibleToUser != getUserVisibleHint();
        super.setUserVisibleHint(isVisibleToUser);
        if (isResumed() && isVisibleChanged) {
            if (getUserVisibleHint()) {
                Log.w(TAG, this.getClass().getSimpleName() + "://setUserVisibleHint->onVisibleCheck");
                onVisibleCheck();
            } else {
                Log.e(TAG, this.getClass().getSimpleName() + "://setUserVisibleHint->onVisiblePause");
                onVisiblePause();
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            Log.e(TAG, this.getClass().getSimpleName() + "://onHiddenChanged->onVisiblePause");
            onVisiblePause();
        } else {
            Log.w(TAG, this.getClass().getSimpleName() + "://onHiddenChanged->onVisibleCheck");
            onVisibleCheck();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a fragment that is both hinted visible and not hidden gets callbacks here, matching
        // the condition in onPause.
        if (getUserVisibleHint() && !isHidden()) {
            Log.w(TAG, this.getClass().getSimpleName() + "://onResume->onVisibleCheck");
            onVisibleCheck();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getUserVisibleHint() && !isHidden()) {
            Log.e(TAG, this.getClass().getSimpleName() + "://onPause->onVisiblePause");
            onVisiblePause();
        }
    }

    protected View getContentView() {
        return mRootView;
    }

    protected abstract void onVisibleCreateView();

    protected void onVisibleResume() {

    }

    protected void onVisiblePause() {

    }

    private void onVisibleCheck() {
        if (!isLoad) {
            isLoad = true;
            Log.e(TAG, this.getClass().getSimpleName() + "://onVisibleCheck->onVisibleCreateView");
            onVisibleCreateView();
        }
        Log.e(TAG, this.getClass().getSimpleName() + "://onVisibleCheck->onVisibleResume");
        onVisibleResume();
    }

    public boolean canPullToStart() {
        return canPullToStart;
    }

    public void setPullToStartFlag(boolean canPullToStart) {
        this.canPullToStart = canPullToStart;
    }

    /**
     * Reports true for a click within 1000 ms of the last accepted one. Rejected clicks do not
     * move the window. For example, clicks at t, t+600 and t+1100 give false, true, false, because
     * t+1100 is measured from t.
     */
    public boolean isDoubleClick() {
        long time = System.currentTimeMillis();
        if (time - firstClickTime < 1000) {
            return true;
        }
        firstClickTime = time;
        return false;
    }
}
