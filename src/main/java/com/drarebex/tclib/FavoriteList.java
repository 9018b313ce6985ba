package com.drarebex.tclib;

import java.util.ArrayList;

/**
 * An ordered list of favorite cameras, keyed by web id compared without regard to case; callers
 * should add through addFavorite so no id appears twice.
 */
public class FavoriteList extends ArrayList<FavInfo>{
	private static final long serialVersionUID = 1L;
	private static final String TAG = "favoritelist";
	public String name;
	public String id;
	public boolean isPredefined = false;
	public boolean isHidden = false;
	
	public FavoriteList(String name, String id, boolean isPredefined) {
		super();
		this.name = name;
		this.id = id;
		this.isPredefined = isPredefined;
	}

	public void setHidden(boolean hidden) {
		isHidden = hidden;
	}
	
	public boolean getHidden() {
		return isHidden;
	}
	
	public boolean getPredefined() {
		return isPredefined;
	}
	
	/**
	 * A null cctvid never matches; a FavInfo with a null web id throws.
	 */
	public boolean containsCamera(String cctvid) {
		for (FavInfo c : this)
			if (c.getWebid().equalsIgnoreCase(cctvid))
				return true;
		return false;
	}
	
	/**
	 * Adds the camera, or renames it if it is already in the list.
	 */
	public void addFavorite(String cctvid, String name) {
		boolean found = false;
		for (FavInfo c : this)
			if (c.getWebid().equalsIgnoreCase(cctvid)) {
				found = true;
				c.setName(name);
				break;
			}
		// A new camera goes to the end of the list; an existing one keeps its position.
		if (!found)
			add(new FavInfo(cctvid, name));
	}
	
	public void removeFavorite(String cctvid) {
		// Only the first match is removed, which is enough while ids stay unique.
		for (int i = 0; i < size(); i++) {
			FavInfo fi = get(i);
			if (fi.getWebid().equalsIgnoreCase(cctvid)) {
				remove(i);
				break;
			}
		}
	}
	
	/**
	 * @return the position of the camera, or -1 if it is not in the list
	 */
	private int getIndex(String cctvid) {
		for (int i = 0; i < size(); i++) {
			FavInfo fi = get(i);
			if (fi.getWebid().equalsIgnoreCase(cctvid)) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * @return the new position of the camera, or -1 if it was not moved
	 */
	public int moveUp(String cctvid) {
		// Moving the first entry, a missing id or a one-element list returns -1 and leaves the
		// list unchanged.
		if (size() > 1) {
			int index = getIndex(cctvid);
			if (index > 0) {
				FavInfo fi = get(index);
				// set returns the element it replaced, so these two calls swap the neighbours
				// without a temporary.
				FavInfo fiprev = set(index - 1, fi);
				set(index, fiprev);
				return index - 1;
			}
		}
		return -1;
	}
	
	/**
	 * @return the new position of the camera, or -1 if it was not moved
	 */
	public int moveDown(String cctvid) {
		if (size() > 1) {
			int index = getIndex(cctvid);
			// The last entry cannot move down; -1 from getIndex also fails the first check.
			if (index >= 0 && index < size() - 1) {
				FavInfo fi = get(index);
				FavInfo finext = set(index + 1, fi);
				set(index, finext);
				return index + 1;
			}
		}
		return -1;
	}
	
	public String getFavoriteName(String cctvid) {
		for (FavInfo fi : this) {
			if (fi.getWebid().equalsIgnoreCase(cctvid))
				return fi.getName();
		}
		// An empty string, not null, means not found, so callers can test length.
		return "";
	}
	
	public void setFavoriteName(String cctvid, String name) {
		// Unlike addFavorite, this renames every matching entry and adds nothing when none match.
		for (FavInfo fi : this) {
			if (fi.getWebid().equalsIgnoreCase(cctvid)) {
				fi.setName(name);
			}
		}
	}
	
	/**
	 * The entries are new FavInfo objects, so renaming in the copy leaves this list unchanged;
	 * isHidden is not carried over and starts false.
	 */
	public FavoriteList copy() {
		FavoriteList newList = new FavoriteList(name, id, isPredefined);
		for (FavInfo fi : this)
			newList.add(new FavInfo(fi.getWebid(), fi.getName()));
		return newList;
	}
}
