/*
 * Connects LockCertListActivity's certificate container and hint text to views by ID, and unbind
 * clears both fields. Each lookup requires the view to exist with the expected type. The
 * one-argument constructor searches the window's decor view.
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

public class LockCertListActivity_ViewBinding implements Unbinder {
  private LockCertListActivity target;

  @UiThread
  public LockCertListActivity_ViewBinding(LockCertListActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public LockCertListActivity_ViewBinding(LockCertListActivity target, View source) {
    this.target = target;

    target.certListView = Utils.findRequiredViewAsType(source, R.id.ll_cert, "field 'certListView'", LinearLayout.class);
    target.hintView = Utils.findRequiredViewAsType(source, R.id.tv_hint, "field 'hintView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    LockCertListActivity target = this.target;
    // target is nulled on the first unbind, so unbinding twice throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.certListView = null;
    target.hintView = null;
  }
}
