/*
 * Shows the saved video recordings in a RecyclerView and handles playing, editing, sharing,
 * renaming, deleting and importing them. The `videos` list is the single source of rows: it is
 * handed to the adapter once in initData, then cleared and refilled in place by reloadVideos from
 * VideoRecordUtils.queryAll. An edit mode, entered by the title button or a long press, turns taps
 * into selection toggles and shows the bulk delete bar. Deletes run through postWork, and list
 * removals come back through postToMain. Integer messages 400 or 407 on the EventBus trigger a
 * reload, and this fragment posts 407 itself after each delete.
 */
package com.galsavan.superrecord.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.chad.library.adapter.base.listener.SimpleClickListener;
import com.galsavan.superrecord.R;
import com.galsavan.superrecord.activity.EditPreViewVideoActivity;
import com.galsavan.superrecord.activity.ImportVideoActivity;
import com.galsavan.superrecord.activity.VideoPlayActivity;
import com.galsavan.superrecord.adapter.EditVideoAdapter;
import com.galsavan.superrecord.base.BaseFragment;
import com.galsavan.superrecord.bean.SavedRecording;
import com.galsavan.superrecord.data.VideoRecordUtils;
import com.galsavan.superrecord.dialog.DeleteDubConfirmDialog;
import com.galsavan.superrecord.dialog.ListPopupWindow;
import com.galsavan.superrecord.dialog.ListPopupWindow.MenuBean;
import com.galsavan.superrecord.dialog.PermissionDialog;
import com.galsavan.superrecord.dialog.RenameDialog;
import com.galsavan.superrecord.importer.VideoLoaderHelper;
import com.galsavan.superrecord.util.DisplayUtil;
import com.galsavan.superrecord.util.EventBus;
import com.galsavan.superrecord.util.FileUtils;
import com.galsavan.superrecord.util.PermissionUtils;
import com.galsavan.superrecord.util.RecordState;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.jayfeng.lesscode.core.NetworkLess;
import com.jayfeng.lesscode.core.ToastLess;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.tbruyelle.rxpermissions2.RxPermissions;

import gdut.bsx.share2.Share2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rx.Subscription;

public class VideoFragment extends BaseFragment implements VideoLoaderHelper.VideosCallback {


    @BindView(R.id.tv_right)
    TextView tvRight;
    @BindView(R.id.rv_recView)
    RecyclerView rvRecView;
    @BindView(R.id.bt_delete)
    TextView btDelete;
    @BindView(R.id.ll_delete)
    LinearLayout llDelete;
    @BindView(R.id.video_advertising)
    ViewGroup videoAdvertising;
    @BindView(R.id.sv_root)
    SmartRefreshLayout svRoot;
    Unbinder unbinder;
    @BindView(R.id.import_linear)
    LinearLayout importVideo;


    /**
     * Because the adapter is given this same instance, the list must be mutated in place and
     * followed by a notify call, never reassigned.
     */
    private List<MultiItemEntity> videos = new ArrayList<>();
    private EditVideoAdapter videoAdapter;
    private RxPermissions rxPermissions;
    /**
     * While true, row taps toggle selection, and both child clicks and long presses are ignored.
     */
    private boolean editMode = false;
    private FragmentActivity activity;
    /**
     * Set to true only when every recording is selected and to false only when none is; a partial
     * selection leaves the previous value.
     */
    private boolean allSelected = false;
    private Subscription subscription;
    private ArrayList<MenuBean> menuItems;
    private ListPopupWindow popupWindow;
    /**
     * Captured on each child click and read later by the popup menu actions, so rename and single
     * delete act on the row whose "more" button was pressed.
     */
    private SavedRecording selectedVideo;
    private int selectedPosition;
    /**
     * Attached as an item touch listener in initData, so it sees both row taps and taps on child
     * views inside a row.
     */
    SimpleClickListener itemClickListener = new SimpleClickListener() {
        @Override
        public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
            handleItemClick(view, position);
        }

