/*
 * Base RecyclerView adapter that turns taps on whole rows into callbacks. Subclasses supply the
 * row layout, the holder and the binding. onCreateViewHolder inflates the layout and registers the
 * adapter itself as the click and long-click listener on each row. Taps are forwarded to the
 * ItemClickListener, if one is set, as the tapped View rather than a position.
 */
package com.galsavan.superrecord.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class ClickableRecyclerAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener{
    private Context mContext;
    private ItemClickListener mItemClickListener;

    public ClickableRecyclerAdapter(Context context) {
        this.mContext = context;
    }

    public Context getContext() {
        return this.mContext;
    }

    public abstract void bindItemData(RecyclerView.ViewHolder holder, int position);

    public abstract int getItemViewResource();

    public abstract RecyclerView.ViewHolder getViewHolder(View view);

    public final void onClick(View view) {
        if (this.mItemClickListener != null) {
            this.mItemClickListener.onItemClick(view);
        }
    }

    public boolean onLongClick(View view) {
        if (this.mItemClickListener != null) {
            this.mItemClickListener.onItemLongClick(view);
        }
        // Returning false leaves the long press unconsumed, so the row can still deliver a normal
        // click when released and both callbacks may fire for one press.
        return false;
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bindItemData(holder, position);
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int res = this.getItemViewResource();
        if (res <= 0) {
            return null;
        } else {
            View view = LayoutInflater.from(this.mContext).inflate(res, parent, false);
            // Listeners are attached once per inflated view, so recycled holders keep them without
            // being rebound.
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
            return this.getViewHolder(view);
        }
    }

    public void setItemClickListener(ClickableRecyclerAdapter.ItemClickListener callback) {
        this.mItemClickListener = callback;
    }

    public interface ItemClickListener {
        void onItemClick(View view);

        void onItemLongClick(View view);
    }
}
