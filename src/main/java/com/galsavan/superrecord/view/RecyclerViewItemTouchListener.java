/*
 * Abstract RecyclerView touch helper that registers itself on the given list and feeds intercepted
 * events to a gesture detector, which reports single and double taps on the item under the finger
 * through empty hooks subclasses override. Raw down and up events are also reported through
 * onTouchDown and onTouchUp. onInterceptTouchEvent always returns false, so item views keep
 * receiving their own touches.
 */
package com.galsavan.superrecord.view;

import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public abstract class RecyclerViewItemTouchListener implements RecyclerView.OnItemTouchListener {

    private RecyclerView mRecyclerView;
    private GestureDetectorCompat mGestureDetector;


    public RecyclerViewItemTouchListener(final RecyclerView recyclerView) {
        this.mRecyclerView = recyclerView;
        // Registration happens here, so constructing a second listener on the same list adds a
        // second handler.
        mRecyclerView.addOnItemTouchListener(this);
        mGestureDetector = new GestureDetectorCompat(recyclerView.getContext(), new MyGestureListener());
    }

    private RecyclerView.ViewHolder findViewHolderUnder(float x, float y) {
        View child = mRecyclerView.findChildViewUnder(x, y);
        if (child != null) {
            return mRecyclerView.getChildViewHolder(child);
        }
        return null;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
        // The detector must see every event, including ones no hook reports, for tap and
        // double-tap timing to work.
        mGestureDetector.onTouchEvent(event);
        RecyclerView.ViewHolder vh = null;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                onTouchDown();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Uses the first pointer's coordinates even for a secondary pointer's up; position
                // is -1 when no item is under them.
                vh = findViewHolderUnder(event.getX(), event.getY());
                onTouchUp(event, vh, (vh != null) ? vh.getAdapterPosition() : -1);
                break;
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) {
        mGestureDetector.onTouchEvent(event);
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    public void onItemClick(RecyclerView.ViewHolder vh, int position) {

    }

    public void onTouchDown() {

    }

    public void onTouchUp(MotionEvent e, RecyclerView.ViewHolder vh, int position) {

    }


    public void onItemDoubleClick(RecyclerView.ViewHolder vh, int position) {

    }

    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            final RecyclerView.ViewHolder vh = findViewHolderUnder(e.getX(), e.getY());
            if (vh != null) {
                // A NO_POSITION (-1) adapter position is clamped to 0 here, unlike onTouchUp,
                // which passes -1.
                onItemClick(vh, Math.max(vh.getAdapterPosition(), 0));
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // GestureDetector fires onSingleTapUp for the first tap of a pair, so a double tap
            // also delivers onItemClick before onItemDoubleClick.
            final RecyclerView.ViewHolder vh = findViewHolderUnder(e.getX(), e.getY());
            if (vh != null) {
                onItemDoubleClick(vh, Math.max(vh.getAdapterPosition(), 0));
            }
            return true;
        }
    }
}
