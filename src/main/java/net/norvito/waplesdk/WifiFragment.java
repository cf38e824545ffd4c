/*
 * Shows nearby access points in a pull-to-refresh list, starts connection attempts chosen through
 * dialogs and, after a connection succeeds, may upload the network's key and request promotion
 * content. A receiver registered while attached passes Wi-Fi events to WifiConnector and to
 * loadWifiList, which rebuilds wifiList from scan results. In WEB_ASSOCIATE mode it also posts the
 * visible BSSIDs to a server and reloads once the reply is stored. A row tap opens a dialog
 * through DialogRouter, and its result comes back in OnDialogFinish, which hands network and key
 * to WifiConnector. The connector's completion, failure and timeout callbacks then reload the list
 * and open follow-up dialogs. Each server request sends field a, the user key RSA-encrypted with
 * the server public key, and field b, the JSON body encrypted with that user key.
 */
package net.norvito.waplesdk;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.norvito.waple.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists scanned Wi-Fi networks, one row per SSID plus non-real separator and dummy rows. It
 * follows connection attempts through Wi-Fi broadcasts and WifiConnector callbacks.
 */
public class WifiFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, WifiConnector.ConnectionListener, DialogCallback {
    /**
     * Set in onAttach and used by receivers, requests and toasts; the server reply in loadWifiList
     * checks it for null before use.
     */
    private Context context;
    /**
     * Created in onCreateView; a reload before that fails at the first notify call, and the
     * catch-all in loadWifiList ends it with nothing loaded.
     */
    private WifiListAdapter adapter;
    /**
     * Backing list of the adapter, where RecyclerView positions index straight in; real rows
     * (mbReal) are mixed with the separator and dummy rows that WifiUtil.makeSeparator inserts.
     */
    private List<WifiNetwork> wifiList = new ArrayList<>();
    /**
     * SSID to the row kept for that SSID in the last reload; the values are the same instances
     * held in wifiList, so wifiList.indexOf finds the row, or gives -1 once the SSID is no longer
     * listed.
     */
    private HashMap<String, WifiNetwork> wifiMap = new HashMap<>();
    private SwipeRefreshLayout swipeRefresh;
    private WifiManager wifiManager;
    /**
     * Becomes true once the first scan result of a pull has triggered a WEB_ASSOCIATE reload;
     * onRefresh resets it.
     */
    private boolean scanRequested;
    /**
     * Set when the refresh timer ends or stopRefreshing runs; while true, scan results reload in
     * STANDALONE mode without a server lookup.
     */
    private boolean refreshTimedOut;
    /**
     * Network of the current connection attempt, read from the dialog result; the receiver uses
     * its SSID to find the row whose tracking status it updates, and shareWifi resets it after the
     * upload step.
     */
    private WifiNetwork selectedWifi;
    /**
     * Whether the dialog asked to share the key; set only in private mode and read only by
     * shareWifi.
     */
    private boolean sharePrivate;
    /**
     * Key typed in the dialog; handed to WifiConnector and then reset to an empty string.
     */
    private String password;
    private View wifiOffLayout;
    /**
     * Ten-second limit on a pull-to-refresh, kept so the next pull can cancel it.
     */
    private CountDownTimer countDownTimer;
    /**
     * View type ids returned by getItemViewType and tested in onCreateViewHolder; any id other
     * than TYPE_WIFI or TYPE_SEPARATOR gets the dummy layout.
     */
    static int TYPE_DUMMY = 1, TYPE_WIFI = 2, TYPE_SEPARATOR = 0;

    /**
     * Registers the receiver for scan results, Wi-Fi state, supplicant state and network state on
     * the attaching context, and onDetach unregisters it. On the first attach wifiManager is still
     * null because onCreateView sets it, so the scan here starts only when the same instance
     * attaches again.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;

        final IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        context.registerReceiver(wifiReceiver, filter);
        if (wifiManager != null) {
            wifiManager.startScan();
        }
    }

    /**
     * Unregisters the receiver from onAttach so no Wi-Fi broadcast reaches the fragment after it
     * leaves its host.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        getContext().unregisterReceiver(wifiReceiver);
    }

    public static WifiFragment newInstance() {
        WifiFragment fragment = new WifiFragment();

        return fragment;
    }

    /**
     * Empty public constructor, which the framework needs to recreate the fragment; newInstance
     * only calls it.
     */
    public WifiFragment() {
    }

