/*
 * Dialog fragment that asks for the password of the network WifiUtil holds as selected, and shows
 * its SSID as the title. The positive button rejects an empty password and disables a running
 * WifiConnector. It then hands an Intent with the password, an optional share flag and the network
 * to the listener, starts the connection on a background thread and dismisses. The negative button
 * only dismisses. A checkbox toggles whether the password is shown, and in private mode it is also
 * relabeled and sent as the share choice.
 */
package net.norvito.waplesdk;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import net.norvito.waple.R;
import com.andexert.library.RippleView;

public class WifiPasswordDialog extends DialogFragment {
    private DialogCallback listener;
    /**
     * Captured in onCreateView and read by the background task, which runs after the dialog may
     * already be dismissed.
     */
    private Context context;

    /**
     * The listener is kept only in a field, not in the arguments. A fragment the system recreates
     * through the no-arg constructor takes it from its parent fragment in onCreate.
     */
    public static WifiPasswordDialog getInstance(DialogCallback _listener) {
        WifiPasswordDialog dlg = new WifiPasswordDialog();
        dlg.listener = _listener;
        return dlg;
    }

    public WifiPasswordDialog() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        this.context = getContext();
        final View root = inflater.inflate(R.layout.net_norvito_waplesdk_new_wifi_dialog, container, false);

        // Read from static state in WifiUtil, so a network must be selected there before the
        // dialog is shown.
        final WifiNetwork selectedWifi = WifiUtil.getSelectedWifi();
        if (selectedWifi == null) {
            // Only schedules dismissal; the method continues building the view, and the null check
            // further down also shows an error toast.
            dismissAllowingStateLoss();
        }


        AppCompatEditText mPwEdit = (AppCompatEditText) root.findViewById(R.id.net_norvito_waplesdk_Pw_Edit);
        // Starts with the password visible; the checkbox listener switches between visible and
        // masked.
        mPwEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

        RippleView negativeRipple = (RippleView) root.findViewById(R.id.net_norvito_waplesdk_Negative_ripple);
        negativeRipple.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                dismissAllowingStateLoss();
            }
        });

        RippleView positiveRipple = (RippleView) root.findViewById(R.id.net_norvito_waplesdk_Positive_ripple);
        positiveRipple.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                if (root == null) {
                    return;
                }

                AppCompatEditText pwEdit = (AppCompatEditText) root.findViewById(R.id.net_norvito_waplesdk_Pw_Edit);
                // An empty password keeps the dialog open and shows a prompt toast.
                if (pwEdit.getText().length() == 0) {
                    ToastHelper.getInstance(getContext()).showToast(getContext().getResources().getString(R.string.net_norvito_waplesdk_enter_pw));
                    return;
                }

                // The connector is disabled only when it reports running, before the listener or
                // background connection run.
                if (WifiConnector.getInstance().isRunning()) {
                    WifiConnector.getInstance().disable();
                }

                Intent i = new Intent();
                // Extras are PW for the text, DATA for the selected WifiNetwork as Serializable,
                // and SHARE for the checkbox state only in private mode, so receivers must treat
                // SHARE as optional.
                i.putExtra("PW", pwEdit.getText().toString());
                if (WapleSDKJniManager.isPrivateMode(getContext())) {
                    i.putExtra("SHARE", ((AppCompatCheckBox) root.findViewById(R.id.net_norvito_waplesdk_Showpw_check)).isChecked());
                }
                i.putExtra("DATA", selectedWifi);

                if (listener != null) {
                    // The listener is notified before the connection starts; the background task
                    // and dismissal follow in that order.
                    listener.OnDialogFinish(i);
                    final String password = ((AppCompatEditText) root.findViewById(R.id.net_norvito_waplesdk_Pw_Edit)).getText().toString();
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            // connectWifi runs off the main thread with the context field and the
                            // scan result inside the selected network.
                            WifiUtil.connectWifi(context,selectedWifi.mInternalResult, password);
                            return null;
                        }
                    }.execute();
                    dismissAllowingStateLoss();
                } else {
                    // Without a listener nothing is connected; an unknown-error toast shows and
                    // the dialog closes.
                    ToastHelper.getInstance(getContext()).showToast(getContext().getString(R.string.net_norvito_waplesdk_unknown_err));
                    dismissAllowingStateLoss();
                }
            }
        });


        // In private mode the same checkbox is relabeled as a share option while it still toggles
        // password visibility.
        if (WapleSDKJniManager.isPrivateMode(context)) {
            ((AppCompatCheckBox) root.findViewById(R.id.net_norvito_waplesdk_Showpw_check)).setText(getContext().getString(R.string.net_norvito_waplesdk_check_description_for_share));
        }

        AppCompatCheckBox showPwCheckBox = (AppCompatCheckBox) root.findViewById(R.id.net_norvito_waplesdk_Showpw_check);
        showPwCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                EditText editText = (EditText) root.findViewById(R.id.net_norvito_waplesdk_Pw_Edit);

                // Checked gives TYPE_CLASS_TEXT with TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, showing
                // characters; unchecked gives the PASSWORD variation, masking them.
                int input = InputType.TYPE_CLASS_TEXT;

                if (isChecked) {
                    input |= InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
                } else {
                    input |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
                }
                editText.setInputType(input);
            }
        });

        if (selectedWifi == null || getContext() == null) {
            ToastHelper.getInstance(getContext()).showToast(getContext().getString(R.string.net_norvito_waplesdk_unknown_err));
            dismissAllowingStateLoss();
        }

        if (selectedWifi != null) {
            TextView title = (TextView) root.findViewById(R.id.net_norvito_waplesdk_Title_txt);
            title.setText(selectedWifi.mInternalResult.SSID);
        }

        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no parent fragment the listener stays null, so the positive button ends with the
        // error toast. A parent that does not implement DialogCallback makes this cast throw
        // ClassCastException.
        if (listener == null)
            listener = (DialogCallback) getParentFragment();
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.net_norvito_waplesdk_CustomDialog);
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

}
