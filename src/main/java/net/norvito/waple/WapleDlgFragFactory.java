package net.norvito.waple;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.support.v4.app.FragmentTransaction;
import net.norvito.waplesdk.CurrentWifiDialog;
import net.norvito.waplesdk.WifiNetwork;
import net.norvito.waplesdk.WifiUtil;

/**
 * Picks one dialog per scan result. Both the saved-configuration and unsaved branches apply the
 * same connected, stored and open checks, so a saved configuration does not change the choice.
 */
public class WapleDlgFragFactory {
	/**
	 * AdHoc(IBSS) 네트워크인지 확인한다.
	 * */
	private static boolean isAdHoc(ScanResult result){		
		// Ad hoc networks carry "IBSS" in the capabilities string, and they get only a failure
		// toast.
		return result.capabilities.contains("IBSS");
	}
	/**
	 * AdHoc 여부 및, 접속 관련 여부를 체크해 DialogFragment를 여는 함수
	 * @param target 다이얼로그를 여는 액티비티의 컨텍스트
	 * @param cb 다이얼로그 콜백
	 * @param ft FragmentTransaction 객체
	 * @param result 선택된 ScanResult 객체
	 * */
	public static void showDlgFragment(final Context target, IDialogInteraction cb,  FragmentTransaction ft, ScanResult result){
				
		if( isAdHoc(result) )
		{
			//실패 메시지를 보여준다.
			WapleToastMakerProxy.getInstance(target).showToast(target.getString(R.string.fail_connect_network));
		}			
		else{
			WifiManager wm = (WifiManager) target.getSystemService(Context.WIFI_SERVICE);
			WifiConfiguration conf = WifiUtil.getWifiConfiguration(wm, result.SSID);
			
			if( conf == null ) //config 가 존재하지 않을 경우
			{
				if( WifiUtil.isConnected(wm, result) ) {
					WifiUtil.setSelectedWifi(new WifiNetwork(target, wm, result, true));
					CurrentWifiDialog.getInstance().show(ft, "Waple.current");
				}
				else
				{
					// isExistsDB also fills the WapleDataFactory cache for this BSSID. A secured
					// AP with no stored key gets NewOrFailDlgFragment, and every other AP gets
					// KnownOrOpenDlgFragment.
					if( !WapleDataFactory.isExistsDB(target, result.BSSID) && !WifiUtil.ConfigSec.isOpenNetwork(WifiUtil.ConfigSec.getScanResultSecurity(result)) )					//검색된 Wi-Fi AP SSID를 데이터베이스에서 찾을 수 없고, 오픈 네트워크가 아닐 경우
						NewOrFailDlgFragment.newInsatnce(target, cb, wm, result).show(ft, "Waple.newfail");
					else							//검색된 Wi-Fi AP SSID를 데이터베이스에서 찾을 수 있거나, 오픈 네트워크인 경우
						KnownOrOpenDlgFragment.newInsatnce(target, cb, wm, result).show(ft, "Waple.knownopen");
				}
			}
			else if( WifiUtil.isConnected(wm, result) ) {	//지금 Wi-Fi AP에 연결되어 있는 경우
				WifiUtil.setSelectedWifi(new WifiNetwork(target, wm, result, true));
				CurrentWifiDialog.getInstance().show(ft, "Waple.current");
			}
			else{
				if( !WapleDataFactory.isExistsDB(target, result.BSSID) && !WifiUtil.ConfigSec.isOpenNetwork(WifiUtil.ConfigSec.getScanResultSecurity(result)) )					//검색된 Wi-Fi AP SSID를 데이터베이스에서 찾을 수 없고, 오픈 네트워크가 아닐 경우
					NewOrFailDlgFragment.newInsatnce(target, cb, wm, result).show(ft, "Waple.newfail");
				else							//검색된 Wi-Fi AP SSID를 데이터베이스에서 찾을 수 있거나, 오픈 네트워크인 경우
					KnownOrOpenDlgFragment.newInsatnce(target, cb, wm, result).show(ft, "Waple.knownopen");				
			}
		}		
	}
}
