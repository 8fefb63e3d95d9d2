/*
 * Connects SelectMusicActivity's list and back-icon fields to the views with matching ids under a
 * root view, and clears them on unbind. A second unbind throws IllegalStateException.
 */
package com.galsavan.superrecord.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galsavan.superrecord.R;
import com.galsavan.superrecord.view.EmptyRecyclerView;

public class SelectMusicActivity_ViewBinding<T extends SelectMusicActivity> implements Unbinder {
    protected T target;

    @UiThread
    public SelectMusicActivity_ViewBinding(T target, View source) {
        this.target = target;

        // Each lookup is required and typed, so a missing view or one of the wrong class fails at
        // bind time instead of leaving a null field.
        target.mListView = Utils.findRequiredViewAsType(source, R.id.music_recycleView, "field 'mListView'", EmptyRecyclerView.class);
        target.leftImage = Utils.findRequiredViewAsType(source, R.id.left_image, "field 'leftImage'", ImageView.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");


        target.mListView = null;
        target.leftImage = null;

        this.target = null;
    }
}
