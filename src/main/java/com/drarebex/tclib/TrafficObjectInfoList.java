/*
 * A list of traffic object entries that also records whether their map markers exist.
 */
package com.drarebex.tclib;

import java.util.ArrayList;

public class TrafficObjectInfoList extends ArrayList<TrafficObjectInfo>
{
  public boolean bMarkersCreated = false;
}
