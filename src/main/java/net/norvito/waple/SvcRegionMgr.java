package net.norvito.waple;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 서비스 호환 국가 정보를 관리하는 핼퍼 객체
 * */
public class SvcRegionMgr {
	public static class SvcRegionData{
		public SvcRegionData(String country, String languageiso) {
			this.mCountry = country;
			this.mCountryIso = languageiso;
		}
		public String mCountry;
		public String mCountryIso;
	}
	
	public static ArrayList<SvcRegionData> mSvcRegionList;	
	
	static {
		mSvcRegionList = new ArrayList<SvcRegionMgr.SvcRegionData>();
	}
	/**
	 * 서비스 호환 국가 정보를 서버로부터 받아올 때 사용
	 * @param response JSON 형태로 국가 정보가 저장되어 있다.
	 * */
	public static void parseSvcRegion(JSONObject response){
		// The list is replaced, not merged: earlier entries are dropped before the new response is
		// parsed.
		if( mSvcRegionList.size() != 0 )
			mSvcRegionList.clear();
		
		JSONArray countryArray = null;
		// If an entry lacks a key partway through, the entries parsed before it stay in the list
		// and the rest are skipped.
		try {
			countryArray = response.getJSONArray("country");
			for( int i=0; i < countryArray.length(); i++ ){
				mSvcRegionList.add(new SvcRegionData(countryArray.getJSONObject(i).getString("country"),
						countryArray.getJSONObject(i).getString("language")));				
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
}
