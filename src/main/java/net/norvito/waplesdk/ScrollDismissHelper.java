package net.norvito.waplesdk;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Dismisses the given dialog when the scroll state of the RecyclerView changes.
 */
class ScrollDismissHelper {
    static void attachScrollDismiss(final DialogBuilder dialog, View view) {
        RecyclerView rv = (RecyclerView) view;
        // This replaces any scroll listener already on the view. Any state change, including a
        // return to idle, dismisses the dialog. The view must be a RecyclerView, or the cast
        // throws.
        rv.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                dialog.dismiss();
            }
        });
    }
}
