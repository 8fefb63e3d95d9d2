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
import butterknife.internal.a;
import butterknife.internal.b;

import com.galsavan.superrecord.R;

/**
 * Wires the seven views and two click handlers into the target; a() undoes all of it.
 */
public class ImportVideoActivity_ViewBinding<T extends ImportVideoActivity> implements Unbinder {
	protected T target;

	/**
	 * Click views are kept so a() can remove their listeners.
	 */
	private View backClickView;

	private View addClickView;

	@UiThread
	public ImportVideoActivity_ViewBinding(final T target, View source) {
		this.target = target;

		// Views
		target.recyclerView = b.a(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
		// One lookup of the view serves both the field and the click listener.
		View backView = b.a(source, R.id.iv_back, "field 'ivBack' and method 'onViewClicked'");
		target.ivBack = b.b(backView, R.id.iv_back, "field 'ivBack'", ImageView.class);
		backClickView = backView;
		backView.setOnClickListener(new a() {
			@Override
			public void a(View view) {
				target.onViewClicked(view);
			}
		});
		target.pbProgress = b.a(source, R.id.pb_progress, "field 'pbProgress'", ProgressBar.class);
		target.bottomLayout = b.a(source, R.id.add_bottom, "field 'bottomLayout'", LinearLayout.class);
		target.videoNum = b.a(source, R.id.video_num, "field 'videoNum'", TextView.class);
		target.addVideoRecycle = b.a(source, R.id.add_recycle, "field 'addVideoRecycle'", RecyclerView.class);
		View addView = b.a(source, R.id.add_video, "field 'addVideo' and method 'onViewClicked'");
		target.addVideo = b.b(addView, R.id.add_video, "field 'addVideo'", TextView.class);
		addClickView = addView;
		addView.setOnClickListener(new a() {
			@Override
			public void a(View view) {
				target.onViewClicked(view);
			}
		});
	}

	@Override
	@CallSuper
	public void a() {
		T target = this.target;
		// A second call throws instead of clearing twice.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");

		target.recyclerView = null;
		target.ivBack = null;
		target.pbProgress = null;
		target.bottomLayout = null;
		target.videoNum = null;
		target.addVideoRecycle = null;
		target.addVideo = null;

		// Removing listeners stops clicks reaching a target whose fields are now null.
		backClickView.setOnClickListener(null);
		backClickView = null;
		addClickView.setOnClickListener(null);
		addClickView = null;

		// Cleared last, which marks the bindings as released.
		this.target = null;
	}
}