    /**
     * UserKeyHolder.preLoad runs here, before onCreateView and before any request in this class
     * calls UserKeyHolder.getUserKey.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserKeyHolder.preLoad(this.getContext());
    }

    /**
     * Builds the list screen and wires pull-to-refresh and row taps. It also sets the Wi-Fi-off
     * layout to match the current state and, on Android 6.0 or later outside private mode, opens
     * the location settings dialog when GPS is off. The list stays empty until a broadcast, a
     * callback or a pull calls loadWifiList.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.net_norvito_waplesdk_fragment_wifi, container, false);

        // check wifi
        if (wifiManager == null) {
            // Taken from the application context and kept across view recreations; the null check
            // means it is looked up once per fragment instance.
            wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }

        //refresh
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.net_norvito_waplesdk_swipe_refresh);
        swipeRefresh.setColorSchemeColors(getContext().getResources().getIntArray(R.array.waple_color_pallet));
        swipeRefresh.setOnRefreshListener(this);

        //  wifi list 초기화
        RecyclerView wifiListView = (RecyclerView) view.findViewById(R.id.net_norvito_waplesdk_wifilist);
        wifiListView.setLayoutManager(new LinearLayoutManager(getContext()));
        wifiListView.setNestedScrollingEnabled(false);

        // Wifi 리스트 어댑터 초기화
        adapter = new WifiListAdapter();
        wifiListView.setAdapter(adapter);
        // Taps are read through one touch listener on the RecyclerView, and the position indexes
        // wifiList directly.
        wifiListView.addOnItemTouchListener(new ItemClickDetector(getContext(), new ItemClickDetector.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Taps while the fragment is not resumed do nothing, so no dialog transaction
                // starts then.
                if (!isResumed())
                    return;

                // Separator and dummy rows have mbReal false and open nothing.
                if (wifiList.get(position).mbReal) {

                    // The tapped network is stored in WifiUtil before the dialog opens; this
                    // fragment is passed as the dialog callback, so the choice returns through
                    // OnDialogFinish or OnDialogEvents.
                    WifiUtil.setSelectedWifi(wifiList.get(position));
                    DialogRouter.showDlgFragment(getContext(), WifiFragment.this, getChildFragmentManager().beginTransaction(), wifiList.get(position));
                }
            }
        }));

        wifiOffLayout = view.findViewById(R.id.net_norvito_waplesdk_Off_layout);
        // Sets only the initial visibility; later changes come from WIFI_STATE_CHANGED broadcasts
        // in wifiReceiver.
        if (wifiManager.isWifiEnabled())
            wifiOffLayout.setVisibility(View.GONE);
        else
            wifiOffLayout.setVisibility(View.VISIBLE);

        // Only GPS_PROVIDER is checked, and the dialog can open again each time the view is
        // created.
        if (ApiLevel.SDK >= Build.VERSION_CODES.M) {
            if (!WapleSDKJniManager.isPrivateMode(context)) {
                LocationManager locService = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                if (!locService.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    LocationSettingsDialog.getInstance().show(getChildFragmentManager().beginTransaction(), "");
                }
            }

        }
        return view;
    }

    /**
     * Runs when WifiConnector reports success. It writes the SSID to history, offers the network
     * to shareWifi and reloads the list so the connected row shows, and in private mode it
     * requests promotion content for the BSSID.
     */
    @Override
    public void onConnnectionComplete() {
        // Network and key come from the connector's stored result, not from the password field,
        // which OnDialogFinish has already reset.
        WifiConnector.ConnectResult conData = WifiConnector.getInstance().getLastSuccessResult();
        HistoryManager.writeHistory(conData.result.mInternalResult.SSID);
        // This applies when the BSSID has a stored entry whose first value differs from the key
        // just used (conData.password). The network is then no longer treated as stored data. This
        // matters in shareWifi, where stored secured networks return without uploading, so
        // clearing the flag lets the new key be sent.
        if (!conData.result.mbOpen && WapleDataStore.getExactDataFromDB(context, conData.result.mInternalResult.BSSID).length > 0 && !conData.password.equals(WapleDataStore.getExactDataFromDB(context, conData.result.mInternalResult.BSSID)[0])) {
            conData.result.mbWapleData = false;
        }
        // shareWifi uploads only when sharePrivate came from the dialog and private mode is on,
        // but it writes a log entry in every case.
        shareWifi(conData.result, conData.password);

        // STANDALONE rebuilds the rows from the current scan results without asking the server.
        loadWifiList(ConnectMode.STANDALONE);

        // fetchAdPromotion sends the BSSID, plus its stored index when WapleDataStore has one.
        if (WapleSDKJniManager.isPrivateMode(context))
            fetchAdPromotion(conData.result.mInternalResult.BSSID);
    }

    /**
     * Reloads the list first; the failure toast shows in every case, but the new-or-fail dialog
     * only while resumed and only for a secured network.
     */
    @Override
    public void onConnectionFail() {
        loadWifiList(ConnectMode.STANDALONE);

        // Only the scan result of this data is used, to tell open from secured networks.
        WifiConnector.ConnectResult conData = WifiConnector.getInstance().getLastSuccessResult();
        if (isResumed() && !WifiUtil.ConfigSec.isOpenNetwork(WifiUtil.ConfigSec.getScanResultSecurity(conData.result.mInternalResult)))
            DialogRouter.showNewOrFailDlg(this, getChildFragmentManager().beginTransaction());

        ToastHelper.getInstance(context).showToast(context.getString(R.string.net_norvito_waplesdk_connect_fail));
    }

    /**
     * Logs the timeout through WifiLogger, reloads the list and opens TimeoutDialog only while
     * resumed.
     */
    @Override
    public void onConnectionTimeout() {
        WifiLogger.write(context, 10);
        loadWifiList(ConnectMode.STANDALONE);
        if (isResumed())
            TimeoutDialog.getInstance().show(getChildFragmentManager().beginTransaction(), "");
    }

    /**
     * Receives the connection dialog's result, and only an Intent payload starts an attempt. It
     * carries the network under DATA, the key under PW and, in private mode, the share choice
     * under SHARE.
     */
    @Override
    public void OnDialogFinish(Object passData) {
        if (passData instanceof Intent) {
            // Tracking statuses from an earlier attempt are cleared first, so only the new
            // attempt's row shows progress.
            clearTrackingStatus();

            selectedWifi = (WifiNetwork) ((Intent) passData).getSerializableExtra("DATA");
            // Outside private mode sharePrivate keeps its old value, which shareWifi ignores
            // because it checks private mode too.
            if (WapleSDKJniManager.isPrivateMode(context))
                sharePrivate = ((Intent) passData).getBooleanExtra("SHARE", false);
            password = ((Intent) passData).getStringExtra("PW");

            // An empty key and a typed key are logged under different codes before the network is
            // checked.
            if (password.isEmpty())
                WifiLogger.write(context, 1);
            else
                WifiLogger.write(context, 3);

            // With no network in the result, the new-or-fail dialog opens again and the share
            // choice and key are reset.
            if (isResumed() && selectedWifi == null) {
                DialogRouter.showNewOrFailDlg(this, getChildFragmentManager().beginTransaction());
                sharePrivate = false;
                password = "";
                return;
            }

            // WifiConnector now holds the target network, the key and this fragment as its
            // listener; its later callbacks land in onConnnectionComplete, onConnectionFail or
            // onConnectionTimeout.
            WifiConnector.getInstance().setTarget(context, this, selectedWifi, password, false);
            try {
                // Any exception from enable is ignored; the key is still reset and the wait toast
                // still shown.
                WifiConnector.getInstance().enable();
            } catch (Exception e) {
            }
            password = "";
            ToastHelper.getInstance(context).showToast(context.getString(R.string.net_norvito_waplesdk_wait_connected));
        }
    }

    /**
     * Every dialog event, whatever its id or payload, reopens the new-or-fail dialog while
     * resumed.
     */
    @Override
    public void OnDialogEvents(int i, Object o) {
        if (isResumed())
            DialogRouter.showNewOrFailDlg(this, getChildFragmentManager().beginTransaction());
    }

