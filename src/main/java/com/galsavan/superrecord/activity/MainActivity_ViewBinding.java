/*
 * Connects MainActivity's bound fields and its onClick handler to the views of its layout. The
 * constructor looks up each view by id and fails if a required one is absent or of the wrong type.
 * It routes clicks on the three bottom buttons through debouncing listeners to target.onClick.
 * unbind reverses all of this, clearing the fields, the listeners and the target, so it may be
 * called only once.
 */
package com.galsavan.superrecord.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galsavan.superrecord.R;
import com.galsavan.superrecord.view.SlideViewPager;

public class MainActivity_ViewBinding<T extends MainActivity> implements Unbinder {
  protected T target;

  /**
   * The three button views are kept so that unbind can remove the listeners it set on them.
   */
  private View rbHomeView;

  private View rbVideoView;

  private View rbMyView;

  @UiThread
  public MainActivity_ViewBinding(final T target, View source) {
    this.target = target;

    target.vpViewPager = Utils.findRequiredViewAsType(source, R.id.vp_viePager, "field 'vpViewPager'", SlideViewPager.class);
    target.rlMain = Utils.findRequiredViewAsType(source, R.id.rl_main, "field 'rlMain'", RelativeLayout.class);
    target.rlContent = Utils.findRequiredViewAsType(source, R.id.rl_content, "field 'rlContent'", RelativeLayout.class);
    View view;
    view = Utils.findRequiredView(source, R.id.rb_home, "field 'rbHome' and method 'onClick'");
    target.rbHome = Utils.castView(view, R.id.rb_home, "field 'rbHome'", RadioButton.class);
    rbHomeView = view;
    // DebouncingOnClickListener suppresses a click that arrives before the previous one has been
    // handled, so rapid taps reach onClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.rb_video, "field 'rbVideo' and method 'onClick'");
    target.rbVideo = Utils.castView(view, R.id.rb_video, "field 'rbVideo'", RadioButton.class);
    rbVideoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
    target.rgBottom = Utils.findRequiredViewAsType(source, R.id.rg_bottom, "field 'rgBottom'", RadioGroup.class);
    view = Utils.findRequiredView(source, R.id.rb_my, "field 'rbMy' and method 'onClick'");
    target.rbMy = Utils.castView(view, R.id.rb_my, "field 'rbMy'", RadioButton.class);
    rbMyView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind finds the target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.vpViewPager = null;
    target.rlMain = null;
    target.rlContent = null;
    target.rbHome = null;
    target.rbVideo = null;
    target.rgBottom = null;
    target.rbMy = null;

    // Removing the listeners drops their captured reference to the activity before the view
    // references are cleared.
    rbHomeView.setOnClickListener(null);
    rbHomeView = null;
    rbVideoView.setOnClickListener(null);
    rbVideoView = null;
    rbMyView.setOnClickListener(null);
    rbMyView = null;

    this.target = null;
  }
}
