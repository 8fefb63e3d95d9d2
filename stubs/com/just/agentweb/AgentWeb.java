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
    private final LifeCycle lifeCycle = new LifeCycle();

    /** Starts building a page for this activity. */
    public static ParentBuilder a(Activity activity) {
        return new ParentBuilder(activity);
    }

    private AgentWeb(Builder builder) {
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

        au chromeClient = builder.chromeClient != null ? builder.chromeClient : new au();
        if (builder.useIndicator) {
            ProgressBar indicator = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
            indicator.setMax(100);
            int height = (int) (3 * activity.getResources().getDisplayMetrics().density);
            frame.addView(indicator, new FrameLayout.LayoutParams(-1, height));
            chromeClient.indicator = indicator;
        }
        webView.setWebChromeClient(chromeClient);
        bf webClient = builder.webClient != null ? builder.webClient : new bf();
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
    public boolean d() {
        if (webView.canGoBack()) {
            hideErrorView();
            webView.goBack();
            return true;
        }
        return false;
    }

    /** The page's lifecycle calls. */
    public LifeCycle b() {
        return lifeCycle;
    }

    /** Handles the back key as {@link #d()}; other keys are not handled. */
    public boolean a(int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_BACK && d();
    }

    /** Passes the activity's lifecycle to the WebView. */
    public final class LifeCycle {

        private LifeCycle() {
        }

        /** Resumes the page. */
        public void a() {
            webView.onResume();
            webView.resumeTimers();
        }

        /** Pauses the page. */
        public void b() {
            webView.onPause();
            webView.pauseTimers();
        }

        /** Removes the WebView from its parent and destroys it. */
        public void c() {
            if (frame.getParent() instanceof ViewGroup) {
                ((ViewGroup) frame.getParent()).removeView(frame);
            }
            frame.removeAllViews();
            webView.destroy();
        }
    }

    /** First step: where the page goes. */
    public static final class ParentBuilder {
        private final Activity activity;

        private ParentBuilder(Activity activity) {
            this.activity = activity;
        }

        /** Puts the page in this parent with these layout params. */
        public IndicatorBuilder a(ViewGroup parent, ViewGroup.LayoutParams layoutParams) {
            Builder builder = new Builder(activity);
            builder.parent = parent;
            builder.layoutParams = layoutParams;
            return new IndicatorBuilder(builder);
        }
    }

    /** Second step: the load indicator. */
    public static final class IndicatorBuilder {
        private final Builder builder;

        private IndicatorBuilder(Builder builder) {
            this.builder = builder;
        }

        /** Shows a thin progress bar over the top of the page while it loads. */
        public Builder a() {
            builder.useIndicator = true;
            return builder;
        }
    }

    /** Last step: clients and options, then the page. */
    public static final class Builder {
        private final Activity activity;
        private ViewGroup parent;
        private ViewGroup.LayoutParams layoutParams;
        private boolean useIndicator;
        private au chromeClient;
        private bf webClient;
        private int errorLayout;
        private int errorClickId = -1;
        private SecurityType securityType = SecurityType.DEFAULT_CHECK;
        private DefaultWebClient.OpenOtherPageWays openOtherPageWays = DefaultWebClient.OpenOtherPageWays.DIRECT;
        private boolean interceptUnknownUrl;

        private Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder a(au chromeClient) {
            this.chromeClient = chromeClient;
            return this;
        }

        public Builder a(bf webClient) {
            this.webClient = webClient;
            return this;
        }

        /** The layout shown when the page fails, and the id in it that reloads (-1: the whole layout). */
        public Builder a(int errorLayout, int clickId) {
            this.errorLayout = errorLayout;
            this.errorClickId = clickId;
            return this;
        }

        public Builder a(SecurityType securityType) {
            this.securityType = securityType;
            return this;
        }

        public Builder a(DefaultWebClient.OpenOtherPageWays ways) {
            this.openOtherPageWays = ways;
            return this;
        }

        /** Drops links no app can open instead of letting the WebView fail on them. */
        public Builder b() {
            this.interceptUnknownUrl = true;
            return this;
        }

        /** Builds the page. */
        public Prepared a() {
            return new Prepared(new AgentWeb(this));
        }
    }

    /** A built page, not yet loading. */
    public static final class Prepared {
        private final AgentWeb agentWeb;

        private Prepared(AgentWeb agentWeb) {
            this.agentWeb = agentWeb;
        }

        /** Puts the page in its parent. */
        public Prepared a() {
            agentWeb.attach();
            return this;
        }

        /** Loads the URL (putting the page in its parent first if need be) and returns the page. */
        public AgentWeb a(String url) {
            agentWeb.load(url);
            return agentWeb;
        }
    }
}
