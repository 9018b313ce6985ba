/*
 * Bundles a CameraInfo with two integer positions and a group name, all set by the constructor.
 */
package com.drarebex.tclib;

public class WidgetCameraInfo
{
  CameraInfo  ci;
  int         maxPos;
  int         pos;
  String      groupName;
  
  WidgetCameraInfo(CameraInfo ci, int pos, int maxPos, String groupName)
  {
    this.ci = ci;
    this.pos = pos;
    this.maxPos = maxPos;
    this.groupName = groupName;
  }
}
