/*
 * Binds the four EditText fields of RealNameCertificationActivity to views by id, and clears them
 * again on unbind. The one-argument constructor searches from the window's decor view.
 * findRequiredViewAsType fails when an id is missing or has another view type.
 */
package com.elrotro.key.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elrotro.key.R;

public class RealNameCertificationActivity_ViewBinding implements Unbinder {

    private RealNameCertificationActivity target;

    @UiThread
    public RealNameCertificationActivity_ViewBinding(RealNameCertificationActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public RealNameCertificationActivity_ViewBinding(RealNameCertificationActivity target, View source) {
        this.target = target;
        target.nameView = Utils.findRequiredViewAsType(source, R.id.et_name, "field 'nameView'", EditText.class);
        target.idCardView = Utils.findRequiredViewAsType(source, R.id.et_id_card, "field 'idCardView'", EditText.class);
        target.phoneView = Utils.findRequiredViewAsType(source, R.id.et_phone, "field 'phoneView'", EditText.class);
        target.emailView = Utils.findRequiredViewAsType(source, R.id.et_email, "field 'emailView'", EditText.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        RealNameCertificationActivity target = this.target;
        // A second unbind throws, because the first call nulls target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Nulled before the fields are cleared, so the activity no longer holds references to the
        // views.
        this.target = null;

        target.nameView = null;
        target.idCardView = null;
        target.phoneView = null;
        target.emailView = null;
    }
}
