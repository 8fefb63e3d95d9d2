// Stand-in for SmartRefreshLayout's refresh footer interface (com.scwang.smartrefresh.layout.a.e),
// written from the app's callers: the footer view a SmartRefreshLayout shows when pulled up.
package com.scwang.smartrefresh.layout.a;

import android.view.View;

public interface e {

    /** The view the layout places below its content. */
    View getView();

    /** Colours resolved from the ids given to {@link i#c(int...)}: background, then text. */
    void setPrimaryColors(int... colors);
}
