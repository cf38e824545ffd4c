/*
 * A horizontal bar built on SnackbarLayout. Chained setters configure it, and its views are built
 * only when it is shown. show and showByReplace notify the listener, then attach creates the
 * message and optional action views, adds the bar at the parent's bottom and fades it in; when the
 * fade-in ends, shown posts the auto dismiss. dismiss fades the bar out once, then finish removes
 * it, cancels the timer, resets the flags and reports onDismissed. dismissByReplace skips the
 * fade. When swipeToDismiss is set, a sideways fling dismisses the bar.
 */
package net.norvito.waplesdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A bar at the bottom of a screen with a text and an optional action label. SnackbarManager shows
 * one at a time; it hides itself after a few seconds or when its action is clicked.
 */
public class DialogBuilder extends SnackbarLayout {

    /**
     * Supplies the minimum and maximum height in dp and the message's maximum line count.
     */
    private LineMode type = LineMode.SINGLE_LINE;
    private CharSequence text = "";
    private int textColor = Color.WHITE;
    private CharSequence actionLabel;
    private int actionColor = Color.WHITE;
    private DialogLifecycleListener eventListener;
    private ActionListener actionListener;
    /**
     * showing and dismissing keep dismiss from running twice; finish returns both to false.
     */
    private boolean showAnimated = true, dismissAnimated = true, showing, dismissing, swipeToDismiss;
    /**
     * Milliseconds from the end of the fade-in to the automatic dismiss.
     */
    private long duration = 3500;

    private final Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    /**
     * A fling counts only when it is more horizontal than vertical; e.g. velocities (1200, 300)
     * dismiss, (300, 1200) do not.
     */
    private final GestureDetector swipeDetector;

