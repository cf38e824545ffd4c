/*
 * Holds one stored access-point row for a BSSID: network name, key, address, coordinates and an
 * ID. Of these, only the key can be read back, through getAPKey.
 */
package net.norvito.waple;

public class WapleData {
	private String mSSID;
	private String mAPKey;
	private String mAddress;
	private double mLat = 0;
	private double mLng = 0;
	private String mFoursquareID;
	
	public WapleData(String SSID, String APKey, String Address, double Lat, double Lng, String ID)
	{
		this.mSSID = SSID;
		this.mAPKey = APKey;
		this.mAddress = Address;
		this.mLat = Lat;
		this.mLng = Lng;
		this.mFoursquareID = ID;		
	}
	
	public String getAPKey(){	return this.mAPKey; }
}
