/*
 * Shows a filtered list of cameras as grid cells and handles touch gestures on them, either in the
 * grid-map screen or in the favourites-edit screen. A constructor fills filterCameras, and getView
 * binds each recycled cell to the camera at its position. onTouch records the touched cell in
 * tapCell before passing the event to a GestureDetector, whose long-press, single-tap and
 * double-tap callbacks act on that cell. Selection is kept as a set of list positions. The
 * favourite-edit methods reorder, insert, remove or rename cameras in filterCameras, and
 * saveFavorite writes the resulting order back to favList.
 */
package com.drarebex.tclib;

import android.content.Context;
import android.graphics.Typeface;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class TL4GridArrayAdapter extends BaseAdapter implements View.OnTouchListener
{
	private static final String TAG = "TL4GridArrayAdapter";

	public static final int CONTEXT_GRID_MAP = 1;
	public static final int CONTEXT_FAV_EDIT = 2;
	
	/**
	 * Decides how taps and long presses behave and whether details are shown; the type-based
	 * constructor switches it to CONTEXT_FAV_EDIT, and the activity constructor keeps
	 * CONTEXT_GRID_MAP.
	 */
	private int contextType = CONTEXT_GRID_MAP;

	private Context context;
	private GestureDetector mGestureDetector;

	/**
	 * Every image view inflated by getView is added here once and never removed, so resume, pause
	 * and refresh reach all cells this adapter has created, including recycled ones.
	 */
	public ArrayList<TrafficImageView> images = new ArrayList<TrafficImageView>();
	/**
	 * The cameras left after the query filter, in display order; positions in this list are what
	 * getView, the selection map and the drag helpers index.
	 */
	public ArrayList<CameraInfo> filterCameras;
	/**
	 * Keys are positions in filterCameras and only the presence of a key matters; because
	 * positions shift when cameras are moved, inserted or removed, those operations clear and
	 * re-set the selection.
	 */
	private HashMap<Integer, Boolean> selectedArray = new HashMap<Integer, Boolean>();
	private String query;
	private Settings settings;
	/**
	 * Set by onTouch on every event so that the gesture callbacks, which only receive the
	 * MotionEvent, know which cell was touched.
	 */
	private LinearLayout tapCell;
	private FavoriteList favList;
	
	/**
	 * A CameraManager type constant; the activity constructor leaves it 0.
	 */
	private int type;

	/**
	 * Only the city, all, state and group types load cameras; any other type leaves the grid empty.
	 * Only the group type sets favList, which saveFavorite and setFavCameraName need.
	 */
	public TL4GridArrayAdapter(int type, Context context, String query, String code)
	{
		this.type = type;
		this.context = context;
		// Every adapter built through this constructor runs in favourites-edit mode.
		contextType = CONTEXT_FAV_EDIT;

		this.query = query;
		CameraManager cm = Util.getCameraManager();
		settings = Util.getSettings();

		ArrayList<CameraInfo> newCameras = new ArrayList<CameraInfo>();
		if(type == CameraManager.TYPE_CITY)
		{
			newCameras = cm.getCityCameras(code);
		}
		else if(type == CameraManager.TYPE_CITY_ONLY)
		{
			newCameras = cm.getAllCameras();
		}
		else if(type == CameraManager.TYPE_STATE)
		{
			newCameras = cm.getStateCameras(code);
		}
		else if(type == CameraManager.TYPE_FAV)
		{
			// Kept so that saveFavorite and setFavCameraName can write order and custom names back
			// to the same list.
			favList = settings.getFavorite(code);
			newCameras = Util.getCameraManager().getFavoriteCameras(favList);
		}

		setContext(newCameras);
	}

	/**
	 * Used by the grid-map screen with cameras already chosen by the caller; type and favList are
	 * left unset here, so the favourite-list methods are not for this path.
	 */
	public TL4GridArrayAdapter(TL4GridMapActivity context, String query, String code, ArrayList<CameraInfo> newCameras)
	{
		this.context = context;
		this.query = query;

		setContext(newCameras);
	}

	private void setContext(ArrayList<CameraInfo> newCameras)
	{
		// Only long press is handled here; the other callbacks return false so the detector keeps
		// going and can still report taps through the double-tap listener.
		mGestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener()
		{
			@Override
			public boolean onSingleTapUp(MotionEvent e)
			{
				return false;
			}

			@Override
			public void onShowPress(MotionEvent e)
			{
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
			{
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e)
			{
				onLongClick();
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
			{
				return false;
			}

			@Override
			public boolean onDown(MotionEvent e)
			{
				return false;
			}
		});
		
		mGestureDetector.setOnDoubleTapListener(new MyDoubleTapListener());

		// Fetched again here because the activity constructor does not set it, and getView reads
		// it.
		settings = Util.getSettings();

		filterCameras = new ArrayList<CameraInfo>();
		if (newCameras != null)
		{
			// query must be non-null; an empty query keeps every camera in its given order, and a
			// null camera list leaves the grid empty.
			String search = query.toLowerCase();
			if (search.length() > 0)
			{
				String regexp = Util.getSearchRegexp(search);

				for (CameraInfo ci : newCameras)
				{
					// String.matches must match the whole lower-cased name, so the pattern from
					// getSearchRegexp decides whether partial names count.
					if (ci.name.toLowerCase().matches(regexp))
					{
						filterCameras.add(ci);
					}
				}
			}
			else
			{
				filterCameras.addAll(newCameras);
			}
		}
	}

	@Override
	public int getCount()
	{
		return filterCameras.size();
	}

	@Override
	public Object getItem(int position)
	{
		// Returns the position itself rather than a camera; callers look cameras up through
		// filterCameras or the webid helpers.
		return position;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	private boolean hideDetails()
	{
		// Details are hidden in favourites-edit or in the grid map's combined view, even if
		// getGridShowText is on.
		return contextType == CONTEXT_FAV_EDIT || Util.getSettings().getGridMapView() == Settings.GM_VIEW_COMB;
	}
	/**
	 * Reads the camera back through the CellTag set in getView, so it only works on cells produced
	 * by this adapter.
	 */
	public String getCctvIdFromView(LinearLayout cell)
	{
		CellTag cellTag = (CellTag) cell.getTag();

		CameraInfo ci = cellTag.iv.getCameraInfo();
		return ci.webid;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// a view to return (cell)
		LinearLayout cell = (LinearLayout) convertView;
		CellTag cellTag;

		// cell is null, need to make a new one and "put" it in cell
		if (cell == null)
		{
			cellTag = new CellTag();

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			cell = (LinearLayout) inflater.inflate(R.layout.tl4_cameras_grid_cell, parent, false);
			
			TrafficImageView iv = (TrafficImageView) cell.findViewById(R.id.IMAGE_VIEW);
			cellTag.cell = cell;
			cellTag.iv = iv;
			
			// Registered only when a cell is first inflated; recycled cells are already in the
			// list.
			images.add(iv);

			ProgressBar pb = (ProgressBar) cell.findViewById(R.id.IMAGE_VIEW_PROGRESS);
			cellTag.pb = pb;

			TextView title = (TextView) cell.findViewById(R.id.IMAGE_TITLE);
			cellTag.title = title;

			TextView orientation = (TextView) cell.findViewById(R.id.IMAGE_ORIENTATION);
			cellTag.orientation = orientation;

			TextView provider = (TextView) cell.findViewById(R.id.IMAGE_PROVIDER);
			cellTag.provider = provider;

			cell.setTag(cellTag);
			cell.setOnTouchListener(this);
		}
		else
		{
			cellTag = (CellTag) cell.getTag();
		}

		cellTag.pb.setVisibility(View.INVISIBLE);

		if (position < filterCameras.size())
		{
			CameraInfo ci = filterCameras.get(position);
			
			// Favourites-edit always fills the text views; in the grid map they appear only when
			// the grid-text setting is on.
			if(settings.getGridShowText() || contextType == CONTEXT_FAV_EDIT)
			{	
				cellTag.title.setVisibility(View.VISIBLE);
				cellTag.title.setText(ci.name);
	
				cellTag.orientation.setVisibility((ci.orientation.length() > 0) ? View.VISIBLE : View.GONE);
				cellTag.orientation.setText(ci.getOrientationString());
	
				cellTag.provider.setVisibility(View.VISIBLE);
				// refreshRate is read as whole milliseconds shown in seconds, e.g. "60000" gives
				// 60; integer division drops any remainder, so 1500 shows 1.
				Integer refresh = (Integer.parseInt(ci.refreshRate) / 1000);
				if (ci.provider.length() > 0)
					cellTag.provider.setText(String.format(context.getResources().getString(R.string.info_window_provider_refresh), ci.provider, refresh));
				else
					cellTag.provider.setText(String.format(context.getResources().getString(R.string.info_window_refresh), refresh));
			}
			else
			{
				cellTag.title.setVisibility(View.GONE);
				cellTag.orientation.setVisibility(View.GONE);
				cellTag.provider.setVisibility(View.GONE);
			}

			// The image view gets this cell's progress bar before its camera, so loading triggered
			// by setCameraInfo can report into it.
			cellTag.pb.setVisibility(View.INVISIBLE);
			if(contextType == CONTEXT_FAV_EDIT)
				cellTag.iv.setRefresh(false);

			cellTag.iv.setProgressBar(cellTag.pb);
			cellTag.iv.setCameraInfo(ci);

			//set focus
			cell.setFocusable(true);
			// The background is set on every bind because a recycled cell may still show the
			// previous position's selection.
			boolean cellSelected = selectedArray.containsKey(position);
			cell.setBackgroundResource(cellSelected ? R.drawable.cellselected : R.drawable.cellnormal);			
			
			// Runs after the text branch and overrides it: when details are hidden only a
			// normal-weight title remains, otherwise the title is bold.
			if(hideDetails())
			{
				cellTag.orientation.setVisibility(View.GONE);
				cellTag.provider.setVisibility(View.GONE);
				cellTag.title.setTypeface(Typeface.create(cellTag.title.getTypeface(), Typeface.NORMAL));
			}
			else
				cellTag.title.setTypeface(Typeface.create(cellTag.title.getTypeface(), Typeface.BOLD));
			
		}
		else
		{
			// no camera at this position: clear the cell
			cellTag.title.setText("");
			cellTag.orientation.setText("");
			cellTag.provider.setText("");
			// Clearing the camera matters because the gesture handlers read getCameraInfo from the
			// touched cell.
			cellTag.iv.setCameraInfo(null);
			cellTag.iv.setImageBitmap(null);
			cell.setFocusable(false);
		}

		return cell;
	}

	/**
	 * Forwards the lifecycle to every image view created so far; pause does the same in reverse.
	 */
	public void resume()
	{
		for (TrafficImageView tl : images)
		{
			tl.resume();
		}
	}

	public void pause()
	{
		for (TrafficImageView tl : images)
		{
			tl.pause();
		}
	}

	public String getQuery()
	{
		return query;
	}

	/**
	 * Case-insensitive and returns the first match, or -1 when the id is not in the filtered list.
	 */
	public int getPositionFromCctvid(String cctvid)
	{
		for (int i = 0; i < filterCameras.size(); i++)
		{
			CameraInfo ci = filterCameras.get(i);
			if (ci.webid.equalsIgnoreCase(cctvid))
				return i;
		}

		return -1;
	}

	public String getCctvidFromPosition(int pos)
	{
		return (pos >= 0 && pos < filterCameras.size()) ? filterCameras.get(pos).webid : "";
	}

	public ArrayList<String> getWebids()
	{
		ArrayList<String> webids = new ArrayList<String>();
		for (CameraInfo ci : filterCameras)
		{
			webids.add(ci.webid);
		}
		return webids;
	}

	/**
	 * Returns the selected cameras in list order, not in the order they were selected.
	 */
	public ArrayList<CameraInfo> getSelectedCameras()
	{
		ArrayList<CameraInfo> cis = new ArrayList<CameraInfo>();
		for (int i = 0; i < filterCameras.size(); i++)
		{
			if (selectedArray.containsKey(i))
			{
				cis.add(filterCameras.get(i));
			}
		}
		return cis;
	}

	/**
	 * Deselecting never vibrates, and the grid-map activity is told after each change so its
	 * action mode can follow the selection count; the context must be a TL4GridMapActivity.
	 */
	private void toogleItemSelection(int position, CellTag cellTag, boolean bVibrate)
	{
		if (selectedArray.containsKey(position))
		{
			cellTag.cell.setBackgroundResource(R.drawable.cellnormal);
			selectedArray.remove(position);
		}
		else
		{
			cellTag.cell.setBackgroundResource(R.drawable.cellselected);
			selectedArray.put(position, true);
			if(bVibrate)
				Util.vibrateNotify();
		}

		((TL4GridMapActivity) context).manageActionMode();
	}

	//Drag & Drop functions
	public void onLongClick()
	{
		// Relies on onTouch having stored tapCell for this gesture, and maps the cell back to its
		// current position through its webid.
		CellTag cellTag = (CellTag) tapCell.getTag();
		String cctvid = cellTag.iv.getCameraInfo().webid;
		int position = getPositionFromCctvid(cctvid);
		
		switch(contextType)
		{
		case CONTEXT_GRID_MAP:
			toogleItemSelection(position, cellTag, true);
			break;
		
		case CONTEXT_FAV_EDIT:
			TL3FavEditActivity ctx = (TL3FavEditActivity) context;
	
			// TYPE_FAV is an existing favourite list, so the drag payload is flagged as a favourite
			// and the list selection on the other side is kept.
			ctx.setGroupRename(true, "", "");
			if(type != CameraManager.TYPE_FAV)
				ctx.resetFavListSelection();
			
			// Selects only the dragged camera so the drop side and later calls such as
			// exchangeCameras work on a single position.
			forceSelection(position);
			
			View.DragShadowBuilder myShadow = new View.DragShadowBuilder(cellTag.cell);
	
			String name = cellTag.iv.getCameraInfo().name;
			String originalname = cellTag.iv.getCameraInfo().originalname;

			// The DragItemInfo travels as the drag's local state, so only listeners in this
			// process can read it; bFav tells them the camera came from an existing favourite
			// list.
			cellTag.cell.startDrag(null, myShadow, new DragItemInfo(cctvid, name, originalname, type == CameraManager.TYPE_FAV), 0);
			break;
		}
	}
	
	public void resetSelection()
	{
		selectedArray.clear();
		notifyDataSetChanged();
	}

	public int getSelectedCount()
	{
		return selectedArray.size();
	}

	/**
	 * Replaces any selection with this one position and rebinds all cells so their backgrounds
	 * update.
	 */
	public void forceSelection(int position)
	{
		selectedArray.clear();
		selectedArray.put(position, true);
		notifyDataSetChanged();
	}
	
	/**
	 * Drag payload built in onLongClick: the camera id, its shown and original names, and whether
	 * it came from a favourite list.
	 */
	public class DragItemInfo
	{
		public String webid;
		public String name;
		public String originalname;
		public boolean bFav;
		public DragItemInfo(String webid, String name, String originalname, boolean bFav)
		{
			this.webid = webid;
			this.name = name;
			this.originalname = originalname;
			this.bFav = bFav;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Returns whatever the detector reports, so the cell only consumes events that a gesture
		// callback handled.
		tapCell = ((LinearLayout) v);
		return mGestureDetector.onTouchEvent(event);
	}

	/**
	 * Moves rather than swaps: with [A,B,C,D], pos1 1 and pos2 3, D is removed and inserted at 1,
	 * giving [A,D,B,C], and position 1 becomes selected; either value being -1 leaves the list
	 * unchanged.
	 */
	public void exchangeCameras(int pos1, int pos2)
	{
		if(-1 != pos1 && -1 != pos2)
		{
			CameraInfo c = filterCameras.remove(pos2);
			filterCameras.add(pos1, c);
			forceSelection(pos1);
		}
	}
	
	public void saveFavorite()
	{
		//save current listing to current fav
		FavoriteList oldFavList = favList.copy();
		// The copy is taken before clearing so each camera keeps its custom name when re-added in
		// the current grid order.
		favList.clear();
		for(CameraInfo ci : filterCameras)
		{
			favList.addFavorite(ci.webid, oldFavList.getFavoriteName(ci.webid));
		}
	}
	
	/**
	 * The selection is cleared because every position after the removed one shifts down by one.
	 */
	public void removeFavorite(String cctvid)
	{
		int pos = getPositionFromCctvid(cctvid);
		if(-1 != pos)
		{
			filterCameras.remove(pos);
			resetSelection();
		}
	}
	
	/**
	 * pos -1 appends the camera; otherwise it is inserted before the camera now at pos. A
	 * non-empty name becomes the shown name, and the catalogue name is kept in originalname.
	 */
	public void insertFavorite(String cctvid, String name, int pos)
	{
		CameraInfo ci = Util.getCameraManager().getCamera(cctvid);
		if(name.length() > 0)
		{
			ci.originalname = ci.name;
			ci.name = name;
		}
		if(-1 == pos)
		{
			filterCameras.add(ci);
			forceSelection(0);
		}
		else
		{
			filterCameras.add(pos, ci);
			forceSelection(pos);
		}
	}
	
	/**
	 * Acts on the first selected camera only and does nothing without a selection; an empty name
	 * removes the custom name and shows originalname again.
	 */
	public void setFavCameraName(String name)
	{
		ArrayList<CameraInfo> cil = getSelectedCameras();
		if(cil.size() > 0)
		{
			CameraInfo currentCamera = cil.get(0);
			
			favList.setFavoriteName(currentCamera.webid, name);
			
			if(name.length() == 0)
			{
				currentCamera.name = currentCamera.originalname;
			}
			else
				currentCamera.name = name;
				
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Asks each image view to reload, using the LOAD_REFRESH mode.
	 */
	public void refresh()
	{
	    for (TrafficImageView view : images)
	    	view.loadImage(TrafficImageView.LOAD_REFRESH, true);
	}
	
	/**
	 * Double tap reloads the touched cell's image; a confirmed single tap selects or navigates
	 * depending on contextType.
	 */
	private class MyDoubleTapListener implements GestureDetector.OnDoubleTapListener
	{
		@Override
		public boolean onDoubleTap(MotionEvent e)
		{
			CellTag cellTag = (CellTag) tapCell.getTag();
			cellTag.iv.forceReload();
			
			return true;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e)
		{
			return false;
		}
		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e)
		{						
			// Fires only once the detector knows no second tap followed, so a double tap never
			// also counts as a single tap.
			CellTag cellTag = (CellTag) tapCell.getTag();
			
			String cctvid = cellTag.iv.getCameraInfo().webid;
			int position = getPositionFromCctvid(cctvid);

			switch(contextType)
			{
			case CONTEXT_GRID_MAP:		
				//if in selected mode...
				if(selectedArray.size() > 0) 
				{
					toogleItemSelection(position, cellTag, false);
				}
				else
				{
					TL4GridMapActivity ctx = (TL4GridMapActivity) context;
					
					ctx.manageActionMode();
					
					int viewType = ctx.getViewType(); 
					switch (viewType)
					{
					// The list-only view zooms out using a copy of the camera info; the map-only
					// view ignores the tap.
					case Settings.GM_VIEW_GRID:
						Util.multiCctivid = cctvid;
						ctx.zoomOut(new CameraInfo(cellTag.iv.getCameraInfo()));
						ctx.loadCurrentCamera(cctvid);
						break;
	
					case Settings.GM_VIEW_MAP:
						break;
						
					default:
						Util.multiCctivid = cctvid;
						ctx.loadCurrentCamera(cctvid);
						ctx.setListSelectionSmooth(cctvid);
						break;
					}
				}
				break;
	
			case CONTEXT_FAV_EDIT:
				// Only favourite lists (TYPE_FAV) react to single taps while editing.
				if(type == CameraManager.TYPE_FAV)
				{
					TL3FavEditActivity ctx = (TL3FavEditActivity) context;
	
					//toggle
					if(selectedArray.containsKey(position)) 
					{
						// Tapping the selected camera clears the selection and puts the rename
						// control back into group mode with empty names.
						resetSelection();
						ctx.setGroupRename(true, "", "");
					}
					else
					{
						forceSelection(position);
						CameraInfo ci = filterCameras.get(position);
						// Passes the favourite's custom name and the catalogue name so the edit
						// screen can show both.
						String name = favList.getFavoriteName(cctvid);
						ctx.setGroupRename(false, name, ci.originalname);
					}
				}
				break;
			}							
			return true;
		}
	}
	
	/**
	 * Holds a cell's child views so binds and gestures avoid repeated findViewById lookups.
	 */
	private class CellTag
	{
		LinearLayout cell;
		TextView title;
		TextView orientation;
		TextView provider;
		ProgressBar pb;
		TrafficImageView iv;
	}

}
