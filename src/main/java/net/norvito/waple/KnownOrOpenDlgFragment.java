/*
 * Shows a dialog for a scanned Wi-Fi network that is either open or has a password from
 * WapleDataFactory, and connects to it when OK is pressed. newInsatnce fixes the open and
 * already-configured flags from the scan and reads the system's open-network limit. onCreateView
 * fills in the text, and onClick hands the data to the IDialogInteraction handler, replaces any
 * saved configuration and connects. The OK path sets bSaved and bOkClicked before calling
 * dismiss(), so onDismiss, which runs afterwards, can report a failed save through OnDialogEvents.
 */
package net.norvito.waple;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import net.norvito.waplesdk.WifiUtil;

public class KnownOrOpenDlgFragment extends DialogFragment implements View.OnClickListener  {
	
	private Context mContext = null;
	private WifiManager mManager = null;
	private ScanResult mResult = null;
	/**
	 * True when the scan's security is open; then no password is read from the database or passed
	 * on.
	 */
	private boolean mIsOpenNetwork = false;
	private IDialogInteraction mDlgInterface = null;
	/**
	 * True when a saved configuration with this SSID existed at creation; onClick removes it
	 * before connecting.
	 */
	private boolean mIsConfiguredNetwork = false;
	private boolean bInterrupted = false;
	private AsyncTask mWaitThread;
	private int mNumOpenNetKept;
	/**
	 * Result of connectToNewNetwork; false means the network could not be saved or connected.
	 */
	private boolean bSaved;
	/**
	 * Set only on the OK path, so onDismiss can tell OK apart from the cancel button.
	 */
	private boolean bOkClicked = false;
	
	public KnownOrOpenDlgFragment() {
	}
	
	/**
	 * The flags are fixed here from the scan result. Only the scan goes into the arguments; after
	 * the fragment is recreated, onCreateView restores mResult, the context and the open flag, and
	 * with no handler left OK only closes the dialog.
	 */
	public static KnownOrOpenDlgFragment newInsatnce(Context ctx,IDialogInteraction handler,WifiManager manager,ScanResult scan) {
		KnownOrOpenDlgFragment f = new KnownOrOpenDlgFragment();
		f.mContext = ctx;
		f.mManager = manager;
		f.mResult = scan;
		f.mDlgInterface = handler;
		
		if(WifiUtil.ConfigSec.isOpenNetwork(WifiUtil.ConfigSec.getScanResultSecurity(scan)))
			f.mIsOpenNetwork = true;

		if(null != WifiUtil.getWifiConfiguration(manager, scan.SSID))
			f.mIsConfiguredNetwork = true;
		
        // WIFI_NUM_OPEN_NETWORKS_KEPT reads as 0 when unset. It is passed on to
        // WifiUtil.connectToNewNetwork.
        f.mNumOpenNetKept = Settings.Secure.getInt(ctx.getContentResolver(),
                Settings.Secure.WIFI_NUM_OPEN_NETWORKS_KEPT, 0);

		Bundle bundle  = new Bundle();
		bundle.putParcelable("key", scan);
		f.setArguments(bundle);
		return f;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
	    super.onDismiss(dialog);

        // Fires event 0 only after OK on a secured network whose connect attempt returned false;
        // cancel and open networks report nothing.
        if(mDlgInterface!=null&&bOkClicked==true&&bSaved==false&&!mIsOpenNetwork)
        	mDlgInterface.OnDialogEvents(0, null);
	}
	
	@Override
	public void onStop() {
		if(mWaitThread!=null)
			mWaitThread.cancel(true);
		super.onStop();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootview = inflater.inflate(R.layout.dlg_connectfailed, container, false);
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// After recreation, the scan and open flag are rebuilt here. mManager and mDlgInterface
		// stay null, mIsConfiguredNetwork stays false and mNumOpenNetKept stays 0.
		if(mResult==null) {
			mResult = getArguments().getParcelable("key");
			mContext = getActivity().getApplicationContext();
			mIsOpenNetwork = WifiUtil.ConfigSec.isOpenNetwork(WifiUtil.ConfigSec.getScanResultSecurity(mResult));
		}
		
		((TextView)rootview.findViewById(R.id.dlg_new_2)).setText(String.format("'%s'%s", 
				mResult.SSID,getResources().getString(R.string.dlg_wifiinfo_fail_knownornot)));
		
		// The first element returned for the BSSID is the same value that onClick sends as PW and
		// uses as the password.
		if(!mIsOpenNetwork)
			((TextView)rootview.findViewById(R.id.dlg_new_4)).setText(WapleDataFactory.getExactDataFromDB(mContext, mResult.BSSID)[0]);
		else
			((TextView)rootview.findViewById(R.id.dlg_new_4)).setText(
					mContext.getResources().getString(R.string.dlg_wifiinfo_fail_onox));
		rootview.findViewById(R.id.dlg_new_5).setOnClickListener(this);
		rootview.findViewById(R.id.dlg_new_1).setOnClickListener(this);
		
		return rootview;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}
	
	@Override
	public synchronized void onClick(View v) {
		switch(v.getId()) {
		case R.id.dlg_new_1:
			DlgIntent intent = new DlgIntent();
			Intent i = new  Intent();
			i.putExtra("DATA", mResult);
			
			// Open networks send an empty PW with SHARE true; secured ones send the stored value
			// and no SHARE extra.
			if(mIsOpenNetwork) {
				i.putExtra("PW", "");
				i.putExtra("SHARE",true);
			}
			else {
				i.putExtra("PW", WapleDataFactory.getExactDataFromDB(mContext, mResult.BSSID)[0]);
			}
			intent.datas = i;
			intent.type = CallType.KnownOrOpen;
			if(mDlgInterface != null) {
				// The handler receives the data before the connect attempt, so it gets it whatever
				// the outcome.
				mDlgInterface.OnDialogFinish(intent);
				if(!mManager.isWifiEnabled())
					mManager.setWifiEnabled(true);
				
				// Removing and saving first means connectToNewNetwork adds a fresh configuration
				// rather than reusing the old one.
				if(mIsConfiguredNetwork) {
					WifiConfiguration wc = WifiUtil.getWifiConfiguration(mManager, mResult.SSID);
					if(wc!=null) {
						mManager.removeNetwork(WifiUtil.getWifiConfiguration(mManager, mResult.SSID).networkId);
						mManager.saveConfiguration();
					}
				}
				bSaved = WifiUtil.connectToNewNetwork(mContext, mManager, mResult,
						(mIsOpenNetwork?null:WapleDataFactory.getExactDataFromDB(mContext, mResult.BSSID)[0]),mNumOpenNetKept);
				
				// On failure any configuration left for the SSID is removed; whether the removal
				// succeeds is ignored.
				if(!bSaved) {	
					WifiConfiguration wc = WifiUtil.getWifiConfiguration(mManager, mResult.SSID);
					if(wc!=null) {
						if(!(mManager.removeNetwork(wc.networkId)&&mManager.saveConfiguration())) {
				
						}
					}
					WapleToastMakerProxy.getInstance(mContext).showToast(getString(R.string.save_wifiinfo_fail_cs_new));
				}
				// Must be set before dismiss(), because onDismiss reads it.
				bOkClicked = true;
				dismiss();
			}
			else {

				WapleToastMakerProxy.getInstance(mContext).showToast(getString(R.string.save_wifiinfo_fail_system));
				dismissAllowingStateLoss();
			}
			break;
		// Cancel leaves bOkClicked false, so onDismiss reports nothing.
		case R.id.dlg_new_5:
			dismiss();
			break;
		default:
			break;
		}
		
	}
}
