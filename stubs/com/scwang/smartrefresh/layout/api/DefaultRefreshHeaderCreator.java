// Stand-in for SmartRefreshLayout's DefaultRefreshHeaderCreator
// (com.scwang.smartrefresh.layout.api.DefaultRefreshHeaderCreator), written from the app's callers:
// handed to SmartRefreshLayout.setDefaultRefreshHeaderCreator.
package com.scwang.smartrefresh.layout.api;

import android.content.Context;

/** Builds the header every layout shows above its content. */
public interface DefaultRefreshHeaderCreator {
    RefreshHeader createRefreshHeader(Context context, RefreshLayout layout);
}
