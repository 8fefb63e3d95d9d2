/*
 * Shows saved recordings in an editable list with one row layout. Each row takes its texts and
 * check state from the recording. Its image comes from the saved thumbnail or else from the video
 * file. Which controls are visible and clickable depends on whether the item is a favorite.
 */
package com.galsavan.superrecord.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.ImageView;

import com.galsavan.superrecord.R;
import com.galsavan.superrecord.bean.SavedRecording;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.io.File;
import java.util.List;

public class EditVideoAdapter extends BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder> {

    private Activity activity;
    public EditVideoAdapter(Activity activity,int layoutResId, List<MultiItemEntity> data) {
        super(data);
        // Only item type 0 has a layout, and convert casts every entity to SavedRecording, so any
        // other entity class fails with a ClassCastException.
        addItemType(0, layoutResId);
        this.activity = activity;
    }

    @Override
    protected void convert(BaseViewHolder holder, MultiItemEntity entity) {
        SavedRecording item = (SavedRecording) entity;
        // Holders are recycled, so the child-click ids recorded by an earlier binding are cleared
        // before this item registers its own.
        holder.getChildClickViewIds().clear();
        // setGone(id, true) makes a view visible. A favorite therefore shows its checkbox, hides
        // the size and the button bar, and registers no child clicks. Other items get the reverse,
        // plus the edit, share, more and image click ids.
        if (item.isFavorite()) {
            holder.setGone(R.id.item_check, true);
            holder.setGone(R.id.item_size, false);
            holder.setGone(R.id.bottom_button_container,false);
        } else {
            holder.addOnClickListener(new int[]{R.id.item_video_edit})
                    .addOnClickListener(new int[]{R.id.item_video_share}).addOnClickListener(new int[]{R.id.item_video_more}).addOnClickListener(new int[]{R.id.item_video_img});
            holder.setGone(R.id.item_check, false);
            holder.setGone(R.id.item_size, true);
            holder.setGone(R.id.bottom_button_container,true);
        }
        holder.setText(R.id.item_recTime, item.getRecordTime());
        holder.setText(R.id.item_size, item.getFileSize());
        holder.setText(R.id.item_date, item.getSaveTime());
        holder.setText(R.id.item_title, item.getTitle());
        if (!TextUtils.isEmpty(item.getThumbImg()) && new File(item.getThumbImg()).exists()) {
            Glide.with(activity)
                    .load(new File(item.getThumbImg()))
                    .apply(RequestOptions.centerCropTransform())
                    .into((ImageView) holder.getView(R.id.item_video_img));
        } else {
            Glide.with(activity)
                    .load(new File(item.getFilePath()))
                    .apply(RequestOptions.centerCropTransform())
                    .into((ImageView) holder.getView(R.id.item_video_img));
        }
        holder.setChecked(R.id.item_check, item.isSelected());

    }
}
