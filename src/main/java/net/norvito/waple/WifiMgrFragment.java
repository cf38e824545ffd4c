/*
 * Lists nearby Wi-Fi access points, merges them with records fetched from a remote server, and
 * follows the user's connection attempt to report how it ended. Scan, network-state, supplicant
 * and Wi-Fi-state broadcasts all reach mScanResultReceiver, which rebuilds mScanResult through
 * processWifiScanResults. In WEB_ASSOCIATE mode that method also posts the visible BSSIDs, and the
 * reply goes through processWifiData into the local store before a STANDALONE rebuild. A row tap
 * opens a dialog whose result (OnDialogFinish) fills mSelectedResult, mCurrentPW and mbPWshare;
 * the receiver then finds that row as nPos, shows its status and calls postSuccessHistory on
 * success. onAttach must run before onCreateView, because the view code uses the WifiManager
 * obtained there.
 */
package net.norvito.waple;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;
import fr.castorflex.android.circularprogressbar.CircularProgressDrawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import net.norvito.waplesdk.WifiNetwork;
import net.norvito.waplesdk.WifiUtil;
import net.norvito.waplesdk.WapleCrypto;
import net.norvito.waplesdk.SharedPrefs;

/**
 * Acts as the list's click listener, as an Observer of StaticFactory for the header counts, and as
 * the IDialogInteraction target that the connect and failure dialogs report back to.
 */
public class WifiMgrFragment extends Fragment implements AdapterView.OnItemClickListener, Observer, IDialogInteraction{

    /**
     * Stays null until onAttach, and every later method assumes it has been set by then.
     */
    private WifiManager mWifiManager = null;
    private List<WifiNetwork> mScanResult = new ArrayList<>(); //화면에 표시 되는 최종 결과를 담는 리스트
    private HashMap<String, WifiNetwork> mHashScanResult = new HashMap<>(); // SSID가 중복적으로 나타나는 경우 신호가 높은 하나만 남기기 위해 사용 hash key는 SSID

    /**
     * Non-null only from dialog confirmation until the connection outcome is handled; the receiver
     * matches its BSSID against list rows to find nPos.
     */
    private ScanResult mSelectedResult; //다이얼로그에서 선택된 ScanResult 정보 저장
    private Context mContext = null;
    private ListView mListview = null; //Scan 결과를 나타낼 리스트 뷰
    /**
     * Reset to false by the reload button and by preference changes, so the next
     * SCAN_RESULTS_AVAILABLE broadcast runs a WEB_ASSOCIATE rebuild; set back to true by the
     * receiver.
     */
    private boolean mbLoaded = false; //스캔 결과를 이미 처리했는지 여부
    /**
     * An empty value means the network was tried without a password; it picks the analytics label,
     * the uploaded "type" and whether the failure dialog is shown.
     */
    private String mCurrentPW = ""; //다이얼로그에서 선택된 Password 정보 저장
    private CircularProgressBar mCircularProgressBar; //circular progress bar
    private View mRootView;
    private boolean mbSaved; //상태 저장 이후에는 다이얼로그 프래그먼트를 띄우지 않기 위해 사용
    private boolean mbPWshare; //PW를 공유할지 공유하지 않아도 위치를 보내기 위해서...
    /**
     * Null until onCreateView, which is why processWifiScanResults checks it before restoring its
     * look.
     */
    private FloatingActionButton mReloadBtn;

