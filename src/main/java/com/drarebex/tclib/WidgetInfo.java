/*
 * Pairs a widget id with a favorite group id and a position, which defaults to 0.
 */
package com.drarebex.tclib;

public class WidgetInfo {

	public int widgetId;
	public String favId;
	public int pos;
	
	public WidgetInfo(int widgetId, String favId) {
		this.widgetId = widgetId;
		this.favId = favId;
		this.pos = 0;
	}
	public WidgetInfo(int widgetId, String favId, int pos) {
		this.widgetId = widgetId;
		this.favId = favId;
		this.pos = pos;
	}
	
}
