/*
 * Connects HomeActivity's four tab layouts to the views with matching IDs and clears them again on
 * unbind. The one-argument constructor searches the window's decor view. Each lookup requires the
 * view to exist as a LinearLayout and names the field in its error.
 */
package com.elrotro.key.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elrotro.key.R;

public class HomeActivity_ViewBinding implements Unbinder {
  private HomeActivity target;

  @UiThread
  public HomeActivity_ViewBinding(HomeActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public HomeActivity_ViewBinding(HomeActivity target, View source) {
    this.target = target;

    target.homeView = Utils.findRequiredViewAsType(source, R.id.ll_home, "field 'homeView'", LinearLayout.class);
    target.certView = Utils.findRequiredViewAsType(source, R.id.ll_cert, "field 'certView'", LinearLayout.class);
    target.sealView = Utils.findRequiredViewAsType(source, R.id.ll_seal, "field 'sealView'", LinearLayout.class);
    target.myView = Utils.findRequiredViewAsType(source, R.id.ll_my, "field 'myView'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    HomeActivity target = this.target;
    // target is nulled on the first unbind, so a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.homeView = null;
    target.certView = null;
    target.sealView = null;
    target.myView = null;
  }
}
