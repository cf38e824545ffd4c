/*
 * Plain data holder pairing a country with its locale and a downloading flag.
 */
package net.norvito.waplesdk;

public class CountryInfo {
	public String country;
	public String locale;
	public boolean bDownloading;
}
