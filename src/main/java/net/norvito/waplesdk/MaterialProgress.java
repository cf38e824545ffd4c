/*
 * A view that shows an animated linear progress bar by using a LinearProgressDrawable as its
 * background. Every constructor calls setupDrawable, which builds and styles the drawable with
 * R.style.LinearProgress and starts its animation at once. start and stop later resume or halt
 * that same drawable's animation.
 */
package net.norvito.waplesdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import net.norvito.waple.R;
import com.rey.material.drawable.LinearProgressDrawable;

public class MaterialProgress extends View {
    private Drawable progressDrawable;

    public MaterialProgress(Context context) {
        super(context);
        setupDrawable(context);
    }

    public MaterialProgress(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        setupDrawable(context);
    }

    public MaterialProgress(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupDrawable(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MaterialProgress(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setupDrawable(context);
    }

    /**
     * Runs from every constructor, so the bar is already animating as soon as the view exists,
     * without any call to start.
     */
    private void setupDrawable(Context context) {

        progressDrawable = new LinearProgressDrawable.Builder(context, R.style.LinearProgress)
                .build();

        setBackgroundDrawable(progressDrawable);
        ((LinearProgressDrawable) progressDrawable).applyStyle(context,R.style.LinearProgress);

        if (null!=progressDrawable)
            ((Animatable) progressDrawable).start();
    }

    /**
     * Resumes the animation of the drawable built in setupDrawable; the cast relies on that
     * drawable being Animatable.
     */
    public void start () {
        if (null!=progressDrawable)
            ((Animatable) progressDrawable).start();
    }

    /**
     * Halts the animation; the drawable stays as the background, so calling start again resumes
     * it.
     */
    public void stop () {
        if (null!=progressDrawable)
            ((Animatable) progressDrawable).stop();
    }
}
