/*
 * Frameless dialog fragment that shows the network WifiUtil currently has selected. It shows the
 * SSID with a connected suffix, and then either an open-network message or the first value the
 * database holds for the network's BSSID. The view is filled once, when the dialog is created, and
 * the OK ripple button closes it.
 */
package net.norvito.waplesdk;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.norvito.waple.R;
import com.andexert.library.RippleView;

public class CurrentWifiDialog extends DialogFragment {

	public static CurrentWifiDialog getInstance() {
		return new CurrentWifiDialog();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View contentView = inflater.inflate(R.layout.net_norvito_waplesdk_current_wifi_dialog, container, false);

		final WifiNetwork selectedWifi = WifiUtil.getSelectedWifi();
		// With no selected network the dialog dismisses itself, but this method still inflates and
		// returns the view, so its text fields keep their layout defaults.
		if( selectedWifi == null ) {
			// discard
			dismissAllowingStateLoss();
		}

		RippleView btnOK = (RippleView) contentView.findViewById(R.id.net_norvito_waplesdk_Positive_ripple);

		btnOK.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
			@Override
			public void onComplete(RippleView rippleView) {
				dismissAllowingStateLoss();
			}
		});

		// The check repeats because dismissAllowingStateLoss does not stop this method from
		// continuing.
		if( selectedWifi != null ) {
			TextView title = (TextView)contentView.findViewById(R.id.net_norvito_waplesdk_Title_txt);
			title.setText(selectedWifi.mInternalResult.SSID + "\n" + getContext().getString(R.string.net_norvito_waplesdk_connected_suffix));

			// Open networks show a fixed string; any other network shows element 0 of the array
			// getExactDataFromDB returns for its BSSID.
			if( selectedWifi.mbOpen ) {
				((TextView)contentView.findViewById(R.id.net_norvito_waplesdk_WifiPW_txt)).setText(getContext().getResources().getString(R.string.net_norvito_waplesdk_open_wifi));
			}
			else {
				((TextView)contentView.findViewById(R.id.net_norvito_waplesdk_WifiPW_txt)).setText(WapleDataStore.getExactDataFromDB(getContext(), selectedWifi.mInternalResult.BSSID)[0]);
			}
		}

		return contentView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// STYLE_NO_FRAME together with the custom style removes the standard dialog frame, so the
		// inflated layout supplies its own.
		setStyle(STYLE_NO_FRAME, R.style.net_norvito_waplesdk_CustomDialog);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}
}
