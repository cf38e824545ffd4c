// Stand-in for Google Play services' SignInButton: a plain labelled button for the Google sign-in.
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class SignInButton extends FrameLayout {
    public static final int SIZE_STANDARD = 0;
    public static final int SIZE_WIDE = 1;

    private final TextView label;

    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        label.setBackgroundColor(0xFFFFFFFF);
        label.setTextColor(0xFF444444);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        label.setPadding(pad, pad, pad, pad);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setClickable(true);
        setSize(SIZE_STANDARD);
    }

    /**
     * Any size but SIZE_WIDE, including the icon-only size the real button offers, shows the short
     * label in this stub.
     */
    public void setSize(int size) {
        label.setText(size == SIZE_WIDE ? "Sign in with Google" : "Sign in");
    }
}
