/*
 * Lets a user preview a video and pick a trim range, a GIF range or a cover frame, then passes the
 * choice to a TrimVideoListener. setVideo must be called first: it reads the duration, points the
 * VideoView at the file, resets the range and cover positions, starts a ClipThread with the shared
 * handler, and opens either the cut page or the GIF page. The bottom strip holds one bar at a
 * time, either a RangeSeekBar or a cover SeekBar. Those bars, the play SeekBar and the refresh
 * loop all read and write mStartPosition. While the video plays, REFRESH_PROGRESS messages
 * reschedule themselves to update the time label and play bar at each whole second.
 */
package com.galsavan.superrecord.view;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.galsavan.superrecord.R;
import com.galsavan.superrecord.adapter.VideoEditAdapter;
import com.galsavan.superrecord.bean.VideoEditModel;
import com.galsavan.superrecord.callback.TrimVideoListener;
import com.galsavan.superrecord.data.MediaUtils;
import com.galsavan.superrecord.thread.ClipThread;
import com.galsavan.superrecord.util.RecordState;
import com.galsavan.superrecord.util.DisplayUtil;
import com.galsavan.superrecord.util.FileUtils;
import com.galsavan.superrecord.util.SpaceItemDecoration;
import com.jayfeng.lesscode.core.ToastLess;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * VideoCutView(视频再处理界面的主布局)
 */
public class VideoCutView extends FrameLayout implements View.OnClickListener {

    /**
     * Shortest range, in ms, that the cut action accepts. A video of this length or less opens on
     * the GIF page with the cut button hidden, so a 10 000 ms video cannot be cut.
     */
    public static final long MIN_CUT_TIME_FRAME = 10 * 1000L;

    /**
     * Minimum thumb spacing on the GIF page. Multiplied by MAX_COUNT_RANGE it is also the longest
     * GIF range allowed: 1000 × 10 = 10 000 ms.
     */
    public static final long MIN_GIF_TIME_FRAME = 1 * 1000L;

    /**
     * Also divides the strip width to size each thumbnail, and sets the number of frames
     * ClipThread is asked to extract.
     */
    private static final int MAX_COUNT_RANGE = 10;  //seekBar的区域内一共有多少张图片

    /**
     * Message id for the progress loop; message id 0 carries thumbnails instead.
     */
    private static final int REFRESH_PROGRESS = 2;

    /**
     * Receives the cut, GIF, cover, fullscreen and cancel results. The GIF and cancel paths call
     * it without a null check, so it must be set before those buttons are used.
     */
    private TrimVideoListener mOnTrimVideoListener;

    /**
     * Directory from FileUtils.getFrameOutputDir, handed to ClipThread for the extracted frames.
     */
    private String mFrameOutPutFileDirPath;

    /**
     * Filled from RecordState.filePath only when a GIF is requested.
     */
    private String filePath;

    private ClipThread mExtractFrameWorkThread;              //抽取帧的工作线程

    /**
     * Length in ms, taken from the metadata retriever in setVideo.
     */
    private long mMaxDuration;                  //视频时长

    /**
     * Cover time given to setVideo. The cover bar compares against it to decide whether save is
     * enabled.
     */
    private long mOriginCoverTime;

    /**
     * Cover time currently chosen, in ms; the save button sends this value.
     */
    private long mSelectCoverTime;

    /**
     * Same list object the adapter was built with; thumbnails reach it through adapter.addVideo.
     */
    private List<VideoEditModel> mFrames = new ArrayList<>();

    /**
     * Handles both thumbnail delivery and the playback refresh loop.
     */
    private final MessageHandler mMessageHandler = new MessageHandler(this);

    private VideoEditAdapter mFrameAdapter;

