package com.drarebex.tclib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of group names that can be ticked; the list view keeps the ticks, one row per group in the
 * order given.
 */
public class FavoriteAddListViewAdapter extends ArrayAdapter<FavoriteList> {
	private LayoutInflater inflater;

	public FavoriteAddListViewAdapter(Context context, ListView lv, ArrayList<FavoriteList> favorites) {
		super(context, R.layout.tl3_fav_add_camera_row, favorites);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Multiple choice makes the list view keep the ticked rows, so the row views hold no tick
		// state.
		lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is; only its text is set again.
		if (convertView == null)
			convertView = inflater.inflate(R.layout.tl3_fav_add_camera_row, parent, false);
		TextView tv = (TextView) convertView.findViewById(R.id.FAV_ADD_TEXT);
		tv.setText(getItem(position).name);
		return convertView;
	}
}
