/*
 * Runs a background pass that scans nearby Wi‑Fi, checks access points against a local store and a
 * remote server, and then either joins the best known secured network or posts a notification
 * about it. Each pass runs on the IntentService worker thread in onHandleIntent: it waits for
 * activity recognition (ActivityReceiver to ActivityHandler) to report the device as still,
 * collects scan results into candidates, uploads unknown BSSIDs, filters, and acts on the first
 * remaining candidate. The worker blocks by polling volatile flags set on other threads:
 * responseReceived by the Volley listeners and connectFinished by the WifiConnector callbacks.
 * Most exits set an alarm to start the service again five minutes later; the early exit for the
 * DONOT_NOTI preference and a call that finds busy set do not.
 */
package net.norvito.waplesdk;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements four callback interfaces so one instance receives Play services connection events,
 * results of adding or removing activity updates, and WifiConnector's outcome for a connection
 * attempt.
 */
public class WapleServiceEx extends IntentService implements
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback<Status>, WifiConnector.ConnectionListener
{
    private final String logTag = WapleServiceEx.class.getName();

    /**
     * Held only during a pass that reaches the scanning step; created, acquired, released and set
     * back to null within that pass, so the next pass builds a fresh one.
     */
    private WifiManager.WifiLock wifiLock;
    private PowerManager.WakeLock wakeLock;
	private WifiManager wifiManager;

    /**
     * Networks from the latest scan: collectScanResults fills it, filterCandidates trims it, and
     * index 0 is the network the pass connects to or announces.
     */
    private List<WifiNetwork> candidates = new ArrayList<WifiNetwork>();

    /**
     * Set false before a connection attempt and true by onConnnectionComplete, onConnectionFail or
     * onConnectionTimeout; volatile because those callbacks write it from a thread other than the
     * worker that polls it.
     */
    private volatile boolean connectFinished = false;
    /**
     * Reset before each upload and set by either Volley listener, so the upload wait ends on
     * success or error alike.
     */
    private volatile boolean responseReceived = false;
    /**
     * Records that Wi‑Fi was off before an automatic connection, so the failure and timeout
     * callbacks can switch it back off.
     */
    private boolean wifiWasDisabled = false;
    /**
     * A pass only runs while this is false; it is set at the start of the pass and cleared when
     * the pass ends, however it ends.
     */
    private AtomicBoolean busy = new AtomicBoolean(false);

    public WapleServiceEx() {
        super("WapleServiceEx");
    }

    @Override
    public void onResult(Status status) {
        // Only failures are logged; a successful add or remove needs no action.
        if (!status.isSuccess()) {
            Log.e(logTag, "Error adding or removing activity detection: " + status.getStatusMessage());
        }
    }

    /**
     * The request in onConnected and both removals use this method, so they build equal
     * PendingIntents (same target class, request code 0) and a removal matches the earlier
     * request.
     */
    private PendingIntent createActivityPendingIntent() {
        Intent intent = new Intent(this, DetectedActivitiesIntentService.class);
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    // 서비스가 destroy 되었으므로 더이상 archive할 activity 가 존재하지 않는다고 판단한다.
    @Override
    public void onDestroy() {
        // Any exception is swallowed so that super.onDestroy still runs; a failing step skips only
        // the steps after it inside this block.
        try {
            unregisterReceiver(mScanResultReceiver);
            // googleApiClient stays null when onCreate returned before building it, so the null
            // check is needed here.
            if(googleApiClient != null && googleApiClient.isConnected()) {
                ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(
                        googleApiClient,
                        createActivityPendingIntent()
                ).setResultCallback(this);
                googleApiClient.disconnect();
            }
            LocalBroadcastManager.getInstance(this).unregisterReceiver(activityReceiver);
        } catch (Exception e) {}
        super.onDestroy();
    }

    /**
     * Built in onCreate only after a server public key is loaded; otherwise it stays null and no
     * activity updates are requested.
     */
    protected GoogleApiClient googleApiClient;
    /**
     * Created in onCreate, so it is bound to the main thread's looper and handles messages there,
     * while onHandleIntent polls stillDetected on the worker thread. Message what 1 carries a
     * DetectedActivity.
     */
    static class ActivityHandler extends Handler {
		WapleServiceEx service;

		ActivityHandler(WapleServiceEx service) {
			this.service = service;
		}

		@Override
		public void handleMessage(Message msg) {
			WapleServiceEx thisService = service;

			switch(msg.what) {
                case 1:
                    DetectedActivity result = (DetectedActivity)msg.obj;
                    if(result == null) {
                        return;
                    }
                    // Only a STILL reading counts; any other activity leaves stillDetected
                    // unchanged and the worker keeps waiting.
                    if(result.getType() != DetectedActivity.STILL) {
                        return;
                    }
                    thisService.stillDetected = true;

                    // stillDetected is already set at this point, so the waiting pass proceeds
                    // even when the client is not connected and updates cannot be removed.
                    if(thisService.googleApiClient == null || thisService.googleApiClient.isConnected() == false) {
                        return;
                    }

                    // 아카이브 처리
                    ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(
                            thisService.googleApiClient,
                            thisService.createActivityPendingIntent()
                    ).setResultCallback(thisService);

                    // After the first STILL reading the receiver is removed and updates are
                    // stopped. stillDetected is not cleared anywhere in this class, so later
                    // passes in the same service instance skip the wait.
                    LocalBroadcastManager.getInstance(service).unregisterReceiver(thisService.activityReceiver);

                    break;
			}
		}
	}

    /**
     * Forwards activity broadcasts from LocalBroadcastManager to the ActivityHandler as message 1,
     * and does nothing if the service or its handler is missing.
     */
    static class ActivityReceiver extends BroadcastReceiver {
        WapleServiceEx service;

        ActivityReceiver(WapleServiceEx service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            WapleServiceEx thisService = service;
            ActivityHandler ah = null;
            if(thisService != null) {
                ah = thisService.activityHandler;
            }

            if (thisService == null || ah == null) {
                return;
            }

            // The extra may be absent, giving null; the handler ignores a null payload.
            DetectedActivity result = intent.getParcelableExtra("net.norvito.waple.ACTIVITY_EXTRA");

            Message msg = Message.obtain();
            msg.what = 1;
            msg.obj = result;
            ah.sendMessage(msg);
        }
    }
    private ActivityHandler activityHandler;
    private ActivityReceiver activityReceiver;

    // still detected?
    private boolean stillDetected;

	/**
	 * Registered in onCreate for scan-result, Wi‑Fi state, supplicant state and network state
	 * broadcasts. Every intent is passed to WifiConnector.processIntent; no branch of the action
	 * and state switches below takes any further action.
	 */
	public BroadcastReceiver mScanResultReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			synchronized(mScanResultReceiver) {
				WifiConnector.getInstance().processIntent(intent);
                switch(intent.getAction()) {
                    case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION:

                        break;
                    case WifiManager.SUPPLICANT_STATE_CHANGED_ACTION: {
                        SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                        switch(state) {
                            case COMPLETED:

                                break;
                            case DISCONNECTED:

                                break;
                            case ASSOCIATING: {

                                break;
                            }
                            case FOUR_WAY_HANDSHAKE: {

                                break;
                            }
                            case SCANNING:

                                break;
                            default:

                        }
                        break;
                    }
                    case WifiManager.NETWORK_STATE_CHANGED_ACTION: {
                        NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                        // The network-info extra can be absent, in which case nothing further is
                        // read.
                        if(info == null) {
                            break;
                        }
                        NetworkInfo.DetailedState state = info.getDetailedState();
                        switch(state) {
                            case CONNECTED:


                                break;
                            case DISCONNECTED:
                                break;
                            case AUTHENTICATING:
                                break;
                            case CONNECTING:
                                break;
                            case BLOCKED:
                                break;
                            case CAPTIVE_PORTAL_CHECK:
                                break;
                            case DISCONNECTING:
                                break;
                            case FAILED:
                                break;
                            case IDLE:
                                break;
                            case OBTAINING_IPADDR:
                                break;
                            case SCANNING:
                                break;
                            case SUSPENDED:
                                break;
                            case VERIFYING_POOR_LINK:
                                break;
                        }

                        break;
                    }
                    case WifiManager.WIFI_STATE_CHANGED_ACTION: {
                        int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                        switch(state) {
                            case WifiManager.WIFI_STATE_ENABLING:
                                break;
                            case WifiManager.WIFI_STATE_UNKNOWN:
                                break;
                            case WifiManager.WIFI_STATE_DISABLING:
                                break;
                            case WifiManager.WIFI_STATE_DISABLED:
                                break;
                            case WifiManager.WIFI_STATE_ENABLED:
                                break;
                        }

                        break;
                    }
                }
			}
		}

	};

	/**
	 * Binding is not supported; the service is driven only by start intents and alarms.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// TODO: Return the communication channel to the service.
		throw new UnsupportedOperationException("Not yet implemented");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {

        try {

            // When DONOT_NOTI is set the pass ends without scheduling a retry, so the service
            // stops repeating until something starts it again.
            if(SharedPrefs.getbooleanSharedPreference(getApplicationContext(), WapleSdkConstants.DONOT_NOTI)) {
                return;
            }

            // Prevents overlapping passes. The finally block clears busy on every exit, including
            // the early returns below.
            if(busy.get() == false) {
                busy.set(true);


                // If the RUNNING preference is set, the pass does no scanning and only tries again
                // five minutes later.
                if(SharedPrefs.getbooleanSharedPreference(getApplicationContext(), WapleSdkConstants.RUNNING)) {
                    scheduleRetry();
                    return;
                }

                if (wifiManager == null) {
                    wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                }
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                SupplicantState ss = wifiInfo.getSupplicantState();
                if (ss == null) {
                    scheduleRetry();
                    return;
                }
                // Already on Wi‑Fi means there is nothing to join, so the pass just reschedules.
                // This covers CONNECTED, and also OBTAINING_IPADDR once the IP is nonzero.
                NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(ss);
                if (state == NetworkInfo.DetailedState.CONNECTED
                        || (state == NetworkInfo.DetailedState.OBTAINING_IPADDR && wifiInfo.getIpAddress() != 0)) {
                    scheduleRetry();
                    return;
                }

                // 정지 상태가 감지될 때까지 최대 30초 대기
                int i = 0;
                // stillDetected is checked once per second. The counter reaches 30 after 29
                // one-second sleeps, and the pass then reschedules and returns, so the wait ends
                // before the loop bound of 60 is reached.
                while (i < 60) {
                    if (stillDetected) {
                        i = 0;
                        break;
                    }
                    ++i;
                    try {

                        if(i == 30) {
                            scheduleRetry();
                            return;
                        }

                        // An interrupt ends this sleep early and is ignored, so interrupts only
                        // shorten the wait.
                        Thread.sleep(1000);

                    } catch (InterruptedException e) {
                    }
                }



                // The wake lock keeps the CPU running and the Wi‑Fi lock keeps the radio on while
                // the pass scans, uploads and connects. Each is created only if its field is null,
                // and each is released and cleared on every exit after this point.
                if(wakeLock == null) {
                    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    wakeLock= pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"WapleServciePwLock");
                    if(wakeLock.isHeld() == false)
                        wakeLock.acquire();
                }

                if(wifiLock == null) {
                    wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "WapleServivceWifiLock");
                    // With reference counting each acquire needs its own release; this pass
                    // acquires once and releases once.
                    wifiLock.setReferenceCounted(true);

                    if(wifiLock.isHeld() == false)
                        wifiLock.acquire();
                }

                // Both collections are emptied so that candidates and collected scan data come
                // only from this pass.
                candidates.clear();
                ScanCollector.getInstance().clear();

                HistoryManager.deleteHistory(getApplicationContext());
                //step1. 스캔 결과 수집
                collectScanResults();
                //step2. 스캔한 결과 중 서버DB에 없는게 있는 겨우 서버업데이트 요청
                if(ScanCollector.getInstance().shouldRequest() == true) {
                    uploadScanResults();
                }

                //step3. 로컬DB를 기반으로 필터링
                filterCandidates();

                // No secured network with stored data remained, so the locks are released before
                // returning; finally then clears busy.
                if(candidates.size() == 0) {
                    //실제로 connect할만한 결과가 나오지 않음.
                    scheduleRetry();
                    if(wifiLock != null) {
                        if(wifiLock.isHeld() == true)
                            wifiLock.release();
                        wifiLock = null;
                    }

                    if(wakeLock != null) {
                        if(wakeLock.isHeld() == true)
                            wakeLock.release();
                        wakeLock = null;
                    }
                    return;
                }

                // The label lets the notification branch break out early when this SSID was
                // already announced, jumping to the retry and lock release below.
                MSG: if(SharedPrefs.getbooleanSharedPreference(getApplicationContext(), WapleSdkConstants.AUTO_CONNECT)) {

                    String password = "";
                    // A secured network uses the first stored key for its BSSID from the local
                    // store; an open network keeps the empty password.
                    if(candidates.get(0).mbOpen == false) {
                        String[] apKeys = WapleDataStore.getExactDataFromDB(getApplicationContext(), candidates.get(0).mInternalResult.BSSID);
                        password = apKeys[0];
                    }

                    // Cleared before the attempt so a true left by an earlier attempt cannot end
                    // the wait at once.
                    connectFinished = false;
                    WifiConnector.getInstance().setTarget(getApplicationContext(), this, candidates.get(0), password,
                            true);
                    try {
                        // Passes the connector the main-thread handler; an exception here is
                        // ignored and the attempt goes ahead.
                        WifiConnector.getInstance().enable(activityHandler);
                    } catch(Exception e) {

                    }

                    if(wifiManager != null && wifiManager.isWifiEnabled() == false) {
                        wifiWasDisabled = true;
                    }
                    WifiLogger.write(getApplicationContext(), 25);
                    WifiUtil.connectWifi(getApplicationContext(), candidates.get(0).mInternalResult, password);



                    // Blocks the worker until one of the three WifiConnector callbacks sets
                    // connectFinished. This loop has no time limit of its own, so the pass waits
                    // until the connector reports an outcome.
                    while(connectFinished != true) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {}
                    }
                } else {

                    // If SP_LAST_NOTI already holds the best candidate's SSID, break MSG skips the
                    // notification and the pass goes straight to the retry below.
                    String lastSSID = SharedPrefs.getStringSharedPreference(getApplicationContext(), "SP_LAST_NOTI");
                    if(lastSSID.equals(candidates.get(0).mInternalResult.SSID)) {
                        break MSG;
                    }

                    // A configured message of type 1 supplies the texts. Without one, ticker and
                    // title are the SSID followed by the usable suffix string.
                    WapleSdkManager.NotiMessage msg = WapleSdkManager
                            .getInstance().getNotiMessage(
                                    getApplicationContext(),
                                    1);

                    String ticker = null;
                    String title = null;
                    String content = null;

                    if(msg == null) {
                        ticker = candidates.get(0).mInternalResult.SSID + getResources().getString(net.norvito.waple.R.string.net_norvito_waplesdk_usable_suffix);
                        title = candidates.get(0).mInternalResult.SSID + getResources().getString(net.norvito.waple.R.string.net_norvito_waplesdk_usable_suffix);
                        content = getResources().getString(net.norvito.waple.R.string.net_norvito_waplesdk_usable_content);
                    } else {
                        ticker = msg.ticker;
                        title = msg.title;
                        content = msg.content;
                    }

                    NotificationHelper nh = NotificationHelper.getInstance(getApplicationContext());
                    nh.setPendingIntent(WapleSdkManager.getInstance().getTargetPendingIntent(getApplicationContext()));
                    nh.setTickerTitle(ticker);
                    nh.notify(title, content);
                    // Stored after notifying so that the next pass can suppress a repeat for the
                    // same SSID.
                    SharedPrefs.putStringSharedPreference(getApplicationContext(), "SP_LAST_NOTI", candidates.get(0).mInternalResult.SSID);

                    // 딜레이는 10분
                    scheduleDelayedScan();

                    // The logged code depends on the platform version: 19 on Jelly Bean MR2 and
                    // later, 21 before it. onConnnectionComplete uses the same split.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        WifiLogger.write(getApplicationContext(), 19);
                    } else {
                        WifiLogger.write(getApplicationContext(), 21);
                    }
                    WapleDataStore.flushCC(getApplicationContext());
                    WapleDataStore.putCC(candidates.get(0).mInternalResult);
                }
                // Reached after either branch, including break MSG. In the notification branch,
                // both the ten-minute delayed scan and this five-minute retry are then pending.
                scheduleRetry();
                if(wifiLock != null) {
                    if(wifiLock.isHeld() == true)
                        wifiLock.release();
                    wifiLock = null;
                }

                if(wakeLock != null) {
                    if(wakeLock.isHeld() == true)
                        wakeLock.release();
                    wakeLock = null;
                }
                busy.set(false);
            }

        } catch(Exception e) {
            // Any exception from the steps above releases whatever locks are held and reschedules,
            // so a failed pass does not keep the device awake.
            if(wifiLock != null) {
                if(wifiLock.isHeld() == true)
                    wifiLock.release();
                wifiLock = null;
            }

            if(wakeLock != null) {
                if(wakeLock.isHeld() == true)
                    wakeLock.release();
                wakeLock = null;
            }
            scheduleRetry();
            return;
        } finally {
            busy.set(false);
        }
	}
	
	/**
	 * Sets a one-shot alarm 300000 ms (five minutes) ahead that starts this service again. Request
	 * code 5310 with FLAG_CANCEL_CURRENT replaces any earlier pending retry, so at most one retry
	 * alarm is outstanding. ELAPSED_REALTIME does not wake a sleeping device; the alarm fires when
	 * the device next wakes.
	 */
	private void scheduleRetry() {
		Intent intentForService = new Intent(getApplicationContext(), WapleServiceEx.class);
		PendingIntent pi = PendingIntent.getService(getApplicationContext(),
				5310,
				intentForService, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 300000L, pi);
	}
	
	/**
	 * Like scheduleRetry but 600000 ms (ten minutes) ahead, with a mode extra and request code
	 * 5790. The different request code keeps it from replacing the retry alarm.
	 */
	private void scheduleDelayedScan() {
		
		Intent serviceIntent = new Intent(getApplicationContext(), WapleServiceEx.class);
		serviceIntent.putExtra("WapleServiceMode", 1);
		PendingIntent pi = PendingIntent.getService(
				getApplicationContext(),
				5790,
				serviceIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime() + 600000L, pi);
	}

    /**
     * Sends the server every collected BSSID that the local store lacks, then blocks until the
     * request succeeds or fails. Nothing is sent when every BSSID is already known.
     */
    private void uploadScanResults() {
        JSONArray ja = new JSONArray();

        Iterator<ScanResult> iter = ScanCollector.getInstance().getCollectedList().iterator();
        ScanResult scanResult = null;
        while(iter.hasNext()) {
            scanResult = iter.next();
            if(WapleDataStore.isExistsDB(getApplicationContext(), scanResult.BSSID) == false) {
                ja.put(scanResult.BSSID);
            }
        }

        if (ja.length() > 0) {
            JSONObject jo = new JSONObject();

            try {
                jo.put("bssid", ja);
                // A JSONException is ignored, so the request is still sent with whatever fields
                // were put.
                jo.put("device_id",
                        CommonUtils.getUniqueString(getApplicationContext()));
            } catch (JSONException e) {}

            RequestQueue queue = RequestManager.getRequestQueue();
            // The response body goes to WapleDataStore.processWifiData before the flag is set, so
            // that processing finishes before the worker moves on to filterCandidates.
            StringRequest backupRequest = new StringRequest(Request.Method.POST,
                    WapleSDKJniManager.getWapleDataforSvc(getApplicationContext()), new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    WapleDataStore.processWifiData(getApplicationContext(), response, true);
                    responseReceived = true;
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    responseReceived = true;
                }
            }) {

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("a", WapleCrypto.rsaEncrypt(getApplicationContext(), WapleCrypto.getServerSidePublicKey(),
                            UserKeyHolder.getUserKey(getApplicationContext())));

                    try {
                        map.put(
                                "b",
                                WapleCrypto.encrypt(getApplicationContext(),
                                        UserKeyHolder
                                                .getUserKey(getApplicationContext()),
                                        jo.toString()));
                    } catch (Exception e) {
                    }

                    return map;
                }
            };

            // A 10-second timeout and zero retries mean one failed attempt reaches the error
            // listener and ends the wait below.
            backupRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // Reset just before queueing so a true left by an earlier upload cannot end this wait
            // early.
            responseReceived = false;
            queue.add(backupRequest);

            // Volley delivers responses on the main thread, so blocking this worker thread does
            // not stop the listeners from running.
            while (responseReceived == false) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {}
            }
        }

    }

    /**
     * Trims the sorted list from the end. Each iteration looks at the current last element and
     * removes it if it lacks stored data or is open. Once the last element passes, the remaining
     * iterations change nothing, so earlier elements are never examined. Example: [A with data and
     * secured, B with data and open, C without data] loses C, then B, and leaves [A].
     */
    private void filterCandidates() {
        //목록을 신호세기별로 정렬
        WifiUtil.sortBySignalStrength(candidates);
        //wapledata가 존재하는것을 리스트의 상위로 정렬
        WifiUtil.sortByWapleData(candidates);

        for(int j = candidates.size(); j > 0; j--) {
            if(candidates.get(candidates.size()-1).mbWapleData == false || candidates.get(candidates.size()-1).mbOpen == true) {
                candidates.remove(candidates.size()-1);
            }
        }

    }

	@Override
	public int onStartCommand(Intent intent, int flag, int startId) {
		// super.onStartCommand still queues the intent for onHandleIntent; only the returned
		// restart mode differs.
		super.onStartCommand(intent, flag, startId);
		return Service.START_STICKY;	// 시스템이 강제종료 시킨 서비스에 대해 얼마나 공격적으로 만들 것인지에 대한 블록이다.
	}
	
	@Override
	public void onCreate() {
        super.onCreate();

        // On Android O and later the service runs in the foreground, with notification 9865 on a
        // low-importance channel whose id is the package name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    getPackageName(), getString(net.norvito.waple.R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            Notification notification = new Notification.Builder(this, getPackageName())
                    .setContentTitle(getString(net.norvito.waple.R.string.app_name))
                    .setContentText(getString(net.norvito.waple.R.string.background_inprogress))
                    .setAutoCancel(true)
                    .build();
            startForeground(9865, notification);
        }

        // Both objects exist before the local receiver is registered, because onReceive reads
        // activityHandler.
        activityHandler = new ActivityHandler(this);
        activityReceiver = new ActivityReceiver(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(
                activityReceiver,
                new IntentFilter("net.norvito.waple.BROADCAST_ACTION")
        );

        UserKeyHolder.preLoad(getApplicationContext());

		wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		// 리시버유지
		IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

		// Stays registered for the service's whole lifetime and is unregistered in onDestroy.
		registerReceiver(mScanResultReceiver, filter);

        RequestManager.init(getApplicationContext());
        WapleDatabase.getInstance(this);
        WapleDatabase.updateTable();

        String modulus = null;
        String exponent = null;
        // Loads the server's RSA public key from the first auth_key row, as modulus M and exponent
        // E. If the columns are missing or the table is empty, onCreate returns here and the Play
        // services client is never built, so this service requests no activity updates.
        Cursor cc = WapleDatabase.getInstance(this).rawQuery("select M, E from auth_key", null);
        int modulusIndex = cc.getColumnIndex("M");
        int exponentIndex = cc.getColumnIndex("E");
        if(modulusIndex == -1 || exponentIndex == -1) return;
        if(cc.getCount() == 0) return;
        cc.moveToFirst();

        modulus = cc.getString(modulusIndex);
        exponent = cc.getString(exponentIndex);
        if(cc.isClosed() == false) cc.close();
        WapleCrypto.setPublicKey(modulus, exponent);
        // 서버 공개키가 없으면 여기서 종료
        if(WapleCrypto.getServerSidePublicKey() == null) return;


        // Activity updates are requested only after this client connects, in onConnected.
        googleApiClient =
                new GoogleApiClient.Builder(this)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(ActivityRecognition.API)
                        .build();
        googleApiClient.connect();
	}
	
	/**
	 * Builds candidates from the current scan results, flagging the network the device is
	 * connected to, then records every result in ScanCollector by BSSID. A SecurityException or a
	 * null result leaves both collections empty, and any other exception ends collection silently.
	 */
	private void collectScanResults() {
        try {
            if(wifiManager == null) {
                wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            }

            List<ScanResult> scanResults = null;
            try {
                scanResults = wifiManager.getScanResults();
            } catch(SecurityException se) {
                return;
            }
            if(scanResults == null) {
                return;
            }

            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // Results without an SSID and ad-hoc (IBSS) networks are not made candidates, but the
            // second loop still records them in ScanCollector.
            for (ScanResult result : wifiManager.getScanResults()) {
                if (result.SSID == null || result.SSID.length() == 0
                        || result.capabilities.contains("[IBSS]"))
                    continue;

                boolean connected = false;

                {   //연결된 액세스 포인트
                    // When the connection info has no SSID, continue skips the result, so with no
                    // current SSID no result becomes a candidate.
                    String currentSSID = wifiInfo.getSSID();
                    if (currentSSID == null)
                        continue;
                    // getSSID wraps a named network in double quotes, as in "Cafe"; the quotes are
                    // stripped so it can be compared with ScanResult.SSID.
                    if (currentSSID.startsWith("\"") && currentSSID.endsWith("\"")) {
                        currentSSID = currentSSID.replaceAll("\"", "");
                    }

                    if (wifiInfo.getBSSID() != null
                            && currentSSID.equals(result.SSID)) {

                        SupplicantState ss = wifiInfo.getSupplicantState();
                        // A null supplicant state ends collection early: candidates keep only what
                        // was added so far, and ScanCollector gets nothing from this pass.
                        if (ss == null) {
                            return;
                        }
                        NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(ss);
                        if (state == NetworkInfo.DetailedState.CONNECTED
                                || (state == NetworkInfo.DetailedState.OBTAINING_IPADDR && wifiInfo.getIpAddress() != 0)) {
                            connected = true;
                        }
                    }
                }
                WifiNetwork network = new WifiNetwork(getApplicationContext(),
                        wifiManager, result, connected);
                candidates.add(network);
            }

            // Every result, including those skipped above, goes to ScanCollector; shouldRequest
            // and uploadScanResults read this collection afterwards.
            for (ScanResult result : wifiManager.getScanResults()) {
                ScanCollector.getInstance().putData(
                        getApplicationContext(), result.BSSID, result);
            }

        } catch(Exception e) {

        }
	}

    // API callbacks
    @Override
    public void onConnected(Bundle connectionHint) {
        Log.i(logTag, "Connected to GoogleApiClient");

        // Starts periodic activity updates delivered to DetectedActivitiesIntentService every
        // DETECTION_INTERVAL_IN_MILLISECONDS; onResult logs a failure.
        ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(
                googleApiClient,
                WapleSdkConstants.DETECTION_INTERVAL_IN_MILLISECONDS,
                createActivityPendingIntent()
        ).setResultCallback(this);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.i(logTag, "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.i(logTag, "Connection suspended");
        // Reconnecting leads to onConnected, which requests the updates again.
        googleApiClient.connect();
    }

    @Override
    public void onConnnectionComplete() {

        // The connector's last successful result supplies the SSID written to history and shown in
        // the notification.
        WifiConnector.ConnectResult result2 = WifiConnector.getInstance().getLastSuccessResult();
        HistoryManager.writeHistory(result2.result.mInternalResult.SSID);


        WapleSdkManager.NotiMessage msg = WapleSdkManager
                .getInstance().getNotiMessage(
                        getApplicationContext(),
                        1);
        String ticker = null;
        String title = null;
        String content = null;
        if(msg == null) {
            ticker = result2.result.mInternalResult.SSID + getResources().getString(net.norvito.waple.R.string.net_norvito_waplesdk_autoconn_title_suffix);
            title = result2.result.mInternalResult.SSID + getResources().getString(net.norvito.waple.R.string.net_norvito_waplesdk_autoconn_title_suffix);
            content = getResources().getString(net.norvito.waple.R.string.net_norvito_waplesdk_autoconn_content);
        } else {
            ticker = msg.ticker;
            title = msg.title;
            content = msg.content;
        }

        NotificationHelper nh = NotificationHelper.getInstance(getApplicationContext());
        nh.setTickerTitle(ticker);
        nh.setPendingIntent(WapleSdkManager.getInstance().getTargetPendingIntent(getApplicationContext()));
        nh.notify(title, content);

        {
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                WifiLogger.write(getApplicationContext(), 19);
            } else {
                WifiLogger.write(getApplicationContext(), 21);
            }
            // Code 26 is logged after the version-dependent code for every completed connection.
            WifiLogger.write(getApplicationContext(), 26);
        }

        connectFinished = true;
    }

    @Override
    public void onConnectionFail() {
        // Wi‑Fi is switched back off only if it was off when the attempt began, then the waiting
        // worker is released.
        if(wifiWasDisabled) {
            wifiManager.setWifiEnabled(false);
        }

        connectFinished = true;
    }

    @Override
    public void onConnectionTimeout() {
        // Handled the same way as a failure: Wi‑Fi state is restored and the waiting worker is
        // released.
        if(wifiWasDisabled) {
            wifiManager.setWifiEnabled(false);
        }

        connectFinished = true;
    }

}
