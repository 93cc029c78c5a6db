/*
 * A SwipeRefreshLayout that lets mostly sideways drags go to its children and can answer the
 * scroll-up check from a supplied AbsListView. The x position is recorded on ACTION_DOWN, and a
 * later move too far from it in x is not intercepted. canChildScrollUp, which the superclass
 * consults before starting a pull, uses the list's first visible row when one is set.
 */
package net.meldemex.app.vpn.ui;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;

public class SwipeRefreshLayoutEx extends SwipeRefreshLayout {

    private int touchSlop;

    private float lastTouchX;

    private View scrollableChild;

    public SwipeRefreshLayoutEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledTouchSlop();
    }

    /**
     * Without a child set, or with a child that is not an AbsListView, canChildScrollUp() falls back
     * to the superclass.
     */
    public void setScrollableChildView(View childView) {
        this.scrollableChild = childView;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = ev.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                //横向移动超过阈值时不拦截，交给子控件处理
                if (Math.abs(ev.getX() - lastTouchX) > touchSlop + 60) {
                    return false;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean canChildScrollUp() {
        if (scrollableChild instanceof AbsListView) {
            AbsListView lv = (AbsListView) scrollableChild;
            // The list counts as scrolled if its first visible item is not position 0 or if the
            // first child sits above the top padding. An empty list reports false, so a pull can
            // start.
            return lv.getChildCount() > 0 && (lv.getFirstVisiblePosition() > 0
                    || lv.getChildAt(0).getTop() < lv.getPaddingTop());
        } else {
            return super.canChildScrollUp();
        }
    }

}
