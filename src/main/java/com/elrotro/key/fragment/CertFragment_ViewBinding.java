/*
 * Connects CertFragment to its inflated layout. The constructor looks up the certificate container
 * into the fragment's field and attaches debounced click listeners that call onApplyCert and
 * onNoClick. unbind undoes each of these steps.
 */
package com.elrotro.key.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.elrotro.key.R;

public class CertFragment_ViewBinding implements Unbinder {
    private CertFragment target;

    /**
     * Both views are kept so unbind can remove the listeners attached to them.
     */
    private View llApplyCertView;
    private View rlNewView;

    @UiThread
    public CertFragment_ViewBinding(final CertFragment target, View source) {
        this.target = target;

        View view;
        // Required lookups throw if the layout lacks the view, and the message names the field or
        // method that needed it.
        target.certListView = Utils.findRequiredViewAsType(source, R.id.ll_cert, "field 'certListView'", LinearLayout.class);
        llApplyCertView=view = Utils.findRequiredView(source, R.id.ll_apply_cert, "method 'onApplyCert'");
        // The debouncing listener ignores further clicks until it re-enables itself. This works
        // alongside the fragment's own one-second check.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onApplyCert(p0);
            }
        });

        rlNewView=view = Utils.findRequiredView(source, R.id.rl_new, "method 'onNoClick'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onNoClick(p0);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        CertFragment target = this.target;
        // A second unbind throws, because the first one already set target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.certListView = null;

        llApplyCertView.setOnClickListener(null);
        llApplyCertView = null;
        rlNewView.setOnClickListener(null);
        rlNewView = null;
    }
}
