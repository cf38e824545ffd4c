/*
 * Maps a WifiNetwork's flags and state to drawables and strings for the Wi-Fi screens. Icons pick
 * a signal-strength set by list mode and by whether the network is known or open. Status strings
 * come from the network's flags or a masked key. Two switches turn connection states and stamp
 * codes into messages.
 */
package net.norvito.waple;

import android.content.Context;
import android.net.wifi.WifiManager;
import net.norvito.waplesdk.WifiNetwork;

public class WapleResourceFactory {
	private static int[] WAPLE_SPECIAL_LIST_ICON = new int[] { R.drawable.ic_signal_poor,
		R.drawable.ic_signal_moderate,
		R.drawable.ic_signal_good,
		R.drawable.ic_signal_perfect};
	private static int[] WAPLE_LOCK_LIST_ICON = new int[] { R.drawable.ic_signal_lock_poor,
		R.drawable.ic_signal_lock_moderate,
		R.drawable.ic_signal_lock_good,
		R.drawable.ic_signal_lock_perfect};
	private static int[] WAPLE_SPECIAL_ICON = new int[] {R.drawable.ic_wifi_signal_1_waple, R.drawable.ic_wifi_signal_2_waple, R.drawable.ic_wifi_signal_3_waple};
	private static int[] WAPLE_ICON = new int[] { R.drawable.ic_wifi_signal_1, R.drawable.ic_wifi_signal_2, R.drawable.ic_wifi_signal_3};
	private static int[] WAPLE_LOCK_ICON = new int[] { R.drawable.ic_wifi_signal_1_lock, R.drawable.ic_wifi_signal_2_lock, R.drawable.ic_wifi_signal_3_lock};
	/**
	 * Index 0 holds 0, meaning no background drawable.
	 */
	private static int[] WAPLE_BACKGROUND_ICON = new int [] { 0, R.drawable.bg_waple_green_2, R.drawable.bg_gold_button_2, R.drawable.bg_google_mbtn2, R.drawable.bg_google_mbtn2_list };
	private static int[] WAPLE_STATUS_STRING = new int[] { R.string.status_unchallenged, R.string.status_unstamped, R.string.status_stamped, R.string.status_premium };
	/**
	 * <div class='ko'>
	 * 검색 결과에 되는 AP 정보의 신호 세기 아이콘을 반환하는 함수
	 * 어댑터에서 아이콘을 가장 많이 이용이 됨.
	 * @param context 호출한 객체의 컨텍스트
	 * @param result 검색된 AP 정보
	 * @param bListMode 리스트 모드인지 아닌지
	 * @return R.drawable.ic 형태의 반환값
	 * </div>
	 * */
	public static int getAdaptedSignalIcon(Context context, WifiNetwork result, boolean bListMode){
		// calculateSignalLevel splits the RSSI into as many levels as the chosen array has
		// entries, so the index stays in range: four levels in list mode, three otherwise. Known
		// or open networks use the plain icons, and the rest use the lock icons.
		return bListMode ? 
				result.mbWapleData || result.mbOpen ? WAPLE_SPECIAL_LIST_ICON[(WifiManager.calculateSignalLevel(result.mInternalResult.level, WAPLE_SPECIAL_LIST_ICON.length))] :
					WAPLE_LOCK_LIST_ICON[(WifiManager.calculateSignalLevel(result.mInternalResult.level, WAPLE_LOCK_LIST_ICON.length))]
						: result.mbWapleData || result.mbOpen ? WAPLE_SPECIAL_ICON[(WifiManager.calculateSignalLevel(result.mInternalResult.level, WAPLE_SPECIAL_ICON.length))] :
							WAPLE_LOCK_ICON[(WifiManager.calculateSignalLevel(result.mInternalResult.level, WAPLE_LOCK_ICON.length))] ;
	}
	
	public static int getAdaptedConnectBackgroundIcon(WifiNetwork result, boolean bListMode){
		// The outer test needs both mbConnected and mbWapleData, so inside it the not-known test
		// is always false. Such a network gets index 4 in list mode and index 2 otherwise, and
		// every other network gets 0.
		return result.mbConnected && result.mbWapleData ? 
				bListMode ? !result.mbWapleData && !result.mbOpen? WAPLE_BACKGROUND_ICON[3] : WAPLE_BACKGROUND_ICON[4] :
				!result.mbWapleData && !result.mbOpen ? WAPLE_BACKGROUND_ICON[1] : WAPLE_BACKGROUND_ICON[2]
						: WAPLE_BACKGROUND_ICON[0];
	}
	
	/**
	 * A known network that is not open gets the masked key, an open one gets status index 3, and
	 * any other gets index 2. A connected known network then overrides any of these with index 1.
	 */
	public static String getAdaptedStatusString(Context context, WifiNetwork res){
		String statusVal = "";
		
		//기본 텍스트 잡기
        if(res.mbWapleData && !res.mbOpen)
              statusVal = WapleDataFactory.getEncryptedKeyString(context, res.mInternalResult.BSSID);
        else if(res.mbOpen)
        	statusVal = context.getString(WAPLE_STATUS_STRING[3]);
        else
        	statusVal = context.getString(WAPLE_STATUS_STRING[2]);
        
        // 스탬프 조건에 해당되어 연결된 SSID 라면 이 텍스트로 변경
        if( res.mbConnected && res.mbWapleData )
        	statusVal = context.getString(WAPLE_STATUS_STRING[1]);
		
        return statusVal;
	}
	
	public static int getStatusFromSupplicant(WifiNetwork data){
		int stringID;
		// States not listed fall back to the connecting message.
		switch(data.mTrackingStatus){
			case CONNECTING:
				stringID =  R.string.detail_status_connecting;
				break;
			case CONNECTED:
				stringID =  R.string.detail_status_connected;
				break;
			case FAILED:
				stringID =  R.string.info_connect_unsuccessful;
				break;
			case AUTHENTICATING:
				stringID =  R.string.detail_status_authenticating;
				break;
			case OBTAINING_IPADDR:
				stringID =  R.string.detail_status_ipaddr;
				break;
			default:
				stringID =  R.string.detail_status_connecting;
				break;
		}
		return stringID;
	}
	
	public static String getStatusFromCode(Context context, int status){
		// The codes 0, 1 and -1 each have a message; any other code gives stamp_wait_broken.
		return status == 0 ? context.getString(R.string.stamp_success) :
			status == 1 ? context.getString(R.string.stamp_already) :
				status == -1 ? context.getString(R.string.stamp_not_yet) : context.getString(R.string.stamp_wait_broken);
	}

}
