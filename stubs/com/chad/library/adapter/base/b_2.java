// Stand-in for BaseRecyclerViewAdapterHelper's view holder (com.chad.library.adapter.base.b_2),
// written from the app's callers: finds row views by id, sets text, visibility and checked state,
// and keeps the ids of the row's children whose taps count as child clicks.
package com.chad.library.adapter.base;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.Checkable;
import android.widget.TextView;

import java.util.HashSet;

public class b_2 extends RecyclerView.ViewHolder {

    private final SparseArray<View> views = new SparseArray<>();
    private final HashSet<Integer> childClickViewIds = new HashSet<>();

    public b_2(View view) {
        super(view);
    }

    /** The row's view with this id (looked up once, then cached). */
    public View a(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            view = itemView.findViewById(viewId);
            views.put(viewId, view);
        }
        return view;
    }

    /** Sets the text of the TextView with this id. */
    public b_2 a(int viewId, CharSequence value) {
        ((TextView) a(viewId)).setText(value);
        return this;
    }

    /** Shows the view with this id, or hides it without keeping its space. */
    public b_2 b(int viewId, boolean visible) {
        a(viewId).setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    /** Checks or unchecks the Checkable view with this id. */
    public b_2 c(int viewId, boolean checked) {
        ((Checkable) a(viewId)).setChecked(checked);
        return this;
    }

    /** Registers child views whose taps are reported as child clicks. */
    public b_2 a(int... viewIds) {
        for (int viewId : viewIds) {
            childClickViewIds.add(viewId);
        }
        return this;
    }

    /** The ids registered as child-click views. */
    public HashSet<Integer> c() {
        return childClickViewIds;
    }
}
