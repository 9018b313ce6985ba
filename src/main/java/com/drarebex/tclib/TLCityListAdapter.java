/*
 * Builds the rows for the city list screen and gives the list a section index for fast scrolling.
 * With no query, type 2 lists favourites grouped by first letter, and any other type lists each
 * state that has cities as a header row followed by its cities. With a query, favourites or all
 * cities are filtered by name and no sections are built. The constructor attaches itself to the
 * given TLCityListView and tells it whether fast scrolling should be on. getView recycles rows but
 * inflates a new one when a state header would reuse a city row or the other way round.
 */
package com.drarebex.tclib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class TLCityListAdapter extends BaseAdapter implements SectionIndexer
{
	public class RowTag
	{
		/**
		 * Row name, alert text and count views; ta is only set for non-state rows.
		 */
		public TextView tv;
		public TextView ta;
		public TextView cv;
		
		public boolean isState;
		public boolean isFav;
		/**
		 * The code of the bound state, city or favourite.
		 */
		public String code;
	}
	
	private static final String TAG = "tlcitylistadapter";
	
	private Context context;
	/**
	 * Holds StateInfo, CityInfo or FavoriteInfo objects, so readers check or cast the type.
	 */
	private ArrayList<Object> filterCities;
	private String query;
    private String[] sections;
    /**
     * Maps each section label to the list position where it begins.
     */
    private HashMap<String, Integer> alphaIndexer;
    
    /**
     * 2 means favourites; the code uses 0 for states and 1 for cities, and treats any other value
     * like them.
     */
    private int type;
	
	public TLCityListAdapter(TLCityListView lv, int type, Context context, String query)
	{
		this.type = type;
		this.context = context;
		this.query = query;

		CameraManager cm = Util.getCameraManager();
		boolean enable = false;

		//now create filter by using query
		filterCities = new ArrayList<Object>();
		String search = query.toLowerCase();

		//create the alpha index
		alphaIndexer = new HashMap<String, Integer>();
		ArrayList<String> sectionList = new ArrayList<String>();
		// Position counter; it advances for every row added, including state headers, so index
		// entries point at real list positions.
		Integer i = 0;

		// if nothing in query, force to show all cities, if not we follow query
		if (search.length() == 0)
		{
			switch(type)
			{
			case 0: //state
			default:
				enable = true;
				//get all state and its membership
		        ArrayList<Object> states = StateInfo.getStateArray();
		        // States without cities are skipped. E.g. states A with two cities and B with one
		        // give rows [A, a1, a2, B, b1], index A to 0 and B to 3, and sections [A, B].
		        for(Object s : states)
		        {
		        	StateInfo si = (StateInfo) s;
		        	ArrayList<Object> acity = cm.getStateCities(si.code);
		        	if(acity.size() > 0)
		        	{
		        		filterCities.add(si);

		        		//index
		        		alphaIndexer.put(si.code, i);
		        		sectionList.add(si.code);
		        		
			        	i++;
	
	
		                //get all the cities belong to this
		                for(Object obj : acity)
		                {
		                	CityInfo ci = (CityInfo) obj;
			                // The state row's count is the sum of its cities' counts.
			                si.count += ci.count;
			                filterCities.add(ci);
				        	i++;
		        		}
		        	}
		        }
		        break;
		        
			case 2:
				ArrayList<Object> favs = cm.getFavorites(Util.getSettings().getFavorites());
				// Fast scrolling is turned on for favourites only from 30 entries.
				enable = favs.size() >= 30;

				String prev = "";
				for (Object o : favs)
				{
					FavoriteInfo fi = (FavoriteInfo) o;
					filterCities.add(o);
					// Favourite names must be non-empty; a new section starts whenever the first
					// letter differs from the previous favourite's.
					String ch = fi.name.substring(0, 1).toUpperCase();
					if(!ch.equals(prev))
					{
						alphaIndexer.put(ch, i);
						sectionList.add(ch);
					}
					prev = ch;
					i++;
				}
            	break;
			}
		}
		else
		{
			String regexp = Util.getSearchRegexp(search);
			switch(type)
			{
			case 2:
				ArrayList<Object> favs = cm.getFavorites(Util.getSettings().getFavorites());
				for (Object o : favs)
				{
					FavoriteInfo fi = (FavoriteInfo) o;
					if (fi.name.toLowerCase().matches(regexp))
						filterCities.add(o);
				}
				break;
				
			default:
				//fall-thru	
			case 0:			//cities
			case 1:
				// City search ignores states, so search results never contain state header rows.
				ArrayList<CityInfo> acity = cm.getCities();
				for (CityInfo ci : acity)
				{
					if (ci.name.toLowerCase().matches(regexp))
						filterCities.add(ci);
				}
			}

		}

	    sections = new String[sectionList.size()];
	    sectionList.toArray(sections);

	    // Registering here ensures that invalidateSectionIndexer finds this adapter.
	    lv.setAdapter(this);
	    lv.invalidateSectionIndexer(enable);
	}

	public String getQuery()
	{
		return query;
	}

	@Override
	public int getCount()
	{
		return filterCities.size();
	}

	@Override
	public Object getItem(int position)
	{
		return (position >= 0 && position < filterCities.size()) ? filterCities.get(position) : null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public int getPositionForSection(int section)
	{
		// Out-of-range sections return -1 instead of indexing past the array.
		return (section >= 0 && section < sections.length) ? alphaIndexer.get(sections[section]) : -1;
	}

	@Override
	public int getSectionForPosition(int position)
	{
		// the last section that starts at or before the position
		int section = 0;
		// Section start positions rise with the section number, so it stops at the last section
		// starting at or before the position; in the example above position 4 gives section 1.
		while (section + 1 < sections.length && alphaIndexer.get(sections[section + 1]) <= position)
			section++;
		return section;
	}

	@Override
	public Object[] getSections()
	{
		return sections;
	}

	private View createNewView(int position, ViewGroup parent)
	{
		View v = null;
		Object ci = filterCities.get(position);
		boolean isFav = (type == 2);
		// Favourite lists never contain state headers, so rows there are never treated as states.
		boolean isState = !isFav && (ci instanceof StateInfo);
		boolean isSearch = (query.length() > 0);
		
		RowTag rt = new RowTag();
		
		rt.isState = isState;
		rt.isFav = isFav;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(isState)
		{
			v = inflater.inflate(R.layout.tl_city_list_state, parent, false);

			rt.tv = (TextView) v.findViewById(R.id.TL_STATE_NAME) ; 
			rt.cv = (TextView) v.findViewById(R.id.TL_STATE_COUNT) ;
		}
		else
		{
			// Favourite and search rows share one layout; plain city rows use another.
			v = inflater.inflate((isFav || isSearch) ? R.layout.tl_fav_list_fav : R.layout.tl_city_list_city, parent, false);
			rt.tv = (TextView) v.findViewById(R.id.TL_CITY_NAME) ; 
			rt.ta = (TextView) v.findViewById(R.id.TL_CITY_ALERT) ;
			rt.cv = (TextView) v.findViewById(R.id.TL_CITY_COUNT) ;
		}
		
		v.setTag(rt);
		return v;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Object ci = filterCities.get(position);
		RowTag rt = null;
		boolean isFav = (type == 2);
		boolean isState = !isFav && (ci instanceof StateInfo);

		if(convertView == null)
		{		
			convertView = createNewView(position, parent);
			rt = (RowTag) convertView.getTag();
		}
		else
		{
			rt = (RowTag) convertView.getTag();
			// A recycled row of the other kind has different views, so a new one is inflated in
			// that case.
			if(rt.isState != isState)
			{
				convertView = createNewView(position, parent);
				rt = (RowTag) convertView.getTag();
			}
		}
		
		if(isState)
		{
			StateInfo si = (StateInfo) ci;
			rt.tv.setText(si.name.toUpperCase());
			rt.cv.setText("" + si.count);
			rt.code = si.code;
		}
		else
		{
			if(isFav)
			{
				FavoriteInfo c = (FavoriteInfo) ci;
				rt.tv.setText(c.name);
				rt.cv.setText("" + c.count);
				rt.code = c.id; 
			}
			else
			{
				CityInfo c = (CityInfo) ci;
				rt.tv.setText(c.name);
				if(c.alert.length() > 0)
				{
					rt.ta.setVisibility(View.VISIBLE);
					rt.ta.setText(c.alert);
				}
				else
					rt.ta.setVisibility(View.GONE);
				rt.cv.setText("" + c.count);
				rt.code = c.code;
			}
		}
		
		return convertView;
	}

	/**
	 * Counts only cities for non-favourite lists, so state header rows are not included.
	 */
	public int getObjectCount()
	{
		int count = 0;

		if(type == 2)
		{
			count = filterCities.size();
		}
		else
		{
			for (Object o : filterCities)
			{
				if (o instanceof CityInfo)
				{
					count++;
				}
			}
		}

		return count;
	}

	public String getFirstCityCode()
	{
		String code = "";

		if(type !=2)
		{
			for (Object o : filterCities)
			{
				if (o instanceof CityInfo)
				{
					code = ((CityInfo) o).code;
					break;
				}
			}
		}
		
		return code;
	}

	/**
	 * Returns -1 for favourites or when the list has no city.
	 */
	public int getFirstCityPosition()
	{
		int pos = -1;

		if(type != 2)
		{
			for (int i = 0; i < filterCities.size(); i++)
			{
				Object o = filterCities.get(i);
				if (o instanceof CityInfo)
				{
					pos = i;
					break;
				}
			}
		}

		return pos;
	}
}
