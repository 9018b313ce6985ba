package com.drarebex.tclib;

/**
 * A traffic event of the events feed; every field is the element's text, "NULL" until set for
 * the dates.
 */
public class EventInfo {
	public String eventState = "";
	public String eventClass = "";
	public String eventType = "";
	public String facilityName = "";
	public String direction = "";
	public String articleCode = "";
	public String fromLocPoint = "";
	public String toLocPoint = "";
	public String createTime = "";
	public String lastUpdate = "";
	public String eventDescription = "";
	public String lat = "";
	public String lon = "";
	/**
	 * Unlike the other fields, the dates start as the text "NULL", not empty; a date never set
	 * still reads "NULL".
	 */
	public String startDate = "NULL";
	public String endDate = "NULL";
}
