/*
 * Public fields for an item's index, name, coordinates, phone, address, introduction and URL.
 */
package net.norvito.waple;

public class PremiumItem {
	public int idx;
	public String name;
	public double lng;
	public double lat;
	public String phone;
	public String address;
	public String introduce;
	public String url;
}