    private Context mContext;
    private RelativeLayout mVideoContainer;
    private VideoView mVideoView;
    private ImageView mBtnPlayBig;
    private ImageView mBtnPlaySmall;
    private ImageView mBtnFullScreen;
    private TextView mStartTimeView;
    private TextView mEndTimeView;
    private SeekBar mSeekBarPlay;
    private RecyclerView mFrameView;
    private LinearLayout mFrameSeekBarLayout;
    private LinearLayout mCreateContainer;
    private TextView mCreateTip;
    private TextView mBtnCreate;
    /**
     * 取消
     */
    private TextView mBtnCancel;

    /**
     * 保存
     */
    private TextView mBtnSave;

    /**
     * 裁剪按钮
     */
    private TextView mBtnCut;

    /**
     * 转gif
     */
    private TextView mBtnToGif;

    /**
     * 封面
     */
    private TextView mBtnCover;

    //剪辑区间选择的seekBar
    private RangeSeekBar mRangeSeekBar;

    //封面选择的seekBar
    private SeekBar mCoverSeekBar;

    //开始播放的位置
    private long mStartPosition = 0;

    //裁剪起始位置
    private long mCutStart = 0;
    //裁剪结束位置
    private long mCutEnd = 0;

    /**
     * Kept open after setVideo and released in onDetachedFromWindow.
     */
    private MediaMetadataRetriever mMetadataRetriever;

    //是否从列表进入
    private boolean isFromList = true;

    //是否正在拖动seekBar
    private boolean isSeeking = false;


    /**
     * Inflation from XML routes here with a default style of 0.
     */
    public VideoCutView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoCutView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Thumbnail item width is (screenWidth − 48dp) / 10; if dpToPx(48) is 144 px on a 1080 px
     * screen, each item is 936 / 10 = 93 px.
     */
    private void init(Context context) {
        this.mContext = context;
        LayoutInflater.from(context).inflate(R.layout.video_trimmer_view, this, true);

        mFrameSeekBarLayout = findViewById(R.id.id_seekBarLayout);

        mFrameView = findViewById(R.id.id_rv_id);
        mFrameView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
        // The 24dp spacing and item count given here match the 48dp subtracted for item width
        // below.
        mFrameView.addItemDecoration(new SpaceItemDecoration(DisplayUtil.dpToPx(24), MAX_COUNT_RANGE));
        mFrameAdapter = new VideoEditAdapter(mContext, R.layout.item_video_frame, (DisplayUtil.screenWidth - DisplayUtil.dpToPx(48)) / MAX_COUNT_RANGE, mFrames);
        mFrameView.setAdapter(mFrameAdapter);

        mVideoContainer = findViewById(R.id.layout_surface_view);
        mVideoView = findViewById(R.id.video_loader);
        mBtnPlayBig = findViewById(R.id.iv_play_center);
        mBtnPlaySmall = findViewById(R.id.icon_video_play);
        mBtnFullScreen = findViewById(R.id.iv_allscreen);
        mStartTimeView = findViewById(R.id.tv_playtime);
        mEndTimeView = findViewById(R.id.tv_alltime);
        mSeekBarPlay = findViewById(R.id.sb_play);

        mBtnSave = findViewById(R.id.tv_save);
        mBtnCancel = findViewById(R.id.tv_cancel);
        mBtnCut = findViewById(R.id.btn_cut);
        mBtnToGif = findViewById(R.id.btn_to_gif);
        mBtnCover = findViewById(R.id.btn_cover);
        mCreateContainer = findViewById(R.id.create_container);
        mCreateTip = findViewById(R.id.create_tip);
        mBtnCreate = findViewById(R.id.btn_create);

        // Runs last because it dereferences every view looked up above.
        setUpListeners();
    }

    /**
     * Static with a weak reference, so queued messages do not keep the view alive; any message
     * that arrives after the view is collected is dropped.
     */
    private static class MessageHandler extends Handler {
        private final WeakReference<VideoCutView> mView;

