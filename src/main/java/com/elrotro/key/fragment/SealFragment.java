/*
 * Gives BaseFragment the seal-management layout, and on initial creation hides the back view and
 * sets the page title; the visible-creation hook does nothing.
 */
package com.elrotro.key.fragment;

import com.elrotro.key.R;

public class SealFragment extends BaseFragment {
    public static SealFragment newInstance() {
        return new SealFragment();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_seal;
    }

    @Override
    protected void onInitCreateView() {
        goneBackView();
        setTitle("印章管理");
    }

    @Override
    protected void onVisibleCreateView() {

    }

}
