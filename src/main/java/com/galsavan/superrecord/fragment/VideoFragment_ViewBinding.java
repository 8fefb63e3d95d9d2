/*
 * Fills VideoFragment's view fields from its inflated root and sends clicks on tv_right, bt_delete
 * and import_linear to the fragment's one onViewClicked handler. unbind clears those fields and
 * the click listeners and then drops the target, so calling it a second time throws.
 */
package com.galsavan.superrecord.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galsavan.superrecord.R;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

public class VideoFragment_ViewBinding<T extends VideoFragment> implements Unbinder {
  protected T target;
  private View tvRightView;
  private View btDeleteView;
  private View importLinearView;

  @UiThread
  public VideoFragment_ViewBinding(T target, View source) {
    this.target = target;

    View view;
    // The same looked-up view becomes both the field value and the click source. It is kept so
    // unbind() can remove the listener.
    view = Utils.findRequiredView(source, R.id.tv_right, "field 'tvRight' and method 'onViewClicked'");
    target.tvRight = Utils.castView(view, R.id.tv_right, "field 'tvRight'", TextView.class);
    tvRightView = view;
    // DebouncingOnClickListener filters rapid repeat clicks before they reach onViewClicked.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onViewClicked(clickedView);
      }
    });
    // findRequiredViewAsType throws if the id is missing from the layout or the view is not of the
    // given type.
    target.rvRecView = Utils.findRequiredViewAsType(source, R.id.rv_recView, "field 'rvRecView'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.bt_delete, "field 'btDelete' and method 'onViewClicked'");
    target.btDelete = Utils.castView(view, R.id.bt_delete, "field 'btDelete'", TextView.class);
    btDeleteView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onViewClicked(clickedView);
      }
    });
    target.llDelete = Utils.findRequiredViewAsType(source, R.id.ll_delete, "field 'llDelete'", LinearLayout.class);
    target.videoAdvertising = Utils.findRequiredViewAsType(source, R.id.video_advertising, "field 'videoAdvertising'", ViewGroup.class);
    target.svRoot = Utils.findRequiredViewAsType(source, R.id.sv_root, "field 'svRoot'", SmartRefreshLayout.class);
    view = Utils.findRequiredView(source, R.id.import_linear, "field 'importVideo' and method 'onViewClicked'");
    target.importVideo = Utils.castView(view, R.id.import_linear, "field 'importVideo'", LinearLayout.class);
    importLinearView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onViewClicked(clickedView);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // The target is nulled at the end of unbind, so this check rejects a repeated unbind.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.tvRight = null;
    target.rvRecView = null;
    target.btDelete = null;
    target.llDelete = null;
    target.videoAdvertising = null;
    target.svRoot = null;
    target.importVideo = null;

    // Clearing the listeners drops their reference to the fragment.
    tvRightView.setOnClickListener(null);
    tvRightView = null;
    btDeleteView.setOnClickListener(null);
    btDeleteView = null;
    importLinearView.setOnClickListener(null);
    importLinearView = null;

    this.target = null;
  }
}
