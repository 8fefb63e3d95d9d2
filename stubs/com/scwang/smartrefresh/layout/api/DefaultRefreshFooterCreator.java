// Stand-in for SmartRefreshLayout's DefaultRefreshFooterCreator
// (com.scwang.smartrefresh.layout.api.DefaultRefreshFooterCreator), written from the app's callers:
// handed to SmartRefreshLayout.setDefaultRefreshFooterCreator.
package com.scwang.smartrefresh.layout.api;

import android.content.Context;

/** Builds the footer every layout shows below its content. */
public interface DefaultRefreshFooterCreator {
    RefreshFooter createRefreshFooter(Context context, RefreshLayout layout);
}
