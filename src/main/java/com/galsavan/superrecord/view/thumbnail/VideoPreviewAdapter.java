/*
 * Adapter for a strip of video thumbnails. The ClickableRecyclerAdapter hooks here supply the
 * item_thumbnail layout and a holder that finds its ImageView. Each bind sizes that view from the
 * ThumbnailModel and hands it to the shared VideoPreviewImageHelper, which fills in the image.
 */
package com.galsavan.superrecord.view.thumbnail;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.galsavan.superrecord.R;
import com.galsavan.superrecord.adapter.ClickableRecyclerAdapter;
import com.galsavan.superrecord.view.VideoPreviewImageHelper;

import java.util.ArrayList;
import java.util.List;

public class VideoPreviewAdapter extends ClickableRecyclerAdapter {

    private VideoPreviewImageHelper mVPHelper;
    private List<ThumbnailModel> mThumbnails;

    public VideoPreviewAdapter(Context context) {
        super(context);
        mVPHelper = VideoPreviewImageHelper.get();
        mThumbnails = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return mThumbnails != null ? mThumbnails.size() : 0;
    }

    @Override
    public void bindItemData(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof VideoPreviewViewHolder) {
            ThumbnailModel thumbnailModel = mThumbnails.get(position);
            VideoPreviewViewHolder videoPreviewViewHolder = (VideoPreviewViewHolder) viewHolder;
            // The size is written straight into the existing layout params before extraction
            // starts, so each item takes its model's width and height even in a recycled view.
            videoPreviewViewHolder.thumbnailView.getLayoutParams().width = thumbnailModel.getWidth();
            videoPreviewViewHolder.thumbnailView.getLayoutParams().height = thumbnailModel.getHeight();
            mVPHelper.extractThumbnail(thumbnailModel, videoPreviewViewHolder.thumbnailView);
        }
    }

    @Override
    public RecyclerView.ViewHolder getViewHolder(View itemView) {
        return new VideoPreviewViewHolder(itemView);
    }

    @Override
    public int getItemViewResource() {
        return R.layout.item_thumbnail;
    }

    /**
     * A null list is ignored and keeps the current items. The models are copied into the adapter's
     * own list, so later changes to the caller's list are not seen, and the whole list is redrawn.
     */
    public void setThumbnails(List<ThumbnailModel> models) {
        if (models == null) {
            return;
        }
        mThumbnails.clear();
        mThumbnails.addAll(models);
        notifyDataSetChanged();
    }

    class VideoPreviewViewHolder extends RecyclerView.ViewHolder {

        ImageView thumbnailView;

        public VideoPreviewViewHolder(View itemView) {
            super(itemView);
            thumbnailView = itemView.findViewById(R.id.thumbnail_view);
        }
    }
}
