/*
 * Shows a dialog where the user enters a password for a scanned Wi-Fi network and connects to it.
 * The setup matches KnownOrOpenDlgFragment, but the password comes from the text field, and a
 * checkbox both toggles its visibility and is sent as SHARE. When OK is pressed, onClick hands the
 * data to the IDialogInteraction handler, replaces any saved configuration and connects. On
 * success the dialog closes. On failure the handler is called a second time with empty values and
 * the dialog stays open for another try.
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
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import net.norvito.waplesdk.WifiUtil;

public class NewOrFailDlgFragment extends DialogFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	private Context mContext = null;
	private WifiManager mManager = null;
	private ScanResult mResult = null;
	/**
	 * onCreateView does not recompute this, so after recreation it reads false and the password
	 * field is shown.
	 */
	private boolean mIsOpenNetwork = false;
	private IDialogInteraction mDlgInterface = null;
	private boolean bSaved;
	private boolean mIsConfiguredNetwork = false;
	/**
	 * Its state is sent as SHARE and also switches the password between visible and masked.
	 */
	private CheckBox mCheckbox;
	private boolean bInterrupted = false;
	private AsyncTask mWaitThread;
	private int mNumOpenNetKept;
	private MoimPwEditText mPwEditText;
	
	public NewOrFailDlgFragment() {
	}
	
	/**
	 * Same setup as KnownOrOpenDlgFragment. Flags are fixed at creation, and only the scan result
	 * survives recreation through the arguments; onCreateView then takes the context again.
	 */
	public static NewOrFailDlgFragment newInsatnce(Context ctx,IDialogInteraction handler,WifiManager manager,ScanResult scan) {
		NewOrFailDlgFragment f = new NewOrFailDlgFragment();
		f.mContext = ctx;
		f.mManager = manager;
		f.mResult = scan;
		f.mDlgInterface = handler;
		
		if(WifiUtil.ConfigSec.isOpenNetwork(WifiUtil.ConfigSec.getScanResultSecurity(scan)))
			f.mIsOpenNetwork = true;
		
		if(null != WifiUtil.getWifiConfiguration(manager, scan.SSID))
			f.mIsConfiguredNetwork = true;
		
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
	}
	
	@Override
	public void onStop() {
		if(mWaitThread!=null)
			mWaitThread.cancel(true);
		super.onStop();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootview = inflater.inflate(R.layout.dlg_new, container, false);
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// Only the scan and context come back after recreation; mManager and mDlgInterface stay
		// null, so OK takes the no-handler branch.
		if(mResult==null) {
			mResult = getArguments().getParcelable("key");
			mContext = getActivity().getApplicationContext();
		}
		
		((TextView)rootview.findViewById(R.id.dlg_new_ssid)).setText(mResult.SSID);
		mCheckbox = ((CheckBox)rootview.findViewById(R.id.dlg_new_share_check));
		mCheckbox.setOnCheckedChangeListener(this);
		mPwEditText = ((MoimPwEditText)rootview.findViewById(R.id.dlg_new_pw_edit));
		// Starts visible; onCheckedChanged switches it whenever the box is toggled.
		mPwEditText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		
		// Open networks need no password, so the label, field and share box are hidden.
		if(mIsOpenNetwork) {
			rootview.findViewById(R.id.dlg_new_pw_label).setVisibility(View.GONE);
			mPwEditText.setVisibility(View.GONE);
			mCheckbox.setVisibility(View.GONE);
		}
		rootview.findViewById(R.id.dlg_new_5).setOnClickListener(this);
		rootview.findViewById(R.id.dlg_new_1).setOnClickListener(this);
		return rootview;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onCheckedChanged(CompoundButton button,
		boolean isChecked) {
		// Checked shows the password as plain text, unchecked masks it.
		mPwEditText.setInputType(InputType.TYPE_CLASS_TEXT|(isChecked?InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD:InputType.TYPE_TEXT_VARIATION_PASSWORD));
	}
	
	
	@Override
	public synchronized void onClick(View v) {
		switch(v.getId()) {
		case R.id.dlg_new_1:
			// open networks have no password field to fill in
			if(!mIsOpenNetwork && mPwEditText.getText().length()==0) {
				// Returns with the dialog still open, so the user can type a password.
				WapleToastMakerProxy.getInstance(mContext).showToast(mContext.getResources().getString(R.string.save_wifiinfo_pw_null));
				return;
			}
			DlgIntent intent = new DlgIntent();
			Intent i = new  Intent();
			i.putExtra("SHARE", mCheckbox.isChecked());
			// PW is the raw field text; for an open network the field is hidden.
			i.putExtra("PW", mPwEditText.getText().toString());
			i.putExtra("DATA", mResult);
			intent.datas = i;
			intent.type = CallType.NewOrFail;
			if(mDlgInterface != null) {
				mDlgInterface.OnDialogFinish(intent);
				if(!mManager.isWifiEnabled())
					mManager.setWifiEnabled(true);
				
				// Removing and saving first means connectToNewNetwork adds a fresh configuration.
				if(mIsConfiguredNetwork) {
					WifiConfiguration wc = WifiUtil.getWifiConfiguration(mManager, mResult.SSID);
					if(wc!=null) {
						mManager.removeNetwork(WifiUtil.getWifiConfiguration(mManager, mResult.SSID).networkId);
						mManager.saveConfiguration();
					}
				}
				
				// Open networks pass null so no password is set.
				bSaved = WifiUtil.connectToNewNetwork(mContext, mManager, mResult,(mIsOpenNetwork?null:mPwEditText.getText().toString()),mNumOpenNetKept);
				// On failure the same DlgIntent goes back to the handler with SHARE false and an
				// empty PW (no DATA extra), any configuration for the SSID is removed, and the
				// dialog stays open.
				if(!bSaved) {	
					Intent failIntent = new  Intent();
					failIntent.putExtra("SHARE", false);
					failIntent.putExtra("PW", "");
					intent.datas = failIntent;
					intent.type = CallType.NewOrFail;
					mDlgInterface.OnDialogFinish(intent);
					WifiConfiguration wc = WifiUtil.getWifiConfiguration(mManager, mResult.SSID);
					if(wc!=null) {
						if(!(mManager.removeNetwork(wc.networkId)&&mManager.saveConfiguration())) {
						}
					}
					WapleToastMakerProxy.getInstance(mContext).showToast(getString(R.string.save_wifiinfo_fail_cs_new));
				}
				else {
					// Only a successful save closes the dialog.
					dismiss();
				}
			}
			else {
				// With no handler, as after recreation, nothing is connected; the dialog closes
				// even if state was already saved.
				WapleToastMakerProxy.getInstance(mContext).showToast(getString(R.string.save_wifiinfo_fail_system));
				dismissAllowingStateLoss();
			}
			break;
		// Cancel closes the dialog without touching Wi-Fi settings.
		case R.id.dlg_new_5:
			dismiss();
			break;
		default:
			break;
		}
		
	}
}