        MessageHandler(VideoCutView view) {
            mView = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            VideoCutView view = mView.get();
            if (view == null || view.mVideoView == null) {
                return;
            }
            switch (msg.what) {
                case REFRESH_PROGRESS:
                    // refreshNow updates the UI and returns the delay. queueNextRefresh only
                    // reposts while playing, so the loop stops on its own after a pause.
                    view.queueNextRefresh(view.refreshNow());
                    break;
                case 0:
                    //刷新缩略图
                    if (view.mFrameAdapter != null) {
                        // The payload of message 0 is cast to VideoEditModel, so senders must
                        // attach one.
                        VideoEditModel item = (VideoEditModel) msg.obj;
                        view.mFrameAdapter.addVideo(item);
                    }
                    break;
            }
        }
    }

    /***********************************************
     * 进行一系列的初始化
     ***********************************************/

    public int setVideo(final String filePath, final long currentPositon, boolean isFormList) {
        // Returns 0 on success, -1 if MediaPlayer cannot prepare the file, and -2 if the video is
        // shorter than one second.
        MediaPlayer mediaPlayer = null;
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(filePath);
            mediaPlayer.prepare();
            mMaxDuration = mediaPlayer.getDuration();
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        } finally {
            if (mediaPlayer != null) {
                // Released in finally whether or not prepare succeeded; only the duration was
                // wanted from it.
                mediaPlayer.release();
            }
        }

