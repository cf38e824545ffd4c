/*
 * Runs a background Wi-Fi scan cycle: it reads scan results three times a minute apart, asks a
 * server about access points it does not know yet, filters each batch down to candidates, and,
 * when the device is not connected, either auto-connects to the candidate seen most consistently
 * or posts a notification about it. onCreate prepares the receiver, request queue, database and
 * server public key before any run. Each run blocks its worker thread twice: on requestDone, set
 * by the Volley callbacks, and on connectionDone, set by the WifiConnector listener callbacks.
 * scanBatches and entryHistory carry data from scanOnce through collectScanResults to the
 * selection step. Most runs end by scheduling the next start 30 minutes later, and a notification
 * also schedules a mode 1 start 10 minutes later.
 */
package net.norvito.waplesdk;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.norvito.waple.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As the WifiConnector listener, each of the three connection callbacks ends by setting
 * connectionDone, which is what releases the wait in onHandleIntent after an auto-connect attempt.
 */
public class WapleService extends IntentService implements WifiConnector.ConnectionListener {
    /**
     * Set in onCreate and fetched again wherever it is found null before use.
     */
    private WifiManager wifiManager = null;
    /**
     * Created lazily at the start of a run and set back to null only when the not-connected branch
     * releases it.
     */
    private WifiManager.WifiLock wifiLock = null;
    private PowerManager.WakeLock wakeLock = null;

    /**
     * Holds the candidates of the batch being processed. collectScanResults gives it a new list
     * for each batch, so every list stored in entryHistory stays separate.
     */
    private List<WifiNetwork> entries = new ArrayList<>();

    /**
     * One raw result list per scanOnce call that reached the platform, cleared at the start of
     * each run.
     */
    private List<List<ScanResult>> scanBatches = new ArrayList<>();
    /**
     * Filtered candidates, one list per batch. It is cleared only after a selection with more than
     * two batches, not at run start, so within one service instance it can hold batches from
     * several runs.
     */
    private List<List<WifiNetwork>> entryHistory = new ArrayList<>();

    /**
     * Created when the service object is constructed and handed to WifiConnector.enable for an
     * auto-connect attempt.
     */
    final Handler handler = new Handler();

    /**
     * Volatile because the listener callbacks write it while the worker thread polls it in a sleep
     * loop.
     */
    private volatile boolean connectionDone = false;
    /**
     * Written by the Volley response and error listeners while sendWapleRequest polls it on the
     * worker thread.
     */
    private volatile boolean requestDone = false;
    /**
     * Set when Wi-Fi is found off after WifiConnector.enable, so onConnectionFail and
     * onConnectionTimeout turn Wi-Fi back off.
     */
    private boolean wifiWasDisabled = false;

    public WapleService() {
        // The name is passed to IntentService for its worker thread.
        super("WapleService");
    }

    @Override
    public void onDestroy() {
        try {
            // Any exception here is swallowed, so teardown still reaches the lock release and
            // super.onDestroy.
            unregisterReceiver(mScanResultReceiver);
        } catch (Exception ex) { }

        // Locks that a run left held (the app was running, Wi-Fi was connected, or the state was
        // unknown) are released when the service ends.
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        super.onDestroy();
    }

