/*
 * Tests the group workflow: adding cameras to a new group through Util's multi-add dialogs, the
 * group list's open, new, edit and delete actions, and the edit screen's drag, search and rename,
 * which are saved when the screen pauses. Each test answers the dialogs in turn with answerDialog.
 * Where it matters, the test reloads the settings to check what a fresh read finds. Groups are
 * FavoriteList objects of FavInfo entries, looked up by the id that addFavorite returns.
 */
package com.drarebex.tclib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.DragEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;

public class GroupsTest extends AppTest {

	/**
	 * Lists a group's entries in order and adds "=name" only where a camera has a custom name,
	 * e.g. [200004, 200001=Home street, 200002].
	 */
	private static String webids(FavoriteList fl) {
		ArrayList<String> ids = new ArrayList<String>();
		for (FavInfo fi : fl)
			ids.add(fi.getWebid() + (fi.getName().isEmpty() ? "" : "=" + fi.getName()));
		return ids.toString();
	}

	@Test
	public void addToGroupsMakesANewGroupAndAddsTheCamerasOnce() throws Exception {
		startServer();
		startHome();
		TL4GridMapActivity grid = GridMapTest.openGrid(GridMapTest.gridIntent(CameraManager.TYPE_CITY, "city", "WAS"));
		// These are the first three WAS cameras, 200001 to 200003, as the last check confirms.
		ArrayList<CameraInfo> three = new ArrayList<CameraInfo>(AsyncCameraLoader.getListCameras().subList(0, 3));

		Util.addToFavoriteMulti(grid, three);
		// With no group yet, the neutral button leads to a name prompt, which the next call
		// answers with "Commute".
		answerDialog(null, AlertDialog.BUTTON_NEUTRAL);
		answerDialog("Commute", AlertDialog.BUTTON_POSITIVE);
		// The picker opens again with the new group listed.
		ListView picker = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals(1, picker.getAdapter().getCount());
		picker.setItemChecked(0, true);
		// Adds the three cameras to the ticked group.
		answerDialog(null, AlertDialog.BUTTON_POSITIVE);
		// The same three cameras are added to the same group a second time.
		Util.addToFavoriteMulti(grid, three);
		((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setItemChecked(0, true);
		answerDialog(null, AlertDialog.BUTTON_POSITIVE);

		// Reloading reads the groups back, so the checks see what was saved.
		Util.getSettings().reload(RuntimeEnvironment.getApplication());
		FavoriteList commute = Util.getSettings().getFavorites().get(0);
		assertEquals("Commute", commute.name);
		// Each camera appears once, despite the second add.
		assertEquals("[200001, 200002, 200003]", webids(commute));
	}

	@Test
	public void groupsListOpensMakesAndDeletesGroups() throws Exception {
		startServer();
		startHome();
		Settings settings = Util.getSettings();
		String work = settings.addFavorite("Work");
		settings.getFavorite(work).addFavorite("300001", "");
		settings.addFavorite("Alpha");
		TL3FavListActivity groups = Robolectric.buildActivity(TL3FavListActivity.class).setup().get();
		ListView lv = (ListView) groups.findViewById(R.id.TL3_FAV_LIST_VIEW);
		assertEquals(2, lv.getAdapter().getCount());
		// The list is sorted by name: Alpha comes first although it was added after Work, whose
		// count is its one camera.
		assertEquals("Alpha", ((FavoriteInfo) lv.getAdapter().getItem(0)).name);
		assertEquals(1, ((FavoriteInfo) lv.getAdapter().getItem(1)).count);

		View row = lv.getAdapter().getView(1, null, lv);
		// Opening Work starts a grid of type 2 with the group's id and name, and records Work as
		// the newest last-seen entry.
		lv.performItemClick(row, 1, 1);
		Intent open = shadowOf(groups).getNextStartedActivity();
		assertEquals(2, open.getIntExtra("type", 0));
		assertEquals(work, open.getStringExtra("id"));
		assertEquals("Work", open.getStringExtra("name"));
		assertEquals(work, settings.getTopLastSeen().id);

		Menu menu = new PopupMenu(groups, lv).getMenu();
		groups.onCreateOptionsMenu(menu);
		groups.onOptionsItemSelected(menu.findItem(R.id.fav_list_menu_new));
		// An empty name makes no group.
		answerDialog("", AlertDialog.BUTTON_POSITIVE);
		assertEquals(2, settings.getFavorites().size());
		groups.onOptionsItemSelected(menu.findItem(R.id.fav_list_menu_new));
		answerDialog("Weekend", AlertDialog.BUTTON_POSITIVE);
		// A named group is created and opened straight in the editor.
		Intent edit = shadowOf(groups).getNextStartedActivity();
		assertEquals(TL3FavEditActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("Weekend", edit.getStringExtra("name"));

		// Ticking a group starts the action mode, whose edit opens it and delete removes it; one
		// ticked and unticked before is left alone.
		CheckBox alpha = (CheckBox) lv.getAdapter().getView(0, null, lv).findViewById(R.id.TL3_CHECK);
		alpha.performClick();
		alpha.performClick();
		((CheckBox) lv.getAdapter().getView(1, null, lv).findViewById(R.id.TL3_CHECK)).performClick();
		// Only Work is ticked, so edit opens it.
		clickActionItem(groups, R.id.fav_list_action_menu_edit);
		assertEquals("Work", shadowOf(groups).getNextStartedActivity().getStringExtra("name"));
		clickActionItem(groups, R.id.fav_list_action_menu_delete);
		ArrayList<String> names = new ArrayList<String>();
		for (FavoriteList f : settings.getFavorites())
			names.add(f.name);
		assertEquals("[Alpha, Weekend]", names.toString());
		// The list shows the deletion at once.
		assertEquals(2, lv.getAdapter().getCount());
	}

	/**
	 * Sends one drag gesture to the grid: a start, a location at x 10 and the given y, and an end.
	 * fromGroup tells whether the camera comes from the group, which moves it, or from the city
	 * picker, which adds it. name is passed for both name arguments.
	 */
	private static void drag(GridView target, String webid, String name, boolean fromGroup, float y) {
		TL4GridArrayAdapter.DragItemInfo dif = ((TL4GridArrayAdapter) target.getAdapter()).new DragItemInfo(webid, name, name, fromGroup);
		for (int action : new int[] { DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DRAG_ENDED })
			target.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setX(10).setY(y).setLocalState(dif).build());
	}

	@Test
	public void editingDragsRenamesSearchesAndSavesOnPause() throws Exception {
		startServer();
		startHome();
		Settings settings = Util.getSettings();
		String id = settings.addFavorite("Commute");
		FavoriteList fl = settings.getFavorite(id);
		fl.addFavorite("200001", "");
		fl.addFavorite("200002", "");
		// The group is shown once before editing, so the last check can show that reopening it
		// follows the edit.
		GridMapTest.openGrid(GridMapTest.gridIntent(CameraManager.TYPE_FAV, "id", id));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TL3FavEditActivity.class).putExtra("id", id).putExtra("name", "Commute");
		ActivityController<TL3FavEditActivity> controller = Robolectric.buildActivity(TL3FavEditActivity.class, intent).setup();
		TL3FavEditActivity edit = controller.get();
		Menu menu = new PopupMenu(edit, edit.findViewById(R.id.FAV_EDIT_GRID)).getMenu();
		edit.onCreateOptionsMenu(menu);

		GridView group = (GridView) edit.findViewById(R.id.FAV_EDIT_GRID);
		// Laying the grid out at 400 by 800 gives its cells real positions for the drag's y values
		// to land on.
		group.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		group.layout(0, 0, 400, 800);
		// The picker starts on the first city of the list, Washington; search narrows its cameras.
		GridView city = (GridView) edit.findViewById(R.id.CITY_EDIT_GRID);
		((SearchView) menu.findItem(R.id.fav_edit_list_search).getActionView()).setQuery("maine", false);
		// "maine" leaves two of Washington's cameras.
		assertEquals(2, city.getAdapter().getCount());
		assertEquals("Washington DC", ((TextView) edit.findViewById(R.id.CITY_LABEL)).getText().toString());

		// A camera dragged from the city below the group's cells is added at the end; one dragged
		// to the first cell's place moves there.
		drag(group, "200004", "I-395 at Maine Ave SW South", false, 790);
		drag(group, "200004", "I-395 at Maine Ave SW South", true, 150);
		// 200004 was added at the end, then moved to the first cell.
		assertEquals("[200004, 200001, 200002]", webids(fl));

		// Renaming the group, then a selected camera.
		MenuItem rename = menu.findItem(R.id.fav_edit_edit);
		edit.onOptionsItemSelected(rename);
		// An empty name leaves the group's name unchanged.
		answerDialog("", AlertDialog.BUTTON_POSITIVE);
		assertEquals("Commute", fl.name);
		edit.onOptionsItemSelected(rename);
		answerDialog("To work", AlertDialog.BUTTON_POSITIVE);
		((TL4GridArrayAdapter) group.getAdapter()).forceSelection(1);
		// Cell 1 is now 200001, and this call points the rename at that selected camera, as the
		// saved "200001=Home street" shows.
		edit.setGroupRename(false, "", "Constitution Ave at 14th St NW");
		edit.onOptionsItemSelected(rename);
		answerDialog("Home street", AlertDialog.BUTTON_POSITIVE);

		// Pausing the editor saves the group, and the reload then reads the saved version.
		controller.pause();
		settings.reload(RuntimeEnvironment.getApplication());
		assertEquals("To work", settings.getFavorite(id).name);
		assertEquals("[200004, 200001=Home street, 200002]", webids(settings.getFavorite(id)));
		// The group, opened before the edit, opens again as it is now.
		GridMapTest.openGrid(GridMapTest.gridIntent(CameraManager.TYPE_FAV, "id", id));
		assertEquals("[200004, 200001, 200002]", ids(AsyncCameraLoader.getListCameras()));
		// The reopened group carries the camera's custom name.
		assertEquals("Home street", AsyncCameraLoader.getListCameras().get(1).name);
	}
}
