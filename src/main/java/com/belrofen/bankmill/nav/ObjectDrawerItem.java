package com.belrofen.bankmill.nav;

/**
 * One drawer entry: an icon resource and a name.
 */
public class ObjectDrawerItem {

	public int icon;
	public String name;

	public ObjectDrawerItem(int icon, String name) {
		this.icon = icon;
		this.name = name;
	}
}
