/*
 * Shows the device's local videos in a three-column grid, lets the user pick some by tapping, and
 * hands the picks to a caller. start() puts the caller's VideosCallback and the pick limit in
 * static fields, which onDestroy resets, so a second start() replaces the first caller.
 * initialize() sets up both lists, then after half a second asks VideoLoaderHelper to load videos
 * with this activity as the callback, and onVideosLoaded fills the grid. Each tap flips the tapped
 * item's selected flag and keeps selectedVideos, the bottom strip and the count label in step. The
 * add button passes a non-empty selectedVideos to the stored callback and closes the page.
 */
package com.galsavan.superrecord.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.chad.library.adapter.base.listener.SimpleClickListener;
import com.galsavan.superrecord.R;
import com.galsavan.superrecord.adapter.AddVideoAdapter;
import com.galsavan.superrecord.adapter.VideoImportAdapter;
import com.galsavan.superrecord.base.BaseActivity;
import com.galsavan.superrecord.bean.SavedRecording;
import com.galsavan.superrecord.importer.VideoLoaderHelper;
import com.galsavan.superrecord.importer.VideoLoaderHelper.VideosCallback;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.jayfeng.lesscode.core.ToastLess;

import java.util.ArrayList;
import java.util.List;

public class ImportVideoActivity extends BaseActivity implements VideosCallback {
    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;
    @BindView(R.id.iv_back)
    ImageView ivBack;
    @BindView(R.id.pb_progress)
    ProgressBar pbProgress;
    @BindView(R.id.add_bottom)
    LinearLayout bottomLayout;
    @BindView(R.id.video_num)
    TextView videoNum;
    @BindView(R.id.add_recycle)
    RecyclerView addVideoRecycle;
    @BindView(R.id.add_video)
    TextView addVideo;

    /**
     * Grid adapter; it starts with no data until onVideosLoaded supplies the list.
     */
    private VideoImportAdapter videoAdapter;

    private AddVideoAdapter selectedAdapter;
    /**
     * Picked videos in tap order, shown in the bottom strip and handed to the callback on submit.
     */
    ArrayList<SavedRecording> selectedVideos;
    // 最后选中项的索引
    private int lastSelectedIndex = -1;

    /** 最大可选数量。1 表示单选模式，>1 表示多选模式最多 N 个，0 表示不限制 */
    private static int maxSelectable = 0;

    /**
     * 启动导入页面，选择数量不限
     */
    public static void start(Activity activity, VideosCallback callback) {
        // The callback travels through a static field rather than the Intent; the page never calls
        // setResult, so request code 100 reaches the caller with RESULT_CANCELED.
        ImportVideoActivity.callback = callback;
        // Zero means the limit check in onItemClick never applies, so any number of videos can be
        // picked.
        ImportVideoActivity.maxSelectable = 0;
        activity.startActivityForResult(new Intent(activity, ImportVideoActivity.class), 100);
    }

    private static VideosCallback callback;

    @Override
    protected void onDestroy() {
        // Clearing both statics keeps a closed page from holding on to the caller, and keeps the
        // next start() from inheriting a limit.
        callback = null;
        maxSelectable = 0;
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();

    }


    @Override
    public Toolbar getToolbar() {
        return null;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_import_video;
    }

    @Override
    public void initialize() {

        selectedVideos = new ArrayList<>();
        // Three videos per row; setHasFixedSize tells the RecyclerView that adapter changes do not
        // alter its own size.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.setHasFixedSize(true);
        videoAdapter = new VideoImportAdapter(this, null);
        recyclerView.setAdapter(videoAdapter);

        // The bottom strip is given the same selectedVideos list, and onItemClick notifies it
        // after each change.
        selectedAdapter = new AddVideoAdapter(this, selectedVideos);
        addVideoRecycle.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        addVideoRecycle.setAdapter(selectedAdapter);
        // 监听条目点击
        recyclerView.addOnItemTouchListener(new SimpleClickListener() {
            @Override
            public void onItemChildLongClick(BaseQuickAdapter adapter, View view, int position) {
            }

            @Override
            public void onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
            }

            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
            }

            // Example with maxSelectable 1: item 2 is picked, then item 5 is tapped. The limit
            // check unselects item 2 and drops it from selectedVideos, then item 5 is selected and
            // added, leaving one pick. With a limit of 3 and three picks, tapping a fourth shows a
            // toast and nothing changes. Tapping an item that is already picked skips the check
            // and unselects it.
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // 单击进行多选操作
                SavedRecording video = (SavedRecording) adapter.getData().get(position);

                // 当前未选中且已达到上限时，处理上限逻辑
                if (!video.isSelected() && maxSelectable > 0 && selectedVideos.size() >= maxSelectable) {
                    if (maxSelectable > 1) {
                        ToastLess.$("最多只能选择" + maxSelectable + "个视频");
                        return;
                    }
                    // 单选模式：取消上一个已选项
                    if (lastSelectedIndex >= 0) {
                        SavedRecording lastVideo = (SavedRecording) adapter.getData().get(lastSelectedIndex);
                        lastVideo.setSelected(false);
                        selectedVideos.remove(lastVideo);
                        adapter.notifyItemChanged(lastSelectedIndex);
                    }
                }

                // 切换选择状态
                video.setSelected(!video.isSelected());
                adapter.notifyItemChanged(position);

                // 更新最后选中项的索引
                lastSelectedIndex = position;

                // 更新已选视频列表
                if (video.isSelected()) {
                    selectedVideos.add(video);
                } else {
                    selectedVideos.remove(video);
                }
                // 更新界面显示
                if (selectedVideos.isEmpty()) {
                    bottomLayout.setVisibility(View.GONE);
                    videoNum.setText("已添加0个视频");
                } else {
                    bottomLayout.setVisibility(View.VISIBLE);
                    videoNum.setText("已添加" + selectedVideos.size() + "个视频");
                }

                 // 每次数据变更后通知适配器
                 selectedAdapter.notifyDataSetChanged();
            }


        });
        // Loading starts 500 ms after setup; the progress bar stays visible until onVideosLoaded
        // hides it.
        new Handler().postDelayed(this::loadLocalVideos, 500);
    }


    @OnClick({R.id.add_video, R.id.iv_back})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.add_video:
                submitSelection();
                break;
            case R.id.iv_back:
                finish();
                break;
        }
    }

    /**
     * An empty pick list stops here with a toast and the page stays open; otherwise the callback,
     * when set, receives selectedVideos before the page closes.
     */
    private void submitSelection() {
        // 检查是否有选中的视频
        if (selectedVideos.isEmpty()) {
            ToastLess.$("请选择至少1个视频哦！");
            return;
        }
        
        if (callback != null) {
            // 通过回调返回选中的视频
            callback.onVideosLoaded(selectedVideos);
        }
        finish();
    }

    private void loadLocalVideos() {
        // This activity is both the context and the VideosCallback, so the loaded list comes back
        // through onVideosLoaded below.
        VideoLoaderHelper.loadVideos(this, this);
    }

    @Override
    public void onVideosLoaded(List<SavedRecording> videos) {
        pbProgress.setVisibility(View.GONE);


        videoAdapter.setNewData(videos);

        if (videos == null || videos.isEmpty()) {
            ToastLess.$("暂无本地视频！");
        }
        // Releases the loader once its list has been handed to the grid.
        VideoLoaderHelper.destroyVideoLoader(this);
    }

}