    @Override
    public void onCreate() {
        // Order matters: the user key, request queue and database must be ready before
        // onHandleIntent sends a request or queries data.
        super.onCreate();

        // The user key is loaded before any other SDK component is initialised.
        UserKeyHolder.preLoad(getApplicationContext());

        // The application context is used, so the manager is not tied to this service's context.
        wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        // Scan-result, Wi-Fi state, supplicant state and network state broadcasts all reach
        // mScanResultReceiver, which forwards each one to WifiConnector while a connection is
        // tracked.
        final IntentFilter intentFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(mScanResultReceiver, intentFilter);

        // sendWapleRequest takes its queue from RequestManager, so init has to come first.
        RequestManager.init(getApplicationContext());

        WapleDatabase.getInstance(this);
        // The table update runs before the auth_key query below reads columns M and E.
        WapleDatabase.updateTable();

        // The key is read from the database only when WapleCrypto has none yet, so later instances
        // in the same process skip the query.
        if (WapleCrypto.getServerSidePublicKey() == null) {
            Cursor c = WapleDatabase.getInstance(this).rawQuery("select M, E from auth_key", null);
            int colMIdx = c.getColumnIndex("M");
            int colEIdx = c.getColumnIndex("E");
            // A missing column or an empty table ends onCreate here and leaves the server key
            // unset.
            if (colMIdx == -1 || colEIdx == -1 || c.getCount() == 0) {
                return;
            }

            // Only the first row of auth_key is used.
            c.moveToFirst();
            String keyM = c.getString(colMIdx);
            String keyE = c.getString(colEIdx);

            if (!c.isClosed()) {
                c.close();
            }
            WapleCrypto.setPublicKey(keyM, keyE);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is used only through start intents, never bound.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents run one at a time on the IntentService worker thread, so the sleeps below block
        // only that thread and never overlap. Mode 0 only writes a log entry. With no extra,
        // getIntExtra yields -1, which falls through to a full run.
        if (intent != null && intent.getIntExtra("WapleServiceMode", -1) == 0) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                WifiLogger.write(getApplicationContext(), 18);
            } else {
                WifiLogger.write(getApplicationContext(), 20);
            }
            return;
        }

        // Mode 1 is the intent scheduleFlush sends: it clears the stored CC data and removes the
        // notification, and no scan happens.
        if (intent != null && intent.getIntExtra("WapleServiceMode", -1) == 1) {
            WapleDataStore.flushCC(getApplicationContext());
            NotificationHelper.getInstance(getApplicationContext()).deleteNoti();
            WifiLogger.write(getApplicationContext(), 29);
            return;
        }

        // When this preference is set, the run ends without scheduling a retry, so no further
        // alarm restarts the service.
        if (SharedPrefs.getbooleanSharedPreference(getApplicationContext(), WapleSdkConstants.DONOT_NOTI)) {
            return;
        }

