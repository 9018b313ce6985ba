/*
 * Builds the list of favorite groups shown by TL3FavListActivity, keeping only names that match
 * the search, and records a letter section at each change of first letter for the fast scroller.
 * The constructor does all the filtering and installs the adapter on the list view. Rows carry a
 * checkbox whose state is kept in the list view's checked set, and every toggle reports the
 * checked count to the activity's action mode.
 */
package com.drarebex.tclib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class TL3FavListAdapter extends BaseAdapter implements SectionIndexer {
  private static final String TAG = "TL3FavListAdapter";
  
  /**
   * Owning activity, used to inflate rows and to report checkbox changes.
   */
  private TL3FavListActivity context;
  private ListView lv;
  private String query;
  /**
   * Favorites that passed the filter, in the order CameraManager returned them.
   */
  private ArrayList<Object> filterFavs;
  
  /**
   * Section letter mapped to the position of the first row in that letter's run.
   */
  private HashMap<String, Integer> alphaIndexer;
  private String[] sections;
  
  /**
   * Shared by a row view and its checkbox, so a click can find the row it belongs to.
   */
  public class RowTag {
    public FavoriteInfo fi;
    public TextView tv;
    public TextView cv;
    public CheckBox cb;
    /**
     * Rewritten on every bind because row views are recycled.
     */
    public int position;
    public String code;
  }
  
  public TL3FavListAdapter(ListView lv, TL3FavListActivity context, String query) {
    this.context = context;
    this.query = query;
    this.lv = lv;
    // initialize the list of favorites
    CameraManager cm = Util.getCameraManager();
    
    filterFavs = new ArrayList<Object>();
    String search = query.toLowerCase();
    // Counts only the rows that are kept, so the positions it records index filterFavs.
    int i = 0;
    String prev = "";
    
    alphaIndexer = new HashMap<String, Integer>();
    ArrayList<String> sectionList = new ArrayList<String>();
    
    if (search.length() == 0) {
      ArrayList<Object> favs = cm.getFavorites(Util.getSettings().getFavorites());
      for (Object o : favs) {
        FavoriteInfo fi = (FavoriteInfo)o;
        filterFavs.add(o);
        // A new section starts whenever the first letter differs from that of the previous kept
        // row. For example "alpha", "Beta", "bravo" give section A at 0 and B at 1.
        String ch = fi.name.substring(0, 1).toUpperCase();
        if (!ch.equals(prev)) {
          // section changed
          alphaIndexer.put(ch, i);
          sectionList.add(ch);
        }
        prev = ch;
        i++;
      }
    } else {
      // String.matches needs the whole lowercased name to match the regular expression, not just a
      // part of it.
      String regexp = Util.getSearchRegexp(search);
      ArrayList<Object> favs = cm.getFavorites(Util.getSettings().getFavorites());
      for (Object o : favs) {
        FavoriteInfo fi = (FavoriteInfo)o;
        if (fi.name.toLowerCase().matches(regexp)) {
          filterFavs.add(o);
          String ch = fi.name.substring(0, 1).toUpperCase();
          if (!ch.equals(prev)) {
            // section changed
            alphaIndexer.put(ch, i);
            sectionList.add(ch);
          }
          prev = ch;
          i++;
        }
      }
    }
    sections = new String[sectionList.size()];
    sectionList.toArray(sections);
    
    // Old checked positions are cleared before the new rows appear.
    lv.clearChoices();
    lv.setAdapter(this);
  }

  public String getQuery() {
    return query;
  }
  
  public int getCount() {
    return filterFavs.size();
  }

  public Object getItem(int position) {
    return filterFavs.get(position);
  }

  public long getItemId(int position) {
    return position;
  }
  
  //---- SectionIndexer interface ----------------------------------------
  public int getPositionForSection(int section) {
    // section letter from fast scroller to favorite list position where "section" (letter camera name) begins
    int position = alphaIndexer.get(sections[section]);
    return position;
  }

  public int getSectionForPosition(int position) {
    // favorite list position (camera name) to section letter
    return 1;
  }
  
  public Object[] getSections() {
    // List of all the letters displayed in fast scroller
    return sections;
  }
  
  //---- my custom row adapter -------------------------------------------
  private View createNewView(int position, ViewGroup parent) {
    // The click listener reads the tag at click time, so it stays right when the row view is
    // reused for another position.
    RowTag rt = new RowTag();
      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View v = inflater.inflate(R.layout.tl3_fav_list_fav, parent, false);
      rt.tv = (TextView) v.findViewById(R.id.TL3_FAV_NAME);
    rt.cv = (TextView) v.findViewById(R.id.TL3_FAV_COUNT);
    rt.cb = (CheckBox) v.findViewById(R.id.TL3_CHECK);
    
    rt.cb.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        CheckBox cb = (CheckBox) v;
        RowTag rt = (RowTag) cb.getTag();
        // The checked set is updated first so the count passed to the activity includes this
        // click.
        lv.setItemChecked(rt.position, cb.isChecked());
        context.manageActionMode(lv.getCheckedItemCount());
      }
    });
    
    v.setTag(rt);
    return v;
  }
  
  /**
   * Reused row views keep their RowTag and are rebound from filterFavs.
   */
  public View getView(int position, View convertView, ViewGroup parent) {
    RowTag rt;
    if (convertView == null) {
      convertView = createNewView(position, parent);
      rt = (RowTag)convertView.getTag();
    } else {
      rt = (RowTag)convertView.getTag();
    }    
    
    Object ci = filterFavs.get(position);
    FavoriteInfo info = (FavoriteInfo)ci;
    
    rt.fi = info;
    rt.tv.setText(info.name);
    rt.cv.setText(info.count + "");
    rt.code = info.id;
    rt.position = position;
    // The checkbox takes its state from the list view, so a recycled row never keeps another row's
    // check.
    boolean checked = lv.isItemChecked(position);
    rt.cb.setChecked(checked);
    rt.cb.setTag(rt);
    
    return convertView;
  }
}
