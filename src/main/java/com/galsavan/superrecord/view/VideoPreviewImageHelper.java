/*
 * Builds and queries the horizontal thumbnail strip for one video, as a single shared instance.
 * setVideoPath reads the duration, sizes the strip at 15dp per second of video, and fills
 * mThumbnails with a transparent placeholder at each end and the frames between. It hands that
 * list to the adapter set by setVideoPreviewAdapter, which must be set first. extractThumbnail
 * binds one item to an ImageView. The other methods convert between a touch point, a pixel
 * location along the frames and a time in milliseconds, using the same widths and frame times.
 */
package com.galsavan.superrecord.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.galsavan.superrecord.SuperRecordApplication;
import com.galsavan.superrecord.util.DisplayUtil;
import com.galsavan.superrecord.util.TimeUtils;
import com.galsavan.superrecord.view.thumbnail.ThumbnailModel;
import com.galsavan.superrecord.view.thumbnail.VideoPreviewAdapter;
import com.galsavan.superrecord.view.thumbnail.VideoPreviewCache;

import java.util.ArrayList;
import java.util.List;

public class VideoPreviewImageHelper {

    /**
     * Created at most once by get(), which checks again under the class lock so two threads cannot
     * each build one.
     */
    private static VideoPreviewImageHelper sInstance;
    private Context mContext;

    /**
     * 缩略图数据
     */
    private List<ThumbnailModel> mThumbnails;

    /**
     * 缩略图数据缓存
     */
    private VideoPreviewCache mVideoPreviewCache;

    /**
     * 缩略图的适配器
     */
    private VideoPreviewAdapter mVideoPreviewAdapter;

    /**
     * 每一帧缩略图的宽
     */
    private int mWidth;
    /**
     * 每一帧缩略图的高
     */
    private int mHeight;

    /**
     * 头尾占位帧的总宽度
     */
    private int mPlaceHolderWidth;

    /**
     * 时间总长
     */
    private long mDuration;

    /**
     * 显示每一帧缩略图的占位图
     */
    private Drawable mDefDrawable;

    /**
     * 透明的drawable
     */
    private Drawable mTransParentDrawable;

    /**
     * 1ms对应屏幕的像素
     */
    private float mPerMillsWidth;

    /**
     * 缩略图总长度
     */
    private int mTotalWidth;

    public static VideoPreviewImageHelper get() {
        if (sInstance == null) {
            synchronized (VideoPreviewImageHelper.class) {
                if (sInstance == null) {
                    sInstance = new VideoPreviewImageHelper();
                }
            }
        }
        return sInstance;
    }

    private VideoPreviewImageHelper() {
        mContext = SuperRecordApplication.getInstance();
        mThumbnails = new ArrayList<>();
        mVideoPreviewCache = new VideoPreviewCache(mContext, this);
        // Each end placeholder takes half of this width, so both ends together add exactly this
        // much beyond mTotalWidth.
        mPlaceHolderWidth = DisplayUtil.screenWidth - DisplayUtil.dpToPx(24f);
        mDefDrawable = new ColorDrawable(Color.parseColor("#313131"));
        mTransParentDrawable = new ColorDrawable(Color.TRANSPARENT);
        mWidth = DisplayUtil.dpToPx(64f);
        mHeight = DisplayUtil.dpToPx(44f);
    }

    /**
     * 获取最后一帧的缩略图宽度
     *
     * @param totalLength  总长度
     * @param currentIndex 当前计算的缩略图Index
     * @return 当前帧缩略图显示宽度
     */
    private int getItemWidth(float totalLength, int currentIndex) {
        // totalLength is the fractional frame count, so only the last frame can have less than one
        // unit left. For example, with 2.5 frames, index 2 leaves 0.5 and gets half of mWidth.
        float temp = totalLength - currentIndex;
        if (temp >= 1) {
            return mWidth;
        }
        return Math.round(mWidth * Math.abs(temp));
    }

    /**
     * 用来占位的头尾帧
     */
    private ThumbnailModel getPlaceholderThumbnail() {
        ThumbnailModel model = new ThumbnailModel();
        // Type 2 marks an end placeholder. extractThumbnail shows it transparent and never asks
        // the cache for a frame.
        model.setType(2);
        model.setWidth(Math.round(mPlaceHolderWidth / 2f));
        model.setHeight(mHeight);
        return model;
    }

    public void extractThumbnail(ThumbnailModel model, ImageView thumbIv) {
        if (model == null || thumbIv == null) {
            return;
        }

        if (model.getType() == 2) {
            // 留白的帧设置为透明的drawable
            thumbIv.setImageDrawable(mTransParentDrawable);
            return;
        }

        // The view is tagged with its model and shows the grey default before the cache is given
        // the view itself to load the frame at the model's millisecond position.
        thumbIv.setTag(model);
        thumbIv.setImageDrawable(mDefDrawable);
        mVideoPreviewCache.getThumbnailAt(model.getPath(), mWidth, mHeight, model.getPosition(), thumbIv);
    }

