/*
 * Holds one stored access-point record (key, address, coordinates and an open flag), built from a
 * stored row when data for a BSSID is read and cached. Getters and setters cover every value
 * except the flag, which callers read and write directly as a public field.
 */
package net.norvito.waplesdk;

public class ApLocation {
    private String apKey;
    private String address;
    private double lat = 0.0f;
    private double lng = 0.0f;
    public boolean mbOpen;

    public ApLocation(String apKey, String address, double lat, double lng, boolean mbOpen) {
        this.apKey = apKey;
        this.address = address;
        this.lat = lat;
        this.lng = lng;
        this.mbOpen = mbOpen;
    }

    public String getAPKey() { return apKey; }
    public void setAPKey(String apKey) { this.apKey = apKey; }
    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
    public double getLat() { return lat; }
    public void setLat(double lat) { this.lat = lat; }
    public double getLng() { return lng; }
    public void setLng(double lng) { this.lng = lng; }
}
