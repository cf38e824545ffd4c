/*
 * Watches touches on the RecyclerView without taking them. Each event under a row goes to a
 * gesture detector that reports only a single tap-up. On that event, the row under the finger is
 * passed with its adapter position to the listener, provided it has one.
 */
package net.norvito.waplesdk;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Reports a single tap on a RecyclerView row with the row's view and adapter position.
 */
public class ItemClickDetector implements RecyclerView.OnItemTouchListener {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private final OnItemClickListener listener;
    private final GestureDetector detector;

    public ItemClickDetector(Context context, OnItemClickListener listener) {
        this.listener = listener;
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        View child = rv.findChildViewUnder(e.getX(), e.getY());
        // The detector is fed only while a row is under the finger, and rows with NO_POSITION
        // (removed or not yet bound) are skipped.
        if (child != null && detector.onTouchEvent(e) && rv.getChildAdapterPosition(child) != RecyclerView.NO_POSITION)
            listener.onItemClick(child, rv.getChildAdapterPosition(child));
        // Returning false leaves scrolling and the rows' own clicks working.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
