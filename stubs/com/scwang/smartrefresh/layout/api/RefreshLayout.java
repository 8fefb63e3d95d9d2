// Stand-in for SmartRefreshLayout's refresh layout interface
// (com.scwang.smartrefresh.layout.api.RefreshLayout), written from the app's callers: handed to the
// header and footer creators.
package com.scwang.smartrefresh.layout.api;

public interface RefreshLayout {

    /** Sets the primary colours by colour resource id: header/footer background, then text. */
    RefreshLayout setPrimaryColorsId(int... colorIds);
}
