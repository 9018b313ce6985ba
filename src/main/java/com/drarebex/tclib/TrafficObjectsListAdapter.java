/*
 * Backs a ListView with a TrafficObjectInfoList, showing each entry's icon, description and
 * optional message in a cell, and remembers the search text it was built for. The activity
 * compares getQuery with its current query to decide whether to build a new adapter. It uses
 * getItemPosition to map a map marker back to its row.
 */
package com.drarebex.tclib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

public class TrafficObjectsListAdapter extends BaseAdapter
{
  Context context;
  private TrafficObjectInfoList il;
  private String query = "";
  
  public TrafficObjectsListAdapter(Context context, TrafficObjectInfoList il, String query) 
  {
    this.context = context;
    this.il = il;
    this.query = query;
  }
  
  public String getQuery() 
  {
    return query;
  }
  
  @Override
  public int getCount() 
  {
    return il.size();
  }

  @Override
  public Object getItem(int position) 
  {
    // Returns null for a position outside the list instead of throwing.
    return (position >= 0 && position < il.size()) ? il.get(position) : null;
  }

  @Override
  public long getItemId(int position) 
  {
    // The row's position serves as its id.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) 
  {
    View  v = convertView;
    // A recycled cell is reused, and a new one is inflated only when none is given.
    if (v == null)
    {
      LayoutInflater vi = 
        (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      
      v = vi.inflate
      (
        R.layout.traffic_object_list_cell, 
        parent, 
        false
      );
    }
    
    TrafficObjectInfo oi = il.get(position);
    
    ImageView iv = (ImageView)v.findViewById(R.id.TRAFFIC_ICON);
    iv.setImageResource(oi.to.getIconResource(false));
    
    TextView desc = (TextView)v.findViewById(R.id.TRAFFIC_OBJECT_DESC);
    desc.setText(oi.to.getDescription());
    
    TextView msg = (TextView)v.findViewById(R.id.TRAFFIC_OBJECT_MESSAGE);
    String message = oi.to.getMessage();
    // Visibility is set in both branches, because a recycled cell may still have the message
    // hidden from an earlier row.
    if (message.isEmpty())
    {
      msg.setVisibility(View.GONE);
    }
    else
    {
      msg.setVisibility(View.VISIBLE);
      msg.setText(message);
    }

    return v;
  }

  /**
   * Scans the list in order and returns the index of the first entry whose marker equals m, or -1
   * when none does.
   */
  public int getItemPosition(Marker m) 
  {
    for (int i = 0; i < il.size(); ++i)
    {
      TrafficObjectInfo oi = il.get(i);
      if (oi.m.equals(m))
      {
        return i;  
      }
    }
    
    return -1;
  }
}
