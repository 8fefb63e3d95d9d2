// Stand-in for AgentWeb (com.just.agentweb.AgentWeb), written from the app's callers: builds an
// android.webkit.WebView with an optional load indicator inside the given parent, loads the URL,
// shows the error layout when the page fails, and passes on back, key and lifecycle calls.
package com.just.agentweb;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public final class AgentWeb {

    /** How strictly the page's settings are locked down. */
    public enum SecurityType {
        /** The WebView's own settings, with JavaScript on. */
        DEFAULT_CHECK,
        /** As DEFAULT_CHECK, with no access to local files. */
        STRICT_CHECK
    }

    private final Activity activity;
    private final FrameLayout frame;
    private final WebView webView;
    private final ViewGroup parent;
    private final ViewGroup.LayoutParams layoutParams;
    private final int errorLayout;
    private final int errorClickId;
    private View errorView;
    final DefaultWebClient.OpenOtherPageWays openOtherPageWays;
    final boolean interceptUnknownUrl;
    private final WebLifeCycle lifeCycle = new WebLifeCycle();

    /** Starts building a page for this activity. */
    public static AgentBuilder with(Activity activity) {
        return new AgentBuilder(activity);
    }

    private AgentWeb(CommonBuilder builder) {
        activity = builder.activity;
        errorLayout = builder.errorLayout;
        errorClickId = builder.errorClickId;
        openOtherPageWays = builder.openOtherPageWays;
        interceptUnknownUrl = builder.interceptUnknownUrl;

        frame = new FrameLayout(activity);
        webView = new WebView(activity);
        frame.addView(webView, new FrameLayout.LayoutParams(-1, -1));

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        if (builder.securityType == SecurityType.STRICT_CHECK) {
            settings.setAllowFileAccess(false);
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }

        WebChromeClient chromeClient = builder.chromeClient != null ? builder.chromeClient : new WebChromeClient();
        if (builder.useIndicator) {
            ProgressBar indicator = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
            indicator.setMax(100);
            int height = (int) (3 * activity.getResources().getDisplayMetrics().density);
            frame.addView(indicator, new FrameLayout.LayoutParams(-1, height));
            chromeClient.indicator = indicator;
        }
        webView.setWebChromeClient(chromeClient);
        WebViewClient webClient = builder.webClient != null ? builder.webClient : new WebViewClient();
        webClient.agentWeb = this;
        webView.setWebViewClient(webClient);

        parent = builder.parent;
        layoutParams = builder.layoutParams;
    }

    /** Puts the page in its parent, once. */
    private void attach() {
        if (frame.getParent() == null) {
            parent.addView(frame, layoutParams);
        }
    }

    private void load(String url) {
        attach();
        hideErrorView();
        webView.loadUrl(url);
    }

    /** Covers the page with the error layout; a click on it (or on its click id) reloads. */
    void showErrorView() {
        if (errorLayout == 0) {
            return;
        }
        if (errorView == null) {
            errorView = LayoutInflater.from(activity).inflate(errorLayout, frame, false);
            View clickView = errorClickId == -1 ? errorView : errorView.findViewById(errorClickId);
            clickView.setOnClickListener(v -> {
                hideErrorView();
                webView.reload();
            });
            frame.addView(errorView);
        }
        errorView.setVisibility(View.VISIBLE);
    }

    private void hideErrorView() {
        if (errorView != null) {
            errorView.setVisibility(View.GONE);
        }
    }

    /** Goes back a page when the WebView can; false when there is no page to go back to. */
    public boolean back() {
        if (webView.canGoBack()) {
            hideErrorView();
            webView.goBack();
            return true;
        }
        return false;
    }

    /** The page's lifecycle calls. */
    public WebLifeCycle getWebLifeCycle() {
        return lifeCycle;
    }

    /** Handles the back key as {@link #back()}; other keys are not handled. */
    public boolean handleKeyEvent(int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_BACK && back();
    }

    /** Passes the activity's lifecycle to the WebView. */
    public final class WebLifeCycle {

        private WebLifeCycle() {
        }

        /** Resumes the page. */
        public void onResume() {
            webView.onResume();
            webView.resumeTimers();
        }

        /** Pauses the page. */
        public void onPause() {
            webView.onPause();
            webView.pauseTimers();
        }

        /** Removes the WebView from its parent and destroys it. */
        public void onDestroy() {
            if (frame.getParent() instanceof ViewGroup) {
                ((ViewGroup) frame.getParent()).removeView(frame);
            }
            frame.removeAllViews();
            webView.destroy();
        }
    }

    /** First step: where the page goes. */
    public static final class AgentBuilder {
        private final Activity activity;

        private AgentBuilder(Activity activity) {
            this.activity = activity;
        }

        /** Puts the page in this parent with these layout params. */
        public IndicatorBuilder setAgentWebParent(ViewGroup parent, ViewGroup.LayoutParams layoutParams) {
            CommonBuilder builder = new CommonBuilder(activity);
            builder.parent = parent;
            builder.layoutParams = layoutParams;
            return new IndicatorBuilder(builder);
        }
    }

    /** Second step: the load indicator. */
    public static final class IndicatorBuilder {
        private final CommonBuilder builder;

        private IndicatorBuilder(CommonBuilder builder) {
            this.builder = builder;
        }

        /** Shows a thin progress bar over the top of the page while it loads. */
        public CommonBuilder useDefaultIndicator() {
            builder.useIndicator = true;
            return builder;
        }
    }

    /** Last step: clients and options, then the page. */
    public static final class CommonBuilder {
        private final Activity activity;
        private ViewGroup parent;
        private ViewGroup.LayoutParams layoutParams;
        private boolean useIndicator;
        private WebChromeClient chromeClient;
        private WebViewClient webClient;
        private int errorLayout;
        private int errorClickId = -1;
        private SecurityType securityType = SecurityType.DEFAULT_CHECK;
        private DefaultWebClient.OpenOtherPageWays openOtherPageWays = DefaultWebClient.OpenOtherPageWays.DIRECT;
        private boolean interceptUnknownUrl;

        private CommonBuilder(Activity activity) {
            this.activity = activity;
        }

        public CommonBuilder setWebChromeClient(WebChromeClient chromeClient) {
            this.chromeClient = chromeClient;
            return this;
        }

        public CommonBuilder setWebViewClient(WebViewClient webClient) {
            this.webClient = webClient;
            return this;
        }

        /** The layout shown when the page fails, and the id in it that reloads (-1: the whole layout). */
        public CommonBuilder setMainFrameErrorView(int errorLayout, int clickId) {
            this.errorLayout = errorLayout;
            this.errorClickId = clickId;
            return this;
        }

        public CommonBuilder setSecurityType(SecurityType securityType) {
            this.securityType = securityType;
            return this;
        }

        public CommonBuilder setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays ways) {
            this.openOtherPageWays = ways;
            return this;
        }

        /** Drops links no app can open instead of letting the WebView fail on them. */
        public CommonBuilder interceptUnkownUrl() {
            this.interceptUnknownUrl = true;
            return this;
        }

        /** Builds the page. */
        public PreAgentWeb createAgentWeb() {
            return new PreAgentWeb(new AgentWeb(this));
        }
    }

    /** A built page, not yet loading. */
    public static final class PreAgentWeb {
        private final AgentWeb agentWeb;

        private PreAgentWeb(AgentWeb agentWeb) {
            this.agentWeb = agentWeb;
        }

        /** Puts the page in its parent. */
        public PreAgentWeb ready() {
            agentWeb.attach();
            return this;
        }

        /** Loads the URL (putting the page in its parent first if need be) and returns the page. */
        public AgentWeb go(String url) {
            agentWeb.load(url);
            return agentWeb;
        }
    }
}
