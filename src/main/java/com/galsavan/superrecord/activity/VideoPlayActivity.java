/*
 * Plays one recording handed over through start(): initialize reads it back from the Intent, shows
 * its title and gives its file path to IjkVideoView. IjkVideoView begins playback once the player
 * is prepared. When the screen stops, playback pauses; when it is destroyed, the player is freed.
 */
package com.galsavan.superrecord.activity;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.galsavan.superrecord.R;
import com.galsavan.superrecord.base.BaseActivity;
import com.galsavan.superrecord.bean.SavedRecording;
import com.galsavan.superrecord.media.IjkVideoView;

/**
 * Plays one saved recording with its title above it; back closes the screen.
 */
public class VideoPlayActivity extends BaseActivity {
    @BindView(R.id.iv_back)
    ImageView ivBack;
    @BindView(R.id.top)
    RelativeLayout top;
    @BindView(R.id.ivv_video)
    IjkVideoView videoView;
    @BindView(R.id.iv_title)
    TextView ivTitle;

    /**
     * The recording travels as the Parcelable extra "model", read back in initialize.
     */
    public static void start(Context context, SavedRecording model) {
        Intent starter = new Intent(context, VideoPlayActivity.class);
        starter.putExtra("model", model);
        context.startActivity(starter);
    }

    @Override
    public Toolbar getToolbar() {
        // No Toolbar is supplied. The layout's own top bar holds the back button and the title.
        return null;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_video_play;
    }

    @Override
    public void initialize() {
        SavedRecording model = getIntent().getParcelableExtra("model");
        ivTitle.setText(model.getTitle());
        ivBack.setOnClickListener(this::onBackClick);
        videoView.setVideoPath(model.getFilePath());
        // Called straight after setVideoPath, while the player is still preparing. IjkVideoView
        // remembers the request and starts playback from its prepared callback.
        videoView.start();
    }

    private void onBackClick(View view) {
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pausing keeps the player and its position. Only onDestroy frees it, and nothing here
        // restarts playback when the screen returns.
        videoView.pause();
    }

    @Override
    protected void onDestroy() {
        // Released before super, because BaseActivity's onDestroy clears the bound views.
        videoView.release(true);
        super.onDestroy();
    }
}