    /**
     * Private, so with is the only way to get an instance.
     */
    private DialogBuilder(Context context) {
        super(context);
        swipeDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return Math.abs(velocityX) > Math.abs(velocityY);
            }
        });
    }

    /**
     * Returns an unattached bar; nothing is shown until show or showByReplace.
     */
    public static DialogBuilder with(Context context) {
        return new DialogBuilder(context);
    }

    public DialogBuilder type(LineMode type) {
        this.type = type;
        return this;
    }

    public DialogBuilder text(int resId) {
        return text(getContext().getString(resId));
    }

    /**
     * Only stored; the TextView is made in attach, so later calls do not change a bar already
     * shown.
     */
    public DialogBuilder text(String text) {
        this.text = text;
        return this;
    }

    public DialogBuilder textColor(int color) {
        textColor = color;
        return this;
    }

    public DialogBuilder actionLabel(int resId) {
        actionLabel = getContext().getString(resId);
        return this;
    }

    public DialogBuilder actionColor(int color) {
        actionColor = color;
        return this;
    }

    public DialogBuilder eventListener(DialogLifecycleListener listener) {
        eventListener = listener;
        return this;
    }

    public DialogBuilder actionListener(ActionListener listener) {
        actionListener = listener;
        return this;
    }

    public DialogBuilder duration(long duration) {
        this.duration = duration;
        return this;
    }

    public DialogBuilder swipeToDismiss(boolean swipe) {
        swipeToDismiss = swipe;
        return this;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Always returns false, so children still receive every event; the detector only watches.
        if (swipeToDismiss && swipeDetector.onTouchEvent(event))
            dismiss();
        return false;
    }

    public void showAnimation(boolean animated) {
        showAnimated = animated;
    }

    public void dismissAnimation(boolean animated) {
        dismissAnimated = animated;
    }

    public boolean isShowing() {
        return showing;
    }

    public boolean isDimissing() {
        return dismissing;
    }

    /**
     * True when the activity draws under a translucent navigation bar; the bar is then lifted by
     * the navigation bar's height.
     */
    public static boolean isTranslucent(Context context) {
        // A context that is not an Activity is never treated as translucent.
        return context instanceof Activity
                && (((Activity) context).getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION) != 0;
    }

    public void show(Activity activity) {
        // Uses the activity's content frame as the parent.
        show((ViewGroup) activity.findViewById(android.R.id.content), isTranslucent(activity));
    }

    public void show(ViewGroup parent, boolean translucent) {
        // The listener hears onShow before the view is added.
        if (eventListener != null)
            eventListener.onShow(this);
        attach(parent, translucent);
    }

    public void showByReplace(Activity activity) {
        showByReplace((ViewGroup) activity.findViewById(android.R.id.content), isTranslucent(activity));
    }

    public void showByReplace(ViewGroup parent, boolean translucent) {
        if (eventListener != null)
            eventListener.onShowByReplace(this);
        attach(parent, translucent);
    }

    private void attach(ViewGroup parent, boolean translucent) {
        // Sizes are in dp scaled by density; e.g. at density 2.0 the 12 dp padding is 24 px top
        // and bottom and 48 px on the sides.
        float dp = getResources().getDisplayMetrics().density;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(0xFF323232);
        // Height limits come from the line mode, converted to pixels.
        setMinimumHeight((int) (type.getMinHeight() * dp));
        setMaxHeight((int) (type.getMaxHeight() * dp));
        int pad = (int) (12 * dp);
        setPadding(pad * 2, pad, pad * 2, pad);

        TextView message = new TextView(getContext());
        message.setText(text);
        message.setTextColor(textColor);
        message.setMaxLines(type.getMaxLines());
        // Zero width with weight 1 lets the message take all the space the action label leaves.
        addView(message, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        // With no label there is no action view, so actionListener is never called.
        if (actionLabel != null) {
            TextView action = new TextView(getContext());
            action.setText(actionLabel);
            action.setTextColor(actionColor);
            action.setPadding(pad, 0, 0, 0);
            action.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionListener != null)
                        actionListener.onActionClicked(DialogBuilder.this);
                    // The listener runs first, while the bar still counts as showing.
                    dismiss();
                }
            });
            addView(action);
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        if (translucent) {
            Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point size = new Point(), realSize = new Point();
            DisplaySizeHelper.getSize(display, size);
            DisplaySizeHelper.getRealSize(display, realSize);
            // Real minus usable display height is the space taken by the bottom bar; e.g. 1920 -
            // 1794 gives a 126 px margin.
            params.bottomMargin = realSize.y - size.y;
        }
        parent.addView(this, params);
        // Set before the fade, so dismiss works during the fade-in, though the timer starts only
        // in shown.
        showing = true;
        if (showAnimated) {
            setAlpha(0f);
            // Alpha starts at 0 so the fade begins from invisible.
            animate().alpha(1f).setDuration(200).withEndAction(new Runnable() {
                @Override
                public void run() {
                    shown();
                }
            });
        } else {
            shown();
        }
    }

    private void shown() {
        if (eventListener != null)
            eventListener.onShown(this);
        // The timer starts after the fade-in ends, so the bar stays fully visible for the whole
        // duration.
        postDelayed(dismissRunnable, duration);
    }

    public void dismiss() {
        // Ignored when not shown or already fading out, so a click and the timer arriving together
        // dismiss only once.
        if (!showing || dismissing)
            return;
        dismissing = true;
        if (eventListener != null)
            eventListener.onDismiss(this);
        if (dismissAnimated) {
            // finish runs only when the fade-out ends, so the bar still counts as showing until
            // then.
            animate().alpha(0f).setDuration(200).withEndAction(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        } else {
            finish();
        }
    }

    /**
     * Skips the showing check and the fade; finish runs at once.
     */
    public void dismissByReplace() {
        if (eventListener != null)
            eventListener.onDismissByReplace(this);
        finish();
    }

    private void finish() {
        // Cancels a pending auto dismiss, which matters when the bar goes early by click, swipe or
        // replace.
        removeCallbacks(dismissRunnable);
        // The bar may already be detached; removal is skipped then.
        if (getParent() != null)
            ((ViewGroup) getParent()).removeView(this);
        showing = false;
        dismissing = false;
        if (eventListener != null)
            eventListener.onDismissed(this);
    }
}