        @Override
        public void onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
            if (editMode) {
                return;
            }
            // enterEditMode reads this index to pre-select the long-pressed row.
            RecordState.selectedIndex = position;
            enterEditMode();
        }

        @Override
        public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
            if (editMode) {
                return;
            }
            selectedPosition = position;
            // The cast assumes every row that can be clicked is a SavedRecording.
            selectedVideo = (SavedRecording) videos.get(position);
            // Checked before any child action, so play, edit, share and menu all stop with a toast
            // when the file on disk is gone.
            if (!new File(selectedVideo.getFilePath()).exists()){
                ToastLess.$("视频源文件已被删除");
                return;
            }
            switch (view.getId()) {
                case R.id.item_video_img:
                    handleItemClick(view, position);
                    break;
                case R.id.item_video_edit:
                    if(!NetworkLess.$online()){
                        ToastLess.$("网络异常，请检查网络状态");
                    }
                    Intent intent = new Intent(activity, EditPreViewVideoActivity.class);
                    intent.putExtra("path", selectedVideo.getFilePath());
                    intent.putExtra("model", selectedVideo);
                    // Request code 123 is matched in onActivityResult, which reloads the list when
                    // the result is RESULT_OK.
                    startActivityForResult(intent, 123);
                    break;
                case R.id.item_video_share:
                    if(!NetworkLess.$online()){
                        ToastLess.$("网络异常，请检查网络状态");
                    }
                    // Sharing goes ahead only when getDuration() is at most 300000; a longer
                    // recording does nothing on this button.
                    if (selectedVideo.getDuration() <= 300000) {
                        new Share2.Builder(getActivity())
                                .setContentType("video/*").setShareFileUri(FileUtils.getFileUri(getActivity(), selectedVideo.getFilePath()))
                                .setTitle("Share Video").build().shareBySystem();
                    }
                    break;
                case R.id.item_video_more:
                    // The popup is built once, lazily, and reused. A second tap on "more" while it
                    // is open closes it.
                    if (popupWindow == null) {
                        popupWindow = new ListPopupWindow(activity, menuItems, index -> onMenuSelected(index));
                    }
                    if (popupWindow.isShowing()) {
                        popupWindow.dismiss();
                    } else {
                        popupWindow.showAt(view);
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onItemChildLongClick(BaseQuickAdapter adapter, View view, int position) {
        }

        // The index maps into menuItems in the order initData adds them: 0 is rename and 1 is
        // delete.
        private void onMenuSelected(int index) {
            onMenuItemClick(menuItems.get(index));
        }
    };
    /**
     * Any earlier "rename" dialog fragment is removed in the same transaction before the new one
     * is shown, so only one is attached at a time.
     */
    private void showRenameDialog(int position) {
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("rename");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        RenameDialog renameDialog = RenameDialog.newInstance(((SavedRecording) videos.get(position)).getTitle());
        renameDialog.setListener(new RenameDialog.OnRenameListener() {
            @Override
            public void onConfirm(String title) {
                SavedRecording model = (SavedRecording) videos.get(position);
                // An unchanged title is rejected here, before any rename is attempted.
                if (TextUtils.equals(title, model.getTitle())) {
                    ToastLess.$("名称与原文件名相同");
                    return;
                }
                // The model and its row are updated only if renameRecord reports success. On
                // failure the old title stays and nothing is shown.
                if (VideoRecordUtils.renameRecord(activity, model, title)) {
                    ToastLess.$("保存成功");
                    model.setTitle(title);
                    videoAdapter.notifyItemChanged(position);
                }
            }

            @Override
            public void onCancel() {

            }
        });
        renameDialog.show(ft, "rename");
    }

    //处理单击事件
    private void handleItemClick(View v, int position) {
        // In edit mode the checkbox inside the tapped row view is flipped, and its state is copied
        // into the model. Non-recording rows are skipped, and the scan stops as soon as both flags
        // are false. For example, with rows [selected, unselected, selected], the second row
        // already clears both flags, so the loop breaks and allSelected keeps its old value.
        if (editMode) {
            SavedRecording model = (SavedRecording) videos.get(position);
            CheckBox cbSelect = v.findViewById(R.id.item_check);
            cbSelect.setChecked(!cbSelect.isChecked());
            model.setSelected(cbSelect.isChecked());
            boolean selectedAll = true, selectedNone = true;
            for (MultiItemEntity vi : videos) {
                if (!(vi instanceof SavedRecording)) {
                    continue;
                }
                if (!selectedAll && !selectedNone) {
                    break;
                }
                SavedRecording vm = (SavedRecording) vi;
                if (vm.isSelected()) {
                    selectedNone = false;
                } else {
                    selectedAll = false;
                }
            }
            if (selectedAll) {
                allSelected = true;
            } else if (selectedNone) {
                allSelected = false;
            }
            return;
        }
        SavedRecording model = (SavedRecording) videos.get(position);
        String video = model.getFilePath();
        if (!new File(video).exists()) {
            ToastLess.$("视频源文件已被删除");
            return;
        }
        VideoPlayActivity.start(getActivity(), model);
    }
    private void onMenuItemClick(MenuBean item) {
        // Items are told apart by icon resource id, so each MenuBean must carry a distinct icon.
        switch (item.getIcon()) {
            case R.mipmap.ic_rename:
                showRenameDialog(selectedPosition);
                break;
            case R.mipmap.ic_delete:
                DeleteDubConfirmDialog dialog = new DeleteDubConfirmDialog(getActivity());
                dialog.setTitleText("删除");
                dialog.setContentText("您确定需要删除这1个视频文件？");
                // This delete path removes only the row at selectedPosition, not the edit-mode
                // selection.
                dialog.setRightButton("删除", v -> confirmDelete(dialog, v));
                dialog.setLeftButton("取消", v -> dismissDialog(dialog, v));
                dialog.show();
                break;
            default:
                break;
        }
    }
    private static void dismissDialog(DeleteDubConfirmDialog dialog, View v) {
        dialog.dismiss();
    }
    /**
     * Bound to the main looper so reloadVideos can delay the adapter refresh onto the UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    private static void onStoragePermissionDenied(PermissionDialog dialog, View v) {
        dialog.dismiss();
        ToastLess.$("存储权限已禁止，暂时无法导入视频！");
    }

    /**
     * When the permission is denied, the dialog stays open after the toast, so the user can ask
     * again.
     */
    private void onStoragePermissionResult(PermissionDialog dialog, Boolean granted) throws Exception {
        if (granted) {
            dialog.dismiss();
            ImportVideoActivity.start(activity, this);
        } else {
            ToastLess.$("存储权限已禁止，暂时无法导入视频！");
        }
    }
    private void onRefreshEvent(Integer msg) {
        // A reload also runs after this fragment's own deletes, because onDeleteFinished posts
        // 407.
        if (msg == 400 || msg == 407) {
            reloadVideos();
        }
    }
    private void onDeleteFinished(boolean single) {
        dismissProgress();
        ToastLess.$("视频文件删除成功！");
        // A single delete keeps edit mode as it is and only redraws. A bulk delete leaves edit
        // mode, which also redraws and clears the selection state.
        if (single) {
            videoAdapter.notifyDataSetChanged();
        } else {
            exitEditMode();
        }
        EventBus.getInstance().post(407);
    }
    /**
     * The parameter order here (force, single) is the reverse of deleteVideos (single, force). For
     * example, (true, false) means force and the bulk path.
     */
    private void deleteVideosAsync(boolean force, boolean single) {
        showProgress("正在删除");
        postWork(() -> deleteVideos(single, force));
    }

    private void showDeleteConfirm(int count) {
        DeleteDubConfirmDialog dialog = new DeleteDubConfirmDialog(getActivity());
        dialog.setTitleText("删除");
        // The count comes from the bt_delete handler and is shown in the confirmation text.
        dialog.setContentText("确定删除这" + count + "个视频文件？");
        dialog.setRightButton("删除", v -> confirmDeleteAll(dialog, v));
        dialog.setLeftButton("取消", v -> cancelDelete(dialog, v));
        dialog.show();
    }

    private void confirmDelete(DeleteDubConfirmDialog dialog, View v) {
        // Arguments are (force, single): force is true, and this takes the single-row path.
        deleteVideosAsync(true, true);
        dialog.dismiss();
    }
    private void requestStoragePermission(PermissionDialog dialog, View v) {
        // The dialog is dismissed only from onStoragePermissionResult, and only when access is
        // granted.
        rxPermissions.request(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .subscribe(granted -> onStoragePermissionResult(dialog, granted));
    }
    /**
     * Runs off the main thread. The rows are removed from the list on the main thread, through
     * postToMain, ahead of the UI work that tells the adapter.
     */
    private void deleteVideos(boolean single, boolean force) {
        if (single) {
            // selectedPosition is read when the worker runs, not when the dialog was confirmed.
            SavedRecording model = (SavedRecording) videos.get(selectedPosition);
            VideoRecordUtils.deleteRecord(activity.getContentResolver(), model, force);
            postToMain(() -> videos.remove(model));
        } else {
            // The list is only read here. Each selected model is deleted from storage, and its
            // removal is queued by object, not by index, so the queued removals stay correct even
            // though indexes shift.
            for (int i = videos.size() - 1; i >= 0; i--) {
                if (!(videos.get(i) instanceof SavedRecording)) {
                    continue;
                }
                SavedRecording model = (SavedRecording) videos.get(i);
                if (!model.isSelected()) {
                    continue;
                }
                VideoRecordUtils.deleteRecord(activity.getContentResolver(), model, force);
                postToMain(() -> videos.remove(model));
            }
        }
        postToMain(() -> onDeleteFinished(single));
    }
    private static void cancelDelete(DeleteDubConfirmDialog dialog, View v) {
        dialog.dismiss();
    }
    private void confirmDeleteAll(DeleteDubConfirmDialog dialog, View v) {
        // Arguments are (force, single): force is true, and this takes the bulk path over every
        // selected row.
        deleteVideosAsync(true, false);
        dialog.dismiss();
    }

    /**
     * Re-querying is synchronous, but the notify is deferred. RecyclerView rejects adapter changes
     * while it is computing a layout, so the refresh waits 200 ms in that case and otherwise runs
     * on the next loop pass.
     */
    private void reloadVideos() {
        videos.clear();
        videos.addAll(VideoRecordUtils.queryAll());
        handler.postDelayed(() -> refreshVideos(), rvRecView.isComputingLayout() ? 200 : 0);
    }

    private void showPermissionDialog() {
        PermissionDialog dialog = new PermissionDialog(getActivity());
        dialog.setTitleText("超级录屏大师需要的权限");
        dialog.setContentText("录屏需要的存储权限");
        dialog.setVoiceHidden(true);
        dialog.setRecordHidden(true);
        dialog.setCameraHidden(true);
        dialog.setStrongClickListener(v -> requestStoragePermission(dialog, v));
        dialog.setCloseClickListener(v -> onStoragePermissionDenied(dialog, v));
        dialog.show();
    }
    private void refreshVideos() {
        // A refresh leaves edit mode and resets RecordState.selectedIndex, so any reload also
        // cancels a selection in progress.
        exitEditMode();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_video;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        activity = getActivity();
        rxPermissions = new RxPermissions(getActivity());
        videoAdapter = new EditVideoAdapter(activity, R.layout.item_video_rec, videos);
        rvRecView.setLayoutManager(new LinearLayoutManager(activity));
        rvRecView.setAdapter(videoAdapter);
        rvRecView.addOnItemTouchListener(itemClickListener);
        // Shown by the adapter whenever `videos` holds no rows.
        videoAdapter.setEmptyView(R.layout.empty_video, rvRecView);
        reloadVideos();
        subscription = EventBus.getInstance()
                .toObservable(Integer.class)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .unsubscribeOn(rx.schedulers.Schedulers.io())
                .subscribe(msg -> onRefreshEvent(msg));
        menuItems = new ArrayList<>();
        menuItems.add(new MenuBean(R.mipmap.ic_rename, "重命名"));
        menuItems.add(new MenuBean(R.mipmap.ic_delete, "删除"));
    }


    @Override
    @SuppressLint("DefaultLocale")
    public void onVideosLoaded(List<SavedRecording> list) {
        String msg = "未导入新视频！";
        if (list != null && !list.isEmpty()) {
            for (SavedRecording model : list) {
                model.setSelected(false);
                VideoRecordUtils.saveRecord(model);
            }
            reloadVideos();
            msg = String.format("已成功导入%1$d个视频文件！", list.size());
        }
        ToastLess.$(msg);
    }

    //进入编辑状态
    public void enterEditMode() {
        editMode = true;
        tvRight.setText("取消");
        Drawable cancelIcon = activity.getResources().getDrawable(R.mipmap.ic_admin_cancel);
        tvRight.setCompoundDrawablesWithIntrinsicBounds(cancelIcon, null, null, null);
        tvRight.setCompoundDrawablePadding(DisplayUtil.dpToPx(6.0F));
        llDelete.setVisibility(View.VISIBLE);
        allSelected = false;
        if (videos != null && videos.size() > 0) {
            for (MultiItemEntity v : videos) {
                if (v instanceof SavedRecording) {
                    SavedRecording vm = (SavedRecording) v;
                    vm.setFavorite(true);
                    vm.setSelected(false);
                }
            }
        }
        if (RecordState.selectedIndex != -1) {
            ((SavedRecording) videos.get(RecordState.selectedIndex)).setSelected(true);
        }
        videoAdapter.notifyDataSetChanged();
    }

    //退出编辑状态
    public void exitEditMode() {
        editMode = false;
        tvRight.setText("编辑");
        Drawable adminIcon = activity.getResources().getDrawable(R.mipmap.ic_video_admin);
        tvRight.setCompoundDrawablesWithIntrinsicBounds(adminIcon, null, null, null);
        tvRight.setCompoundDrawablePadding(DisplayUtil.dpToPx(6.0F));
        llDelete.setVisibility(View.GONE);
        if (videos != null && videos.size() > 0) {
            for (MultiItemEntity v : videos) {
                if (v instanceof SavedRecording) {
                    ((SavedRecording) v).setFavorite(false);
                }
            }
        }
        allSelected = false;
        videoAdapter.notifyDataSetChanged();
        RecordState.selectedIndex = -1;
    }

    //处理返回键点击
    public boolean handleBackPress() {
        if (editMode) {
            exitEditMode();
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 123 && resultCode == Activity.RESULT_OK) {
            reloadVideos();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        // Released in onDestroy rather than onDestroyView, so the reload events stay subscribed
        // while only the view is torn down.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (unbinder != null) {
            unbinder.unbind();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @OnClick({R.id.bt_delete, R.id.import_linear, R.id.tv_right})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.tv_right:
                if (!editMode) {
                    // Edit mode is refused when there is nothing to select.
                    if (videos == null || videos.isEmpty()) {
                        ToastLess.$("您还没有本地视频，请先录制或导入视频！");
                        return;
                    }
                    enterEditMode();
                } else {
                    exitEditMode();
                }
                break;
            case R.id.bt_delete:
                // Only SavedRecording rows marked selected are counted, and a count of zero only
                // shows a toast.
                int selected = 0;
                for (MultiItemEntity vi : videos) {
                    if (vi instanceof SavedRecording) {
                        SavedRecording vm = (SavedRecording) vi;
                        if (vm.isSelected()) {
                            selected++;
                        }
                    }
                }
                if (selected > 0) {
                    showDeleteConfirm(selected);
                } else {
                    ToastLess.$("您还未选中任何视频！");
                }
                break;
            case R.id.import_linear:
                // Without storage permission, the import starts from the permission dialog's grant
                // callback instead of here.
                if (!PermissionUtils.hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showPermissionDialog();
                } else {
                    ImportVideoActivity.start(activity, this);
                }
                break;
        }
    }

    @Override
    public void setUserVisibleHint(boolean userVisibleHint) {
        // Edit mode is dropped whenever the fragment stops being the visible page, so a hidden
        // page never keeps a pending selection.
        if (!userVisibleHint && editMode) {
            exitEditMode();
        }
        super.setUserVisibleHint(userVisibleHint);
    }
}
