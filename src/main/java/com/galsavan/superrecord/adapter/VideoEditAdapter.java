/*
 * Shows VideoEditModel items as images loaded from local file paths, each forced to the column
 * width passed to the constructor.
 */
package com.galsavan.superrecord.adapter;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galsavan.superrecord.R;
import com.galsavan.superrecord.bean.VideoEditModel;
import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class VideoEditAdapter extends BaseQuickAdapter<VideoEditModel, BaseViewHolder> {

    private Context context;
    private int columnWidth;
    private List<VideoEditModel> videos;
    public VideoEditAdapter(Context context, int layoutResId, int imageViewDimen ,List<VideoEditModel> data) {
        super(layoutResId, data);
        this.context = context;
        this.columnWidth = imageViewDimen;
        this.videos = data;
    }

    public void addVideo(VideoEditModel video){
        // The adapter's data and this list are the same object, so appending here and notifying
        // the last index shows the new item; with three items, the new one is inserted at position
        // 3.
        videos.add(video);
        notifyItemInserted(videos.size() - 1);
    }

    @Override
    protected void convert(BaseViewHolder helper, VideoEditModel item) {
        ImageView img = (ImageView) helper.getView(R.id.id_image);
        // This cast requires the image's parent to be a LinearLayout, or it throws.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) img.getLayoutParams();
        layoutParams.width = columnWidth;
        img.setLayoutParams(layoutParams);
        Glide.with(context).load("file://" + item.path).into(img);
    }

}
