package net.norvito.waplesdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

/**
 * Keeps at most one DialogBuilder as current. It is held weakly, so the manager never keeps one
 * alive by itself. All show and dismiss work is posted to the main thread.
 */
public class SnackbarManager {

    private static final String LOG_TAG = "ad";

    /**
     * Bound to the main looper, so calls from any thread touch views only on the UI thread, in the
     * order they were posted.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Once the builder is collected, getCurrentSnackbar returns null, as if none were shown.
     */
    private static WeakReference<DialogBuilder> currentSnackbarRef;


    private SnackbarManager() {
    }

    /**
     * Shows a {@link DialogBuilder}. Attempts to get the {@link android.app.Activity} from
     * the {@link DialogBuilder}'s {@link android.content.Context}.
     *
     * @param snackbar The snackbar to show.
     */
    public static void show(DialogBuilder snackbar) {
        // The cast throws ClassCastException when the Context is not an Activity. Then nothing is
        // shown and an error is only logged.
        try {
            // Only works when the DialogBuilder was created with an Activity Context.
            Activity activity = (Activity) snackbar.getContext();
            show(snackbar, activity);
        } catch (ClassCastException e) {
            Log.e(LOG_TAG, "Couldn't get Activity from the Snackbar's Context. Try calling " +
                    "#show(Snackbar, Activity) instead", e);
        }
    }

    /**
     * Show a {@link DialogBuilder}.
     *
     * @param snackbar The snackbar to show.
     * @param activity The activity to show the snackbar in.
     */
    public static void show(final DialogBuilder snackbar, final Activity activity) {
        // The current snackbar is read when the task runs, not at call time, so back-to-back show
        // calls see each other's result.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                DialogBuilder currentSnackbar = getCurrentSnackbar();

                // Check if shown or if it's about to be dismissed
                if (currentSnackbar != null) {

                    // If the current one is fully showing, both are swapped without animation. If
                    // it is already dismissing, or not showing yet, it is dismissed normally and
                    // the new one animates in.
                    if (currentSnackbar.isShowing() && !currentSnackbar.isDimissing()) {
                        // Dismiss without animation
                        currentSnackbar.dismissAnimation(false);
                        currentSnackbar.dismissByReplace();

                        // Assign current
                        WeakReference<DialogBuilder> ref = new WeakReference<DialogBuilder>(snackbar);
                        currentSnackbarRef = ref;

                        // Show new one
                        snackbar.showAnimation(false);
                        snackbar.showByReplace(activity);
                        // Returning here keeps the plain show path below from showing the new
                        // builder a second time.
                        return;
                    } else {
                        // Dismiss
                        currentSnackbar.dismiss();
                    }
                }

                // Assign current
                WeakReference<DialogBuilder> ref = new WeakReference<DialogBuilder>(snackbar);
                currentSnackbarRef = ref;

                snackbar.show(activity);
            }
        });
    }

    /**
     * Shows a {@link DialogBuilder} in the given container.
     *
     * @param snackbar  The snackbar to show.
     * @param container The view to show the snackbar in.
     */
    public static void show(final DialogBuilder snackbar, final ViewGroup container) {
        // Translucency is worked out from the builder's own Context.
        final boolean isTranslucent = DialogBuilder.isTranslucent(snackbar.getContext());
        show(snackbar, container, isTranslucent);
    }

    /**
     * Shows a {@link DialogBuilder} in the given container.
     *
     * @param snackbar      The snackbar to show.
     * @param container     The view to show the DialogBuilder in.
     * @param isTranslucent Whether you're using translucent navigation (status/ nav bar)
     */
    public static void show(final DialogBuilder snackbar, final ViewGroup container,
                            final boolean isTranslucent) {
        // Same replacement rules as the Activity overload, but the snackbar is placed inside the
        // given container.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                DialogBuilder currentSnackbar = getCurrentSnackbar();

                // Check if shown or if it's about to be dismissed
                if (currentSnackbar != null) {

                    if (currentSnackbar.isShowing() && !currentSnackbar.isDimissing()) {
                        // Dismiss without animation
                        currentSnackbar.dismissAnimation(false);
                        currentSnackbar.dismissByReplace();

                        // Assign current
                        WeakReference<DialogBuilder> ref = new WeakReference<DialogBuilder>(snackbar);
                        currentSnackbarRef = ref;

                        // Show new one
                        snackbar.showAnimation(false);
                        snackbar.showByReplace(container, isTranslucent);
                        return;
                    } else {
                        // Dismiss
                        currentSnackbar.dismiss();
                    }
                }

                // Assign current
                WeakReference<DialogBuilder> ref = new WeakReference<DialogBuilder>(snackbar);
                currentSnackbarRef = ref;

                snackbar.show(container, isTranslucent);
            }
        });
    }

    /**
     * Dismisses a {@link DialogBuilder} if it is showing.
     */
    public static void dismiss() {
        // The snackbar is captured at call time. A show that was posted earlier but has not run
        // yet does not change which one is dismissed.
        final DialogBuilder snackbar = getCurrentSnackbar();
        if (snackbar != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    snackbar.dismiss();
                }
            });
        }
    }

    /**
     * @return The snackbar that is currently being shown. May be null if none.
     */
    public static DialogBuilder getCurrentSnackbar() {
        // Null before any show, and after the referenced builder has been collected.
        return currentSnackbarRef != null ? currentSnackbarRef.get() : null;
    }
}
