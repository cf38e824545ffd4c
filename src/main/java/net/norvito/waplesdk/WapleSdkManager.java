/*
 * Singleton entry point for the SDK. It stores a target intent stack and notification text as rows
 * in the SDK database. Before it starts or stops the background service or opens the Wi-Fi
 * activity, it checks the app credentials in the manifest metadata. It also runs a one-shot scan
 * flow: checkWifiConnectable registers scanReceiver and starts a scan, and on scan results the
 * receiver offers a connect dialog for the candidate held in WapleDataStore. The receiver is
 * unregistered when that dialog is dismissed, or when the candidate is missing from the current
 * scan.
 */
package net.norvito.waplesdk;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Parcel;
import android.support.v4.app.TaskStackBuilder;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.norvito.waple.R;

public class WapleSdkManager implements WifiConnector.ConnectionListener {

	/**
	 * Created lazily by getInstance and kept in a static field afterwards.
	 */
	private static WapleSdkManager instance;

	/**
	 * The credentials are static and are filled from manifest metadata by ensureInitialized only
	 * while one of them is empty. Once both are set, the metadata is not read again.
	 */
	private static String appId = "";
	private static String secretKey = "";
	
	/**
	 * Set by checkWifiConnectable and read by onConnnectionComplete to log a connection. It is
	 * null until a scan check has been started.
	 */
	private Context context;
	
	/**
	 * Plain holder for the three notification strings read back from the WAPLE_NS table.
	 */
	class NotiMessage{
		String ticker;
		String title;
		String content;
	}
	
	private WapleSdkManager() {
	}

	public static WapleSdkManager getInstance() {

		if (instance == null) {
			instance = new WapleSdkManager();
		}

		return instance;
	}

	/**
	 * Initializes the request layer, then opens the database singleton with this context before
	 * calling the static updateTable.
	 */
	public void init(Context context) {
		RequestManager.init(context);

		WapleDatabase.getInstance(context);
		WapleDatabase.updateTable();
	}

	/**
	 * Context.unregisterReceiver throws if the receiver is not registered. The exception is
	 * swallowed, so terminate can be called at any time, including twice.
	 */
	public void terminate(Context context) {
		try{
			context.unregisterReceiver(scanReceiver);
		}catch(Exception e){
			//Already unregistered
		}
	}
	
	/**
	 * Serializes the intent array with a Parcel and stores the raw bytes as a blob in WAPLE_PE
	 * with the fixed IDX 1. replace is used, so each call writes that same index.
	 */
	public void setTargetPendingIntent(Context context, Intent[] intents){

		Parcel parcel = Parcel.obtain();
		parcel.writeTypedArray(intents, 0);
		
		byte[] data = parcel.marshall();
		parcel.recycle();
		
		SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		
		ContentValues waple_value = new ContentValues();
		waple_value.put("IDX", String.format(Locale.US, "%d", 1));
		waple_value.put("PI", data);
		waple_value.put("TIMESTAMP", dataFormat.format(new Date()));
		WapleDatabase.getInstance(context).replace("WAPLE_PE", null, waple_value);
	}
	
	/**
	 * Same storage as the array overload, but the intents come from the builder, so their
	 * back-stack order is kept.
	 */
	public void setTargetPendingIntent(Context context, TaskStackBuilder taskStackBuider){

		Parcel parcel = Parcel.obtain();
		parcel.writeTypedArray(taskStackBuider.getIntents(), 0);
		
		byte[] data = parcel.marshall();
		parcel.recycle();
		
		SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		
		ContentValues waple_value = new ContentValues();
		waple_value.put("IDX", String.format(Locale.US, "%d", 1));
		waple_value.put("PI", data);
		waple_value.put("TIMESTAMP", dataFormat.format(new Date()));
		WapleDatabase.getInstance(context).replace("WAPLE_PE", null, waple_value);

	}
	
