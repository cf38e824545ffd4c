package net.norvito.waple;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * One marker for the map clustering utility, which places it by getPosition.
 */
public class WapleSpotItem implements ClusterItem
{
	LatLng mPosition = null;
	String mSpotID;
	String mAddr;
	String mName;
	String mAPKey;
	String mTel;
	String mIntroduce;
	boolean mbPremium = false;
	boolean mbOpenwifi = false;
	/**
	 * @param position 와플 지점의 위치
	 * @param spotID 와플 지점의 고유번호
	 * @param address 와플 지점의 주소
	 * @param name 와플 지점의 이름
	 * @param key 와플 지점의 APKey
	 * @param introduce 와플 지점의 소개
	 * @param tel 와플 지점의 전화번호
	 * @param premium 프리미엄 지점 여부. 아니면 키의 뒷부분을 * 로 가린다.
	 * @param openWifi 오픈 Wi-Fi 여부
	 * */
	public WapleSpotItem( LatLng position, String spotID, String address, String name, String key, String introduce, String tel, boolean premium, boolean openWifi ){
		this.mPosition = position;
		this.mSpotID = spotID;
		this.mAddr =address;
		this.mName = name;
		this.mIntroduce = introduce;
		this.mTel = tel;
		// Same masking as WapleDataFactory.getEncryptedKeyString. For example, "abcdefgh" (8
		// characters) keeps ceil(4.8)=5 and becomes "abcde***". Premium keys and keys shorter than
		// 4 are kept whole. key must be non-null.
		if( !premium && key.length() >= 4 ){
			long cnt = (long)Math.ceil(key.length() * 0.6d);
			this.mAPKey = key.substring(0, (int)cnt);
			for( int i=0; i < key.length() - cnt; i++ )
				this.mAPKey += "*";
		}
		else
			this.mAPKey = key;
		this.mbPremium = premium;
		this.mbOpenwifi = openWifi;
		
	}
	
	@Override
	public LatLng getPosition() {
		return this.mPosition;
	}
	
	public String getSpotID(){
		return this.mSpotID;
	}
	
	public String getAddress(){
		return this.mAddr;
	}
	
	public String getName(){
		return this.mName;
	}
	
	public String getAPKey(){
		return this.mAPKey;
	}
	
	public boolean isPremium(){
		return this.mbPremium;
	}
	
	public boolean isOpenWifi(){
		return this.mbOpenwifi;
	}
	
	public String getIntroduce(){
		return this.mIntroduce;
	}
	
	public String getTel(){
		return this.mTel;
	}
}
