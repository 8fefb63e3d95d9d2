// Stand-in for AgentWeb's web view client (com.just.agentweb.WebViewClient), written from the app's
// callers: the android.webkit.WebViewClient an AgentWeb page uses. Web pages load in the WebView; a link
// with another scheme goes to the app that handles it (asking first when so set) and is dropped
// when no app does and unknown links are intercepted. A main-frame load error shows the error view.
package com.just.agentweb;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

public class WebViewClient extends android.webkit.WebViewClient {

    AgentWeb agentWeb;

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return shouldOverride(view, request.getUrl());
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return shouldOverride(view, Uri.parse(url));
    }

    private boolean shouldOverride(WebView view, Uri uri) {
        String scheme = uri.getScheme();
        if (scheme == null || scheme.equals("http") || scheme.equals("https")
                || scheme.equals("file") || scheme.equals("about") || scheme.equals("data")
                || scheme.equals("javascript")) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        boolean handled = intent.resolveActivity(view.getContext().getPackageManager()) != null;
        if (!handled) {
            return agentWeb == null || agentWeb.interceptUnknownUrl;
        }
        if (agentWeb != null && agentWeb.openOtherPageWays == DefaultWebClient.OpenOtherPageWays.ASK) {
            new AlertDialog.Builder(view.getContext())
                    .setMessage("是否打开其他应用？")
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> startOther(view, intent))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } else {
            startOther(view, intent);
        }
        return true;
    }

    private static void startOther(WebView view, Intent intent) {
        view.getContext().startActivity(intent);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        // Reported for the main frame only (newer WebViews route main-frame errors here too).
        if (agentWeb != null) {
            agentWeb.showErrorView();
        }
    }
}
