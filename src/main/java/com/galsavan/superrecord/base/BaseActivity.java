/*
 * Base for screens that supply a layout id and an initialize step. onCreate first lets the toolbar
 * base build its frame, then places the child layout inside it, binds views with ButterKnife and
 * calls initialize. onDestroy undoes the binding, the activity-stack entry and pending main-thread
 * posts. It also offers a non-cancelable progress dialog, two storage-warning dialogs built on
 * first use, and a helper that opens the most recently saved recording.
 */
package com.galsavan.superrecord.base;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.galsavan.superrecord.R;
import com.galsavan.superrecord.dialog.BaseMaterialDialog;
import com.galsavan.superrecord.util.ActivityStack;
import com.galsavan.superrecord.util.EventBus;
import com.galsavan.superrecord.util.RecordState;
import com.galsavan.superrecord.util.TimeUtils;

import java.io.File;

public abstract class BaseActivity extends BaseToolBarActivity {

    private Unbinder unbinder;

    public Handler mainHandler;

    private SweetAlertDialog progressDialog;
    private BaseMaterialDialog storageDialog;
    private BaseMaterialDialog storageTipDialog;

    /**
     * 当前屏幕是否显示
     */
    private boolean resumed = false;

    public abstract int getLayoutId();

    public abstract void initialize();

    /**
     * Runs before the child layout is set, for work that must precede setContentView.
     */
    protected void onPreInit() {}

    /**
     * The order matters: super.onCreate sets the base layout that holds the container,
     * setContentView then inflates the child layout into it, and only after that can ButterKnife
     * find the child's views for initialize to use.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.addActivity(this);
        onPreInit();
        setContentView(getLayoutId());
        unbinder = ButterKnife.bind(this);
        initialize();
    }

    @Override
    protected void onDestroy() {
        // Teardown runs roughly in reverse of onCreate: view bindings, any loading dialog, the
        // stack entry, then every runnable still queued on mainHandler.
        unbinder.unbind();
        dismissLoading();
        ActivityStack.removeActivity(this);
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }


    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        resumed = true;
        super.onResume();
    }

   /**
    * Creates the main-thread handler on first use; a negative delay is treated as 0, and anything
    * still pending is dropped in onDestroy.
    */
   public void postToMainDelayed(@NonNull Runnable run, long delay) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.postDelayed(run, delay < 0 ? 0 : delay);
    }


    /**
     * 显示加载页面
     */
    public void showLoading(String title){
        // Each call builds a new dialog that the back key cannot dismiss; the other loading
        // methods act only on the latest one.
        progressDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        progressDialog.getProgressHelper().setBarColor(Color.parseColor("#FF2062D3"));
        progressDialog.setTitleText(title);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * 更改加载页面的字样
     */
    public void updateLoadingTitle(String title){
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.setTitleText(title);
        }
    }

    /**
     * 隐藏加载页面
     */
    public void dismissLoading(){
        // Does nothing when no dialog was created or it is already hidden, so it can be called
        // more than once.
        if(progressDialog!=null && isLoadingShowing()){
            progressDialog.dismiss();
        }
    }

    /**
     * 验证加载页面是否显示
     */
    public boolean isLoadingShowing(){
        return progressDialog.isShowing();
    }

    /**
     * 展示存储空间不足时的dialog
     */
    public void showStorageLackDialog(){
        // Built once and reused; both buttons only dismiss it, and the isShowing check keeps
        // repeated calls from showing it twice.
        if (storageDialog == null) {
            storageDialog = new BaseMaterialDialog(this);
            storageDialog.setTitleText(R.string.storage_lack);
            storageDialog.setContent(R.string.not_enough_storage);
            storageDialog.setLeftButton(R.string.cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    storageDialog.dismiss();
                }
            });
            storageDialog.setRightButton(R.string.sure, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    storageDialog.dismiss();
                }
            });
        }
        if (!storageDialog.isShowing()) {
            storageDialog.show();
        }
    }

    /**
     * 展示存储空间不足时的保存提示dialog
     */
    public void showStorageTipDialog(){
        if (storageTipDialog == null) {
            storageTipDialog = new BaseMaterialDialog(this);
            storageTipDialog.setTitleText(R.string.storage_lack);
            storageTipDialog.setContent(R.string.storage_tip);
            storageTipDialog.setLeftButton(R.string.cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    storageTipDialog.dismiss();
                }
            });
            storageTipDialog.setRightButton(R.string.save, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike cancel, the save button also posts event 102 on the app's EventBus
                    // after closing the dialog.
                    storageTipDialog.dismiss();
                    EventBus.getInstance().post(102);
                }
            });
        }
        if (!storageTipDialog.isShowing()) {
            storageTipDialog.show();
        }
    }

    public void openSavedFile(){
        File savedFile = null;
        boolean isVideo = false;
        // A file is opened only when exactly one of the last video and last audio is set; with
        // both or neither, nothing happens. isVideo tells TimeUtils.openFile which kind of file it
        // is.
        if(RecordState.lastVideo != null && RecordState.lastAudio == null){
            savedFile = new File(RecordState.lastVideo.getFilePath());
            isVideo = true;
        }else if(RecordState.lastAudio != null && RecordState.lastVideo == null){
            savedFile = new File(RecordState.lastAudio.getFilePath());
        }
        if(savedFile != null){
            TimeUtils.openFile(this, savedFile, isVideo);
        }
    }
}