    public float getCurrentLocation(RecyclerView recyclerView, float x, float y) {
        if (recyclerView == null || mVideoPreviewAdapter == null) {
            return -1;
        }

        int count = mThumbnails.size();
        // Fewer than three items means only the two placeholders exist and there are no frames to
        // measure.
        if (count < 3) {
            return -1;
        }
        View view = recyclerView.findChildViewUnder(x, y);
        if (view == null) {
            return -1;
        }

        RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(view);
        if (viewHolder == null) {
            return -1;
        }

        int position = viewHolder.getAdapterPosition();
        // Locations start after the head placeholder. Touching it maps to the first frame's left
        // edge, and touching the tail maps to the last frame's right edge.
        if (position == 0) {
            return mPlaceHolderWidth / 2f;
        } else if (position == count - 1) {
            return mPlaceHolderWidth / 2f + mTotalWidth;
        }
        int totalLength = 0;
        for (int i = 1; i < position; i++) {
            ThumbnailModel model = mThumbnails.get(i);
            totalLength += model.getWidth();
        }
        // For example, at adapter position 3 with 64px frames, 20px into the view gives 128 + 20
        // plus the half placeholder.
        return mPlaceHolderWidth / 2f + totalLength + (x - view.getLeft());
    }

    public int getDefaultOffset() {
        return Math.round(mPlaceHolderWidth / 2f);
    }

    public long getDuration() {
        return mDuration;
    }

    public int getTotalWidth() {
        return mTotalWidth;
    }

    public long location2TimePosition(RecyclerView recyclerView, float x, float y) {
        if (recyclerView == null || mVideoPreviewAdapter == null) {
            return -1;
        }

        int count = mThumbnails.size();
        if (count < 3) {
            return -1;
        }
        View view = recyclerView.findChildViewUnder(x, y);
        if (view == null) {
            return -1;
        }

        RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(view);
        if (viewHolder == null) {
            return -1;
        }

        int position = viewHolder.getAdapterPosition();
        // The holder has no adapter position (-1) between a data set change and the next layout.
        if (position == RecyclerView.NO_POSITION) {
            return -1;
        }
        // Only the ends map straight to 0 and the full duration. Inside a frame, time is
        // interpolated between this frame's time and the next one's.
        if (position == 0) {
            return 0;
        } else if (position == count - 1) {
            return mDuration;
        }

        ThumbnailModel model = mThumbnails.get(position);
        // The last frame has no following frame, so the span runs to the end of the video.
        long diff = (position == count - 2 ? mDuration : mThumbnails.get(position + 1).getPosition()) -
                model.getPosition();
        // For example, a frame starting at 4000ms whose next frame starts at 8000ms, touched 32px
        // into its 64px, gives 4000 + 4000 × 32 / 64 = 6000ms.
        long time = Math.round(model.getPosition() + diff * Math.abs(x - view.getLeft()) / model.getWidth());
        return Math.min(time, mDuration);
    }

    /**
     * 设置视频预览帧的总宽度和数量
     */
    public void setVideoPath(String path) {
        // 更新总时长
        mDuration = TimeUtils.getDuration(path);
        // 算出需要显示几张缩略图，向上取整，保证能通过滑动看完整个视频
        float totalLength = mDuration / 1000f * DisplayUtil.dpToPx(15f) / mWidth;
        mTotalWidth = 0;
        mThumbnails.clear();
        // 初始化一个前留白帧
        mThumbnails.add(getPlaceholderThumbnail());
        // The loop runs ceil(totalLength) times. For example, 2.5 gives frames 0, 1 and 2 at times
        // 0, duration/2.5 and 2 × duration/2.5, with the last frame half width.
        for (int i = 0; i < totalLength; i++) {
            ThumbnailModel model = new ThumbnailModel();
            model.setPath(path);
            // 算的是当前帧图片显示的位置在视频的哪一毫秒
            model.setPosition((long) Math.min(i * mDuration / totalLength, mDuration));

            model.setWidth(getItemWidth(totalLength, i));
            model.setHeight(mHeight);
            mThumbnails.add(model);
            mTotalWidth += model.getWidth();
        }
        // 将1毫秒缩略图的长表示为浮点类型
        mPerMillsWidth = (float) mTotalWidth / (float) mDuration;
        // 初始化一个后留白帧
        mThumbnails.add(getPlaceholderThumbnail());

        // The adapter must already be set by setVideoPreviewAdapter, because it is dereferenced
        // here without a null check.
        mVideoPreviewAdapter.setThumbnails(mThumbnails);
        mVideoPreviewAdapter.notifyDataSetChanged();
    }

    public void setVideoPreviewAdapter(VideoPreviewAdapter adapter) {
        mVideoPreviewAdapter = adapter;
    }

    /**
     * This is linear in mPerMillsWidth from the last setVideoPath. For example, a 1000px strip for
     * 20000ms gives 0.05px per ms, so 6000ms maps to 300px, measured from the first frame and not
     * from the head placeholder.
     */
    public int timePosition2Location(long time) {
        return Math.round(time * mPerMillsWidth);
    }
}