	public PendingIntent getTargetPendingIntent(Context context){
		//DB 에서 PendingIntent 를 받져와 intent 복원. 
		
		SQLiteDatabase waple_db = WapleDatabase.getInstance(context);
		// Takes only the first row the query returns.
		Cursor cursor = waple_db.rawQuery("select * from waple_pe", null);

		if(cursor.getCount() > 0){
			cursor.moveToNext();
			int columnIndex = cursor.getColumnIndex("PI");
			byte[] data = cursor.getBlob(columnIndex);
			
			Parcel parcel = Parcel.obtain();
			// unmarshall leaves the read position at the end of the data. It is reset to 0 so that
			// createTypedArray reads the intents from the start.
			parcel.unmarshall(data, 0, data.length);
			parcel.setDataPosition(0);
			cursor.close();
			Intent[] intents = parcel.createTypedArray(Intent.CREATOR);
			parcel.recycle();
			
			// The restored intents are added in stored order. The last one becomes the activity
			// shown, and the earlier ones form its back stack.
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			
			for(Intent intent:intents){
				stackBuilder.addNextIntent(intent);
			}
			
			// FLAG_CANCEL_CURRENT cancels any existing PendingIntent with this request code, so
			// the newly restored intents and their extras take effect.
			return stackBuilder.getPendingIntent(
	                9866, PendingIntent.FLAG_CANCEL_CURRENT);
		}else{
			cursor.close();
			// Null means no target stack has been stored.
			return null;
		}
	}
	
	/**
	 * Stores the three texts in WAPLE_NS under IDX 1, so getNotiMessage with type 1 reads them
	 * back.
	 */
	public void setNotiMessage(Context context, String ticker, String title, String content){
		
		SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		
		ContentValues waple_value = new ContentValues();
		waple_value.put("IDX", String.format(Locale.US, "%d", 1));
		waple_value.put("TICKER", ticker);
		waple_value.put("TITLE", title);
		waple_value.put("CONTENT", content);
		waple_value.put("TIMESTAMP", dataFormat.format(new Date()));
		WapleDatabase.getInstance(context).replace("WAPLE_NS", null, waple_value);
		
	}
	
	public NotiMessage getNotiMessage(Context context, int type){
		
		SQLiteDatabase waple_db = WapleDatabase.getInstance(context);
		// type is formatted as a decimal integer into the query. For example, type 1 selects the
		// row written by setNotiMessage. SQLite matches the lower-case idx against the IDX column,
		// because column names ignore case.
		Cursor cursor = waple_db.rawQuery(String.format("select * from waple_ns where idx = %s",
				String.format(Locale.US, "%d", type)), null);
		
		if(cursor.getCount() > 0){
			cursor.moveToNext();
			int col_index_ticker= cursor.getColumnIndex("TICKER");
			int col_index_title= cursor.getColumnIndex("TITLE");
			int col_index_content= cursor.getColumnIndex("CONTENT");
			
			NotiMessage noti = new NotiMessage();
			noti.ticker = cursor.getString(col_index_ticker);
			noti.title = cursor.getString(col_index_title);
			noti.content = cursor.getString(col_index_content);
			
			cursor.close();
			
			return noti;
		}else{
			cursor.close();
			// Null when no row has that index.
			return null;
		}
		
	}
	
