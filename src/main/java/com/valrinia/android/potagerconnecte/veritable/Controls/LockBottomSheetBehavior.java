/*
 * Bottom sheet behavior that ignores user input. Touches are neither intercepted nor handled,
 * nested scrolls are refused, and the nested fling and scroll callbacks do nothing, so dragging or
 * flinging does not move the sheet. Any state change has to come from code.
 */
package com.valrinia.android.potagerconnecte.veritable.Controls;

import android.content.Context;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class LockBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

    public LockBottomSheetBehavior() {
        super();
    }

    public LockBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * Returning false leaves every touch to the sheet's children and the parent.
     */
    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        return false;
    }

    @Override
    public boolean onNestedPreFling(CoordinatorLayout coordinatorLayout, V child, View target, float velocityX, float velocityY) {
        return false;
    }

    /**
     * Refusing here keeps scrolling content inside the sheet from dragging the sheet.
     */
    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, V child, View directTargetChild, View target, int nestedScrollAxes) {
        return false;
    }

    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, V child, View target) {}

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, V child, View target, int dx, int dy, int[] consumed) {}
}
