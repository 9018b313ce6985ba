package com.drarebex.tclib;

/**
 * A favorite group as a list row: its name, number of cameras and id.
 */
public class FavoriteInfo {
	public String name;
	/**
	 * Number of cameras in the group, shown beside its name.
	 */
	public int count;
	public String id;
	
	public FavoriteInfo(String name, int count, String id) {
		this.name = name;
		this.count = count;
		this.id = id;
	}
}
