/*
 * Plain holder for one ad entry; the package-private constructor copies each argument into the
 * public mutable field of the same name.
 */
package net.norvito.waplesdk;

public class AdItem {
	public int idx;
	public String name, desc, icon, pkg;
	public int coin, type;
	public String url;	

	AdItem(int idx, String name, String desc,String icon, String pkg,int coin, int type, String url) {
		this.idx = idx;
		this.name = name;
		this.desc = desc;
		this.icon = icon;
		this.pkg = pkg;
		this.coin = coin;
		this.type = type;
		this.url = url;
	}
}
