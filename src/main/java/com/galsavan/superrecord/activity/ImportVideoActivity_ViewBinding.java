/*
 * Binds ImportVideoActivity's view fields to the views in its layout and routes taps on the back
 * and add buttons to onViewClicked. The constructor looks up each view by id and stores it on the
 * target. unbind() nulls those fields and detaches the two listeners, and it can run only once.
 */
package com.galsavan.superrecord.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galsavan.superrecord.R;

/**
 * Wires the seven views and two click handlers into the target; unbind() undoes all of it.
 */
public class ImportVideoActivity_ViewBinding<T extends ImportVideoActivity> implements Unbinder {
	/**
	 * Null after unbind(); a second unbind() sees this and throws.
	 */
	protected T target;

	/**
	 * Click views are kept so unbind() can remove their listeners.
	 */
	private View backClickView;

	private View addClickView;

	/**
	 * Each required lookup throws, naming the field in its message, when the id is missing or the
	 * view has another type, so a layout mismatch fails here rather than later.
	 */
	@UiThread
	public ImportVideoActivity_ViewBinding(final T target, View source) {
		this.target = target;

		// Views
		target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
		View backView = Utils.findRequiredView(source, R.id.iv_back, "field 'ivBack' and method 'onViewClicked'");
		target.ivBack = Utils.castView(backView, R.id.iv_back, "field 'ivBack'", ImageView.class);
		backClickView = backView;
		// DebouncingOnClickListener drops a tap that arrives before the previous one has been
		// handled, so a quick double tap calls onViewClicked once.
		backView.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View view) {
				target.onViewClicked(view);
			}
		});
		target.pbProgress = Utils.findRequiredViewAsType(source, R.id.pb_progress, "field 'pbProgress'", ProgressBar.class);
		target.bottomLayout = Utils.findRequiredViewAsType(source, R.id.add_bottom, "field 'bottomLayout'", LinearLayout.class);
		target.videoNum = Utils.findRequiredViewAsType(source, R.id.video_num, "field 'videoNum'", TextView.class);
		target.addVideoRecycle = Utils.findRequiredViewAsType(source, R.id.add_recycle, "field 'addVideoRecycle'", RecyclerView.class);
		View addView = Utils.findRequiredView(source, R.id.add_video, "field 'addVideo' and method 'onViewClicked'");
		target.addVideo = Utils.castView(addView, R.id.add_video, "field 'addVideo'", TextView.class);
		addClickView = addView;
		addView.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View view) {
				target.onViewClicked(view);
			}
		});
	}

	@Override
	@CallSuper
	public void unbind() {
		T target = this.target;
		if (target == null) throw new IllegalStateException("Bindings already cleared.");

		target.recyclerView = null;
		target.ivBack = null;
		target.pbProgress = null;
		target.bottomLayout = null;
		target.videoNum = null;
		target.addVideoRecycle = null;
		target.addVideo = null;

		// The listeners are detached so that these views no longer reach the target through the
		// anonymous listener classes.
		backClickView.setOnClickListener(null);
		backClickView = null;
		addClickView.setOnClickListener(null);
		addClickView = null;

		this.target = null;
	}
}
