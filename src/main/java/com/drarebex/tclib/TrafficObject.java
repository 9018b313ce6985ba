/*
 * Holds one map item for Ottawa traffic data, such as parking, park and ride, red light cameras,
 * events, incidents, construction and message signs, with its text and coordinates kept as
 * strings. The type code picks the marker drawable in a selected and a normal form, both as a
 * BitmapDescriptor for the map and as a plain resource id. Unknown codes, including the default 0,
 * use the city parking icons. TrafficObjectInfo parses lat and lon to place the map marker.
 */
package com.drarebex.tclib;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

public class TrafficObject
{
	/**
	 * Type codes; each of 1 to 7 maps to its own icon pair in getIcon and getIconResource.
	 */
	public static final int TYPE_OTTAWA_PARKING = 1;
	public static final int TYPE_OTTAWA_PARK_AND_RIDE = 2;
	public static final int TYPE_OTTAWA_RED_LIGHT_CAMERA = 3;
	public static final int TYPE_OTTAWA_EVENT = 4;
	public static final int TYPE_OTTAWA_INCIDENT = 5;
	public static final int TYPE_OTTAWA_CONSTRUCTION = 6;
	public static final int TYPE_OTTAWA_SIGN = 7;
	
	public int type = 0;
	public String id = "";
	public String desc = "";
	public String message = "";		
	public String lat = "";
	/**
	 * Coordinates kept as text; they must parse as doubles when a TrafficObjectInfo is built from
	 * this object.
	 */
	public String lon = "";
	
	public TrafficObject( int type, String id, String desc, String message, String lat, String lon )
	{
		this.type = type;
		this.id = id;
		this.desc = desc;
		this.message = message;
		this.lat = lat;
		this.lon = lon;		
	}		

	public String getDescription()
	{
		// An empty description shows the app's unknown string instead.
		return desc.isEmpty() ? Util.theApp.getString( R.string.unknown ) : desc;
	}

	public String getMessage()
	{
		// Red light cameras never show a message, whatever text was stored.
		return ( type == TYPE_OTTAWA_RED_LIGHT_CAMERA ) ? "" : message;
	}	
	
	public BitmapDescriptor getIcon( boolean selected )
	{
		BitmapDescriptor icon;
		switch( type )
		{
			case TYPE_OTTAWA_PARK_AND_RIDE:
				icon = BitmapDescriptorFactory.fromResource( ( selected ) ? R.drawable.ottawa_park_and_ride_select : R.drawable.ottawa_park_and_ride );
				break;
			case TYPE_OTTAWA_RED_LIGHT_CAMERA:
				icon = BitmapDescriptorFactory.fromResource( ( selected ) ? R.drawable.ottawa_red_light_select : R.drawable.ottawa_red_light );
				break;
			case TYPE_OTTAWA_EVENT:
				icon = BitmapDescriptorFactory.fromResource( ( selected ) ? R.drawable.ottawa_special_event_select : R.drawable.ottawa_special_event );
				break;
			case TYPE_OTTAWA_INCIDENT:
				icon = BitmapDescriptorFactory.fromResource( ( selected ) ? R.drawable.ottawa_incident_select : R.drawable.ottawa_incident );
				break;
			case TYPE_OTTAWA_CONSTRUCTION:
				icon = BitmapDescriptorFactory.fromResource( ( selected ) ? R.drawable.ottawa_construction_select : R.drawable.ottawa_construction );
				break;
			case TYPE_OTTAWA_SIGN:
				icon = BitmapDescriptorFactory.fromResource( ( selected ) ? R.drawable.ottawa_message_sign_select : R.drawable.ottawa_message_sign );
				break;
			case TYPE_OTTAWA_PARKING:
			// Parking and any unknown type share the city parking icons.
			default:
				icon = BitmapDescriptorFactory.fromResource( ( selected ) ? R.drawable.ottawa_city_parking_select : R.drawable.ottawa_city_parking );
				break;
		}
						
		return icon;
	}
	
	/**
	 * Same type-to-drawable mapping as getIcon, returned as resource ids for views that need an id
	 * rather than a map descriptor.
	 */
	public int getIconResource( boolean selected )
	{
		int icon = 0;
		
		switch( type )
		{
			case TYPE_OTTAWA_PARK_AND_RIDE:
				icon = ( selected ) ? R.drawable.ottawa_park_and_ride_select : R.drawable.ottawa_park_and_ride;
				break;
			case TYPE_OTTAWA_RED_LIGHT_CAMERA:				
				icon = ( selected ) ? R.drawable.ottawa_red_light_select : R.drawable.ottawa_red_light;
				break;	
			case TYPE_OTTAWA_EVENT:			
				icon = ( selected ) ? R.drawable.ottawa_special_event_select : R.drawable.ottawa_special_event;				
				break;				
			case TYPE_OTTAWA_INCIDENT:			
				icon = ( selected ) ? R.drawable.ottawa_incident_select : R.drawable.ottawa_incident;
				break;					
			case TYPE_OTTAWA_CONSTRUCTION:
				icon = ( selected ) ? R.drawable.ottawa_construction_select : R.drawable.ottawa_construction;									
				break;
			case TYPE_OTTAWA_SIGN:
				icon = ( selected ) ? R.drawable.ottawa_message_sign_select : R.drawable.ottawa_message_sign;									
				break;					
			case TYPE_OTTAWA_PARKING:
			default:
				icon = ( selected ) ? R.drawable.ottawa_city_parking_select : R.drawable.ottawa_city_parking;									
				break;
		}
		
		return icon;
	}	
}
