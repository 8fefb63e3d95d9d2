// Stand-in for SmartRefreshLayout's refresh layout interface (com.scwang.smartrefresh.layout.a.i),
// written from the app's callers: handed to the header and footer creators.
package com.scwang.smartrefresh.layout.a;

public interface i {

    /** Sets the primary colours by colour resource id: header/footer background, then text. */
    i c(int... colorIds);
}
