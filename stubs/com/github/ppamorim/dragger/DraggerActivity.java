// Stand-in for the Dragger library's DraggerActivity: a plain AppCompatActivity that keeps the drag edge and
// the slide switch; there is no drag gesture, and closeActivity finishes the screen.
package com.github.ppamorim.dragger;

import android.support.v7.app.AppCompatActivity;

public class DraggerActivity extends AppCompatActivity {
    private DraggerPosition draggerPosition;
    private boolean slideEnabled = true;

    public void setDraggerPosition(DraggerPosition position) {
        draggerPosition = position;
    }

    public void setSlideEnabled(boolean enabled) {
        slideEnabled = enabled;
    }

    public void closeActivity() {
        // Finishes at once, without the library's slide-out animation.
        finish();
    }
}
