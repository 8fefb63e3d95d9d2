// Stand-in for SmartRefreshLayout's refresh footer interface
// (com.scwang.smartrefresh.layout.api.RefreshFooter), written from the app's callers: the footer
// view a SmartRefreshLayout shows when pulled up.
package com.scwang.smartrefresh.layout.api;

import android.view.View;

public interface RefreshFooter {

    /** The view the layout places below its content. */
    View getView();

    /** Colours resolved from the ids given to {@link RefreshLayout#setPrimaryColorsId(int...)}: background, then text. */
    void setPrimaryColors(int... colors);
}
