/*
 * Wires click handling between a HomeFragment and its inflated layout using ButterKnife. The
 * constructor looks up six required views in the source view, keeps each in a field, and attaches
 * a DebouncingOnClickListener that passes the clicked view to a handler on the target. rl_app_1
 * and rl_app_2 share onNoClick. unbind reverses this exactly once: it drops the target, detaches
 * every listener and releases the view references, and a second call throws.
 */
package com.elrotro.key.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.elrotro.key.R;

public class HomeFragment_ViewBinding implements Unbinder {
  private HomeFragment target;

  private View rlCertManageView;

  private View rlApp1View;

  private View rlApp2View;

  private View rlUseRecordView;

  private View rlUnlockView;

  private View llApplyCertView;

  @UiThread
  public HomeFragment_ViewBinding(final HomeFragment target, View source) {
    this.target = target;

    View view;
    // The description string only appears in the exception Utils.findRequiredView throws when the
    // id is missing from the layout, so construction fails at once instead of leaving a null
    // field.
    view = Utils.findRequiredView(source, R.id.rl_cert_manage, "method 'onClick'");
    rlCertManageView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_app_1, "method 'onNoClick'");
    rlApp1View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNoClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_app_2, "method 'onNoClick'");
    rlApp2View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNoClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_use_record, "method 'onUseRecord'");
    rlUseRecordView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onUseRecord(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_unlock, "method 'onUnLockClick'");
    rlUnlockView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onUnLockClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_apply_cert, "method 'onApplyCert'");
    llApplyCertView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onApplyCert(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // A null target marks a binding that was already released; checking it first makes a repeated
    // unbind fail loudly instead of calling methods on view fields that are already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    rlCertManageView.setOnClickListener(null);
    rlCertManageView = null;
    rlApp1View.setOnClickListener(null);
    rlApp1View = null;
    rlApp2View.setOnClickListener(null);
    rlApp2View = null;
    rlUseRecordView.setOnClickListener(null);
    rlUseRecordView = null;
    rlUnlockView.setOnClickListener(null);
    rlUnlockView = null;
    llApplyCertView.setOnClickListener(null);
    llApplyCertView = null;
  }
}
