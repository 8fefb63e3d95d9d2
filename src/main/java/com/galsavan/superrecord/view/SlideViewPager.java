/*
 * ViewPager whose swipe paging can be turned off with setPagingEnabled(false). While disabled,
 * both touch methods return false, so swipes are neither intercepted nor consumed and pass to
 * children or parents.
 */
package com.galsavan.superrecord.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class SlideViewPager extends ViewPager {

    private boolean isScrollPagingEnabled = true; // 定义变量是否允许分页滚动，默认true

    public SlideViewPager(Context context) {
        super(context);
    }

    public SlideViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        //如果不允许分页则不进行事件分发
        return isScrollPagingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        //如果不允许分页则不进行事件消费
        return isScrollPagingEnabled && super.onTouchEvent(ev);
    }

    /**
     * true表示允许，false表示禁止
     */
    public void setPagingEnabled(boolean enabled) {
        this.isScrollPagingEnabled = enabled;
    }
}
