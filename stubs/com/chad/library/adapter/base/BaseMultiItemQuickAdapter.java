// Stand-in for BaseRecyclerViewAdapterHelper's multi-type adapter
// (com.chad.library.adapter.base.BaseMultiItemQuickAdapter), written from the app's callers: each row's getItemType() picks the layout registered for it.
package com.chad.library.adapter.base;

import android.util.SparseIntArray;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.util.List;

public abstract class BaseMultiItemQuickAdapter<T extends MultiItemEntity, K extends BaseViewHolder> extends BaseQuickAdapter<T, K> {

    private final SparseIntArray layouts = new SparseIntArray();

    public BaseMultiItemQuickAdapter(List<T> data) {
        super(data);
    }

    /** Registers the layout for rows of this item type. */
    protected void addItemType(int type, int layoutResId) {
        layouts.put(type, layoutResId);
    }

    @Override
    protected int itemViewType(int position) {
        return getData().get(position).getItemType();
    }

    @Override
    protected int layoutIdForType(int viewType) {
        return layouts.get(viewType);
    }
}
