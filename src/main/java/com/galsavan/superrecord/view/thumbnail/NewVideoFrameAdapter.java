/*
 * Shows a list of VideoFrameModel images in a RecyclerView, one fixed-size ImageView per frame,
 * with each image loaded from its file path through Glide.
 */
package com.galsavan.superrecord.view.thumbnail;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.List;

public class NewVideoFrameAdapter extends RecyclerView.Adapter<NewVideoFrameAdapter.FrameViewHolder> {

    private int mItemWidth;
    private int mItemHeight;
    private Context mContext;
    /**
     * Held by reference, not copied, so the caller's additions show only after the caller notifies
     * this adapter.
     */
    private List<VideoFrameModel> mFrames;

    public NewVideoFrameAdapter(Context context, int itemWidth, int itemHeight, List<VideoFrameModel> frames) {
        mContext = context;
        mItemWidth = itemWidth;
        mItemHeight = itemHeight;
        mFrames = frames;
    }

    @Override
    public int getItemCount() {
        return mFrames != null ? mFrames.size() : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull FrameViewHolder holder, int position) {
        // Glide loads the file asynchronously and replaces any earlier request on a recycled view,
        // so a reused cell does not show a stale frame.
        VideoFrameModel model = mFrames.get(position);
        Glide.with(mContext)
                .load(model.path)
                .into(holder.mFrameView);
    }

    @NonNull
    @Override
    public FrameViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Item views are built in code at the width and height given to the constructor;
        // CENTER_CROP fills that box and crops any overflow.
        ImageView imageView = new ImageView(mContext);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(mItemWidth, mItemHeight);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setLayoutParams(layoutParams);
        return new FrameViewHolder(imageView);
    }

    class FrameViewHolder extends RecyclerView.ViewHolder {

        ImageView mFrameView;

        public FrameViewHolder(View itemView) {
            super(itemView);
            mFrameView = (ImageView) itemView;
        }
    }
}
