// Stand-in for BaseRecyclerViewAdapterHelper's MultiItemEntity
// (com.chad.library.adapter.base.entity.MultiItemEntity), written from the app's callers:
// a row that tells a multi-type adapter which layout it takes.
package com.chad.library.adapter.base.entity;

public interface MultiItemEntity {

    int getItemType();
}
