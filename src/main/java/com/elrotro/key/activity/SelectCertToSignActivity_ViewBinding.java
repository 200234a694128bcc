/*
 * Binds the two views of SelectCertToSignActivity's layout to its fields, and can clear them
 * again. The constructor looks up each id in a root view and casts it to the expected type. unbind
 * sets the fields to null and can run only once per binding.
 */
package com.elrotro.key.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elrotro.key.R;

public class SelectCertToSignActivity_ViewBinding implements Unbinder {
    private SelectCertToSignActivity target;

    @UiThread
    public SelectCertToSignActivity_ViewBinding(SelectCertToSignActivity target) {
        // With no root given, the search uses the window's decor view, so the activity's content
        // view must already be set.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public SelectCertToSignActivity_ViewBinding(SelectCertToSignActivity target, View source) {
        this.target = target;

        // findRequiredViewAsType fails if the id is missing or the view has the wrong class; the
        // quoted field name appears in that failure message.
        target.certListView = Utils.findRequiredViewAsType(source, R.id.ll_cert, "field 'certListView'", LinearLayout.class);
        target.hintView = Utils.findRequiredViewAsType(source, R.id.tv_hint, "field 'hintView'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        SelectCertToSignActivity target = this.target;
        // A second call finds target null and throws here, so each binding can be cleared only
        // once.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.certListView = null;
        target.hintView = null;
    }
}
