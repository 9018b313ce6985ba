/*
 * Pairs a TrafficObject with marker options built from its parsed coordinates, centered, not
 * draggable and using the unselected icon, and with the Marker once createMarker adds it to a map.
 * findObjectInfo finds the entry for a marker by a linear search and expects createMarker to have
 * run for every entry.
 */
package com.drarebex.tclib;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public class TrafficObjectInfo
{
	public TrafficObject to;
	public MarkerOptions mo;
	public Marker m;
	
	public TrafficObjectInfo( TrafficObject to )
	{
		this.to = to;
		mo = new MarkerOptions()
	    .position( new LatLng( Double.parseDouble( to.lat ), Double.parseDouble( to.lon ) ) )
	    .draggable( false ) 
	    .anchor( 0.5f, 0.5f )
	    .icon( to.getIcon( false ) );
	}	
	
	public void createMarker( GoogleMap googleMap )
	{
		m = googleMap.addMarker( mo );
	}
	
	public static TrafficObjectInfo findObjectInfo( Marker marker, ArrayList< TrafficObjectInfo > mi )
	{	
		if( mi != null )
		{
			for( TrafficObjectInfo temp : mi )
				if (temp.m.equals(marker))			
					return temp;		
		}
		
		return null;
	}		
}
