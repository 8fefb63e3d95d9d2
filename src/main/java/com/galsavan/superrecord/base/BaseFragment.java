/*
 * Base for fragments that supply a layout id and an initData step: onCreateView inflates the
 * layout, binds views and calls initData before returning the root. It keeps a background thread,
 * started on first use, with its own handler for postWork, plus a main-thread handler for
 * postToMain and one progress dialog at a time. onDestroyView clears the bindings, the dialog and
 * both handlers' queues, and stops the thread.
 */
package com.galsavan.superrecord.base;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import cn.pedant.SweetAlert.SweetAlertDialog;

public abstract class BaseFragment extends Fragment {
    protected View rootView;
    protected Context context;

    /**
     * 子线程
     */
    private Handler workerHandler;
    private HandlerThread workerThread;
    /**
     * 主线程
     */
    private Handler mainHandler;

    /**
     * 加载页面
     */
    private SweetAlertDialog progressDialog;
    /**
     * 布局注解
     */
    private Unbinder unbinder;


    /**
     * 获取布局
     */
    public abstract int getLayoutId();

    /**
     * 初始化数据
     */
    public abstract void initData(Bundle savedInstanceState);

    /**
     * 创建View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, since the fragment manager adds the root itself; binding
        // happens before initData so the bound fields are ready there.
        rootView = inflater.inflate(getLayoutId(), container, false);
        context = getActivity();
        unbinder = ButterKnife.bind(this, rootView);
        initData(savedInstanceState);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * 放入子线程
     */
    public void postWork(@NonNull Runnable run) {
        postWorkDelayed(run, 0);
    }

    /**
     * 延迟放入子线程
     */
    public void postWorkDelayed(@NonNull Runnable run, long delay) {
        if (workerHandler == null) {
            // The worker thread starts on the first post and is reused after that. The main
            // handler is created too, so work can hand results back with postToMain. A negative
            // delay is treated as 0.
            workerThread = new HandlerThread("worker");
            workerThread.start();
            workerHandler = new Handler(workerThread.getLooper());
        }
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        workerHandler.postDelayed(run, delay < 0 ? 0 : delay);
    }

    public void showProgress(String title){
        // Closing any earlier dialog first keeps at most one progress dialog on screen.
        dismissProgress();
        progressDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.PROGRESS_TYPE);
        progressDialog.getProgressHelper().setBarColor(Color.parseColor("#FF2062D3"));
        progressDialog.setTitleText(title);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void dismissProgress(){
        if(progressDialog != null && isProgressShowing()){
            progressDialog.dismiss();
        }
    }

    public void postToMain(@NonNull Runnable run) {
        postToMainDelayed(run, 0);
    }

    public void postToMainDelayed(@NonNull Runnable run, long delay) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.postDelayed(run, delay < 0 ? 0 : delay);
    }

    public boolean isProgressShowing(){
        return progressDialog.isShowing();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        dismissProgress();
        if (unbinder != null) {
            unbinder.unbind();
        }
        if (workerHandler != null) {
            // Pending worker and main-thread runnables are removed, and the worker thread quits,
            // so none of them runs against a destroyed view.
            workerHandler.removeCallbacksAndMessages(null);
        }
        if (workerThread != null) {
            workerThread.quit();
            // A view built again starts a new worker on its first postWork.
            workerHandler = null;
        }
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroyView();
    }
}
