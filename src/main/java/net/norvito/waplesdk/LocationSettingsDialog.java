/*
 * Dialog fragment with one positive button that opens the system location settings screen and then
 * dismisses itself. The title and message come from string resources set on a reused dialog
 * layout.
 */
package net.norvito.waplesdk;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.norvito.waple.R;
import com.andexert.library.RippleView;

public class LocationSettingsDialog extends DialogFragment {

    public static LocationSettingsDialog getInstance() {
        return new LocationSettingsDialog();
    }

    /**
     * The public no-argument constructor lets the framework recreate the fragment after a
     * configuration change or process restart.
     */
    public LocationSettingsDialog() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.net_norvito_waplesdk_timeout_dialog, container, false);

        RippleView positiveRipple = (RippleView) view.findViewById(R.id.net_norvito_waplesdk_Positive_ripple);
        positiveRipple.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                try {
                    // Any failure to start the settings activity only shows an unknown-error
                    // toast; the dialog is dismissed either way.
                    startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                } catch (Exception ex) {
                    ToastHelper.getInstance(getContext()).showToast(getString(R.string.net_norvito_waplesdk_unknown_err));
                }
                // Allowing state loss avoids the exception a normal dismiss throws after the host
                // has saved its state.
                dismissAllowingStateLoss();
            }
        });
        TextView title = (TextView) view.findViewById(R.id.net_norvito_waplesdk_Title_txt);
        title.setText(getContext().getString(R.string.net_norvito_waplesdk_marshmallow_user));
        TextView contentTxt = (TextView) view.findViewById(R.id.net_norvito_waplesdk_Content_txt);
        contentTxt.setText(getContext().getResources().getString(R.string.net_norvito_waplesdk_why_need_gps));

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Called in onCreate so the frameless style and custom theme apply before the dialog
        // window is created.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.net_norvito_waplesdk_CustomDialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
