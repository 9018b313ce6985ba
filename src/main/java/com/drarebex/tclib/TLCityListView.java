/*
 * A ListView that can rebuild its fast-scroll section index when the adapter's sections change.
 */
package com.drarebex.tclib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class TLCityListView extends ListView
{
	private static final String TAG = "tlcitylistview";
	public TLCityListView(Context context)
	{
		super(context);
	}

	public TLCityListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public TLCityListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/**
	 * The adapter must be a TLCityListAdapter. Fast scrolling is turned off, the data refreshed,
	 * then turned back on, and a size change at the current size makes the scroller lay itself out
	 * again.
	 */
	public void invalidateSectionIndexer(boolean enable)
	{
		// toggle fast scroll so the section indexer is rebuilt
		super.setFastScrollEnabled(false);
		TLCityListAdapter adapter = (TLCityListAdapter) getAdapter();
		if (adapter != null)
			adapter.notifyDataSetChanged();

		super.setFastScrollEnabled(enable);

		int width = this.getWidth(); 
		int height = this.getHeight();
		super.onSizeChanged(width, height, width, height);
	}

}
