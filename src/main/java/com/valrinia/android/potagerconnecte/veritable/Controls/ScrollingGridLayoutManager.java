package com.valrinia.android.potagerconnecte.veritable.Controls;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Smooth scrolling whose duration is scaled to an estimated pixel distance.
 */
public class ScrollingGridLayoutManager extends GridLayoutManager {
    private final int duration;

    public ScrollingGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout, int duration) {
        super(context, spanCount, orientation, reverseLayout);
        this.duration = duration;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // Expects at least one attached child. Its height is used as the height of every row. With
        // none (an empty list, or one not laid out yet) there is nothing to scroll from, and the
        // next layout starts at the position instead.
        View firstChild = recyclerView.getChildAt(0);
        if (firstChild == null) {
            scrollToPosition(position);
            return;
        }
        int childHeight = firstChild.getHeight();
        int currentPosition = recyclerView.getChildPosition(firstChild);
        // A row holds spanCount positions. Example: from position 2 to 7 with 100 px children in 2
        // columns gives 250 px.
        int distanceInPixels = Math.abs((currentPosition - position) * childHeight / getSpanCount());
        // When already at the target position, the distance is the first child's offset, so it
        // still snaps to the top.
        if (distanceInPixels == 0) {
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
            // Below 10000 px the time comes from the default speed. Example: 500 px at 0.1 ms/px
            // gives 50 ms. Longer distances use the fixed duration.
            this.duration = distanceInPixels < TARGET_SEEK_SCROLL_DISTANCE_PX ? (int) (Math.abs(distanceInPixels) * millisPerPixel) : duration;
        }

        @Override
        public PointF computeScrollVectorForPosition(int targetPosition) {
            return ScrollingGridLayoutManager.this.computeScrollVectorForPosition(targetPosition);
        }

        @Override
        protected int calculateTimeForScrolling(int dx) {
            // Time is split in proportion to each dx against the whole distance.
            float proportion = dx / distanceInPixels;
            return (int) (duration * proportion);
        }

        @Override
        protected int getVerticalSnapPreference() {
            // Aligns the target item with the top edge.
            return LinearSmoothScroller.SNAP_TO_START;
        }
    }
}
