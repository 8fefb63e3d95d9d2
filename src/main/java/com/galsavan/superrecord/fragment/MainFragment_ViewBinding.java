/*
 * Binds the views of a MainFragment layout to the fragment's fields and sends clicks on six of
 * them to the fragment's single onClick handler. The constructor looks up each view by id under
 * the source view. For each clickable view it also keeps its own reference, so the listener can be
 * removed later. After construction, unbind may be called once: it clears the fragment's fields,
 * detaches the listeners and drops the target, and a second call throws.
 */
package com.galsavan.superrecord.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galsavan.superrecord.R;

/**
 * The bound type T may be MainFragment or any subclass, since only fields and onClick declared on
 * MainFragment are touched.
 */
public class MainFragment_ViewBinding<T extends MainFragment> implements Unbinder {
  /**
   * Set by the constructor and nulled by unbind; a null value is what marks the bindings as
   * already cleared.
   */
  protected T target;

  /**
   * This and the following private View fields hold the clickable views so unbind can detach their
   * listeners after the target's own fields have been nulled.
   */
  private View linearRecordingView;

  private View linearControlView;

  private View paramLinearView;

  private View orientationLinearView;

  private View recordAnchorView;

  private View helpImageView;

  @UiThread
  public MainFragment_ViewBinding(final T target, View source) {
    this.target = target;

    // Reused for each clickable view: it is looked up untyped first, so the same instance is cast
    // into the target field and then given the listener.
    View view;
    // findRequiredViewAsType throws if the id is absent under source or the view is not of the
    // given class; the description string names the field in that error.
    target.floatSwitch = Utils.findRequiredViewAsType(source, R.id.float_switch, "field 'floatSwitch'", ImageView.class);
    target.tvRecordTime = Utils.findRequiredViewAsType(source, R.id.tv_luping, "field 'tvRecordTime'", TextView.class);
    target.tvRecordDot = Utils.findRequiredViewAsType(source, R.id.tv_luping_dot, "field 'tvRecordDot'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.linear_recording, "field 'linearRecording' and method 'onClick'");
    target.linearRecording = Utils.castView(view, R.id.linear_recording, "field 'linearRecording'", RelativeLayout.class);
    linearRecordingView = view;
    // ButterKnife's debouncing listener ignores a click that arrives while an earlier click is
    // still blocking, which keeps rapid double taps from firing onClick twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        // All six clickable views share this one handler, so the fragment's onClick must tell them
        // apart by view id.
        target.onClick(clickedView);
      }
    });
    target.startText = Utils.findRequiredViewAsType(source, R.id.start_text, "field 'startText'", TextView.class);
    view = Utils.findRequiredView(source, R.id.rl_record_control, "field 'linearControl' and method 'onClick'");
    target.linearControl = Utils.castView(view, R.id.rl_record_control, "field 'linearControl'", RelativeLayout.class);
    linearControlView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
    target.paramText = Utils.findRequiredViewAsType(source, R.id.record_param, "field 'paramText'", TextView.class);
    view = Utils.findRequiredView(source, R.id.param_linear, "field 'paramLinear' and method 'onClick'");
    target.paramLinear = Utils.castView(view, R.id.param_linear, "field 'paramLinear'", LinearLayout.class);
    paramLinearView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.screen_linear, "field 'orientationLinear' and method 'onClick'");
    target.orientationLinear = Utils.castView(view, R.id.screen_linear, "field 'orientationLinear'", LinearLayout.class);
    orientationLinearView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
    target.orientationText = Utils.findRequiredViewAsType(source, R.id.screen_orientation, "field 'orientationText'", TextView.class);
    target.recordVoice = Utils.findRequiredViewAsType(source, R.id.voice_state, "field 'recordVoice'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.anchor_state, "field 'recordAnchor' and method 'onClick'");
    target.recordAnchor = Utils.castView(view, R.id.anchor_state, "field 'recordAnchor'", ImageView.class);
    recordAnchorView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.help_img, "field 'helpImage' and method 'onClick'");
    // Bound as a TextView, so the cast throws if the help_img view in the layout is any other
    // type.
    target.helpImage = Utils.castView(view, R.id.help_img, "field 'helpImage'", TextView.class);
    helpImageView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
  }

  @CallSuper
  @Override
  public void unbind() {
    T target = this.target;
    // Guards against a second unbind, which would otherwise hit null listener fields below.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Clearing the fragment's references lets the old view tree be garbage-collected while the
    // fragment instance itself lives on.
    target.floatSwitch = null;
    target.tvRecordTime = null;
    target.tvRecordDot = null;
    target.linearRecording = null;
    target.startText = null;
    target.linearControl = null;
    target.paramText = null;
    target.paramLinear = null;
    target.orientationLinear = null;
    target.orientationText = null;
    target.recordVoice = null;
    target.recordAnchor = null;
    target.helpImage = null;

    // Listeners are removed through the saved references, because the target's matching fields
    // were already nulled above.
    linearRecordingView.setOnClickListener(null);
    linearRecordingView = null;
    linearControlView.setOnClickListener(null);
    linearControlView = null;
    paramLinearView.setOnClickListener(null);
    paramLinearView = null;
    orientationLinearView.setOnClickListener(null);
    orientationLinearView = null;
    recordAnchorView.setOnClickListener(null);
    recordAnchorView = null;
    helpImageView.setOnClickListener(null);
    helpImageView = null;

    // Cleared last, so any later unbind call trips the guard at the top.
    this.target = null;
  }
}
