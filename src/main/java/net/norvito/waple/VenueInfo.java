/*
 * Plain public-field record of a venue's index, name, contacts, URL, coordinates and introduction,
 * with no behaviour.
 */
package net.norvito.waple;

public class VenueInfo{
	public int idx;
	public String name;
	public String address;
	public String phone;
	public String url;
	public double lat;
	public double lng;
	public String introduce;
}
