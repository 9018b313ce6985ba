package com.drarebex.tclib;

/**
 * A city of the metadata, with the number of its cameras that passed the region filter.
 */
public class CityInfo {
	/**
	 * Number of this city's cameras that the region filter kept; stored as the only INTEGER column
	 * of the cities table.
	 */
	public String code;
	public String name;
	public String fullCityName;
	public String alert;
	public String latitude;
	public String longitude;
	public int count;
	public String stateCode;
	
	public CityInfo(String code, String name, String fullCityName, String alert, String latitude,
			String longitude, int count, String stateCode) {
		this.code = code;
		this.name = name;
		this.fullCityName = fullCityName;
		this.alert = alert;
		this.latitude = latitude;
		this.longitude = longitude;
		this.count = count;
		this.stateCode = stateCode;
	}
}
