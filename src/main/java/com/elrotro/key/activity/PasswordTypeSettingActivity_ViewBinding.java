/*
 * Binds the activity's three @BindView fields to views found by id, and clears them again on
 * unbind. Each view is looked up in the given source view and cast to the field's type. unbind
 * nulls the fields and drops the activity reference, so a second unbind call throws.
 */
package com.elrotro.key.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elrotro.key.R;
import com.kyleduo.switchbutton.SwitchButton;

public class PasswordTypeSettingActivity_ViewBinding implements Unbinder {
  private PasswordTypeSettingActivity target;

  @UiThread
  public PasswordTypeSettingActivity_ViewBinding(PasswordTypeSettingActivity target) {
    // The window's decor view is used as the search root, so the activity's layout must already be
    // set when this runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PasswordTypeSettingActivity_ViewBinding(PasswordTypeSettingActivity target, View source) {
    this.target = target;

    // Fails with an exception naming the field if the id is missing or the view has another type.
    target.fingerprintView = Utils.findRequiredViewAsType(source, R.id.sb_fingerprint, "field 'fingerprintView'", SwitchButton.class);
    target.gestureView = Utils.findRequiredViewAsType(source, R.id.sb_gesture, "field 'gestureView'", SwitchButton.class);
    target.parentView = Utils.findRequiredViewAsType(source, R.id.ll_fingerprint, "field 'parentView'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PasswordTypeSettingActivity target = this.target;
    // The cleared target marks the binding as used, so a second call fails at once instead of
    // silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.fingerprintView = null;
    target.gestureView = null;
    target.parentView = null;
  }
}
