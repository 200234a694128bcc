/*
 * Binds the pull-to-refresh list of a CertUseRecordActivity to its layout view and clears that
 * reference on unbind. The one-argument constructor looks the view up under the window's decor
 * view, and unbind may run only once.
 */
package com.elrotro.key.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.elrotro.key.R;

public class CertUseRecordActivity_ViewBinding implements Unbinder {
  private CertUseRecordActivity target;

  @UiThread
  public CertUseRecordActivity_ViewBinding(CertUseRecordActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CertUseRecordActivity_ViewBinding(CertUseRecordActivity target, View source) {
    this.target = target;

    // Throws if the layout has no such view or the view is not a PullToRefreshListView.
    target.useRecordListView = Utils.findRequiredViewAsType(source, R.id.prlv_cert_use_record, "field 'useRecordListView'", PullToRefreshListView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CertUseRecordActivity target = this.target;
    // A null target means unbind already ran.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.useRecordListView = null;
  }
}
