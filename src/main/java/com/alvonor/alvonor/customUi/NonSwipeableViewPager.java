/*
 * A ViewPager whose touch swiping is off until setPagingEnabled(true); code such as setCurrentItem
 * can still change pages, because only the touch handling is gated.
 */
package com.alvonor.alvonor.customUi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class NonSwipeableViewPager extends ViewPager {
    /**
     * Starts false, so a new pager ignores swipes.
     */
    private boolean pagingEnabled = false;

    public NonSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While paging is disabled, returning false lets the touch pass on instead of dragging
        // pages.
        boolean handled = false;
        if (this.pagingEnabled)
            handled = super.onTouchEvent(event);
        return handled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean intercepted = false;
        if (this.pagingEnabled)
            intercepted = super.onInterceptTouchEvent(event);
        return intercepted;
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }
}
