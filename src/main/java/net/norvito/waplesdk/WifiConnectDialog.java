/*
 * Dialog fragment that confirms a connection to the network returned by WifiUtil.getSelectedWifi.
 * It shows the network's SSID and either an open-network label or the stored key. Confirming does
 * several things in turn: it stops a running WifiConnector and passes the callback an intent with
 * the network, the key and, for open networks in private mode, a share flag. It then connects on a
 * background task and dismisses. The callback comes from getInstance or, if that is null, from the
 * parent fragment in onCreate. Without a callback, the user sees an error toast instead.
 */
package net.norvito.waplesdk;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.norvito.waple.R;
import com.andexert.library.RippleView;

public class WifiConnectDialog extends DialogFragment {

	private DialogCallback callback;
	private Context context;
	
	/**
	 * The callback is kept in a field rather than the fragment arguments; a dialog the system
	 * recreates takes it from its parent fragment in onCreate.
	 */
	public static WifiConnectDialog getInstance(DialogCallback callback) {
		WifiConnectDialog instance = new WifiConnectDialog();
		instance.callback = callback;
		return instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Cached because the background connect task runs after dismissAllowingStateLoss, when
		// getContext may no longer return the host.
		context = getContext();
		
		View view = inflater.inflate(R.layout.net_norvito_waplesdk_waple_wifi_dialog,
				container, false);
		
		final WifiNetwork selected = WifiUtil.getSelectedWifi();
		if (selected == null) {
			// 선택된 Wi-Fi가 없으면 이 다이얼로그를 종료함.
			WifiConnectDialog.this.dismissAllowingStateLoss();
		}
		
		RippleView negative_rv = (RippleView)view.findViewById(R.id.net_norvito_waplesdk_Negative_ripple);
		RippleView positive_rv = (RippleView)view.findViewById(R.id.net_norvito_waplesdk_Positive_ripple);
		negative_rv.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
			
			@Override
            public void onComplete(RippleView rippleView) {
				WifiConnectDialog.this.dismissAllowingStateLoss();
            }
		});
		
		positive_rv.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
			
			@Override
            public void onComplete(RippleView rippleView) {
				
				// Stops any WifiConnector run before this connection is requested.
				if(WifiConnector.getInstance().isRunning()){
					WifiConnector.getInstance().disable();
				}
				
				Intent resultIntent = new Intent();
				resultIntent.putExtra("DATA", selected);
				
				if (selected.mbOpen) {
					resultIntent.putExtra("PW", "");
					
					if(WapleSDKJniManager.isPrivateMode(getContext())){
						resultIntent.putExtra("SHARE", true);
					}
				} else {
					// For a secured network the key is the first entry stored for its BSSID. The
					// same lookup is repeated for the connect call and for the displayed text.
					resultIntent.putExtra("PW", WapleDataStore.getExactDataFromDB(getContext(), 
							selected.mInternalResult.BSSID)[0]);
				}

				if (callback != null) {
					callback.OnDialogFinish(resultIntent);
					// connectWifi runs off the main thread. The callback has already received the
					// result intent before the task starts.
					new AsyncTask(){
						@Override
						protected Object doInBackground(Object[] params) {
							
							return doConnect(params);
						}
						
						protected Void doConnect(Object... params) {
							WifiUtil.connectWifi(context, selected.mInternalResult,
									selected.mbOpen ? "" : WapleDataStore.getExactDataFromDB(context, 
											selected.mInternalResult.BSSID)[0]);
							return null;
						}
					}.execute();
					WifiConnectDialog.this.dismissAllowingStateLoss();

				} else {
					ToastHelper.getInstance(getContext()).showToast(getContext().getString(R.string.net_norvito_waplesdk_unknown_err));
					WifiConnectDialog.this.dismissAllowingStateLoss();
				}
            }
		});

		if (selected != null) {
			TextView textView = (TextView) view
					.findViewById(R.id.net_norvito_waplesdk_Title_txt);
			textView.setText(selected.mInternalResult.SSID + "\n" + getContext().getString(R.string.net_norvito_waplesdk_will_connect_suffix));
			
			if (selected.mbOpen) {
				((TextView) view.findViewById(R.id.net_norvito_waplesdk_WifiPW_txt))
						.setText(getContext().getResources()
						.getString(R.string.net_norvito_waplesdk_open_wifi));
			} else {
				((TextView) view.findViewById(R.id.net_norvito_waplesdk_WifiPW_txt))
						.setText(WapleDataStore.getExactDataFromDB(getContext(), 
								selected.mInternalResult.BSSID)[0]);
			}
		}
		return view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (callback == null)
			callback = (DialogCallback) getParentFragment();
		// STYLE_NO_FRAME together with the SDK theme removes the default dialog frame, so the
		// inflated layout supplies all of the chrome.
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.net_norvito_waplesdk_CustomDialog);
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}
}
