/*
 * Binds saved recordings to video tiles, each showing a preview image and the recording time.
 */
package com.galsavan.superrecord.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.galsavan.superrecord.R;
import com.galsavan.superrecord.bean.SavedRecording;
import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.io.File;
import java.util.List;

public class AddVideoAdapter extends BaseQuickAdapter<SavedRecording, BaseViewHolder> {

    private Context context;
    public AddVideoAdapter(Context context,List<SavedRecording> data) {
        super(R.layout.item_add_video,data);
        this.context = context;
    }
    @Override
    protected void convert(BaseViewHolder helper, SavedRecording item) {
        // The saved thumbnail is used only when its path is non-empty and the file still exists;
        // otherwise Glide loads a preview from the video file itself.
        if (!TextUtils.isEmpty(item.getThumbImg()) && new File(item.getThumbImg()).exists()){
            Glide.with(context).load(item.getThumbImg()).into((ImageView) helper.getView(R.id.video_image));
        }else {
            Glide.with(context).load(item.getFilePath()).into((ImageView) helper.getView(R.id.video_image));
        }
        helper.setText(R.id.video_duration,item.getRecordTime());
    }
}
