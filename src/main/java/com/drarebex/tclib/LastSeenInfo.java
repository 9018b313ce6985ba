/*
 * Pairs a string id with an int type meant for the LAST_SEEN_* codes 1–4, plus a limit constant of
 * 10.
 */
package com.drarebex.tclib;

public class LastSeenInfo {
	public static final int LAST_SEEN_MAX_ITEMS = 10;

	public static final int LAST_SEEN_FAV = 1;
	public static final int LAST_SEEN_CITY = 2;
	public static final int LAST_SEEN_STATE = 3;
	public static final int LAST_SEEN_PLACE = 4;
	public int type;
	public String id;
	
	public LastSeenInfo (int type, String id)
	{
		this.type = type;
		this.id = id;
	}
	
}
