/*
 * Wraps the ViewPager touch handlers so that an IllegalArgumentException is logged and turned into
 * a false result.
 */
package com.lorsalin.wac.helper;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager that swallows the IllegalArgumentException thrown by the support
 * ViewPager during touch handling and reports the event as not handled.
 */
public class ViewPagerFixed extends ViewPager {
    public ViewPagerFixed(Context context) {
        super(context);
    }

    public ViewPagerFixed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Stays false if the call throws, so the pager does not intercept and the event goes on to
        // its children.
        boolean isInterceptTouchEvent = false;
        try {
            isInterceptTouchEvent = super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        return isInterceptTouchEvent;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Stays false on failure. For a down event, Android then stops sending the rest of that
        // gesture to this view. Other exception types still propagate.
        boolean isTouchEvent = false;
        try {
            isTouchEvent = super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        return isTouchEvent;
    }

}
