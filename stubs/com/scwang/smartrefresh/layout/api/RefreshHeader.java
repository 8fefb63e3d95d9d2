// Stand-in for SmartRefreshLayout's refresh header interface
// (com.scwang.smartrefresh.layout.api.RefreshHeader), written from the app's callers: the header
// view a SmartRefreshLayout shows when pulled down.
package com.scwang.smartrefresh.layout.api;

import android.view.View;

public interface RefreshHeader {

    /** The view the layout places above its content. */
    View getView();

    /** Colours resolved from the ids given to {@link RefreshLayout#setPrimaryColorsId(int...)}: background, then text. */
    void setPrimaryColors(int... colors);
}
