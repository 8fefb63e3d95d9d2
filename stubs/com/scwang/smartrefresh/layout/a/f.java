// Stand-in for SmartRefreshLayout's refresh header interface (com.scwang.smartrefresh.layout.a.f),
// written from the app's callers: the header view a SmartRefreshLayout shows when pulled down.
package com.scwang.smartrefresh.layout.a;

import android.view.View;

public interface f {

    /** The view the layout places above its content. */
    View getView();

    /** Colours resolved from the ids given to {@link i#c(int...)}: background, then text. */
    void setPrimaryColors(int... colors);
}
