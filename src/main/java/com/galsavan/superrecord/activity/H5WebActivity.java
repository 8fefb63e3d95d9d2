/*
 * Shows a web page in an AgentWeb view, with the title and URL taken from the intent. start builds
 * that intent, and onCreate sets the header title and loads the URL into the container. The back
 * icon and key events go through AgentWeb's history before the screen closes. Lifecycle calls are
 * passed to AgentWeb only when it was created.
 */
package com.galsavan.superrecord.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galsavan.superrecord.R;
import com.just.agentweb.AgentWeb;
import com.just.agentweb.DefaultWebClient;
import com.just.agentweb.WebChromeClient;
import com.just.agentweb.WebViewClient;

/**
 * H5网页的Activity
 */

public class H5WebActivity extends AppCompatActivity {

    /**
     * Stays null when no URL was given, which is why every use checks for null first.
     */
    protected AgentWeb agentWeb;

    //载体
    private LinearLayout container;

    //标题
    private String title;
    //地址
    private String url;

    /**
     * The extra keys title and url are the ones onCreate reads back.
     */
    public static void start(Context context, String title, String url) {
        Intent intent = new Intent(context, H5WebActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_h5_web);

        container = findViewById(R.id.container);
        //标题文字
        TextView tvTitle = findViewById(R.id.tv_title);
        // An empty title leaves the header text from the layout unchanged.
        title = getIntent().getStringExtra("title");
        if (!TextUtils.isEmpty(title))
            tvTitle.setText(title);

        // The back icon follows the same path as a page-history back: it steps back in the page
        // history first and closes the screen only when that fails.
        findViewById(R.id.iv_back).setOnClickListener(this::onBackClick);

        // With an empty URL the method returns before agentWeb is built; the page then stays blank
        // and back closes it.
        url = getIntent().getStringExtra("url");
        if (TextUtils.isEmpty(url))
            return;

        // The web view fills the container. It uses a custom
        // error page and strict security checks. Links to other apps ask the user first.
        agentWeb = AgentWeb.with(this)
                . setAgentWebParent(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
                .useDefaultIndicator().setWebChromeClient(chromeClient).setWebViewClient(webClient)
                .setMainFrameErrorView(R.layout. agentweb_error_page , -1)
                .setSecurityType(AgentWeb.SecurityType.STRICT_CHECK)
                .setOpenOtherPageWays(DefaultWebClient. OpenOtherPageWays.ASK)//打开其他应用时，弹窗咨询用户是否前往其他应用
                .interceptUnkownUrl().createAgentWeb().ready().go(url);
    }

    private void onBackClick(View v) {
        goBackOrExit();
    }

    /**
     * Finishes the activity and returns false when there is no page or agentWeb.back() is false.
     * Otherwise it returns true and the activity stays open.
     */
    public boolean goBackOrExit() {
        if (agentWeb == null || !agentWeb.back()) {
            finish();
            return false;
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // The web view's lifecycle is ended only when AgentWeb was created.
        super.onDestroy();
        if (agentWeb != null)
            agentWeb.getWebLifeCycle().onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //优先交给AgentWeb处理
        if (agentWeb != null && agentWeb.handleKeyEvent(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // Pause and resume are passed to the web view before the activity's own handling, and only
        // when AgentWeb exists.
        if (agentWeb != null)
            agentWeb.getWebLifeCycle().onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (agentWeb != null)
            agentWeb.getWebLifeCycle().onResume();
        super.onResume();
    }

    /**
     * Only calls super, so the page's own title never replaces the title taken from the intent.
     */
    private WebChromeClient chromeClient = new WebChromeClient() {

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);

        }
    };

    /**
     * Both overrides defer to the base client, so loading behaviour comes from AgentWeb and the
     * options chosen in onCreate.
     */
    private WebViewClient webClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return super.shouldOverrideUrlLoading(view, request);
        }
    };

}
