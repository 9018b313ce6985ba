package com.drarebex.tclib;

/**
 * One camera of a favorite group; an empty name means the camera's own name is shown.
 */
public class FavInfo {
	private String webid;
	private String name;
	
	public FavInfo(String webid, String name) {
		this.webid = webid;
		this.name = name;
	}
	
	public String getWebid() {
		return webid;
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * Only the label changes; the webid stays as created.
	 */
	public void setName(String name) {
		this.name = name;
	}
}