    /**
     * Sets no arguments; all state is built in onAttach and onCreateView.
     */
    public static WifiMgrFragment newInstance() {
        WifiMgrFragment fragment = new WifiMgrFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with removeObserverObj in onDetach; update() then refreshes the header counts
        // whenever StaticFactory notifies.
        StaticFactory.addObserverObj(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.layout_fragment_wifi_mgr, container, false);

        mRootView = view;
        // mRootView must be assigned first, because setStaticCountView does nothing while it is
        // null.
        setStaticCountView();

        mListview = (ListView)view.findViewById(R.id.wifimgr_listview); //리스트 설정
        // The adapter reads mScanResult directly, so rows appear once a rebuild calls
        // notifyDataSetChanged.
        mListview.setAdapter(mListAdapter);
        mListview.setOnItemClickListener(this);

        mCircularProgressBar = (CircularProgressBar)view.findViewById(R.id.progress_wp);
        CircularProgressDrawable.Builder builder = new CircularProgressDrawable.Builder(getActivity().getApplicationContext())
                .colors(getResources().getIntArray(R.array.gplus_colors))
                .sweepSpeed(1f)
                .rotationSpeed(1f)
                .strokeWidth(PhoneUtil.dpToPx(getActivity().getApplicationContext(), 4f))
                .style(CircularProgressDrawable.STYLE_ROUNDED)
                .sweepInterpolator(new DecelerateInterpolator(2.2f));

        CircularProgressDrawable mCircularProgressDrawable = builder.build();
        mCircularProgressBar.setIndeterminateDrawable(mCircularProgressDrawable);
        mCircularProgressDrawable.setBounds(0, 0, mCircularProgressBar.getWidth(), mCircularProgressBar.getHeight());

        mCircularProgressBar.setVisibility(View.INVISIBLE); //스캔하기위해 서비스 시작시 뺑뺑이 보여주자

        mCircularProgressBar.setVisibility(View.VISIBLE);
        // If results were already loaded before the view was recreated, no rebuild is pending to
        // hide the bar, so it is hidden here.
        if(mbLoaded && mCircularProgressBar.getVisibility() == View.VISIBLE) {
            mCircularProgressBar.setVisibility(View.GONE);
        }

        //와이파이 꺼진 패널
        view.findViewById(R.id.wifimgr_wifioff_layout).setOnClickListener(new View.OnClickListener() {//켜달라고 오버 누른 경우
            @Override
            public void onClick(View v) {

                // The list is not refreshed here; the WIFI_STATE_ENABLED broadcast that follows
                // makes the receiver hide this panel and rebuild.
                mWifiManager.setWifiEnabled(true); //와이파이 on

            }
        });

        // mWifiManager is set in onAttach, which runs before onCreateView, so it is not null here.
        if(!mWifiManager.isWifiEnabled()) { //wifi가 off이면 알림을 띄운다
            view.findViewById(R.id.wifimgr_wifioff_layout).setVisibility(View.VISIBLE);
            mCircularProgressBar.setVisibility(View.GONE);
        }
        else
            view.findViewById(R.id.wifimgr_wifioff_layout).setVisibility(View.GONE);

        mReloadBtn = (FloatingActionButton)view.findViewById(R.id.reload_wp);
        // Both scroll callbacks are empty; the button only needs the list attached.
        mReloadBtn.attachToListView(mListview, new ScrollDirectionListener() {
            @Override
            public void onScrollDown() {
            }

            @Override
            public void onScrollUp() {
            }
        });
        mReloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                        //갱신 버튼
                        //wifi off일때
                        if(!mWifiManager.isWifiEnabled()) {
                            mRootView.findViewById(R.id.wifimgr_wifioff_layout).setVisibility(View.VISIBLE);
                        }
                        else {//wifi on일때
                            mRootView.findViewById(R.id.wifimgr_wifioff_layout).setVisibility(View.GONE);

                            // The background, the rotation and setDistrictShowAndHide(true) set
                            // here are all reverted at the end of processWifiScanResults once the
                            // rebuild finishes.
                            view.setBackgroundResource(R.drawable.com_facebook_tooltip_blue_background);

                            Animation an = AnimationUtils.loadAnimation(mContext, R.anim.fab_rotate);
                            view.startAnimation(an);

                            mReloadBtn.setDistrictShowAndHide(true);
                            // Clearing mbLoaded makes the next SCAN_RESULTS_AVAILABLE broadcast
                            // run a WEB_ASSOCIATE rebuild, which also asks the server about the
                            // visible networks.
                            mbLoaded = false;
                            mCircularProgressBar.setVisibility(View.VISIBLE);
                            mWifiManager.startScan();
                        }
            }
        });


        return view;
    }

    @Override
    public void onAttach(Activity activity) { //onAttach되고 콜백등록이 되어야지 mContext를 안전하게 쓸수 있기 때문에 onAttach에서 해준다
        super.onAttach(activity);

        // The application context is used for registration, so onDetach must unregister the
        // receiver and the preference listener through this same mContext.
        mContext = activity.getApplicationContext();

        // All four actions go to the one receiver, which switches on the intent action.
        IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        mContext.registerReceiver(mScanResultReceiver, filter);

        if(mWifiManager == null)
            mWifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE); //와이파이 매니저

        // Results arrive later as a SCAN_RESULTS_AVAILABLE broadcast; a false return only shows a
        // toast and does not retry.
        if(!mWifiManager.startScan())//스캔 시작
            WapleToastMakerProxy.getInstance(getActivity().getApplicationContext()).showToast(getString(R.string.str_scan_failed)); //스캔 실패 메시지

        // Only these two keys trigger a rescan, because processWifiScanResults reads them as
        // display filters; other preference changes are ignored.
        mPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if(key.equals("SP_AGENCY_HIDE") ||//숨김 설정이 변걍된 경우
                        key.equals("SP_WEAK_SIGNAL_ON")) {

                    mbLoaded = false;
                    mWifiManager.startScan();//스캔 다시
                }
            }
        };

        SharedPrefs.getDefault(mContext).registerOnSharedPreferenceChangeListener(mPrefListener);
    }

    @Override
    public void onDetach() { //부모 액티비티와 연결이 해제될때 호출될 개쩌는 함수
        //어탭치되면 해제
        super.onDetach();
        // Undoes the registrations made in onAttach and onCreate, so a reattach registers each of
        // them exactly once again.
        SharedPrefs.getDefault(mContext).unregisterOnSharedPreferenceChangeListener(mPrefListener);
        mContext.unregisterReceiver(mScanResultReceiver);

        StaticFactory.removeObserverObj(this);
    }

    /**
     * Kept in a field so the same listener instance can be unregistered in onDetach.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mPrefListener;

//Waffle 서버로 부터 받은 WiFi 데이터를 적용 하는 부분
    private void processWifiData(String jsonData) { //wifi 데이터 적용
        try { //json 재구성
            JSONObject jsonObject = new JSONObject(jsonData);

            // Uses the same SP_USERKEY value that processWifiScanResults passes to
            // WapleCrypto.encrypt when building the request.
            String decoded = WapleCrypto.decrypt(mContext, SharedPrefs.getStringSharedPreference(mContext, "SP_USERKEY"), jsonObject.getString("i")); //AES 디코드

            JSONArray jsonArray = new JSONObject(decoded).getJSONArray("a"); //JSONArray 다시 구성

            // An empty array writes nothing and skips the rebuild, leaving the list from the
            // preceding WEB_ASSOCIATE pass on screen.
            if(jsonArray.length() > 0) { //Wifi 데이터가 있으면

                // All entries are written inside one transaction, so setTransactionSuccessful is
                // reached only after every entry has been put.
                SecretDBProxy.getInstance(mContext).beginTransaction(); //DB 트랜잭션 시작
                try { //빠진 필드로 예외가 나도 트랜잭션은 닫는다
                    for(int i = 0; i < jsonArray.length(); i++) {
                        // bssid, ssid, apkey and type are required; a missing one throws
                        // JSONException, which skips setTransactionSuccessful, runs endTransaction
                        // in the finally block and lands in the outer catch without a rebuild.
                        String bssid = jsonArray.getJSONObject(i).getString("bssid");
                        String ssid = jsonArray.getJSONObject(i).getString("ssid");
                        String apkey = jsonArray.getJSONObject(i).getString("apkey");

                        String strJsonAddress = "";
                        // The optional fields fall back to "" for text, 0 for coordinates and -1
                        // for indexes when absent or null.
                        if (!jsonArray.getJSONObject(i).isNull("address"))
                            strJsonAddress = jsonArray.getJSONObject(i).getString("address");

                        double dJsonLatitude = 0;
                        if (!jsonArray.getJSONObject(i).isNull("lat"))
                            dJsonLatitude = jsonArray.getJSONObject(i).getDouble("lat");

                        double dJsonLongitude = 0;
                        if (!jsonArray.getJSONObject(i).isNull("lng"))
                            dJsonLongitude = jsonArray.getJSONObject(i).getDouble("lng");

                        String strJsonFoursquare = "";
                        if (!jsonArray.getJSONObject(i).isNull("foursquareId"))
                            strJsonFoursquare = jsonArray.getJSONObject(i).getString("foursquareId");

                        int iJsonStatus = -1;
                        // status is checked with has rather than isNull, so a status key present
                        // with a null value makes getInt throw and ends the loop like a missing
                        // required field.
                        if(jsonArray.getJSONObject(i).has("status")) {
                            iJsonStatus = jsonArray.getJSONObject(i).getInt("status");
                        }

                        String strJsonPlaceName = "";
                        if(!jsonArray.getJSONObject(i).isNull("shop_name"))
                            strJsonPlaceName = jsonArray.getJSONObject(i).getString("shop_name");

                        boolean bPremium = false;
                        // Worked mapping: type 1 gives open only, 2 gives premium only, 3 gives
                        // both, and any other value gives neither.
                        int iJsonType = jsonArray.getJSONObject(i).getInt("type");
                        if (iJsonType == 2 || iJsonType == 3)
                            bPremium = true;

                        boolean bOpen = false;
                        if (iJsonType == 1 || iJsonType == 3)
                            bOpen = true;

                        int iJsonShopIdx = -1;
                        if(!jsonArray.getJSONObject(i).isNull("shop_idx"))
                            iJsonShopIdx = jsonArray.getJSONObject(i).getInt("shop_idx");

                        if(!jsonArray.getJSONObject(i).isNull("wifi_idx"))
                            jsonArray.getJSONObject(i).getInt("wifi_idx");

                        WapleDataFactory.putData(mContext, bssid, ssid, strJsonAddress, apkey, dJsonLatitude, dJsonLongitude, strJsonFoursquare, iJsonStatus, strJsonPlaceName, bPremium, bOpen, iJsonShopIdx);
                    }
                    SecretDBProxy.getInstance(mContext).setTransactionSuccessful();
                }
                finally {
                    SecretDBProxy.getInstance(mContext).endTransaction();
                }
                // STANDALONE is used so this rebuild does not post the BSSIDs again; a
                // WEB_ASSOCIATE rebuild here would lead to another reply and another call of this
                // method.
                WapleDataFactory.Clear(); //Buffer Memory Clear
                processWifiScanResults(ProcessMode.STANDALONE); //Process WiFi Scan 1
            }
        }
        catch(Exception e) { //예외 처리
            // Any failure, including decryption or parsing, is only logged; the list keeps
            // whatever the last rebuild produced.
            e.printStackTrace();
        }
    }

    /**
     * position indexes mScanResult, which also holds separator rows; those have mbReal false and
     * open nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        if(mScanResult.get(position).mbReal) {
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            WapleDlgFragFactory.showDlgFragment(mContext, this, fragmentTransaction, mScanResult.get(position).mInternalResult);
        }
    }

    /**
     * Receives the connect dialog's result and records which network and password are being tried,
     * so the receiver can follow the attempt.
     */
    @Override
    public void OnDialogFinish(Object objs) { //wifi 선택후 확인 버튼 눌렀을때
        if(objs instanceof DlgIntent) {
            // Cleared so the receiver looks up the row for the new selection on its next broadcast
            // instead of using an index from an earlier attempt.
            nPos = -1;

            DlgIntent intent = (DlgIntent)objs;
            mSelectedResult = (ScanResult)intent.datas.getParcelableExtra("DATA");
            mbPWshare = intent.datas.getBooleanExtra("SHARE", false);
            mCurrentPW = intent.datas.getStringExtra("PW");

            // Only the analytics label depends on the password; the connection itself is started
            // outside this method.
            if(mCurrentPW.isEmpty()) {
                Tracker t = ((GoogleAnalyticsV4)mContext).getTracker(GoogleAnalyticsV4.TrackerName.APP_TRACKER);

                // Build and send an Event.
                t.send(new HitBuilders.EventBuilder().setCategory("wifi").setAction("click").setLabel("open_wifi_try").build());
            }
            else {

                Tracker t = ((GoogleAnalyticsV4)mContext).getTracker(GoogleAnalyticsV4.TrackerName.APP_TRACKER);

                // Build and send an Event.
                t.send(new HitBuilders.EventBuilder().setCategory("wifi").setAction("click").setLabel("pw_wifi_try").build());
            }

            WapleToastMakerProxy.getInstance(mContext).showToast(getString(R.string.str_wifi_trying));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Together with onSaveInstanceState, this flag lets the receiver show dialog fragments
        // only between onResume and the next state save.
        mbSaved = false; //터미네이터 마냥 돌아오겠다니까
    }

    @Override
    public void onSaveInstanceState(Bundle outState) { //월 다 지웠다가 돌아온다니까???
        super.onSaveInstanceState(outState);

        mbSaved = true; //터미네이터 마냥 돌아오리다!
    }


    /**
     * Rebuilds mScanResult from the current scan, keeping one row per SSID, then sorts it and
     * inserts separator rows; in WEB_ASSOCIATE mode it also posts the listed BSSIDs to the server.
     */
    private void processWifiScanResults(ProcessMode mode) {
        //근처에 있는 AP가 갱신될때 호출
        mScanResult.clear();
        mHashScanResult.clear();
        mListAdapter.notifyDataSetChanged();

        JSONArray jsonArray = new JSONArray();

        if(mWifiManager.getScanResults() != null && mWifiManager.isWifiEnabled()) { //스캔 결과가 있고 and wifi가 켜있을때
            WifiInfo connectedWifiInfo = mWifiManager.getConnectionInfo();
            // Read on every rebuild, so a change picked up by the preference listener takes effect
            // on the rescan it triggers.
            boolean bWeakSignal = SharedPrefs.getbooleanSharedPreference(mContext, "SP_WEAK_SIGNAL_ON"); //약한 신호 설정
            boolean bAgencyHide = SharedPrefs.getbooleanSharedPreference(mContext, "SP_AGENCY_HIDE");

            for(ScanResult sr : mWifiManager.getScanResults()) {
                boolean bConnected = false;
                //SSID길이 0일때 혹은 IBSS: ad-hoc 무선 장치와의 용이한 디바이스 통신을 위해서입니다.
                //약한 신호를 포함 해야하고 and donotcim 셋팅된 와이파이는 아니어야하며 or 커넥트된 와이파이일때

                if(sr.SSID == null || sr.SSID.length() == 0) //이상한 ssid인 경우
                    continue;

                // Results whose capabilities contain [IBSS] are ad-hoc networks and are never
                // listed.
                if (sr.capabilities.contains("[IBSS]")) {
                    continue;
                }

                // Grouped as (signal test and hidden test) or connected BSSID. If
                // getWifiSignalLevelRangeSize returned 5, calculateSignalLevel gives 0 to 4 and
                // only 3 and 4 pass unless SP_WEAK_SIGNAL_ON is set; SP_AGENCY_HIDE set lets SSIDs
                // that shouldWifiHiddenforView marks pass too; the connected BSSID always passes.
                if ((bWeakSignal || WifiManager.calculateSignalLevel(sr.level, WifiUtil.getWifiSignalLevelRangeSize()) >= WifiUtil.getWifiSignalLevelRangeSize() - 2) &&
                        (bAgencyHide || !WifiUtil.shouldWifiHiddenforView(mContext, sr.SSID)) ||
                        sr.BSSID.equals(connectedWifiInfo.getBSSID())) {

                    if(connectedWifiInfo.getBSSID() != null) { //연결된 와이파이인지 확인
                        if (connectedWifiInfo.getBSSID().equals(sr.BSSID)) { //연결되어있는 와이파이이면
                            SupplicantState st = connectedWifiInfo.getSupplicantState();

                            if (st == null) {
                                return;
                            }

                            NetworkInfo.DetailedState detailstate = WifiInfo.getDetailedStateOf(st);

                            // Grouped as CONNECTED, or OBTAINING_IPADDR with a non-zero IP
                            // address.
                            if (detailstate == NetworkInfo.DetailedState.CONNECTED ||
                                    detailstate == NetworkInfo.DetailedState.OBTAINING_IPADDR && connectedWifiInfo.getIpAddress() != 0) {
                                bConnected = true;
                            }
                        }
                    }

                    // Keeps the strongest result per SSID. Example: "Cafe" at -70 then -50 dBm;
                    // -50 beats -70, so the -70 row is removed and -50 added; in the reverse
                    // order, -70 is skipped by the check below.
                    if(mHashScanResult.containsKey(sr.SSID)) { //리스트뷰에 넣은 적이 있는 ScanResult이면 Level(신호강도)가 더 세면 갱신

                        if (mHashScanResult.get(sr.SSID).mInternalResult.level >= sr.level) //해쉬맵에 들어 있는 와이파이보다 신호가 약하거나 같으면 건너뜀
                            continue;

                        for (int i = 0; i < mScanResult.size(); i++) {
                            // Removal happens only when neither the stored row nor the new result
                            // is connected; otherwise the stored row stays and, because the SSID
                            // is still in the map, the new result is not added below.
                            if (mScanResult.get(i).mInternalResult.SSID.equals(sr.SSID) && !mScanResult.get(i).mbConnected && !bConnected) { //해쉬맵에 저장 되어있던 ScanResult를 찾은 다음
                                mHashScanResult.remove(sr.SSID);
                                mScanResult.remove(i);
                                break;
                            }
                        }
                    }

                    // Built for every result that gets this far, but stored only when its SSID has
                    // no entry left in the map.
                    WifiNetwork network = new WifiNetwork(mContext, mWifiManager, sr, bConnected);

                    if(!mHashScanResult.containsKey(sr.SSID)) {
                        mScanResult.add(network); //리스트 뷰에 셋팅될 ScanResult 리스트에 스캔 결과 등록
                        mHashScanResult.put(sr.SSID, network);
                    }

                    // The BSSID is queued even when the duplicate check kept an older row, so the
                    // server may be asked about networks that are not shown.
                    if(mode.equals(ProcessMode.WEB_ASSOCIATE)) {//WEB_ASSOCIATE이면 WEB 정보 해석
                        jsonArray.put(sr.BSSID); //해석할 BSSID List를 JSON에 담는 부분
                    }
                }
            }

            if(mode.equals(ProcessMode.WEB_ASSOCIATE)) {
                JSONObject jsonParam = new JSONObject();

                try {
                    jsonParam.put("bssid", jsonArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                // With nothing queued, no request is made, and the progress bar is hidden by the
                // steps below.
                if(jsonArray.length() > 0) {
                    RequestParams params = new RequestParams();
                    // "a" carries rsaEncrypt of the stored SP_USERKEY under
                    // getServerSidePublicKey, and "b" carries the BSSID list encrypted with that
                    // same key; if "b" fails, the request is still sent without it.
                    params.put("a", WapleCrypto.rsaEncrypt(mContext, WapleCrypto.getServerSidePublicKey(), SharedPrefs.getStringSharedPreference(mContext, "SP_USERKEY"))); //실제 암호가 아님 단지 AES Cipher 키를 RSA 인증서로 암호화한 데이터
                    try {
                        params.put("b", WapleCrypto.encrypt(mContext, SharedPrefs.getStringSharedPreference(mContext, "SP_USERKEY"), jsonParam.toString())); //실제 데이터를 AES로 암호화
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    AsyncHttpClient ahc = new AsyncHttpClient();

                    // The reply is handled on success by processWifiData, which writes the data
                    // and triggers a STANDALONE rebuild; both paths hide the progress bar again.
                    ahc.post(mContext.getString(R.string.waple_server_url) + "secor?", params, new JsonHttpResponseHandler() {
                        //주변 BSSID에 해당하는 와이파이 정보 요청
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            processWifiData(response.toString());
                            mCircularProgressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            mCircularProgressBar.setVisibility(View.GONE);
                        }
                    });
                }
            }

            //와이파이 리스트를 내림차순 으로 정렬
            WifiUtil.sortBySignalStrength(mScanResult);

            //와이파이 리스트를 첫번째에 와프 와이파이가 가장 위에 있도록 정렬
            WifiUtil.sortByWapleData(mScanResult);

            //첫번째에 거리 구분자, 와프 구분자, 연결된 와이파이 구분자를 넣는 부분
            WifiUtil.makeSeparator(mContext, mScanResult);

            // These checks matter because the receiver is registered in onAttach and can deliver
            // broadcasts before onCreateView has created the views.
            if(mCircularProgressBar != null)
                mCircularProgressBar.setVisibility(View.GONE);

            if(mListAdapter != null)
                mListAdapter.notifyDataSetChanged();

            // Reverts what the reload button click set, so the button looks idle once the list is
            // rebuilt.
            if(mReloadBtn != null) {
                mReloadBtn.setBackgroundResource(R.drawable.fab_ripple);
                mReloadBtn.setDistrictShowAndHide(false);
                mReloadBtn.clearAnimation();
            }

        }

    }



    /**
     * Caches the three row views on a real-row view through setTag, so recycled rows skip
     * findViewById.
     */
    private class ListViewHolder {
        public ImageView imageView;
        public TextView statusText;
        public TextView wifiText;
    }

    /**
     * Draws mScanResult directly; separator rows use their own layouts and real rows use the
     * holder.
     */
    private BaseAdapter mListAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mScanResult == null ? 0 : mScanResult.size();
        }

        @Override
        public Object getItem(int i) {
            // Always null, so click handling reads mScanResult by position instead.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) { //여기서 뷰를 그리는 역할을 한다.
            // Separator views are inflated without a tag, so a recycled separator is never reused
            // as a real row; a fresh tagged view is inflated instead.
            if(view == null || view.getTag() == null) {
                view = View.inflate(mContext, R.layout.layout_fragment_wifi_mgr_list, null);

                ListViewHolder lvh = new ListViewHolder();
                lvh.imageView = (ImageView)view.findViewById(R.id.imageView1);
                lvh.statusText = (TextView)view.findViewById(R.id.state);
                lvh.wifiText = (TextView)view.findViewById(R.id.wifiname);

                view.setTag(lvh);
            }
            if(!mScanResult.get(i).mbReal) { //구분자인 경우

                // The nearby-shared separator is recognised only by its text equalling that string
                // resource; every other separator uses the plain layout.
                if(mScanResult.get(i).mSeparatorTxt.equals(mContext.getString(R.string.seper_nearbyap_title))) { //주변 공유 구분자면
                    view = View.inflate(mContext, R.layout.layout_separate_flexible_space, null);
                    TextView title = (TextView)view.findViewById(R.id.seppertitle);
                    title.setText(mScanResult.get(i).mSeparatorTxt);
                }
                else { //일반 구분자면
                    view = View.inflate(mContext, R.layout.layout_separate_wifi_mgr, null);
                    // Only a separator at position 0 gets the wifi_context_open color; later
                    // separators get md_blue_300.
                    if(i == 0)
                        view.setBackgroundColor(getResources().getColor(R.color.wifi_context_open));
                    else
                        view.setBackgroundColor(getResources().getColor(R.color.md_blue_300));

                    TextView title = (TextView)view.findViewById(R.id.seppertitle);
                    title.setText(mScanResult.get(i).mSeparatorTxt);
                }
            }
            else { //실제 스캔 데이터인 경우
                ListViewHolder lvh = (ListViewHolder)view.getTag();

                lvh.wifiText.setText(mScanResult.get(i).mInternalResult.SSID); //SSID 셋팅

                //리소스 적용
                lvh.imageView.setImageResource(WapleResourceFactory.getAdaptedSignalIcon(mContext, mScanResult.get(i), true));
                lvh.imageView.setBackgroundResource(WapleResourceFactory.getAdaptedConnectBackgroundIcon(mScanResult.get(i), true));
                // mTrackingStatus is set by the receiver from network-state broadcasts while this
                // row is being connected, and cleared again when the attempt ends.
                if(mScanResult.get(i).mTrackingStatus == null) {//아직 Supplicant로 부터 객체를 받지 않았을 시에는
                    lvh.statusText.setText(WapleResourceFactory.getAdaptedStatusString(mContext, mScanResult.get(i)));//상태 텍스트 적용
                }
                else {//Supplicant로 부터 객체를 받았을 시에는
                    lvh.statusText.setText(WapleResourceFactory.getStatusFromSupplicant(mScanResult.get(i)));//상태 텍스트 적용
                }

                //와프데이터이면 연두색 아니면 흰색
                if(mScanResult.get(i).mbWapleData == true) {
                    // Rows with mbWapleData use a different selector and status color; everything
                    // else uses the normal selector with black text.
                    view.setBackgroundResource(R.drawable.list_selector_waple);
                    lvh.statusText.setTextColor(getResources().getColor(R.color.waffle_color)); //텍스트 컬러 설정
                }
                else {
                    view.setBackgroundResource(R.drawable.list_selector_normal);
                    lvh.statusText.setTextColor(getResources().getColor(R.color.black)); //텍스트 컬러 설정
                }
            }

            return view;
        }
    };

    /**
     * Called by the receiver once the selected network reports CONNECTED; with sharing on it
     * confirms the connection and uploads it, otherwise it only uploads a missing location.
     */
    private void postSuccessHistory(final WifiNetwork scanResult) {
        // When sharing, the connection is checked again in the background before anything is sent.
        if(mbPWshare) {
            new AsyncTask() {
                boolean bSuccess = true;
                @Override
                protected Object doInBackground(Object[] objects) {
                    // Worked count: up to 12 one-second sleeps, so isConnected is checked at most
                    // 13 times over about 12 seconds before bSuccess turns false.
                    int nMax = 12; //1초 간격으로 최대 12번 재확인

                    while (true) {
                        boolean bConnectComplete = WifiUtil.isConnected(mWifiManager, scanResult.mInternalResult); //Wifi 연결 확인
                        try {
                            if(!bConnectComplete) {
                                if(nMax != 0) {
                                    Thread.sleep(1000);
                                    nMax--;
                                    continue;
                                }
                                bSuccess = false; //연결 시간 초과
                            }
                            return null;
                        } catch (InterruptedException e) {
                            e.printStackTrace(); //인터럽트되면 다시 확인
                            Log.d("error", "time out");
                        }
                    }
                }

                @Override
                protected void onPostExecute(Object o) {
                    //공유한다의 경우 Wifi 성공 실패 업로드
                    if(bSuccess == false) {//연결 시간 초과나서 실패한경우
                        // getString needs the fragment attached, so the failure notification is
                        // dropped once the fragment has left.
                        if(!isAdded())//프래그먼트가 붙어 있지 않은 상태에서는 getString시 crash 발생
                            return;

                        NotificationFactory nf = NotificationFactory.getInstance(mContext);
                        nf.setTickerTitle(getString(R.string.str_wifi_failed_saying)); //Ticker 텍스트 적용
                        // Request code 0 with FLAG_UPDATE_CURRENT means a later failure replaces
                        // the extras of an earlier pending notification intent rather than adding
                        // a second one.
                        Intent intent = new Intent(mContext, WifiInfoResendIntentService.class);
                        intent.putExtra("bssid", mSelectedResult.BSSID);
                        intent.putExtra("ssid", mSelectedResult.SSID);
                        intent.putExtra("apkey", mCurrentPW);
                        intent.putExtra("location", LocationUtil.getLocation());
                        nf.setPendingIntent(PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
                        nf.notify(mSelectedResult.SSID + " " + getString(R.string.str_wifi_failed_saying), getString(R.string.str_wifi_failed_saying_small));
                    }


                    // The success upload needs mSelectedResult, which the receiver may have
                    // cleared by the time this runs.
                    if(bSuccess && mSelectedResult != null) { //연결 성공 정보를 서버에 전송
                        Location currentlocation = LocationUtil.getLocation();
                        JSONObject obj = new JSONObject();

                        try {
                            obj.put("bssid", mSelectedResult.BSSID);
                            obj.put("ssid", mSelectedResult.SSID);
                            if (!mCurrentPW.isEmpty())
                                obj.put("apkey", mCurrentPW);
                            // Worked example: an empty password sends type 1 and no apkey; a
                            // password sends type 0 with apkey.
                            obj.put("type", mCurrentPW.isEmpty() ? 1 : 0);//암호있느냐 없느냐에 따라 타입 저장

                            //현재 위치를 켜두었으면 위치 업로드
                            LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
                            // Coordinates are added only when a location is known and the GPS
                            // provider is enabled; otherwise the record goes without lat and lng.
                            if(currentlocation != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                obj.put("lat", currentlocation.getLatitude());
                                obj.put("lng", currentlocation.getLongitude());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        RequestParams params = new RequestParams();
                        params.put("a", WapleCrypto.rsaEncrypt(mContext, WapleCrypto.getServerSidePublicKey(), SharedPrefs.getStringSharedPreference(mContext, "SP_USERKEY"))); //실제 암호가 아님 단지 AES 키를 RSA 인증서로 암호화한 데이터
                        try {
                            params.put("b", WapleCrypto.encrypt(mContext, SharedPrefs.getStringSharedPreference(mContext, "SP_USERKEY"), obj.toString())); //실제 데이터를 AES로 암호화
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        AsyncHttpClient ahc = new AsyncHttpClient();
                        // Up to 3 retries with a 3000 ms timeout each.
                        ahc.setMaxRetriesAndTimeout(3, 3000); //3 times connection 3000ms timeout

                        ahc.post(mContext.getString(R.string.waple_server_url) + "younf?", params, new JsonHttpResponseHandler() {
                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                Toast.makeText(mContext, "fail", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                try {
                                    if (response != null) {
                                        int nStatus = response.getInt("status");

                                        // Only 0, -12, -13, -1, -400 and -500 show a toast; any
                                        // other status code shows nothing.
                                        if (nStatus == 0) { //0: success
                                            //스탬프 적용

                                            if(isAdded() && getFragmentManager().findFragmentByTag("Waple.stamp") == null) {//during no fragment; 화면을 떠났으면 띄우지 않는다
                                                String language = SharedPrefs.getStringSharedPreference(mContext, "SP_STAMP_LANGUAGE");//Stamp Art Applied
                                                if(language.equalsIgnoreCase("kr")
                                                        || language.equalsIgnoreCase("my")) {
                                                    StampDlgFragment.newInstance(mContext).show(getChildFragmentManager().beginTransaction(), "Waple.stamp");
                                                }
                                            }

                                            Toast.makeText(mContext, mContext.getString(R.string.toast_youngf_success), Toast.LENGTH_SHORT).show();
                                        } else if (nStatus == -12 || nStatus == -13) {
                                            Toast.makeText(mContext, mContext.getString(R.string.toast_youngf_already), Toast.LENGTH_SHORT).show();
                                        } else if (nStatus == -1 || nStatus == -400 || nStatus == -500) { //자주쓰이는 코드만
                                            Toast.makeText(mContext, mContext.getString(R.string.toast_youngf_failed), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        if(mCurrentPW.isEmpty()) {
                            Tracker t = ((GoogleAnalyticsV4)mContext).getTracker(GoogleAnalyticsV4.TrackerName.APP_TRACKER);

                            // Build and send an Event.
                            t.send(new HitBuilders.EventBuilder().setCategory("wifi").setAction("click").setLabel("open_wifi_success").build());
                        }
                        else {
                            Tracker t = ((GoogleAnalyticsV4)mContext).getTracker(GoogleAnalyticsV4.TrackerName.APP_TRACKER);

                            // Build and send an Event.
                            t.send(new HitBuilders.EventBuilder().setCategory("wifi").setAction("click").setLabel("pw_wifi_success").build());
                        }

                        // The selection is cleared only on this success path; a timeout leaves
                        // mSelectedResult and mCurrentPW set.
                        mSelectedResult = null; //선택된 Scan 결과 null 처리
                        mCurrentPW = ""; //현재 선택된 PW 초기화
                    }
                }
            }.execute();
        }
        else { //PW 공유 아닌 경우 그래도 저장 할거는 한다. 단 이미 저장된 결과가 있으면 말고..
            // Uploads only when the store has no location for this BSSID and a current location
            // exists; mSelectedResult must be non-null, which the receiver checks before calling.
            if(WapleDataFactory.isLocationExists(mContext, mSelectedResult.BSSID) == false && LocationUtil.getLocation() != null) { //위치를 모르면 올릴 것도 없다
                JSONObject obj = new JSONObject();

                try {
                    obj.put("bssid", mSelectedResult.BSSID);
                    obj.put("lat", LocationUtil.getLocation().getLatitude());
                    obj.put("lng", LocationUtil.getLocation().getLongitude());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                RequestParams params = new RequestParams();
                params.put("a", WapleCrypto.rsaEncrypt(mContext, WapleCrypto.getServerSidePublicKey(), SharedPrefs.getStringSharedPreference(mContext, "SP_USERKEY"))); //실제 암호가 아님 단지 AES 키를 RSA 인증서로 암호화한 데이터
                try {
                    params.put("b", WapleCrypto.encrypt(mContext, SharedPrefs.getStringSharedPreference(mContext, "SP_USERKEY"), obj.toString())); //실제 데이터를 AES로 암호화
                } catch (Exception e) {
                    e.printStackTrace();
                }

                AsyncHttpClient ahc = new AsyncHttpClient();
                ahc.setMaxRetriesAndTimeout(3, 3000); //3 times connection 3000ms timeout

                ahc.post(mContext.getString(R.string.waple_server_url) + "wiloc?", params, new JsonHttpResponseHandler() {
                    //와이파이 위치 업로드
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    }
                });

                // Stored locally as well, so the next connection to the same BSSID finds a
                // location and skips the upload.
                WapleDataFactory.updateLocation(mContext, mSelectedResult.BSSID, LocationUtil.getLocation());
            }
        }
    }


    /**
     * Index in mScanResult of the row being connected, or -1 when none; it must be found again
     * after every rebuild because separators and sorting move rows.
     */
    int nPos = -1;
    /**
     * Handles every registered action under one lock; the shared list, nPos and the selection are
     * all changed here.
     */
    private BroadcastReceiver mScanResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (mScanResultReceiver) {
                // A STANDALONE rebuild is used so network-state changes never trigger a server
                // request.
                if(WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) //목록을 먼저 다시 만들어야 아래에서 찾은 위치가 맞다
                    processWifiScanResults(ProcessMode.STANDALONE);

                // Finds the row only among real rows; if the selected BSSID is no longer listed,
                // nPos keeps its previous value.
                if(mSelectedResult != null) { //사용자가 연결 중인 와이파이가 있으면
                    for(int i = 0; i < mScanResult.size(); i++) { //접속 하기 위해 누른 BSSID를 찾기 위해 루프
                        if(mScanResult.get(i).mbReal && mScanResult.get(i).mInternalResult.BSSID.equals(mSelectedResult.BSSID)) { // BSSID가 같으면 nPos에 저장
                            nPos = i;
                            break;
                        }
                    }
                }

                String action = intent.getAction();

                switch (action) {
                    case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION:
                        // Only the first scan result after mbLoaded is cleared leads to a
                        // WEB_ASSOCIATE rebuild; later scan broadcasts are ignored until reload or
                        // a preference change clears it.
                        if (!mbLoaded) { //Scan Results 정보가 없으면
                            mbLoaded = true; //로드됨 을 표시
                            processWifiScanResults(ProcessMode.WEB_ASSOCIATE); //Process WiFi Scan 2
                        }
                        break;

                    case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                        NetworkInfo networkInfo = intent.getParcelableExtra(
                                WifiManager.EXTRA_NETWORK_INFO);
                        NetworkInfo.DetailedState state = networkInfo.getDetailedState();
                        // Status tracking and outcome handling run only while the connection info
                        // reports a BSSID.
                        if(mWifiManager.getConnectionInfo().getBSSID() != null) { //커넥션 인포가 있는 경우만
                            // Bounds and mbReal are checked because nPos may point past the end,
                            // or at a separator, after the rebuild above.
                            if (nPos != -1 && nPos < mScanResult.size() && mScanResult.get(nPos).mbReal) {
                                mScanResult.get(nPos).mTrackingStatus = state; //Supplicant로 부터 Status 업데이트
                                mListAdapter.notifyDataSetChanged();
                            }


                            switch (state) {
                                case CONNECTED:
                                    Log.d("NS", "CONNECTED");
                                    // Falls back to the connection info when the broadcast carries
                                    // no BSSID extra.
                                    String bssid = intent.getStringExtra(WifiManager.EXTRA_BSSID); //연결된 WIFI의 BSSID
                                    if(bssid == null)
                                        bssid = mWifiManager.getConnectionInfo().getBSSID();
                                    if(bssid != null) {
                                        // The selected network connected: the row's status is
                                        // cleared and postSuccessHistory runs; mSelectedResult is
                                        // left for that method to read.
                                        if (nPos != -1 && mSelectedResult != null && nPos < mScanResult.size() && bssid.equals(mSelectedResult.BSSID)) { //사용자가 선택한 AP가 연결이 끝난곳이면

                                            //연결 중 상태 표시 해제
                                            mScanResult.get(nPos).mTrackingStatus = null;
                                            WapleToastMakerProxy.getInstance(mContext).showToast(String.format("'%s' %s", mSelectedResult.SSID, mContext.getResources().getString(R.string.str_wifi_connected))); //연결됨

                                            //연결 성공 이볜트 서버로 전송
                                            postSuccessHistory(mScanResult.get(nPos));

                                            nPos = -1; //리스트뷰에 처리 후 다시 -1 처리
                                        } else if (nPos != -1 && mSelectedResult != null && nPos < mScanResult.size() && !bssid.equals(mSelectedResult.BSSID)) { //사용자가 선택한 AP가 아닌 경우
                                            mScanResult.get(nPos).mTrackingStatus = null; //supplicant 상태 표시 해제

                                            WapleToastMakerProxy.getInstance(mContext).showToast(String.format("'%s' %s", mSelectedResult.SSID, mContext.getResources().getString(R.string.str_wifi_disconnected))); //연결이 끊어졌습니다.

                                            // Showing a dialog fragment commits a fragment
                                            // transaction, and committing after
                                            // onSaveInstanceState throws IllegalStateException, so
                                            // the dialog is shown only while mbSaved is false.
                                            if (!mbSaved) { //상태 저장이 된 곳에서에는 (프래그먼트가 죽기 직전에는 각각의 프래그먼트 호출 안되도록 플래그 처리)
                                                if(mCurrentPW.isEmpty() == false) { //패스워드가 빈문자열이 아닌 경우만 처리
                                                    NewOrFailDlgFragment.newInsatnce(mContext, WifiMgrFragment.this, mWifiManager, mSelectedResult).show(getFragmentManager().beginTransaction(), "Waple.newfail");
                                                }
                                            }
                                            //처리 되었으므로 선택 했던 Scan Result 사용자가 선택한 wifi 초기화
                                            mSelectedResult = null;
                                            mCurrentPW = "";
                                            //처리 되었으므로 선택된 위치 초기화
                                            nPos = -1;
                                        }
                                    }
                                    break;
                                case DISCONNECTED:
                                    Log.d("NS", "DISCONNECTED");
                                    break;
                                case CONNECTING:
                                    Log.d("NS", "CONNECTING");
                                    break;
                                case DISCONNECTING:
                                    Log.d("NS", "DISCONNECTING");
                                    break;
                                case SUSPENDED:
                                    Log.d("NS", "SUSPENDED");
                                    break;
                                case SCANNING:
                                    Log.d("NS", "SCANNING");
                                    break;
                                case AUTHENTICATING:
                                    Log.d("NS", "AUTHENTICATING");
                                    break;
                                case FAILED:
                                    Log.d("NS", "FAILED");

                                    break;
                                case IDLE:
                                    Log.d("NS", "IDLE");
                                    break;
                                case OBTAINING_IPADDR:
                                    Log.d("NS", "OBTAINING_IPADDR");
                                    break;
                            }
                        }
                        break;

                    case WifiManager.WIFI_STATE_CHANGED_ACTION:
                        int iState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                                WifiManager.WIFI_STATE_UNKNOWN);
                        switch (iState) {
                            case WifiManager.WIFI_STATE_DISABLED:
                                // Only the list is cleared here; mHashScanResult is emptied by the
                                // next rebuild.
                                mScanResult.clear();
                                mListAdapter.notifyDataSetChanged();
                                mReloadBtn.setVisibility(View.GONE);
                                mRootView.findViewById(R.id.wifimgr_wifioff_layout).setVisibility(View.VISIBLE);
                                break;
                            case WifiManager.WIFI_STATE_ENABLED:
                                mRootView.findViewById(R.id.wifimgr_wifioff_layout).setVisibility(View.GONE);
                                mReloadBtn.setVisibility(View.VISIBLE);
                                // Rebuilds with a server lookup straight away, whatever mbLoaded
                                // holds.
                                processWifiScanResults(ProcessMode.WEB_ASSOCIATE);
                                break;
                        }
                        break;
                    case WifiManager.SUPPLICANT_STATE_CHANGED_ACTION:
                        SupplicantState supl_state = ((SupplicantState) intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE));
                        switch (supl_state) {
                            case ASSOCIATED:
                                Log.d("SupplicantState", "ASSOCIATED");
                                break;
                            case ASSOCIATING:
                                Log.d("SupplicantState", "ASSOCIATING");
                                break;
                            case COMPLETED:
                                Log.d("SupplicantState", "Connected");
                                break;
                            case DISCONNECTED:
                                Log.d("SupplicantState", "Disconnected");
                                break;
                            case DORMANT:
                                Log.d("SupplicantState", "DORMANT");
                                break;
                            case FOUR_WAY_HANDSHAKE:
                                Log.d("SupplicantState", "FOUR_WAY_HANDSHAKE");
                                break;
                            case GROUP_HANDSHAKE:
                                Log.d("SupplicantState", "GROUP_HANDSHAKE");
                                break;
                            case INACTIVE:
                                Log.d("SupplicantState", "INACTIVE");
                                break;
                            case INVALID:
                                Log.d("SupplicantState", "INVALID");
                                break;
                            case SCANNING:
                                Log.d("SupplicantState", "SCANNING");
                                break;
                            case UNINITIALIZED:
                                Log.d("SupplicantState", "UNINITIALIZED");
                                break;
                            default:
                                Log.d("SupplicantState", "Unknown");
                                break;
                        }

                        // Only an authentication error ends the attempt here; other supplicant
                        // states are only logged.
                        if(intent.hasExtra(WifiManager.EXTRA_SUPPLICANT_ERROR)) {
                            if(intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0) == WifiManager.ERROR_AUTHENTICATING) {

                                // Only a row that matches the selected BSSID gets a toast or the
                                // failure dialog.
                                if (nPos != -1 && nPos < mScanResult.size() && mSelectedResult != null && mScanResult.get(nPos).mbReal && mScanResult.get(nPos).mInternalResult.BSSID.equals(mSelectedResult.BSSID) ) { //사용자가 선택한 AP라고 판단되면 모두 널 처리

                                    // Open networks only report the disconnection; secured ones
                                    // report a password failure and offer the failure dialog
                                    // unless state is saved.
                                    if(WifiUtil.ConfigSec.isOpenNetwork(WifiUtil.ConfigSec.getScanResultSecurity(mSelectedResult))) { //오픈넷이면 연결 끊김만 알림
                                        mScanResult.get(nPos).mTrackingStatus = null;
                                        WapleToastMakerProxy.getInstance(mContext).showToast(getString(R.string.str_wifi_disconnected));
                                    } else { //오픈넷 아니면 비밀번호 실패 알림
                                        mScanResult.get(nPos).mTrackingStatus = null;
                                        WapleToastMakerProxy.getInstance(mContext).showToast(String.format("'%s' %s", mSelectedResult.SSID, mContext.getResources().getString(R.string.str_wifi_password_failed))); //오류상태가 된경우
                                        if (!mbSaved)
                                            NewOrFailDlgFragment.newInsatnce(mContext, WifiMgrFragment.this, mWifiManager, mSelectedResult).show(getFragmentManager().beginTransaction(), "Waple.newfail");
                                    }
                                }

                                // The selection and nPos are reset on any authentication error,
                                // even when no row matched.
                                mSelectedResult = null;
                                mCurrentPW = "";
                                if(mListAdapter != null)
                                    mListAdapter.notifyDataSetChanged();
                                nPos = -1;

                                Log.d("ERROR_AUTHENTICATING", "ERROR_AUTHENTICATING!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                            }
                        }

                        break;
                }
            }
        }
    };

    @Override
    public void update(Observable observable, Object data) {
        // Runs on StaticFactory notifications, which can arrive before the view exists;
        // setStaticCountView handles that case.
        setStaticCountView();
    }

    /**
     * Fills the two header count views, and does nothing before onCreateView has set mRootView.
     */
    private void setStaticCountView() {
        if(mRootView != null) {
            // Both counts at zero are treated as not loaded yet, so the loading text is shown
            // instead of two zeros.
            if(StaticFactory.getWifiTotalCount() == 0 && StaticFactory.getWifiUseCount() == 0) {
                ((TextView)mRootView.findViewById(R.id.wifi_mgr_list_header_tt)).setText(getString(R.string.waple_statics_data_loading));
                ((TextView)mRootView.findViewById(R.id.wifiusecountview)).setText(getString(R.string.waple_statics_data_loading));
            }
            else {
                ((TextView)mRootView.findViewById(R.id.wifi_mgr_list_header_tt)).setText(StaticFactory.getFormatedWifiTotalCount());
                ((TextView)mRootView.findViewById(R.id.wifiusecountview)).setText(StaticFactory.getFormatedWifiUseCount());
            }
            // The two extra views are shown only when the default locale equals Locale.KOREA.
            if(Locale.getDefault().equals(Locale.KOREA)) {
                mRootView.findViewById(R.id.wifi_use_tt_tt).setVisibility(View.VISIBLE);
                mRootView.findViewById(R.id.wifi_use_tt_tt2).setVisibility(View.VISIBLE);
            }
            else {
                mRootView.findViewById(R.id.wifi_use_tt_tt).setVisibility(View.GONE);
                mRootView.findViewById(R.id.wifi_use_tt_tt2).setVisibility(View.GONE);
            }

        }
    }

    /**
     * Every event ID leads to the same action: the failure dialog is reopened for the current
     * mSelectedResult.
     */
    @Override
    public void OnDialogEvents(int nEventID, Object obj)
    {
        //다이얼로그 버튼 이벤트 처리시 사용
        //다이얼로그 프래그먼트가 포함된 곳에서 이걸 사용한다
        NewOrFailDlgFragment.newInsatnce(mContext, WifiMgrFragment.this, mWifiManager, mSelectedResult).show(getFragmentManager().beginTransaction(), "Waple.newfail");
    }
}
