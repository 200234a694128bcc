/*
 * Connects a MyFragment to its layout with ButterKnife. The constructor stores the two required
 * TextViews straight into the fragment's fields, then finds eight clickable views and gives each a
 * DebouncingOnClickListener. Six rows go to onClick, rl_question to onNoDoneClick and ll_verify to
 * onVerifyClickEvent; each handler receives the clicked view so it can switch on its id. unbind
 * undoes all of it once, clearing the fragment's view fields, detaching the listeners and dropping
 * the references.
 */
package com.elrotro.key.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.elrotro.key.R;

public class MyFragment_ViewBinding implements Unbinder {
  private MyFragment target;

  private View rlUseView;

  private View rlVersionView;

  private View rlUserAgreementView;

  private View rlCustomerServerView;

  private View rlAboutUsView;

  private View rlPasswordView;

  private View rlQuestionView;

  private View llVerifyView;

  @UiThread
  public MyFragment_ViewBinding(final MyFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if the id is missing or the view is not a TextView, so both
    // fragment fields are non-null once binding succeeds.
    target.verifyView = Utils.findRequiredViewAsType(source, R.id.tv_verify, "field 'verifyView'", TextView.class);
    target.nameView = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'nameView'", TextView.class);
    // For click bindings only the view reference is kept, because unbind needs it to remove the
    // listener; the fragment itself has no field for these rows.
    view = Utils.findRequiredView(source, R.id.rl_use, "method 'onClick'");
    rlUseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_version, "method 'onClick'");
    rlVersionView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_user_agreement, "method 'onClick'");
    rlUserAgreementView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_customer_server, "method 'onClick'");
    rlCustomerServerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_about_us, "method 'onClick'");
    rlAboutUsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_password, "method 'onClick'");
    rlPasswordView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_question, "method 'onNoDoneClick'");
    rlQuestionView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNoDoneClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_verify, "method 'onVerifyClickEvent'");
    llVerifyView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onVerifyClickEvent(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // The target is copied to a local before this.target is nulled, because the fragment's view
    // fields still have to be cleared through it.
    MyFragment target = this.target;
    // A second unbind finds target null and throws, so the bindings are released exactly once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this, the fragment no longer holds these views, and any later use of them in
    // MyFragment throws a NullPointerException.
    target.verifyView = null;
    target.nameView = null;

    rlUseView.setOnClickListener(null);
    rlUseView = null;
    rlVersionView.setOnClickListener(null);
    rlVersionView = null;
    rlUserAgreementView.setOnClickListener(null);
    rlUserAgreementView = null;
    rlCustomerServerView.setOnClickListener(null);
    rlCustomerServerView = null;
    rlAboutUsView.setOnClickListener(null);
    rlAboutUsView = null;
    rlPasswordView.setOnClickListener(null);
    rlPasswordView = null;
    rlQuestionView.setOnClickListener(null);
    rlQuestionView = null;
    llVerifyView.setOnClickListener(null);
    llVerifyView = null;
  }
}
