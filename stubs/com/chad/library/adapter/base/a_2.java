// Stand-in for BaseRecyclerViewAdapterHelper's multi-type adapter (com.chad.library.adapter.base.a_2),
// written from the app's callers: each row's getItemType() picks the layout registered for it.
package com.chad.library.adapter.base;

import android.util.SparseIntArray;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.util.List;

public abstract class a_2<T extends MultiItemEntity, K extends b_2> extends BaseQuickAdapter<T, K> {

    private final SparseIntArray layouts = new SparseIntArray();

    public a_2(List<T> data) {
        super(data);
    }

    /** Registers the layout for rows of this item type. */
    protected void a(int type, int layoutResId) {
        layouts.put(type, layoutResId);
    }

    @Override
    protected int itemViewType(int position) {
        return f().get(position).getItemType();
    }

    @Override
    protected int layoutIdForType(int viewType) {
        return layouts.get(viewType);
    }
}