        mMetadataRetriever = new MediaMetadataRetriever();
        mMetadataRetriever.setDataSource(filePath);
        // Overwrites the player's duration with the metadata value. If the key is absent,
        // parseLong receives null and throws NumberFormatException.
        mMaxDuration = Long.parseLong(mMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));

        // Integer division: 999 ms gives 0 and returns -2, while 1000 ms gives 1 and continues.
        if (mMaxDuration / 1000 == 0) {
            return -2;
        }

        mVideoView.setVideoURI(Uri.parse(filePath));
        mVideoView.requestFocus();

        //初始的开始播放位置
        mCutStart = 0;
        // Reset so a second setVideo call starts from the full range, not the old one.
        mStartPosition = 0;
        //裁剪的结束位置
        mCutEnd = mMaxDuration;
        //初始的封面选择位置
        mSelectCoverTime = currentPositon;
        // Both cover fields start equal, so from the list, save stays disabled until the cover
        // thumb is moved elsewhere.
        mOriginCoverTime = currentPositon;
        isFromList = isFormList;
        // Static shared path; onGifClicked reads it back before requesting a GIF.
        RecordState.filePath = filePath;

        mFrameOutPutFileDirPath = FileUtils.getFrameOutputDir();
        // Extraction uses 70dp of margin, while the adapter's item width uses 48dp.
        int extractFrameWidth = (DisplayUtil.screenWidth - DisplayUtil.dpToPx(70)) / MAX_COUNT_RANGE;
        int extractFrameHeight = (int) getResources().getDimension(R.dimen.dp_56);
        // Asks for MAX_COUNT_RANGE frames spanning 0 to mMaxDuration, with mMessageHandler as the
        // channel back to the UI thread.
        mExtractFrameWorkThread = new ClipThread(extractFrameWidth, extractFrameHeight, mMessageHandler, filePath, mFrameOutPutFileDirPath, 0L, mMaxDuration, MAX_COUNT_RANGE);
        mExtractFrameWorkThread.start();

        //根据时间长短调整Icon
        adjustView();
        return 0;
    }


    /**
     * 设置保存按钮是否可用
     */
    public void showSave(boolean show) {
        // Colour, clickable and enabled always change together, so the button looks the way it
        // behaves.
        if (show) {
            mBtnSave.setTextColor(getResources().getColor(R.color.text_gray_black));
            mBtnSave.setClickable(true);
            mBtnSave.setEnabled(true);
        } else {
            mBtnSave.setTextColor(getResources().getColor(R.color.text_disable));
            mBtnSave.setClickable(false);
            mBtnSave.setEnabled(false);
        }
    }


    private void adjustView() {
        // The boundary is inclusive: exactly 10 000 ms goes to the GIF page.
        if (mMaxDuration <= MIN_CUT_TIME_FRAME) {
            mBtnCut.setVisibility(GONE);
            changeToGifPager();
        } else {
            mBtnCut.setVisibility(VISIBLE);
            changeToCutPager();
        }
        // Outside list mode save is enabled at once; in list mode it waits for a cover change.
        showSave(!isFromList);
    }

    /**
     * 剪辑
     */
    private void changeToCutPager() {
        addFrameSeekBar(0);
        mCreateContainer.setVisibility(VISIBLE);
        mCreateTip.setText(getResources().getString(R.string.cut_tip));
        // onBtnCreateClick matches this exact text, so both strings must change together.
        mBtnCreate.setText("剪 辑");
        mBtnCut.setSelected(true);
        mBtnToGif.setSelected(false);
        mBtnCover.setSelected(false);

    }

    /**
     * 封面选择
     */
    private void changeToCoverPager() {
        addFrameSeekBar(2);
        // The cover page has no create action, so its container is hidden.
        mCreateContainer.setVisibility(GONE);
        mBtnCut.setSelected(false);
        mBtnToGif.setSelected(false);
        mBtnCover.setSelected(true);
    }


    /**
     * 转为GIF
     */
    private void changeToGifPager() {
        addFrameSeekBar(1);
        mCreateContainer.setVisibility(VISIBLE);
        mCreateTip.setText("请选择10秒以内视频!");
        // Must stay identical to the "生成" check in onBtnCreateClick.
        mBtnCreate.setText("生成");
        mBtnCut.setSelected(false);
        mBtnToGif.setSelected(true);
        mBtnCover.setSelected(false);
    }


    /**
     * @param flag 0为剪切,1为GIF,2为封面设置
     */
    private void addFrameSeekBar(int flag) {
        // Both bars are built only on the first call, so their bounds come from the mMaxDuration
        // that was current at that time.
        if (mRangeSeekBar == null) {
            mRangeSeekBar = new RangeSeekBar(mContext, 0L, mMaxDuration);
            mRangeSeekBar.setSelectedMinValue(0L);
            mRangeSeekBar.setSelectedMaxValue(mMaxDuration);
            mRangeSeekBar.setMin_cut_time(MIN_CUT_TIME_FRAME);
            mRangeSeekBar.setNotifyWhileDragging(true);
            mRangeSeekBar.setOnRangeSeekBarChangeListener(mOnRangeSeekBarChangeListener);
        }

        if (mCoverSeekBar == null) {
            mCoverSeekBar = new SeekBar(mContext);
            // Progress is in ms, cast to int.
            mCoverSeekBar.setMax((int) mMaxDuration);
            mCoverSeekBar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtil.dpToPx(56)));
            // No progress track is drawn; only the thumb shows over the thumbnails.
            mCoverSeekBar.setProgressDrawable(null);
            mCoverSeekBar.setPadding(DisplayUtil.dpToPx(4), 0, DisplayUtil.dpToPx(4), 0);
            mCoverSeekBar.setThumb(getResources().getDrawable(R.drawable.cover_thumb));
            mCoverSeekBar.setOnSeekBarChangeListener(mCoverSeekBarListener);
        }

        // Cleared first so the container holds exactly one bar.
        mFrameSeekBarLayout.removeAllViews();
        switch (flag) {
            case 0:
                // The same RangeSeekBar serves both cut and GIF, so its minimum span is reset on
                // every switch.
                mRangeSeekBar.setMin_cut_time(MIN_CUT_TIME_FRAME);
                mFrameSeekBarLayout.addView(mRangeSeekBar);
                break;
            case 1:
                mRangeSeekBar.setMin_cut_time(MIN_GIF_TIME_FRAME);
                mFrameSeekBarLayout.addView(mRangeSeekBar);
                break;
            case 2:
                //封面选择
                mCoverSeekBar.setProgress((int) mSelectCoverTime);
                mFrameSeekBarLayout.addView(mCoverSeekBar);
                break;
        }

    }

    /**
     * @param mp the prepared player; the video view is resized to fit its container.
     */
    private void onVideoPrepared(MediaPlayer mp) {
        // Adjust the size of the video
        // so it fits in the container
        mp.setOnInfoListener((mediaPlayer, what, arg2) -> {
            // The background is cleared once the first frame renders. Returning true marks the
            // info as handled.
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                mVideoView.setBackgroundColor(Color.TRANSPARENT);
            }
            return true;
        });

        // Fits the video inside the container. For example, a 1080×600 container (ratio 1.8) and a
        // 1920×1080 video (ratio 1.78) take the else branch: height 600, width (int) 1066.67 =
        // 1066.
        ViewGroup.LayoutParams videoViewParams = mVideoView.getLayoutParams();
        float videoRatio = mp.getVideoWidth() / (float) mp.getVideoHeight();
        int width = mVideoContainer.getWidth(), height = mVideoContainer.getHeight();

        float screenRatio = width / (float) height;
        if (videoRatio > screenRatio) {
            videoViewParams.width = width;
            videoViewParams.height = (int) (((float) width / videoRatio));
        } else {
            videoViewParams.width = (int) (videoRatio * (float) height);
            videoViewParams.height = height;
        }
        mVideoView.setLayoutParams(videoViewParams);
        // Takes the view's current position, then initSeekBarPosition seeks there and pauses, so
        // the first frame shows without playing.
        mStartPosition = mVideoView.getCurrentPosition();
        initSeekBarPosition();
    }

    /**
     * Stops the refresh loop, rewinds to 0 and shows the play icon again.
     */
    private void onVideoCompleted() {
        mMessageHandler.removeMessages(REFRESH_PROGRESS);
        seekTo(0);
        setPlayPauseViewIcon(false);
    }

    private RangeSeekBar.OnRangeSeekBarChangeListener mOnRangeSeekBarChangeListener = new RangeSeekBar.OnRangeSeekBarChangeListener() {
        @Override
        public void onRangeSeekBarValuesChanged(RangeSeekBar bar, long minValue, long maxValue, int action, boolean isMin, RangeSeekBar.Thumb pressedThumb) {
            // The cut bounds update on every touch action, including down and up.
            mCutStart = minValue;
            mCutEnd = maxValue;
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    videoPause();
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:

                    break;
                case MotionEvent.ACTION_MOVE:
                    // Previews the edge being dragged: the start frame for the min thumb, the end
                    // frame for the max thumb.
                    mStartPosition = (pressedThumb == RangeSeekBar.Thumb.MIN) ? mCutStart : mCutEnd;
                    setPlayingStatus((int) mStartPosition);
                    mVideoView.seekTo((int) mStartPosition);

                    break;
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener mCoverSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // isSeeking is true only between start and stop tracking, so setProgress calls made in
            // code do not change the cover.
            if (isSeeking) {
                mSelectCoverTime = progress;
                seekTo(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            isSeeking = true;
            videoPause();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            isSeeking = false;
            // Outside list mode, save was already enabled by adjustView and is left as it is.
            if (!isFromList) {
                return;
            }
            // For example, an original of 3000 ms with the thumb released at 3000 disables save;
            // releasing it at 4200 enables save.
            if (mSelectCoverTime != mOriginCoverTime) {
                showSave(true);
            } else {
                showSave(false);
            }

        }
    };

    /**
     * This bar seeks only on release; progress changes during the drag are ignored.
     */
    private SeekBar.OnSeekBarChangeListener mPlaySeekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            isSeeking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            isSeeking = false;
            seekTo(seekBar.getProgress());
        }
    };

    private void onClickVideoPlayPause() {
        if (mVideoView.isPlaying()) {
            mVideoView.pause();
            mMessageHandler.removeMessages(REFRESH_PROGRESS);
        } else {
            mVideoView.start();
            // The first refresh runs right away, then aligns to the next whole second.
            queueNextRefresh(refreshNow());
        }

        setPlayPauseViewIcon(mVideoView.isPlaying());
    }

    /**
     * 视频裁剪
     */
    private void onCutClicked() {
        // The first check rejects ranges under 10 000 ms, such as 0 to 8000. The second rejects
        // the untouched full range, 0 to mMaxDuration.
        if (mCutEnd - mCutStart < MIN_CUT_TIME_FRAME) {
            ToastLess.$("视频时长不足10秒,无法进行剪辑！");
            return;
        }

        if (mCutEnd - mCutStart >= mMaxDuration) {
            ToastLess.$("您尚未选择剪辑区域！");
            return;
        }

        mVideoView.pause();
        if (mOnTrimVideoListener != null) {
            mOnTrimVideoListener.onCut(mCutStart, mCutEnd);
        }
    }

    /**
     * 视频裁剪转Gif
     */
    private void onGifClicked() {
        // RecordState.isEditing blocks a new GIF request while an edit is in progress.
        if (RecordState.isEditing) {
            ToastLess.$("正在编辑中");
            return;
        }
        mVideoView.pause();
        filePath = RecordState.filePath;
        if (filePath != null) {

            // Only the range is passed on; the listener is not null-checked here.
            mOnTrimVideoListener.onGif(mCutStart, mCutEnd);
        }


    }


    /**
     * 取消视频编辑
     */
    private void onCancelClicked() {
        mOnTrimVideoListener.onCancel();
    }

    /**
     * 裁剪按钮合成
     */
    private void onBtnCreateClick() {
        // The action is chosen by the button's current text, which changeToCutPager and
        // changeToGifPager set.
        String text = mBtnCreate.getText().toString();
        if (TextUtils.equals(text, "剪 辑")) {
            onCutClicked();
        } else if (TextUtils.equals(text, "生成")) {
            // The limit is 10 000 ms: a range of exactly 10 000 is allowed, and 10 001 is
            // rejected.
            if (mCutEnd - mCutStart > MIN_GIF_TIME_FRAME * MAX_COUNT_RANGE) {
                Toast.makeText(mContext, "请选择" + MAX_COUNT_RANGE + "秒以内视频转GIF", Toast.LENGTH_SHORT).show();
                return;
            }
            onGifClicked();
        }

    }

    private void setPlayingStatus(long position) {
        mStartTimeView.setText(MediaUtils.formatTime(position));
        mSeekBarPlay.setProgress((int) position);
    }

    /**
     * Returns the wait until the next whole second: at position 2300 it returns 700 ms. Without a
     * view it returns 500.
     */
    private long refreshNow() {
        if (mVideoView == null) {
            return 500;
        }

        mStartPosition = mVideoView.getCurrentPosition();
        setPlayingStatus(mStartPosition);

        return 1000 - (mStartPosition % 1000);
    }

    private void queueNextRefresh(long delay) {
        if (mVideoView != null && mVideoView.isPlaying()) {
            Message message = mMessageHandler.obtainMessage(REFRESH_PROGRESS);
            // Removing pending refreshes before sending keeps at most one in the queue. The
            // obtained message is not queued yet, so it survives the removal.
            mMessageHandler.removeMessages(REFRESH_PROGRESS);
            mMessageHandler.sendMessageDelayed(message, delay);
        }
    }


    /**
     * seekTo
     *
     * @param position
     */
    private void seekTo(long position) {
        // Keeps the shared position, time label, video and play bar in step.
        mStartPosition = position;
        mStartTimeView.setText(MediaUtils.formatTime(mStartPosition));

        mVideoView.seekTo((int) mStartPosition);
        mSeekBarPlay.setProgress((int) mStartPosition);
    }

    private void setPlayPauseViewIcon(boolean isPlaying) {
        // Both play buttons reflect the same state; the big one is hidden while playing.
        mBtnPlaySmall.setImageResource(isPlaying ? R.mipmap.ic_video_suspend : R.mipmap.ic_video_play);
        if (!isPlaying) {
            mBtnPlayBig.setVisibility(VISIBLE);
        } else {
            mBtnPlayBig.setVisibility(GONE);
        }
    }

    private void setUpListeners() {
        mBtnSave.setOnClickListener(this);

        mBtnCancel.setOnClickListener(this);
        mBtnCover.setOnClickListener(this);
        mBtnCut.setOnClickListener(this);
        mBtnToGif.setOnClickListener(this);

        //剪辑合成
        mBtnCreate.setOnClickListener(this);

        mBtnPlayBig.setOnClickListener(this);
        mBtnPlaySmall.setOnClickListener(this);
        mBtnFullScreen.setOnClickListener(this);

        //播放seekBar
        mSeekBarPlay.setOnSeekBarChangeListener(mPlaySeekBarListener);

        // The prepared listener can run again whenever a new URI is set, and each time it re-fits
        // the size and pauses at mStartPosition.
        mVideoView.setOnPreparedListener(this::onVideoPrepared);
        mVideoView.setOnCompletionListener(mediaPlayer -> onVideoCompleted());

    }

    @Override
    public void onClick(View v) {
        // Every clickable control registered in setUpListeners routes through this switch.
        switch (v.getId()) {
            case R.id.tv_save:
                if (mOnTrimVideoListener != null) {
                    mOnTrimVideoListener.onCoverSelected(mSelectCoverTime);
                }
                break;
            case R.id.tv_cancel:
                onCancelClicked();
                break;
            case R.id.btn_cover:
                changeToCoverPager();
                break;
            case R.id.btn_cut:
                changeToCutPager();
                break;
            case R.id.btn_to_gif:
                changeToGifPager();
                break;
            case R.id.btn_create:
                onBtnCreateClick();
                break;
            case R.id.iv_allscreen:
                if (mOnTrimVideoListener != null) {
                    // Sends the last stored position, the duration and the live playback position,
                    // in that order.
                    mOnTrimVideoListener.onFullscreen(mStartPosition, mMaxDuration, mVideoView.getCurrentPosition());
                }
                break;
            case R.id.icon_video_play:
            case R.id.iv_play_center:
                //播放事件
                onClickVideoPlayPause();
                break;
        }
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clears both message kinds so the handler stops touching the view once it is detached.
        mMessageHandler.removeMessages(REFRESH_PROGRESS);
        mMessageHandler.removeMessages(0);
        if (mMetadataRetriever != null) {
            try { mMetadataRetriever.release(); } catch (IOException e) { e.printStackTrace(); }
        }
    }


    /**
     * Called from outside. It acts only while playing, then seeks to the last refreshed position
     * so the paused frame matches the bar.
     */
    public void onPause() {
        if (mVideoView.isPlaying()) {
            mMessageHandler.removeMessages(REFRESH_PROGRESS);
            mVideoView.pause();
            seekTo(mStartPosition);
            setPlayPauseViewIcon(false);
        }
    }

    /**
     * Unlike onPause, this pauses without seeking, leaving the frame where the drag put it.
     */
    private void videoPause() {
        if (mVideoView != null && mVideoView.isPlaying()) {
            mMessageHandler.removeMessages(REFRESH_PROGRESS);
            mVideoView.pause();
            setPlayPauseViewIcon(mVideoView.isPlaying());
        }
    }

    /**
     * 初始化位置
     */
    private void initSeekBarPosition() {
        // Seeks before pausing so the shown frame is at mStartPosition. The bar's max is set from
        // the duration after that.
        seekTo(mStartPosition);
        mVideoView.pause();
        mSeekBarPlay.setMax((int) mMaxDuration);
        //显示时间
        mStartTimeView.setText(MediaUtils.formatTime(mStartPosition));
        mEndTimeView.setText(MediaUtils.formatTime(mMaxDuration));
    }


    /**
     * A null argument is stored as is; only some callers check for null before using it.
     */
    public void setOnTrimVideoListener(TrimVideoListener onTrimVideoListener) {
        mOnTrimVideoListener = onTrimVideoListener;
    }

}
