// Stand-in for the FabTransformation library: without animation, transformTo hides the fab and shows the
// overlay and the target view; transformFrom does the reverse.
package com.konifar.fab_transformation;

import android.view.View;

public class FabTransformation {
    private final View fab;
    private View overlay;

    private FabTransformation(View fab) {
        this.fab = fab;
    }

    public static FabTransformation with(View fab) {
        return new FabTransformation(fab);
    }

    public FabTransformation setOverlay(View overlay) {
        this.overlay = overlay;
        return this;
    }

    public void transformTo(View target) {
        show(false, target);
    }

    public void transformFrom(View target) {
        show(true, target);
    }

    private void show(boolean showFab, View target) {
        int other = showFab ? View.INVISIBLE : View.VISIBLE;
        fab.setVisibility(showFab ? View.VISIBLE : View.INVISIBLE);
        target.setVisibility(other);
        if (overlay != null) overlay.setVisibility(other);
    }
}