	/**
	 * Returns true at once in private mode, or when both credentials are already cached. Otherwise
	 * it reads the package metadata on each call until both values load non-empty.
	 */
	private boolean ensureInitialized(Context applicationContext){
		if(WapleSDKJniManager.isPrivateMode(applicationContext)){
			return true;
		}
		
		if(appId.isEmpty() || secretKey.isEmpty()){
			try {
				ApplicationInfo app = applicationContext.getPackageManager().getApplicationInfo(
						applicationContext.getPackageName(), PackageManager.GET_META_DATA);
				// Without a meta-data block, both values stay empty and the check below fails.
				if (app.metaData != null) {
					appId = app.metaData.getString("net.norvito.waplesdk.WapleAppID", "");
					secretKey = app.metaData.getString("net.norvito.waplesdk.WapleSecretKey", "");
				}
	
				// If the metadata or either entry is missing or empty, the user sees a toast and the
				// calling operation does nothing.
				if(appId.isEmpty() || secretKey.isEmpty()){
					ToastHelper toast = ToastHelper.getInstance(applicationContext);
					toast.showToast(applicationContext.getString(R.string.net_norvito_waplesdk_check_metadata));
					return false;
				}
			} catch (PackageManager.NameNotFoundException e) {
				ToastHelper toast = ToastHelper.getInstance(applicationContext);
				toast.showToast(applicationContext.getString(R.string.net_norvito_waplesdk_check_metadata));
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Clears DONOT_NOTI and stores the auto-connect flag. WapleServiceEx is then started only if
	 * isWapleServiceStopped finds no trace of it, so a running service is not started again.
	 */
	public void setAutoConnect(Context applicationContext, boolean value) {
		if(ensureInitialized(applicationContext) == false){
			return;
		}
		
		if (applicationContext == null) {
			throw new IllegalStateException(
					"WapleSDK couldn't run. Application Context is null");
		} else {
			
			SharedPrefs.putbooleanSharedPreference(applicationContext,
					WapleSdkConstants.DONOT_NOTI, false);
			// 자동 시작 설정 값을 저장한다.
			SharedPrefs.putbooleanSharedPreference(applicationContext,
					WapleSdkConstants.AUTO_CONNECT, value);

			if (isWapleServiceStopped(applicationContext)) {
				// From Android O onward, startForegroundService is required to start a service
				// from the background. The started service must then call startForeground shortly
				// after it starts.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
					applicationContext.startForegroundService(new Intent(applicationContext, WapleServiceEx.class));
				}else{
					applicationContext.startService(new Intent(
							applicationContext, WapleServiceEx.class));
				}
			}
		}
	}

	/**
	 * Sets DONOT_NOTI before stopping the service; setAutoConnect clears it again.
	 */
	public void stopWapleService(Context applicationContext) {
		if(ensureInitialized(applicationContext) == false){
			return;
		}
		
		if (applicationContext == null) {
			throw new IllegalStateException(
					"WapleSDK couldn't run. Application Context is null");
		} else {
			SharedPrefs.putbooleanSharedPreference(applicationContext,
					WapleSdkConstants.DONOT_NOTI, true);
			applicationContext.stopService(new Intent(applicationContext,
					WapleServiceEx.class));
		}
	}

	public void showWifiView(Context applicationContext) {
		if(ensureInitialized(applicationContext) == false){
			return;
		}
		
		if (applicationContext == null) {
			throw new IllegalStateException(
					"WapleSDK couldn't run. Application Context is null");
		} else {
			// FLAG_ACTIVITY_NEW_TASK is added because an application context cannot start an
			// activity without it.
			applicationContext.startActivity(new Intent(applicationContext, WapleActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}

	/**
	 * Empty until ensureInitialized has loaded the metadata.
	 */
	public String getSdkID() {
		return appId;
	}

	// PendingIntent가 없고 실행 중인 서비스 목록에서도 찾지 못하면 true를 반환한다.
	private boolean isWapleServiceStopped(Context applicationContext) {
		// With FLAG_NO_CREATE, getService returns an existing PendingIntent for this service and
		// request code, or null, and never creates one.
		PendingIntent intent = PendingIntent
				.getService(
						applicationContext,
						5310,
						new Intent(applicationContext, WapleServiceEx.class),
						PendingIntent.FLAG_NO_CREATE);

		if (intent != null) {
			return false;
		}

		ActivityManager activityManager = (ActivityManager) applicationContext
				.getSystemService(Context.ACTIVITY_SERVICE);

		// On newer Android versions getRunningServices lists only the caller's own services. That
		// still includes WapleServiceEx.
		List<ActivityManager.RunningServiceInfo> serviceInfos = activityManager
				.getRunningServices(Integer.MAX_VALUE);

		for (ActivityManager.RunningServiceInfo serviceInfo : serviceInfos) {
			if (WapleServiceEx.class.getName().equals(serviceInfo.service.getClassName()))
				return false;
		}

		return true;

	}

	/**
	 * Registers scanReceiver for scan-result, Wi-Fi state, supplicant state and network state
	 * broadcasts before starting the scan. This order ensures the results broadcast of that scan
	 * reaches the receiver.
	 */
	public void checkWifiConnectable(Context applicationContext) {
		if (applicationContext == null) {
			throw new IllegalStateException(
					"WapleSDK couldn't run. Application Context is null");
		}

		// Saved so that onConnnectionComplete can log once WifiConnector reports success.
		context = applicationContext;
		
		IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

		applicationContext.registerReceiver(scanReceiver, filter);

		WifiManager mWifiManager = (WifiManager) applicationContext
				.getSystemService(Context.WIFI_SERVICE);
		mWifiManager.startScan();
	}

	/**
	 * Every received broadcast is handed to WifiConnector first; only scan results lead on to the
	 * connect dialog.
	 */
	private BroadcastReceiver scanReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, Intent intent) {
			// 이 리시버가 등록된 후, scan results 관련 정보를 받는다.
			synchronized (scanReceiver) {
				WifiConnector.getInstance().processIntent(intent);
				String action = intent.getAction();
				switch (action) {
				case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION:
					showConnectDialog(context);
					break;
				}
			}
		}
	};

	/**
	 * Offers the candidate from WapleDataStore.getCC only if a network with the same SSID appears
	 * in the current scan results. Otherwise it unregisters the receiver, shows a toast and clears
	 * the candidate.
	 */
	private void showConnectDialog(final Context context) {

		// With no stored candidate there is nothing to offer, and the receiver stays registered
		// for later broadcasts.
		final ScanResult scanResult = WapleDataStore.getCC(context);
		if (scanResult == null) {
			return;
		}
		
		if(containsScanResult(context, scanResult)){
			SnackbarManager.show(
					DialogBuilder.with(context)
					.type(LineMode.MULTI_LINE)
					.text(scanResult.SSID + "\n" + context.getResources().getString(R.string.net_norvito_waplesdk_usable_suffix))
					.textColor(context.getResources().getColor(R.color.white))
					.actionLabel(R.string.net_norvito_waplesdk_dialog_connect)
					.actionColor(context.getResources().getColor(R.color.waple_color_1))
					.eventListener(new DialogLifecycleListener() {
	        			
	        			@Override
	        			public void onShow(DialogBuilder dialog) {
	        				
	        			}
	        			
	        			@Override
	        			public void onShown(DialogBuilder dialog) {
	        			}
	        			
	        			// On dismissal it cancels the SDK notification, clears the candidate and
	        			// ends the listening started by checkWifiConnectable.
	        			@Override
	        			public void onDismiss(DialogBuilder dialog) {
	        				NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	        				nm.cancel(WapleSdkConstants.WAPLE_NOTIFICATION_ID);
	        				WapleDataStore.flushCC(context);
	        				context.unregisterReceiver(scanReceiver);
	        			}
	        			
	        			@Override
	        			public void onDismissByReplace(DialogBuilder dialog) {
	        				
	        			}
	        			
	        			@Override
	        			public void onDismissed(DialogBuilder dialog) {
	        				
	        			}
	        			
	        			@Override
	        			public void onShowByReplace(DialogBuilder dialog) {
	        				
	        			}

					}).actionListener(new ActionListener() {
						@Override
						public void onActionClicked(DialogBuilder dialog) {
							
							// The target gets an empty key for an open network. Otherwise it gets
							// the first entry stored for the BSSID. The same choice is repeated
							// for connectWifi below.
							WifiNetwork candidate = new WifiNetwork();
							candidate.mInternalResult = scanResult;
							WifiConnector.getInstance().setTarget(context, WapleSdkManager.this, candidate,
									WifiUtil.ConfigSec.isOpenNetwork(WifiUtil.ConfigSec.getScanResultSecurity(scanResult))
									? ""
									: WapleDataStore.getExactDataFromDB(context, scanResult.BSSID)[0], false);
							// A failure from enable is ignored, so the connection request below
							// still runs.
							try{
								WifiConnector.getInstance().enable();
							}catch(Exception e){
							}

							WifiLogger.write(context, 27);
							ToastHelper.getInstance(context)
									.showToast(
											context.getString(R.string.net_norvito_waplesdk_wait_connected));

							WifiUtil.connectWifi(
									context,
									scanResult,
									WifiUtil.ConfigSec.isOpenNetwork(WifiUtil.ConfigSec.getScanResultSecurity(scanResult))
									? ""
									: WapleDataStore.getExactDataFromDB(context, scanResult.BSSID)[0]);
							
							WapleDataStore.flushCC(context);
							dialog.dismiss();
						}
					}).duration(10000L)
					.swipeToDismiss(true));
		}else{
			context.unregisterReceiver(scanReceiver);
			ToastHelper.getInstance(context)
					.showToast(
							context.getString(R.string.net_norvito_waplesdk_cannot_use_result));
			
			WapleDataStore.flushCC(context);
		}
	}
	
	/**
	 * Matches by SSID only, so any access point with the same name counts, whatever its BSSID.
	 */
	private boolean containsScanResult(Context context, ScanResult sr) {
		WifiManager mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		for(ScanResult compare:mWifiManager.getScanResults()){
			if(compare.SSID.equals(sr.SSID)){
				return true;
			}
		}
		return false;
	}

	@Override
	public void onConnectionFail() {
		
	}

	@Override
	public void onConnectionTimeout() {
		
	}

	/**
	 * Only success is logged; failure and timeout do nothing. context is null unless
	 * checkWifiConnectable has run.
	 */
	@Override
	public void onConnnectionComplete() {
		if(context!=null){
			WifiLogger.write(context, 28);
		}
	}
}
