/*
 * Linear RecyclerView layout manager whose smooth scrolls take a time based on distance.
 * smoothScrollToPosition estimates the pixel distance from the first attached child's height and
 * passes it to an inner LinearSmoothScroller. That scroller turns the distance into a total
 * duration and spreads it over each step in proportion to the pixels covered.
 */
package com.valrinia.android.potagerconnecte.veritable.Controls;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ScrollingLinearLayoutManager extends LinearLayoutManager {
    private final int duration;

    public ScrollingLinearLayoutManager(Context context, int orientation, boolean reverseLayout, int duration) {
        super(context, orientation, reverseLayout);
        this.duration = duration;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // Needs at least one attached child. Its height stands in for every row's height. With
        // none (an empty list, or one not laid out yet) there is nothing to scroll from, and the
        // next layout starts at the position instead.
        View firstChild = recyclerView.getChildAt(0);
        if (firstChild == null) {
            scrollToPosition(position);
            return;
        }
        int childHeight = firstChild.getHeight();
        int currentPosition = recyclerView.getChildPosition(firstChild);
        // Every row is assumed to be as tall as the first child. Example: going from position 2 to
        // 7 with 100 px children gives 500 px.
        int distanceInPixels = Math.abs((currentPosition - position) * childHeight);
        if (distanceInPixels == 0) {
            // When already at the same position, use the first child's offset instead; for
            // example, a child at y = -40 gives 40 px.
            distanceInPixels = (int) Math.abs(firstChild.getY());
        }
        SmoothScroller smoothScroller = new SmoothScroller(recyclerView.getContext(), distanceInPixels, duration);
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    private class SmoothScroller extends LinearSmoothScroller {
        private static final int TARGET_SEEK_SCROLL_DISTANCE_PX = 10000;
        private final float distanceInPixels;
        private final float duration;

        public SmoothScroller(Context context, int distanceInPixels, int duration) {
            super(context);
            this.distanceInPixels = distanceInPixels;
            float millisPerPixel = calculateSpeedPerPixel(context.getResources().getDisplayMetrics());
            // Under 10000 px the duration is the distance times the library's per-pixel speed;
            // from 10000 px up, the fixed duration passed to the constructor is used.
            this.duration = distanceInPixels < TARGET_SEEK_SCROLL_DISTANCE_PX ? (int) (Math.abs(distanceInPixels) * millisPerPixel) : duration;
        }

        @Override
        public PointF computeScrollVectorForPosition(int targetPosition) {
            return ScrollingLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
        }

        @Override
        protected int calculateTimeForScrolling(int dx) {
            // A step of dx pixels takes its share of the total time; for example, 250 of 500 px
            // with a 400 ms total takes 200 ms.
            float proportion = dx / distanceInPixels;
            return (int) (duration * proportion);
        }

        @Override
        protected int getVerticalSnapPreference() {
            // Align the target item's top with the list's top.
            return LinearSmoothScroller.SNAP_TO_START;
        }
    }
}
