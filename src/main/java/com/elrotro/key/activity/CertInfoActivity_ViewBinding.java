/*
 * Connects CertInfoActivity's five view fields to their views by id and clears them again. The
 * one-argument constructor searches the activity window's decor view; the two-argument one
 * searches the given view, and each lookup requires a view of the stated type with that id. unbind
 * nulls the same fields and drops the activity, so a second call throws IllegalStateException.
 */
package com.elrotro.key.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.elrotro.key.R;

public class CertInfoActivity_ViewBinding implements Unbinder {
  private CertInfoActivity target;

  @UiThread
  public CertInfoActivity_ViewBinding(CertInfoActivity target) {
    // Searching from the decor view covers the whole window, so setContentView must already have
    // run.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CertInfoActivity_ViewBinding(CertInfoActivity target, View source) {
    this.target = target;

    target.nameView = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'nameView'", TextView.class);
    target.typeView = Utils.findRequiredViewAsType(source, R.id.tv_type, "field 'typeView'", TextView.class);
    target.snView = Utils.findRequiredViewAsType(source, R.id.tv_sn, "field 'snView'", TextView.class);
    target.timeView = Utils.findRequiredViewAsType(source, R.id.tv_time, "field 'timeView'", TextView.class);
    target.useRecordListView = Utils.findRequiredViewAsType(source, R.id.prlv_cert_use_record, "field 'useRecordListView'", PullToRefreshListView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CertInfoActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.nameView = null;
    target.typeView = null;
    target.snView = null;
    target.timeView = null;
    target.useRecordListView = null;
  }
}
