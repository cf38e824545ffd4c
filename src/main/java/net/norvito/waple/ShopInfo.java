/*
 * Mutable bean for one venue, with one derived value: the distance formatted in metres or
 * kilometres.
 */
package net.norvito.waple;

import com.google.android.gms.maps.model.LatLng;

/**
 * One venue of the nearby venue list: id, name, phone, position, address, distance in metres (as
 * text) and category.
 */
public class ShopInfo {
	private String id;
	private String name;
	private String telephone;
	private LatLng location;
	private String addr;
	private String distance;
	private String categoryUrl;
	private String category;

	public void setID(String id) { this.id = id; }
	public String getID() { return id; }
	public void setName(String name) { this.name = name; }
	public String getName() { return name; }
	public void setTelephone(String telephone) { this.telephone = telephone; }
	public String getTelephone() { return telephone; }
	/**
	 * Builds a new LatLng; location stays null until this is called.
	 */
	public void setLocation(double lat, double lng) { location = new LatLng(lat, lng); }
	public LatLng getLocation() { return location; }
	public void setAddr(String addr) { this.addr = addr; }
	public String getAddr() { return addr; }
	public void setDistance(String distance) { this.distance = distance; }
	public String getDistance() { return distance; }
	public void setCategoryUrl(String categoryUrl) { this.categoryUrl = categoryUrl; }
	public String getCategoryUrl() { return categoryUrl; }
	public void setCategory(String category) { this.category = category; }

	/**
	 * "850m" under a kilometre, else kilometres with two decimals, e.g. "1.23km".
	 */
	public CharSequence getFormattedDistance() {
		// distance must be a whole number of metres as text; null or other text makes parseInt
		// throw NumberFormatException.
		int metres = Integer.parseInt(distance);
		if (metres < 1000)
			return metres + "m";
		// Uses the default locale, so the decimal mark may be a comma; e.g. 1234 gives 1.234 and
		// so "1.23km", and exactly 1000 gives "1.00km".
		return String.format("%.2fkm", metres / 1000.0);
	}
}
