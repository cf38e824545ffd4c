// Stand-in for the Kakao SDK's LoginButton: a labelled button that opens the current Session with the local
// account (Session.setLocalAccount); with none set nothing opens, as after a cancelled sign-in.
package com.kakao.usermgmt;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.kakao.auth.Session;

public class LoginButton extends FrameLayout {
    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TextView label = new TextView(context);
        label.setText("Sign in with Kakao");
        label.setGravity(Gravity.CENTER);
        label.setMinHeight((int) (48 * context.getResources().getDisplayMetrics().density));
        label.setBackgroundColor(0xFFFEE500);
        label.setTextColor(0xFF191919);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the session at once from the local account, while the SDK's button starts
                // a sign-in flow.
                Session.getCurrentSession().checkAndImplicitOpen();
            }
        });
    }
}
