// Stand-in for the Umeng analytics SDK's MobclickAgent (com.umeng.analytics): plain stand-in for an
// analytics service; it keeps the page collection mode and sends nothing.
package com.umeng.analytics;

public class MobclickAgent {

    public enum PageMode {
        AUTO
    }

    private static PageMode pageMode;

    public static void setPageCollectionMode(PageMode mode) {
        pageMode = mode;
    }
}
