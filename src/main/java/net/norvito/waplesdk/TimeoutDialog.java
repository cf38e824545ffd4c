/*
 * Shows a frameless dialog with a title and message taken from string resources and one button
 * that closes it. onCreate sets the style before the dialog is built, and onCreateView inflates
 * the layout and fills in the text. Each getInstance call returns a new fragment.
 */
package net.norvito.waplesdk;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.norvito.waple.R;
import com.andexert.library.RippleView;

public class TimeoutDialog extends android.support.v4.app.DialogFragment {


    public static TimeoutDialog getInstance() {
        return new TimeoutDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.net_norvito_waplesdk_timeout_dialog, container, false);

        RippleView mPositive = (RippleView) view.findViewById(R.id.net_norvito_waplesdk_Positive_ripple);

        // Dismissal waits until the ripple animation finishes; dismissAllowingStateLoss avoids the
        // exception a plain dismiss throws once the host has saved its state.
        mPositive.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView r) {
                TimeoutDialog.this.dismissAllowingStateLoss();
            }
        });

        TextView mTitle = (TextView) view.findViewById(R.id.net_norvito_waplesdk_Title_txt);
        // The text is set in code each time the view is created, so it does not depend on what the
        // layout holds.
        mTitle.setText(getContext().getResources().getString(R.string.net_norvito_waplesdk_title_fail));
        TextView mContent = (TextView) view.findViewById(R.id.net_norvito_waplesdk_Content_txt);

        mContent.setText(getContext().getResources().getString(R.string.net_norvito_waplesdk_confirm_otherapp));

        return view;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run in onCreate, before the dialog is built; STYLE_NO_FRAME drops the default frame
        // so the custom theme and layout set the look.
        setStyle(android.support.v4.app.DialogFragment.STYLE_NO_FRAME, R.style.net_norvito_waplesdk_CustomDialog);

    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

}