    /**
     * Starts a scan and a ten-second timer that ends the spinner if no server reply has stopped it
     * first.
     */
    @Override
    public void onRefresh() {
        // wifi scanning
        scanRequested = false;
        // Both flags are reset, so the next scan result counts as the first of this pull and
        // triggers a reload with a server lookup.
        refreshTimedOut = false;
        wifiManager.startScan();

        // refresh timeout; the timer of an earlier pull is cancelled so it cannot end this one
        if (countDownTimer != null)
            countDownTimer.cancel();
        // 10000 ms in total with 1000 ms ticks; onTick does nothing, so only onFinish has an
        // effect.
        countDownTimer = new CountDownTimer(10000, 1000) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                // Marking the pull as timed out makes later scan results of this pull reload in
                // STANDALONE mode.
                refreshTimedOut = true;
                swipeRefresh.setRefreshing(false);
            }
        };
        countDownTimer.start();

        // With Wi-Fi off no scan results arrive, so the spinner stops at once and the pull counts
        // as timed out.
        if (!wifiManager.isWifiEnabled())
            stopRefreshing();
    }

    /**
     * Handles the four broadcasts registered in onAttach. Scan results and Wi-Fi turning on reload
     * the list, and Wi-Fi turning off empties it. While WifiConnector runs, supplicant and network
     * state changes update the selected row's tracking status.
     */
    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Locks on the receiver object itself, so two onReceive calls never run the body at
            // the same time.
            synchronized (wifiReceiver) {
                // Broadcasts are handled, and passed to the connection manager, only when nothing
                // is selected, no connection attempt is running, or the selected SSID's row is
                // still in wifiList. Otherwise the whole event is dropped. wifiMap values are the
                // same objects added to wifiList, so indexOf can find them.
                if (selectedWifi == null || !WifiConnector.getInstance().isRunning() || wifiList.indexOf(wifiMap.get(selectedWifi.mInternalResult.SSID)) != -1) {
                    // Every accepted broadcast reaches WifiConnector before the switch below,
                    // including those the switch then ignores.
                    WifiConnector.getInstance().processIntent(intent);
                    int wifiState;
                    NetworkInfo netInfo;
                    NetworkInfo.DetailedState detail;
                    String strAction = intent.getAction();
                    switch (strAction) {
                        case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION:

                            // Both flags start false, so the first scan result after creation, or
                            // after a pull, asks the server about the visible BSSIDs. Example: a
                            // pull, then result 1 reloads in WEB_ASSOCIATE mode and result 2 in
                            // STANDALONE mode.
                            if (!scanRequested && !refreshTimedOut) {
                                scanRequested = true;
                                loadWifiList(ConnectMode.WEB_ASSOCIATE);
                                break;
                            }
                            loadWifiList(ConnectMode.STANDALONE);
                            break;

                        case WifiManager.WIFI_STATE_CHANGED_ACTION:
                            // The WIFI_STATE_UNKNOWN default means a missing extra matches neither
                            // case below.
                            wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);

                            switch (wifiState) {
                                // Wi-Fi turned on: a new scan starts, pull-to-refresh is
                                // re-enabled and the list reloads with a server lookup. The null
                                // checks cover broadcasts that arrive before onCreateView.
                                case WifiManager.WIFI_STATE_ENABLED:
                                    if (wifiManager != null)
                                        wifiManager.startScan();
                                    if (swipeRefresh != null)
                                        swipeRefresh.setEnabled(true);
                                    loadWifiList(ConnectMode.WEB_ASSOCIATE);

                                    if (wifiOffLayout != null)
                                        wifiOffLayout.setVisibility(View.GONE);
                                    break;
                                // Wi-Fi turned off: while WifiConnector is running the screen is
                                // left as it is; otherwise the list is emptied, pull-to-refresh
                                // disabled and the off layout shown.
                                case WifiManager.WIFI_STATE_DISABLED:
                                    if (WifiConnector.getInstance().isRunning())
                                        break;

                                    // Only wifiList is cleared here; wifiMap keeps its entries
                                    // until the next loadWifiList.
                                    if (wifiList != null)
                                        wifiList.clear();
                                    if (adapter != null)
                                        adapter.notifyDataSetChanged();
                                    if (swipeRefresh != null)
                                        swipeRefresh.setEnabled(false);

                                    if (wifiOffLayout != null)
                                        wifiOffLayout.setVisibility(View.VISIBLE);
                                    break;
                            }
                            break;

                        // Maps supplicant progress onto the selected row while an attempt runs.
                        // ASSOCIATING and ASSOCIATED show as CONNECTING and FOUR_WAY_HANDSHAKE as
                        // AUTHENTICATING; other states leave the status unchanged.
                        case WifiManager.SUPPLICANT_STATE_CHANGED_ACTION:

                            SupplicantState supState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                            if (!WifiConnector.getInstance().isRunning()) {
                                break;
                            }

                            // The row is found again through wifiMap because every reload replaces
                            // the WifiNetwork objects; -1 means the selected SSID is not listed,
                            // and nothing changes.
                            if (selectedWifi != null && wifiList.indexOf(wifiMap.get(selectedWifi.mInternalResult.SSID)) != -1) {
                                switch (supState) {
                                    case ASSOCIATED:
                                        wifiList.get(wifiList.indexOf(wifiMap.get(selectedWifi.mInternalResult.SSID))).mTrackingStatus = NetworkInfo.DetailedState.CONNECTING;
                                        break;
                                    case ASSOCIATING:
                                        wifiList.get(wifiList.indexOf(wifiMap.get(selectedWifi.mInternalResult.SSID))).mTrackingStatus = NetworkInfo.DetailedState.CONNECTING;
                                        break;
                                    case FOUR_WAY_HANDSHAKE:
                                        wifiList.get(wifiList.indexOf(wifiMap.get(selectedWifi.mInternalResult.SSID))).mTrackingStatus = NetworkInfo.DetailedState.AUTHENTICATING;
                                        break;
                                    default:
                                        break;
                                }
                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                            break;

                        // A CONNECTED state reloads the list even when no attempt runs, so
                        // connections made outside this screen also show; the detailed state is
                        // copied onto the row only during an attempt.
                        case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                            netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                            // Without EXTRA_NETWORK_INFO this broadcast is not handled further.
                            if (netInfo == null) {
                                break;
                            }
                            detail = netInfo.getDetailedState();

                            if (detail == NetworkInfo.DetailedState.CONNECTED) {
                                loadWifiList(ConnectMode.STANDALONE);
                            }

                            if (!WifiConnector.getInstance().isRunning()) {
                                break;
                            }
                            // The row takes the full NetworkInfo detailed state, which
                            // onBindViewHolder shows through getStatusFromSupplicant.
                            if (selectedWifi != null && wifiList.indexOf(wifiMap.get(selectedWifi.mInternalResult.SSID)) != -1) {
                                wifiList.get(wifiList.indexOf(wifiMap.get(selectedWifi.mInternalResult.SSID))).mTrackingStatus = detail;

                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                                break;
                            }
                            break;
                    }
                }
            }
        }
    };

    /**
     * wifi list in adapter
     */
    public class WifiListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Views of one real network row: signal icon, history icon, status, SSID and sub text.
         */
        public class WifiViewHolder extends RecyclerView.ViewHolder {
            public ImageView imageView;
            public ImageView historyView;
            public TextView statusText;
            public TextView wifiText;
            public TextView subText;


            public WifiViewHolder(View itemView) {
                super(itemView);

                imageView = (ImageView) itemView.findViewById(R.id.net_norvito_waplesdk_stateImage);
                historyView = (ImageView) itemView.findViewById(R.id.net_norvito_waplesdk_history_Img);
                statusText = (TextView) itemView.findViewById(R.id.net_norvito_waplesdk_stateText);
                wifiText = (TextView) itemView.findViewById(R.id.net_norvito_waplesdk_wifiText);
                subText = (TextView) itemView.findViewById(R.id.net_norvito_waplesdk_subText);
            }
        }

        /**
         * Holds a separator row's label, filled from mSeparatorTxt.
         */
        public class SeparatorViewHolder extends RecyclerView.ViewHolder {
            public TextView spText;

            public SeparatorViewHolder(View itemView) {
                super(itemView);

                spText = (TextView) itemView.findViewById(R.id.net_norvito_waplesdk_Separator_txt);
            }
        }


        /**
         * Dummy rows have their own layout but look up the same label id as separators.
         */
        public class DummyViewHolder extends RecyclerView.ViewHolder {
            public TextView spText;

            public DummyViewHolder(View itemView) {
                super(itemView);

                spText = (TextView) itemView.findViewById(R.id.net_norvito_waplesdk_Separator_txt);

            }
        }

        /**
         * Picks the layout by the id from getItemViewType; the final else also catches any unknown
         * id.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder vh;
            if (viewType == TYPE_WIFI) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.net_norvito_waplesdk_wifilist_item, parent, false);
                vh = new WifiViewHolder(view);
            } else if (viewType == TYPE_SEPARATOR) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.net_norvito_waplesdk_separator_bar, parent, false);
                vh = new SeparatorViewHolder(view);
            } else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.net_norvito_waplesdk_dummy_item, parent, false);
                vh = new DummyViewHolder(view);
            }

            return vh;
        }

        /**
         * Fills a row from wifiList at the same position; the holder class, fixed by
         * getItemViewType, decides which fields apply.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            if (holder instanceof WifiViewHolder) {
                ((WifiViewHolder) holder).wifiText.setText(wifiList.get(position).mInternalResult.SSID);

                ((WifiViewHolder) holder).imageView.setImageResource(WifiDisplayHelper.getAdaptedSignalIcon(getContext(), wifiList.get(position)));
                ((WifiViewHolder) holder).imageView.setBackgroundResource(WifiDisplayHelper.getAdaptedConnectBackgroundIcon(wifiList.get(position)));

                // Sub text and history icon apply to networks with server data or open networks;
                // every other real row hides both.
                if (wifiList.get(position).mbWapleData || wifiList.get(position).mbOpen) {
                    ((WifiViewHolder) holder).subText.setVisibility(View.VISIBLE);
                    ((WifiViewHolder) holder).subText.setText(WifiDisplayHelper.getAdaptedSubText(getContext(), wifiList.get(position)));

                    // ic_access1 marks a BSSID with a stored entry in WapleDataStore, open or not;
                    // ic_access2 marks an open network without one. Example: an open network with
                    // no stored entry gets ic_access2.
                    if (WapleDataStore.getExactDataFromDB(getContext(), wifiList.get(position).mInternalResult.BSSID).length > 0) {
                        ((WifiViewHolder) holder).historyView.setVisibility(View.VISIBLE);
                        ((WifiViewHolder) holder).historyView.setImageResource(R.drawable.net_norvito_waplesdk_ic_access1);
                    } else {
                        if (WapleDataStore.getExactDataFromDB(getContext(), wifiList.get(position).mInternalResult.BSSID).length == 0 && wifiList.get(position).mbOpen) {
                            ((WifiViewHolder) holder).historyView.setVisibility(View.VISIBLE);
                            ((WifiViewHolder) holder).historyView.setImageResource(R.drawable.net_norvito_waplesdk_ic_access2);
                        }
                    }
                } else {
                    ((WifiViewHolder) holder).subText.setVisibility(View.GONE);
                    ((WifiViewHolder) holder).historyView.setVisibility(View.GONE);
                }
                // A null tracking status means no attempt is tracked on this row, so the status
                // comes from the network itself; otherwise the progress set by the receiver is
                // shown.
                if (wifiList.get(position).mTrackingStatus == null) {
                    ((WifiViewHolder) holder).statusText.setText(WifiDisplayHelper.getAdaptedStatusString(getContext(), wifiList.get(position)));
                } else {
                    ((WifiViewHolder) holder).statusText.setText(WifiDisplayHelper.getStatusFromSupplicant(wifiList.get(position)));
                }
                // The status text colour depends only on mbWapleData.
                if (wifiList.get(position).mbWapleData)
                    ((WifiViewHolder) holder).statusText.setTextColor(getContext().getResources().getColor(R.color.waple_color_2));
                else
                    ((WifiViewHolder) holder).statusText.setTextColor(getContext().getResources().getColor(R.color.waple_color_6));
            } else {
                // Separator and dummy rows both show mSeparatorTxt, each in its own layout.
                if (holder instanceof SeparatorViewHolder) {
                    ((SeparatorViewHolder) holder).spText.setText(wifiList.get(position).mSeparatorTxt);
                } else {
                    ((DummyViewHolder) holder).spText.setText(wifiList.get(position).mSeparatorTxt);
                }
            }
        }

        /**
         * A non-real row whose text equals the dummy string resource is a dummy, any other
         * non-real row is a separator, and real rows are networks.
         */
        @Override
        public int getItemViewType(int position) {
            if (!wifiList.get(position).mbReal && !wifiList.get(position).mSeparatorTxt.equals(getContext().getString(R.string.net_norvito_waplesdk_dummystring))) {
                return TYPE_SEPARATOR;
            } else if (!wifiList.get(position).mbReal && wifiList.get(position).mSeparatorTxt.equals(getContext().getString(R.string.net_norvito_waplesdk_dummystring))) {
                return TYPE_DUMMY;
            } else {
                return TYPE_WIFI;
            }

        }

        /**
         * Counts every row, separators and dummies included.
         */
        @Override
        public int getItemCount() {
            return wifiList.size();
        }
    }


    /**
     * Posts the connected BSSID to the front ad endpoint and acts on the decrypted reply. Section
     * a shows a notification with a thumbnail that opens DetailActivity. Section b schedules an
     * alarm that later broadcasts the same kind of data to AlarmReceiver. Both take their place
     * details from the first entry of section c.
     */
    private void fetchAdPromotion(final String bssid) {
        StringRequest request = new StringRequest(Request.Method.POST, WapleSDKJniManager.getFrontAdUrl(context),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject resData = new JSONObject(response);
                            // Only status 0 carries content; its field i is decrypted with the
                            // user key and parsed as JSON, and any exception while parsing ends
                            // the handler with no effect.
                            if (resData.getInt("status") == 0) {
                                String decryptedData = WapleCrypto.decrypt(context, UserKeyHolder.getUserKey(context), resData.getString("i"));

                                JSONObject body = new JSONObject(decryptedData);
                                // A missing key in section a or c throws, and the catch below then
                                // also skips section b.
                                if (body.has("a")) {
                                    WifiLogger.write(context, 11);

                                    final String message = body.getJSONArray("a").getJSONObject(0).getString("content");
                                    final String title = body.getJSONArray("a").getJSONObject(0).getString("title");
                                    final String url = body.getJSONArray("a").getJSONObject(0).getString("url");
                                    String aUrl = body.getJSONArray("a").getJSONObject(0).getString("thumb");
                                    final int idx = body.getJSONArray("c").getJSONObject(0).getInt("idx");
                                    final String name = body.getJSONArray("c").getJSONObject(0).getString("name");
                                    final String address = body.getJSONArray("c").getJSONObject(0).getString("address");
                                    final String introduce = body.getJSONArray("c").getJSONObject(0).getString("introduce");
                                    final String phone = body.getJSONArray("c").getJSONObject(0).getString("phone");
                                    final double lat = body.getJSONArray("c").getJSONObject(0).getDouble("lat");
                                    final double lng = body.getJSONArray("c").getJSONObject(0).getDouble("lng");

                                    // The notification is built only once the thumbnail request
                                    // answers; a failed image load posts nothing.
                                    ImageLoader.ImageListener imageListener = new ImageLoader.ImageListener() {
                                        @Override
                                        public void onResponse(final ImageLoader.ImageContainer response, boolean isImmediate) {
                                            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

                                            try {
                                                // DetailActivity is looked up by name at run time;
                                                // if the class is not found, the listener returns
                                                // and no notification is posted.
                                                stackBuilder.addParentStack(Class.forName("net.norvito.waple.DetailActivity"));

                                                Intent resultIntent = new Intent(context, Class.forName("net.norvito.waple.DetailActivity"));
                                                resultIntent.putExtra("id", "" + idx);
                                                resultIntent.putExtra("position", new LatLng(lat, lng));
                                                resultIntent.putExtra("name", name);
                                                resultIntent.putExtra("address", address);
                                                resultIntent.putExtra("tel", phone);
                                                resultIntent.putExtra("calltype", WapleSdkConstants.WAPLE_WIFIAD_ID);
                                                resultIntent.putExtra("introduce", introduce);
                                                resultIntent.putExtra("url", url);
                                                stackBuilder.addNextIntent(resultIntent);
                                            } catch (ClassNotFoundException e) {
                                                return;
                                            }

                                            // With FLAG_CANCEL_CURRENT and this fixed request
                                            // code, a later promotion cancels the earlier pending
                                            // intent before making a new one.
                                            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(9866, PendingIntent.FLAG_CANCEL_CURRENT);

                                            NotificationHelper notinHelper = NotificationHelper.getInstance(context);
                                            // The downloaded bitmap becomes the expanded picture,
                                            // with the title and content as text and the default
                                            // sound.
                                            notinHelper.setBigPicture(response.getBitmap());
                                            notinHelper.setBigNotiTitle(title);
                                            notinHelper.setDefaults(Notification.DEFAULT_SOUND);
                                            notinHelper.setSummaryDesc(message);
                                            notinHelper.setPendingIntent(resultPendingIntent);
                                            notinHelper.notify(title, message);
                                        }

                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                        }
                                    };

                                    // Loads the thumbnail through the shared Volley ImageLoader;
                                    // the listener above builds the notification.
                                    RequestManager.getImageLoader().get(aUrl, imageListener);
                                }
                                // Section b schedules a delayed alarm instead of an immediate
                                // notification and reads section c again for the place details.
                                if (body.has("b")) {
                                    WifiLogger.write(context, 13);

                                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                                    String message = body.getJSONArray("b").getJSONObject(0).getString("content");
                                    String title = body.getJSONArray("b").getJSONObject(0).getString("title");
                                    String url = body.getJSONArray("b").getJSONObject(0).getString("url");
                                    String aUrl = body.getJSONArray("b").getJSONObject(0).getString("thumb");
                                    final int idx = body.getJSONArray("c").getJSONObject(0).getInt("idx");
                                    final String name = body.getJSONArray("c").getJSONObject(0).getString("name");
                                    final String address = body.getJSONArray("c").getJSONObject(0).getString("address");
                                    final String introduce = body.getJSONArray("c").getJSONObject(0).getString("introduce");
                                    final String phone = body.getJSONArray("c").getJSONObject(0).getString("phone");
                                    final double lat = body.getJSONArray("c").getJSONObject(0).getDouble("lat");
                                    final double lng = body.getJSONArray("c").getJSONObject(0).getDouble("lng");
                                    // The alarm's intent carries the promotion and place data as
                                    // extras for AlarmReceiver.
                                    final Intent intent = new Intent(context, AlarmReceiver.class);
                                    intent.putExtra("message", message);
                                    intent.putExtra("title", title);
                                    intent.putExtra("url", url);
                                    intent.putExtra("idx", idx);
                                    intent.putExtra("thumb", aUrl);
                                    intent.putExtra("name", name);
                                    intent.putExtra("address", address);
                                    intent.putExtra("introduce", introduce);
                                    intent.putExtra("phone", phone);
                                    intent.putExtra("location", new LatLng(lat, lng));
                                    // Same request code and flag, and the same receiver component
                                    // each time, so a new schedule cancels the pending intent of
                                    // an alarm set here earlier, and that older alarm does not
                                    // fire.
                                    final PendingIntent sender = PendingIntent.getBroadcast(context, 9866, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                                    // Delay in milliseconds, chosen by the timer field: 0 gives
                                    // 1800000, 2 gives 3600000 × 1.5 = 5400000, 3 gives 7200000,
                                    // and any other value keeps 3600000.
                                    int aInterval = 3600000;
                                    int aOption = body.getJSONArray("b").getJSONObject(0).getInt("timer");

                                    switch (aOption) {
                                        case 0:
                                            aInterval = 1000 * 60 * 30;    // 30 min
                                            break;

                                        case 2:
                                            aInterval = (int) (aInterval * 1.5f);    // 1.5 hours
                                            break;
                                        case 3:
                                            aInterval = 3600000 * 2;    // 2 hours
                                            break;
                                    }
                                    // RTC_WAKEUP fires at wall-clock time now plus the delay and
                                    // wakes the device if it is asleep.
                                    alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + aInterval, sender);
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }, new Response.ErrorListener() {
            // A failed request is ignored and nothing is shown.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            // If encrypting the body throws, the request is sent with field a only.
            @Override
            protected Map<String, String> getParams() {
                JSONObject body = new JSONObject();
                try {
                    body.put("bssid", bssid);
                    // idx is added only when getWifiIndex returns something other than -1.
                    final int index = WapleDataStore.getWifiIndex(context, bssid);
                    if (index != -1)
                        body.put("idx", index);
                } catch (JSONException e) {
                }

                Map<String, String> params = new HashMap<>();
                params.put("a", WapleCrypto.rsaEncrypt(context, WapleCrypto.getServerSidePublicKey(), UserKeyHolder.getUserKey(context)));

                try {
                    params.put("b", WapleCrypto.encrypt(context, UserKeyHolder.getUserKey(context), body.toString()));
                } catch (Exception e) {
                }

                return params;
            }
        };

        RequestManager.getRequestQueue().add(request);
    }

    /**
     * Ends the spinner and marks the pull as timed out, so later scan results of this pull skip
     * the server lookup; the timer keeps running and later repeats the same two steps.
     */
    private void stopRefreshing() {
        refreshTimedOut = true;
        if (swipeRefresh != null)
            swipeRefresh.setRefreshing(false);
    }

    /**
     * Returns the ID column of the first row of waple_acc, or null when the table is empty; the
     * cursor is closed on both paths.
     */
    public String getAccountId(Context context) {
        Cursor useraccount = WapleDatabase.getInstance(context).rawQuery("select * from waple_acc", null);
        if (useraccount.getCount() > 0) {
            // moveToNext from the position before the first row moves onto the first row.
            useraccount.moveToNext();
            String id = useraccount.getString(useraccount.getColumnIndex("ID"));
            if (!useraccount.isClosed())
                useraccount.close();

            return id;
        } else {
            if (!useraccount.isClosed())
                useraccount.close();
            return null;
        }
    }

    /**
     * Called after a successful connection. When the dialog chose sharing and private mode is on,
     * a background task waits for internet access. It then either records the network in
     * WifiResultStore or posts it to the server, as traced below.
     */
    private void shareWifi(final WifiNetwork network, final String apKey) {
        // sharing of ap key
        if (sharePrivate && WapleSDKJniManager.isPrivateMode(context)) {
            final AsyncTask task = new AsyncTask() {
                // Starts true and becomes false only when the wait below runs out while Wi-Fi
                // stays connected.
                boolean connected = true;

                @Override
                protected Object doInBackground(Object[] objects) {
                    ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    // Polls once a second. Internet access ends the wait, and Wi-Fi connected
                    // without internet sleeps and counts down. Wi-Fi not connected returns at once
                    // with connected still true. Example: 12 sleeps of 1 s pass, then the 13th
                    // check finds the count at 0 and sets connected false, about 12 seconds in. An
                    // interrupted sleep does not lower the count.
                    int timeOutCount = 12;

                    while (true) {
                        if (!WifiUtil.checkInternet(context)) {
                            if (connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
                                try {
                                    if (timeOutCount == 0) {
                                        connected = false;
                                        break;
                                    }
                                    Thread.sleep(1000);
                                    timeOutCount--;
                                } catch (InterruptedException e) {
                                }
                            } else {
                                return null;
                            }
                        } else
                            break;
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Object o) {
                    // No internet after the wait: network, key and current location go to
                    // WifiResultStore, but only while resumed, and no upload follows.
                    if (!connected) {
                        if (!isResumed())
                            return;
                        WifiResultStore.addData(network.mInternalResult.BSSID, network.mInternalResult.SSID, apKey,
                                LocationTracker.getLocation());
                    }

                    // While resumed, a secured network without server data first shows a sharing
                    // snackbar; when not resumed, the server-data check is skipped and the network
                    // is uploaded whatever its data.
                    if (connected && network != null) {
                        if (isResumed() && getActivity() != null) {
                            if (network.mbWapleData && !network.mbOpen) {
                                selectedWifi = null;
                                password = "";
                                return;
                            } else if (!network.mbOpen && isResumed()) {
                                SnackbarManager.show(DialogBuilder.with(context).text(R.string.net_norvito_waplesdk_process_sharing));
                            }
                        }

                        // Body fields: bssid and ssid always, apkey only when non-empty, type 1
                        // for an empty key and 0 otherwise, and userid only when a local account
                        // exists. Example: an open network joined without a key sends bssid, ssid
                        // and type 1.
                        final JSONObject body = new JSONObject();
                        try {
                            body.put("bssid", network.mInternalResult.BSSID);
                            body.put("ssid", network.mInternalResult.SSID);

                            if (!apKey.isEmpty())
                                body.put("apkey", apKey);

                            body.put("type", apKey.isEmpty() ? 1 : 0);

                            String userId = getAccountId(context);
                            if (userId != null)
                                body.put("userid", userId);

                        } catch (JSONException e) {
                        }

                        RequestQueue queue = RequestManager.getRequestQueue();
                        StringRequest request = new StringRequest(Request.Method.POST, WapleSDKJniManager.getWapleDataPutEncUrl(context),
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        try {
                                            JSONObject resBody = new JSONObject(response);
                                            // Status -400 shows the user-key failure toast and
                                            // stops. Status 0 reloads with a server lookup and
                                            // confirms sharing, and -12 shows the same
                                            // confirmation. -13, -1 and -500 each show their own
                                            // message, and any other status shows nothing.
                                            if (resBody.getInt("status") == -400) {
                                                ToastHelper.getInstance(context).showToast(context.getString(R.string.net_norvito_waplesdk_userkey_fail));
                                                return;
                                            }

                                            if (response != null) {
                                                final int status = resBody.getInt("status");
                                                if (status == 0) {
                                                    String language = SharedPrefs.getStringSharedPreference(context, "SP_STAMP_LANGUAGE");
                                                    if (language.equalsIgnoreCase("kr") || language.equalsIgnoreCase("my")) {
                                                        if (isResumed())
                                                            ;
                                                    }

                                                    loadWifiList(ConnectMode.WEB_ASSOCIATE);
                                                    Toast.makeText(context, context.getString(R.string.net_norvito_waplesdk_snackbar_wifishared), Toast.LENGTH_SHORT).show();

                                                } else if (status == -12) {
                                                    Toast.makeText(context, context.getString(R.string.net_norvito_waplesdk_snackbar_wifishared), Toast.LENGTH_SHORT).show();

                                                } else if (status == -13) {
                                                    // Every hyphen is removed from this message before
                                                    // display.
                                                    Toast.makeText(context, context.getString(R.string.net_norvito_waplesdk_stamp_info1).replace("-", ""), Toast.LENGTH_SHORT).show();

                                                } else if (status == -1) {
                                                    Toast.makeText(context, context.getString(R.string.net_norvito_waplesdk_err_server), Toast.LENGTH_SHORT).show();
                                                } else if (status == -400 || status == -500) {
                                                    Toast.makeText(context, context.getString(R.string.net_norvito_waplesdk_userkey_fail), Toast.LENGTH_SHORT).show();

                                                }
                                            }
                                        } catch (JSONException e) {
                                        }
                                    }
                                }, new Response.ErrorListener() {
                            // Any network or server error shows the generic error toast.
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Toast.makeText(context, context.getString(R.string.net_norvito_waplesdk_unknown_err), Toast.LENGTH_SHORT).show();
                            }
                        }) {
                            @Override
                            protected Map<String, String> getParams() {
                                Map<String, String> params = new HashMap<>();
                                params.put("a", WapleCrypto.rsaEncrypt(context, WapleCrypto.getServerSidePublicKey(), UserKeyHolder.getUserKey(context)));

                                try {
                                    params.put("b", WapleCrypto.encrypt(context, UserKeyHolder.getUserKey(context), body.toString()));
                                } catch (Exception e) {
                                }

                                return params;
                            }
                        };
                        // 10-second timeout with up to 3 retries, using Volley's default backoff
                        // multiplier.
                        request.setRetryPolicy(new DefaultRetryPolicy(10 * 1000,
                                3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                        queue.add(request);

                        // The selection and key are reset once the upload is queued, not when it
                        // answers.
                        selectedWifi = null;
                        password = "";
                    }
                }
            };

            task.execute();
        }

        // Runs whether or not the share task started, including when private mode is off.
        if (apKey.isEmpty())
            WifiLogger.write(context, 2);
        else
            WifiLogger.write(context, 4);
    }

    /**
     * Resets the tracking status of every row, separators included, and redraws; adapter must
     * already exist.
     */
    private void clearTrackingStatus() {
        for (WifiNetwork n : wifiList)
            n.mTrackingStatus = null;

        adapter.notifyDataSetChanged();
    }

    // load WifiList
    private void loadWifiList(final ConnectMode mode) {
        // Rebuilds wifiList from the current scan results. Rows are cleared first; results are
        // then filtered and grouped by SSID, the rows sorted and separators inserted. In
        // WEB_ASSOCIATE mode the BSSIDs that passed the filters are posted to the server, whose
        // stored reply triggers one STANDALONE reload. Any exception ends the reload silently.
        try {
            // Clearing and notifying first means any early return below leaves an empty list on
            // screen.
            wifiList.clear();
            wifiMap.clear();
            adapter.notifyDataSetChanged();
            HashMap<String, List<WifiNetwork>> tempWifiMap = new HashMap<>();
            JSONArray bssidArray = new JSONArray();
            try {
                // No scan results or Wi-Fi off: the list stays empty.
                if (wifiManager.getScanResults() == null || !wifiManager.isWifiEnabled())
                    return;
            } catch (SecurityException e1) {
                // Without the runtime permission the host activity is closed after a toast.
                ToastHelper.getInstance(context).showToast(context.getString(R.string.net_norvito_waplesdk_err_runtimepermission));
                getActivity().finish();
                return;
            }
            WifiInfo connectedWifiInfo = wifiManager.getConnectionInfo();

            String connectedSSID;
            int rssi;
            int signalLevel;
            NetworkInfo.DetailedState state;
            boolean isConnectedAP;
            boolean showWeakSignalAP = SharedPrefs.getbooleanSharedPreference(context, "SP_WEAK_SIGNAL_ON");
            boolean showAgencyAP = SharedPrefs.getbooleanSharedPreference(context, "SP_AGENCY_HIDE");
            for (final ScanResult r : wifiManager.getScanResults()) {
                // Results without an SSID and ad-hoc IBSS networks are never listed.
                if (r.SSID == null || r.SSID.length() == 0 || r.capabilities.contains("[IBSS]"))
                    continue; // ignore IBSS
                // If the connection info has no SSID, every result is skipped and the list stays
                // empty.
                connectedSSID = connectedWifiInfo.getSSID();
                if (connectedSSID == null) {
                    continue;
                }

                // The connection info can give the SSID in quotes, so all quote marks are removed
                // to compare it with ScanResult.SSID. Example: "Cafe" in quotes becomes Cafe.
                if (connectedSSID.startsWith("\"") && connectedSSID.endsWith("\""))
                    connectedSSID = connectedSSID.replaceAll("\"", "");

                rssi = r.level;
                // A result passes when weak networks are enabled in settings, when its level is in
                // the top two of the range, or when it is the connected network. Example: with a
                // range size of 5, levels run 0 to 4 and levels 3 and 4 pass.
                signalLevel = WifiManager.calculateSignalLevel(rssi, WifiUtil.getWifiSignalLevelRangeSize());
                // Inside, a second check drops SSIDs that WifiUtil marks as hidden for view,
                // unless the SP_AGENCY_HIDE setting is on or the SSID is the connected one.
                if (showWeakSignalAP || signalLevel >= WifiUtil.getWifiSignalLevelRangeSize() - 2 || r.SSID.equals(connectedSSID)) {

                    // check if wifi hidden request exists
                    if (showAgencyAP || !WifiUtil.shouldWifiHiddenforView(context, r.SSID) || r.SSID.equals(connectedSSID)) {

                        // parse
                        isConnectedAP = false;
                        // A result counts as the connected AP only when the connection info has a
                        // BSSID, the SSID matches, and the supplicant state maps to CONNECTED, or
                        // to OBTAINING_IPADDR with a non-zero IP address.
                        if (connectedWifiInfo.getBSSID() != null && connectedSSID.equals(r.SSID)) {
                            final SupplicantState supState = connectedWifiInfo.getSupplicantState();
                            // A null supplicant state returns from the whole method before any row
                            // is added, so the list stays empty.
                            if (supState == null)
                                return;
                            state = WifiInfo.getDetailedStateOf(supState);
                            if (state == NetworkInfo.DetailedState.CONNECTED || (state == NetworkInfo.DetailedState.OBTAINING_IPADDR && connectedWifiInfo.getIpAddress() != 0))
                                isConnectedAP = true;
                        }

                        // Each BSSID of an SSID gets its own WifiNetwork, grouped in tempWifiMap
                        // under that SSID.
                        final WifiNetwork wifiNetwork = new WifiNetwork(context, wifiManager, r, isConnectedAP);
                        if (!tempWifiMap.containsKey(r.SSID)) {
                            List<WifiNetwork> tempList = new ArrayList<>();

                            tempList.add(wifiNetwork);
                            tempWifiMap.put(r.SSID, tempList);
                        } else
                            tempWifiMap.get(r.SSID).add(wifiNetwork);

                        // Every BSSID that passed the filters is collected for the lookup, not
                        // only the one later kept per SSID.
                        if (mode.equals(ConnectMode.WEB_ASSOCIATE))
                            bssidArray.put(r.BSSID);
                    }
                }
            }

            // wifi map
            for (List<WifiNetwork> innerList : tempWifiMap.values()) {
                // After sortByWapleData the first network of each group becomes the SSID's only
                // row, and wifiMap gets that same object so the receiver can find it with indexOf.
                WifiUtil.sortByWapleData(innerList);
                wifiList.add(innerList.get(0));
                wifiMap.put(innerList.get(0).mInternalResult.SSID, innerList.get(0));
            }

            // The lookup runs only in WEB_ASSOCIATE mode and only with at least one BSSID; the
            // rows built here are shown before the reply arrives.
            if (mode.equals(ConnectMode.WEB_ASSOCIATE) && bssidArray.length() > 0) {
                final JSONObject body = new JSONObject();
                try {
                    body.put("bssid", bssidArray);
                    // device_id comes from CommonUtils.getUniqueString; the whole body is
                    // encrypted into field b below.
                    body.put("device_id", CommonUtils.getUniqueString(getContext()));
                } catch (JSONException e) {
                }

                RequestQueue queue = RequestManager.getRequestQueue();
                StringRequest request = new StringRequest(Request.Method.POST, WapleSDKJniManager.getWapleDataFromEncUrl(context),
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // With no context the reply is dropped and only the spinner stops.
                                if (context == null) {
                                    stopRefreshing();
                                    return;
                                }

                                // The reply is stored through WapleDataStore, then a STANDALONE
                                // reload redraws the rows with the new data; STANDALONE never
                                // posts, so this chain ends after one server round.
                                WapleDataStore.processWifiData(context, response, false);
                                loadWifiList(ConnectMode.STANDALONE);
                                stopRefreshing();
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        stopRefreshing();
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();
                        params.put("a", WapleCrypto.rsaEncrypt(context, WapleCrypto.getServerSidePublicKey(), UserKeyHolder.getUserKey(context)));

                        try {
                            params.put("b", WapleCrypto.encrypt(context, UserKeyHolder.getUserKey(context), body.toString()));
                        } catch (Exception e) {
                        }

                        return params;
                    }
                };

                // 10-second timeout and no retries; the error listener only stops the spinner.
                request.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                queue.add(request);
            }

            // Rows are sorted by signal strength, then by server data, before the separators go
            // in.
            WifiUtil.sortBySignalStrength(wifiList);
            WifiUtil.sortByWapleData(wifiList);

            // makeSeparator adds the non-real rows, which getItemViewType tells apart by their
            // text.
            WifiUtil.makeSeparator(context, wifiList);
            if (adapter != null)
                adapter.notifyDataSetChanged();
        } catch (Exception ignore) {
        }
    }
}
