package net.norvito.waple;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import net.norvito.waplesdk.WifiUtil;

/**
 * Dialog for the network the device is connected to: its name and its stored key, or the open
 * label. Either button only closes it.
 */
public class CurNetDlgFragment extends DialogFragment implements View.OnClickListener {

	private ScanResult mResult = null;

	public static CurNetDlgFragment newInstance(Context ctx, WifiManager manager, ScanResult scan) {
		CurNetDlgFragment f = new CurNetDlgFragment();
		f.mResult = scan;
		Bundle bundle = new Bundle();
		bundle.putParcelable("key", scan);
		f.setArguments(bundle);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootview = inflater.inflate(R.layout.dlg_connectfailed, container, false);
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		if(mResult==null)
			mResult = getArguments().getParcelable("key");

		((TextView)rootview.findViewById(R.id.dlg_new_2)).setText(String.format("'%s' %s",
				mResult.SSID, getResources().getString(R.string.str_wifi_connected)));

		String[] keys = WapleDataFactory.getExactDataFromDB(getContext(), mResult.BSSID);
		if(WifiUtil.ConfigSec.isOpenNetwork(WifiUtil.ConfigSec.getScanResultSecurity(mResult)))
			((TextView)rootview.findViewById(R.id.dlg_new_4)).setText(R.string.dlg_wifiinfo_fail_onox);
		else if(keys.length > 0)
			((TextView)rootview.findViewById(R.id.dlg_new_4)).setText(keys[0]);
		rootview.findViewById(R.id.dlg_new_5).setOnClickListener(this);
		rootview.findViewById(R.id.dlg_new_1).setOnClickListener(this);
		return rootview;
	}

	@Override
	public void onClick(View v) {
		dismiss();
	}
}
