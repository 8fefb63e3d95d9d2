/*
 * Sets up process-wide state before any screen runs. A static block registers default header and
 * footer builders for every pull-to-refresh layout, and attachBaseContext publishes the singleton.
 * onCreate gives non-main processes their own WebView data directory on Android P and later and
 * stores the app context. It then starts analytics, the default Realm configuration with its
 * migration, and lifecycle tracking, in that order.
 */
package com.galsavan.superrecord;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.support.multidex.MultiDexApplication;
import android.webkit.WebView;

import com.galsavan.superrecord.service.RecordWindowService;
import com.galsavan.superrecord.util.AppContextHolder;
import com.galsavan.superrecord.util.AppLifecycle;
import com.jayfeng.lesscode.core.$;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import io.realm.Realm;
import io.realm.RealmConfiguration;

public final class SuperRecordApplication extends MultiDexApplication {
    private static SuperRecordApplication instance;

    public static SuperRecordApplication getInstance() {
        return instance;
    }

    static {//设置全局的Header构建器
        // Runs once when the class loads, before any SmartRefreshLayout can be built, so every
        // layout created later gets these builders without configuring them itself.
        SmartRefreshLayout.setDefaultRefreshHeaderCreator(SuperRecordApplication::createHeader);
        //设置全局的Footer构建器
        SmartRefreshLayout.setDefaultRefreshFooterCreator(SuperRecordApplication::createFooter);
        ClassicsFooter.REFRESH_FOOTER_NOTHING = "";
    }

    private static RefreshFooter createFooter(Context context, RefreshLayout layout) {
        return new ClassicsFooter(context).setDrawableSize(20.0F);
    }

    private static RefreshHeader createHeader(Context context, RefreshLayout layout) {
        // Each header that is built also sets its layout's primary colours, so every refresh
        // layout takes the app colours when its header is created.
        layout.setPrimaryColorsId(R.color.refresh_background, R.color.text_gray_light);//全局设置主题颜色
        return new ClassicsHeader(context);
    }

    public static RecordWindowService recordService = null;//当前实际录制

    @Override
    public void onCreate() {
        super.onCreate();

        String processName = getProcessName(this);
        // From Android P, processes cannot share a WebView data directory. Any process whose name
        // differs from the main package therefore gets its own suffix, and the suffix must be set
        // before a WebView is created in that process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {//No need to use WebView#setDataDirectorySuffix in versions of Android less than P.
            if (!"com.galsavan.superrecord".equals(processName)) {//判断不等于默认进程名称
                WebView.setDataDirectorySuffix(processName);
            }
        }
        AppContextHolder.setAppContext(this);
        $.getInstance().context(getApplicationContext()).log(false, "SuperRecord").build();

        //初始化友盟分析
        initUmeng();

        //初始化realm
        initRealm();

        AppLifecycle.init(this);
    }

    private void initRealm() {
        Realm.init(this);//初始化控制realm的类
        // Realm.init must run before the default configuration is set; RecordMigration is
        // consulted when an existing file's schema version is below the configured one.
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder()
                .name("superrecord.realm")
                .schemaVersion(1L/*realm版本*/)
                .migration(new RecordMigration())
                .build());
    }

    private void initUmeng() {
        UMConfigure.init(this, 1, null);
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
        UMConfigure.setLogEnabled(false);
    }

    /**
     * 获取进程名称
     */
    public String getProcessName(Context context) {
        if (context == null) return null;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Finds the current process by matching its pid against the running app processes; null
        // comes back for a null context or when no entry matches.
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            if (processInfo.pid == android.os.Process.myPid()) {
                return processInfo.processName;
            }
        }
        return null;
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        // Setting the instance here rather than in onCreate makes getInstance non-null earlier,
        // including while content providers are being created.
        instance = this;
    }

}