        final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // From API 18 on, a disabled GPS provider skips the whole scan and tries again after 30
        // minutes.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2 && null != locationManager) {
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                WifiLogger.write(getApplicationContext(), 22);
                scheduleRetry();
                return;
            }
        }

        // These log entries record only whether Wi-Fi is on; the run continues either way.
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                WifiLogger.write(getApplicationContext(), 23);
            } else {
                WifiLogger.write(getApplicationContext(), 24);
            }
        }

        // The null checks keep a later run from creating a second lock while one is still held.
        // Both locks are released together in the not-connected branch below, or else in onDestroy.
        if (wakeLock == null) {
            // The partial wake lock keeps the CPU running through the minute-long sleeps of the
            // scan loop.
            wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WapleServciePwLock");
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        }

        if (wifiLock == null) {
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "WapleServivceWifiLock");
            // Reference counting is on, but the isHeld check and the null guard mean the lock is
            // acquired at most once per lock object.
            wifiLock.setReferenceCounted(true);
            if (!wifiLock.isHeld()) {
                wifiLock.acquire();
            }
        }

        // Run-local lists start empty; entryHistory deliberately does not.
        entries.clear();
        scanBatches.clear();

        int numScan = 0;

        // Clearing the collector means shouldRequest and getCollectedList see only BSSIDs from
        // this run.
        ScanCollector.getInstance().clear();
        // Every scan run starts by forgetting the saved networks of the connect history, except the
        // current one. onConnnectionComplete adds to the history after a successful connection.
        HistoryManager.deleteHistory(getApplicationContext());

        while (numScan < 3) { // Scan 3 times in 3 minutes
            numScan++;
            // scanOnce reads the results the platform already holds; it does not start a scan
            // itself. The sleep also follows the third read, so a run spends at least three
            // minutes before the request.
            scanOnce();

            try {
                Thread.sleep(60000);
            } catch (InterruptedException e) {
            }
        }

        if (ScanCollector.getInstance().shouldRequest()) {
            // Blocks until the server answers or fails, when any BSSID is unknown.
            sendWapleRequest();
        }

        // Candidates are built after the request has finished, so whatever processWifiData stored
        // is already in place.
        collectScanResults();

        // When the preference is set, the run ends with no retry scheduled, and the locks stay
        // held until onDestroy.
        if (SharedPrefs.getbooleanSharedPreference(getApplicationContext(), WapleSdkConstants.RUNNING)) {  // when wapleapp is running
            return;
        }

        if (wifiManager == null)
            wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // The same connected test as collectScanResults: CONNECTED, or OBTAINING_IPADDR with a
        // nonzero address.
        WifiInfo wInfo = wifiManager.getConnectionInfo();
        SupplicantState suppState = wInfo.getSupplicantState();
        if (suppState == null) {
            // Without a supplicant state the run stops here with a retry; the locks stay held
            // until onDestroy.
            scheduleRetry();
            return;
        }
        DetailedState detailed = WifiInfo.getDetailedStateOf(suppState);

        // For example, OBTAINING_IPADDR with address 0 still counts as not connected, so the
        // selection step runs.
        if (detailed != DetailedState.CONNECTED && (detailed != DetailedState.OBTAINING_IPADDR || wInfo.getIpAddress() == 0)) {   // not connected.
            // A run whose three scanOnce calls all stored a batch gives three lists. If any call
            // stored none, the history is kept and grows in the next run of the same instance.
            if (entryHistory.size() > 2) {  // if scan history is collected enough.
                // The rule is that a candidate must appear in at least 70% of the collected
                // batches, rounded down. Three batches give floor(2.1) = 2, and five give
                // floor(3.5) = 3. The last batch is part of the history, so each candidate already
                // counts itself once.
                int minCount = (int) Math.floor(entryHistory.size() * 0.7);
                // One counter for each candidate of the newest batch, in that batch's sorted
                // order.
                int[] ssidMatches = new int[entryHistory.get(entryHistory.size() - 1).size()];

                // count how often each candidate of the last scan appears in the whole history
                for (int index = entryHistory.size() - 1; index >= 0; index--) {
                    for (int candidate_index = 0; candidate_index < entryHistory.get(entryHistory.size() - 1).size(); candidate_index++) {
                        for (int entry_index = 0; entry_index < entryHistory.get(index).size(); entry_index++) {
                            if (entryHistory.get(entryHistory.size() - 1).get(candidate_index).mInternalResult.SSID.equals(entryHistory.get(index).get(entry_index).mInternalResult.SSID)) {
                                ssidMatches[candidate_index]++;
                            }
                        }
                    }
                }

                int bestIndex = -1;
                int maxMatch = 0;
                // The scan runs from the last index down. On a tie the lower index replaces the
                // earlier pick, so the earliest entry in sorted order wins. For counts [3, 2, 3]
                // and a minimum of 2: index 2 sets best to 2, index 1 stays below the maximum 3,
                // and index 0 equals 3 and becomes best.
                for (int index = ssidMatches.length - 1; index >= 0; index--) {
                    if (ssidMatches[index] >= minCount) {
                        maxMatch = Math.max(maxMatch, ssidMatches[index]); // get max matched count
                        if (maxMatch == ssidMatches[index]) {   // if it is new best one.
                            bestIndex = index;                  // keep it.
                        }
                    }
                }

                boolean targetSelected = bestIndex != -1; // if there is a best one.

                if (targetSelected) {
                    // The preference decides between connecting directly and only notifying.
                    if (SharedPrefs.getbooleanSharedPreference(getApplicationContext(), WapleSdkConstants.AUTO_CONNECT)) {    // auto connect.
                        // Open networks keep the empty password.
                        String password = "";

                        if (!entryHistory.get(entryHistory.size() - 1).get(bestIndex).mbOpen) {
                            // The password is the first element returned for the candidate's
                            // BSSID.
                            String[] data = WapleDataStore.getExactDataFromDB(getApplicationContext(), entryHistory.get(entryHistory.size() - 1).get(bestIndex).mInternalResult.BSSID);
                            password = data[0];
                        }

                        // Reset before the attempt, so only a callback from this attempt ends the
                        // wait below.
                        connectionDone = false;
                        WifiConnector.getInstance().setTarget(getApplicationContext(), this, entryHistory.get(entryHistory.size() - 1).get(bestIndex), password, true);
                        try {
                            // An exception from enable is ignored and the connect attempt still
                            // goes ahead.
                            WifiConnector.getInstance().enable(handler);
                        } catch (Exception ex) {
                        }

                        if (wifiManager != null) {
                            // Checked after enable; a true value makes the fail and timeout
                            // callbacks switch Wi-Fi off again.
                            if (!wifiManager.isWifiEnabled()) {
                                wifiWasDisabled = true;
                            }
                        }

                        WifiLogger.write(getApplicationContext(), 25);

                        WifiUtil.connectWifi(getApplicationContext(), entryHistory.get(entryHistory.size() - 1).get(bestIndex).mInternalResult, password);
                        // wait until the connection attempt reports back
                        while (!connectionDone) {
                            try {
                                // Polls once a second. Only the three listener callbacks of this
                                // service set connectionDone.
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                            }
                        }
                    } else {
                        boolean bAlreadySent = false;
                        // A notification is skipped when the best SSID matches the last one
                        // notified, so the same network is not announced twice in a row.
                        if (!SharedPrefs.getStringSharedPreference(getApplicationContext(), "SP_LAST_NOTI").equals(entryHistory.get(entryHistory.size() - 1).get(bestIndex).mInternalResult.SSID))
                            bAlreadySent = false;
                        else
                            bAlreadySent = true;

                        if (!bAlreadySent) {
                            String ticker = null;
                            String title = null;
                            String content = null;
                            // A custom message of type 1, when present, replaces the default texts
                            // built from the SSID and resources.
                            WapleSdkManager.NotiMessage notiMessage = WapleSdkManager.getInstance().getNotiMessage(getApplicationContext(), 1);
                            if (null == notiMessage) {
                                ticker = entryHistory.get(entryHistory.size() - 1).get(bestIndex).mInternalResult.SSID + this.getResources().getString(R.string.net_norvito_waplesdk_usable_suffix);
                                title = entryHistory.get(entryHistory.size() - 1).get(bestIndex).mInternalResult.SSID + this.getResources().getString(R.string.net_norvito_waplesdk_usable_suffix);
                                content = this.getResources().getString(R.string.net_norvito_waplesdk_usable_content);
                            } else {
                                ticker = notiMessage.ticker;
                                title = notiMessage.title;
                                content = notiMessage.content;
                            }

                            // The pending intent and ticker are set on the helper before notify
                            // uses them.
                            NotificationHelper.getInstance(getApplicationContext()).setPendingIntent(WapleSdkManager.getInstance().getTargetPendingIntent(getApplicationContext()));
                            NotificationHelper.getInstance(getApplicationContext()).setTickerTitle(ticker);
                            NotificationHelper.getInstance(getApplicationContext()).notify(title, content);
                            // Recording the SSID suppresses a repeat notification in later runs.
                            SharedPrefs.putStringSharedPreference(getApplicationContext(), "SP_LAST_NOTI", entryHistory.get(entryHistory.size() - 1).get(bestIndex).mInternalResult.SSID);
                            // In 10 minutes a mode 1 start clears the CC data stored below and
                            // removes this notification.
                            scheduleFlush();
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
                                WifiLogger.write(getApplicationContext(), 19);
                            else
                                WifiLogger.write(getApplicationContext(), 21);

                            // The flush comes first, so the stored CC data ends up holding only
                            // this candidate's scan result.
                            WapleDataStore.flushCC(getApplicationContext());
                            WapleDataStore.putCC(entryHistory.get(entryHistory.size() - 1).get(bestIndex).mInternalResult);
                        }
                    }
                }

                // The history is cleared after every selection pass with more than two batches,
                // whether or not a target was found.
                entryHistory.clear(); // refresh.

            } // if scan history is collected enough

            // Only the not-connected path releases both locks and nulls them, so the next run
            // creates new ones.
            scheduleRetry();
            if (wifiLock != null) {
                if (wifiLock.isHeld()) {
                    wifiLock.release();
                }
                wifiLock = null;
            }

            if (wakeLock != null) {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
                wakeLock = null;
            }
            return;
        } else {
            // When connected, both locks stay held; onDestroy releases them.
            scheduleRetry();

            return;
        }
    }

    /**
     * Only BSSIDs not yet in WapleDataStore are sent. When all are known, no request is made and
     * nothing waits.
     */
    private void sendWapleRequest() {
        // Collects only BSSIDs that WapleDataStore reports as absent.
        JSONArray target = new JSONArray();
        List<ScanResult> sRList = ScanCollector.getInstance().getCollectedList();
        for (ScanResult each : sRList) {
            boolean exist = WapleDataStore.isExistsDB(getApplicationContext(), each.BSSID);
            if (!exist) {
                target.put(each.BSSID);
            }
        }

        if (target.length() > 0) {
            // The payload holds the unknown BSSIDs and the device identifier. A JSONException is
            // ignored, and the request still goes out with whatever was added.
            final JSONObject payload = new JSONObject();
            try {
                payload.put("bssid", target);
                payload.put("device_id", CommonUtils.getUniqueString(getApplicationContext()));
            } catch (JSONException e1) {
            }

            com.android.volley.RequestQueue wapleQueue = RequestManager.getRequestQueue();
            // The POST target comes from WapleSDKJniManager.
            com.android.volley.toolbox.StringRequest mWapleReq = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.POST, WapleSDKJniManager.getWapleDataforSvc(getApplicationContext()),
                    new com.android.volley.Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // The response is stored before requestDone is set, so the worker
                            // resumes with the data in place.
                            WapleDataStore.processWifiData(getApplicationContext(), response, true);
                            requestDone = true;
                        }
                    }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(com.android.volley.VolleyError error) {
                    // On an error nothing is stored; the flag only ends the wait.
                    requestDone = true;
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    // Field a carries the user key encrypted with the server's RSA public key, and
                    // field b carries the payload encrypted with that user key. If encrypting b
                    // throws, the request is sent without b.
                    Map<String, String> params = new HashMap<>();

                    params.put("a", WapleCrypto.rsaEncrypt(getApplicationContext(), WapleCrypto.getServerSidePublicKey(), UserKeyHolder.getUserKey(getApplicationContext())));

                    try {
                        params.put("b", WapleCrypto.encrypt(getApplicationContext(), UserKeyHolder.getUserKey(getApplicationContext()), payload.toString()));
                    } catch (Exception e) {
                    }

                    return params;
                }
            };

            // A 10 second timeout with zero retries bounds the request.
            mWapleReq.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(10000, 0, com.android.volley.DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // Reset before queuing, so a true left from an earlier request cannot end this wait.
            requestDone = false;
            wapleQueue.add(mWapleReq);

            // block until the request has finished
            while (!requestDone) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    private void collectScanResults() {
        Map<String, List<WifiNetwork>> aEntryForPick = new HashMap<String, List<WifiNetwork>>();
        // The connection info is read once and used for every batch, so connection state reflects
        // the current moment, not when each scan was taken.
        WifiInfo wInfo = wifiManager.getConnectionInfo();

        //get scan results from each batches.
        for (int batchIndex = 0; batchIndex < scanBatches.size(); batchIndex++) {
            List<ScanResult> aList = scanBatches.get(batchIndex);
            // each batch picks from its own results and keeps its own list in entryHistory
            aEntryForPick.clear();
            entries = new ArrayList<>();

            for (ScanResult sRes : aList) {
                // Empty SSIDs and ad-hoc networks, whose capabilities contain [IBSS], are dropped.
                if (sRes.SSID == null || sRes.SSID.length() == 0 || sRes.capabilities.contains("[IBSS]")) { // ignore invalid one
                    continue;
                }

                String connectedSSID = wInfo.getSSID();

                if (connectedSSID == null) {
                    continue;
                }

                // Android reports the current SSID in double quotes when it decodes as text, so
                // the quotes are stripped before it is compared with ScanResult.SSID.
                if (connectedSSID.startsWith("\"") && connectedSSID.endsWith("\"")) {
                    connectedSSID = connectedSSID.replaceAll("\"", "");
                }

                // A result is kept only in the top two signal buckets. With a range size of 5,
                // levels run 0 to 4 and only 3 and 4 pass. The connected SSID is kept whatever its
                // signal.
                if ((WifiManager.calculateSignalLevel(sRes.level, WifiUtil.getWifiSignalLevelRangeSize()) < WifiUtil.getWifiSignalLevelRangeSize() - 2
                        || WifiUtil.shouldWifiHidden(sRes.SSID)) && (!sRes.SSID.equals(connectedSSID))) { // ignore weak or hidden ones except the connected one.
                    continue;
                }

                boolean bConnected = false;
                // Every BSSID of the connected SSID is marked, not just the one in use.
                if (wInfo.getBSSID() != null && connectedSSID.equals(sRes.SSID)) {
                    SupplicantState suppState = wInfo.getSupplicantState();
                    if (suppState == null) {
                        // A null supplicant state ends the whole method, so this batch and the
                        // later ones add nothing to entryHistory.
                        return;
                    }

                    DetailedState detailed = WifiInfo.getDetailedStateOf(suppState);

                    if (detailed != DetailedState.CONNECTED && (detailed != DetailedState.OBTAINING_IPADDR || wInfo.getIpAddress() == 0)) {   // not connected.
                        bConnected = false;
                    } else {
                        bConnected = true;
                    }
                }

                WifiNetwork nEntry = new WifiNetwork(getApplicationContext(), wifiManager, sRes, bConnected);
                // Results are grouped by SSID so each network name yields a single candidate.
                if (!aEntryForPick.containsKey(sRes.SSID)) {
                    List<WifiNetwork> nNewlist = new ArrayList<WifiNetwork>();
                    nNewlist.add(nEntry);
                    aEntryForPick.put(sRes.SSID, nNewlist);
                } else {
                    List<WifiNetwork> nExistingEntry = aEntryForPick.get(sRes.SSID);
                    nExistingEntry.add(nEntry);
                }
            }

            // take the best entry of each SSID
            for (List<WifiNetwork> each_list : aEntryForPick.values()) {
                // After sortByWapleData, the first entry of each group represents that SSID.
                WifiUtil.sortByWapleData(each_list);
                entries.add(each_list.get(0));
            }

            // Sorting by signal first and then by data gives the order that the tie rule in
            // onHandleIntent relies on.
            WifiUtil.sortBySignalStrength(entries);
            WifiUtil.sortByWapleData(entries);

            // Each pass checks the current last entry. Once that entry is kept, later passes see
            // the same entry, so only a trailing run of entries without data, or of open ones, is
            // removed.
            for (int index = entries.size(); index > 0; index--) {
                if (!entries.get(entries.size() - 1).mbWapleData || entries.get(entries.size() - 1).mbOpen) { // drop trailing entries without waple data or open ones
                    entries.remove(entries.size() - 1);
                }
            }

            // An empty list is still added, and it counts toward the batch total and the 70%
            // minimum.
            entryHistory.add(entries);

        } // for each scan attempt.
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY overrides the IntentService default. On a restart with a null intent, both
        // mode checks in onHandleIntent fail, so a full scan run follows.
        return START_STICKY;
    }

    private void scheduleRetry() {
        Intent intent = new Intent(getApplicationContext(), WapleService.class);
        // FLAG_CANCEL_CURRENT with a fixed request code replaces any pending retry, so at most one
        // is scheduled. The alarm fires 1,800,000 ms (30 minutes) later on ELAPSED_REALTIME, which
        // does not wake the device.
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 5310, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarm.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1800000, pendingIntent);
    }

    private void scheduleFlush() {
        Intent intent = new Intent(getApplicationContext(), WapleService.class);
        intent.putExtra("WapleServiceMode", 1);
        // The request code differs from scheduleRetry's. The two intents differ only in extras,
        // which PendingIntent matching ignores, so the code keeps the alarms from replacing each
        // other. It fires after 600,000 ms (10 minutes).
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 5790, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarm.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 600000, pendingIntent);
    }

    private void scanOnce() {
        try {
            if (wifiManager == null)
                wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            try {
                // The first read only checks for null or a SecurityException. The stored batch and
                // the collector input come from two later, separate calls.
                List<ScanResult> tempRes = wifiManager.getScanResults();
                if (tempRes == null) {
                    return;
                }
            } catch (SecurityException ex) {
                return;
            }

            scanBatches.add(wifiManager.getScanResults());

            for (ScanResult each : wifiManager.getScanResults()) {
                ScanCollector.getInstance().putData(getApplicationContext(), each.BSSID, each);
            }
        } catch (Exception ex) {

        }
    }

    public BroadcastReceiver mScanResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast goes to WifiConnector first; the switch cases below then return
            // without further work.
            synchronized (mScanResultReceiver) {
                WifiConnector.getInstance().processIntent(intent);

                String actionVal = intent.getAction();
                switch (actionVal) {
                    case WifiManager.NETWORK_STATE_CHANGED_ACTION: {
                        NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                        if (info == null) {
                            return;
                        }

                        if (info.getDetailedState() == DetailedState.CONNECTED) {
                        }
                        return;
                    }
                    case WifiManager.SUPPLICANT_STATE_CHANGED_ACTION: {
                        SupplicantState suppState = (SupplicantState) intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                        switch (suppState) {
                            case COMPLETED: {
                                return;
                            }

                            case DISCONNECTED: {
                                return;
                            }
                        }
                        return;
                    }

                    case WifiManager.WIFI_STATE_CHANGED_ACTION: {
                        int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);

                        switch (wifiState) {
                            case WifiManager.WIFI_STATE_ENABLED:
                                return;

                            case WifiManager.WIFI_STATE_ENABLING:
                                return;

                            case WifiManager.WIFI_STATE_DISABLED:
                                return;
                        }
                        return;
                    }
                }
            }
        }
    };

    @Override
    public void onConnnectionComplete() {
        final WifiConnector.ConnectResult nResult = WifiConnector.getInstance().getLastSuccessResult();
        // The SSID goes into the history that the next run's deleteHistory call thins out.
        HistoryManager.writeHistory(nResult.result.mInternalResult.SSID);

        String ticker = null;
        String title = null;
        String content = null;
        WapleSdkManager.NotiMessage ntm = WapleSdkManager.getInstance().getNotiMessage(getApplicationContext(), 1);
        if (null == ntm) {
            ticker = nResult.result.mInternalResult.SSID + this.getResources().getString(R.string.net_norvito_waplesdk_autoconn_title_suffix);
            title = nResult.result.mInternalResult.SSID + this.getResources().getString(R.string.net_norvito_waplesdk_autoconn_title_suffix);
            content = this.getResources().getString(R.string.net_norvito_waplesdk_autoconn_content);
        } else {
            ticker = ntm.ticker;
            title = ntm.title;
            content = ntm.content;
        }

        NotificationHelper.getInstance(getApplicationContext()).setTickerTitle(ticker);
        NotificationHelper.getInstance(getApplicationContext()).setPendingIntent(WapleSdkManager.getInstance().getTargetPendingIntent(getApplicationContext()));
        NotificationHelper.getInstance(getApplicationContext()).notify(title, content);

        // The flush clears CC data and removes the notification 10 minutes later. Unlike the
        // notify-only path, this path does not record SP_LAST_NOTI or store CC data.
        scheduleFlush();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
            WifiLogger.write(getApplicationContext(), 19);
        else
            WifiLogger.write(getApplicationContext(), 21);

        WifiLogger.write(getApplicationContext(), 26);
        // Set last, so the worker leaves its wait only after the notification has been posted.
        connectionDone = true;
    }

    @Override
    public void onConnectionFail() {
        // Wi-Fi is switched back off only if it was off when the attempt began.
        if (wifiWasDisabled) {
            wifiManager.setWifiEnabled(false);
        }

        connectionDone = true;
    }

    @Override
    public void onConnectionTimeout() {
        // Same restore as onConnectionFail, then the wait is released.
        if (wifiWasDisabled) {
            wifiManager.setWifiEnabled(false);
        }

        connectionDone = true;
    }
}
