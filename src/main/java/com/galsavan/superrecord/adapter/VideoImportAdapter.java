/*
 * Shows saved recordings as a grid of square tiles, each with a cover image, the recording time
 * and a checkbox that mirrors the item's selection.
 */
package com.galsavan.superrecord.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.galsavan.superrecord.R;
import com.galsavan.superrecord.bean.SavedRecording;
import com.galsavan.superrecord.util.DisplayUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.io.File;
import java.util.List;

public class VideoImportAdapter extends BaseQuickAdapter<SavedRecording,BaseViewHolder> {

    private Context context;

    public VideoImportAdapter(Context context, List<SavedRecording> data) {
        super(R.layout.item_video_import, data);
        this.context = context;
    }

    /**
     * Replaces the base adapter's inflation so each tile is sized to a third of the screen width
     * on both sides. Integer division drops the remainder, so a width of 1080 gives 360 by 360,
     * and 1081 also gives 360.
     */
    protected View getItemView(int layoutResId, ViewGroup parent) {
        View view =mLayoutInflater.inflate(layoutResId,parent,false);
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // A view without layout params keeps its inflated size.
        if(layoutParams != null){
            layoutParams.width = DisplayUtil.screenWidth / 3;
            layoutParams.height = DisplayUtil.screenWidth / 3;
            view.setLayoutParams(layoutParams);
        }
        return view;
    }

    @Override
    protected void convert(BaseViewHolder helper, SavedRecording item) {
        // The saved thumbnail is used when its path is set and the file exists; otherwise Glide
        // takes the preview from the video file, and both are cropped to fill the tile.
        if(!TextUtils.isEmpty(item.getThumbImg())&& new File(item.getThumbImg()).exists()){
            Glide.with(context).load(item.getThumbImg())
                    .apply(RequestOptions.centerCropTransform())
                    .into((ImageView) helper.getView(R.id.iv_cover));
        }else{
            Glide.with(context).load(item.getFilePath())
                    .apply(RequestOptions.centerCropTransform())
                    .into((ImageView) helper.getView(R.id.iv_cover));
        }
        helper.setText(R.id.tv_title,item.getRecordTime());
        ((CheckBox) helper.getView(R.id.cb_check)).setChecked(item.isSelected());
    }

}
