/*
 * Tests the camera widget: WidgetConfigActivity binds a favorite group to a widget id,
 * TrafficCamerasAppWidgetProvider handles the step, refresh and timed update actions sent to it as
 * intents, and Settings keeps each widget's group and position. A shadowed AppWidgetHost records
 * the ids handed back, so a setup that gives up can be seen releasing its widget. The first test
 * takes a widget through failed setup, setup, navigation, timed rotation, a settings reload and
 * deletion; the second checks position stepping and wrapping in Settings, and the provider's
 * camera lookup, directly.
 */
package com.drarebex.tclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetHost;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** In the start command's graphics mode, where the widget's image is decoded from its cache file natively. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WidgetTest.ShadowHost.class)
public class WidgetTest extends AppTest {

	/** Records the widget ids given back to the host. */
	@Implements(AppWidgetHost.class)
	public static class ShadowHost extends ShadowAppWidgetHost {
		/**
		 * Static so it collects across shadow instances; tests clear it before the step they
		 * check.
		 */
		static final ArrayList<Integer> deleted = new ArrayList<Integer>();

		@Implementation
		protected void deleteAppWidgetId(int id) {
			// Takes the place of the real release, so ids are only recorded.
			deleted.add(id);
		}
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private static void send(String action, int widgetId) {
		// The action is the action name with the widget id appended, and the id also goes in the
		// extra; idling runs the queued main-thread work before the caller checks.
		new TrafficCamerasAppWidgetProvider().onReceive(app(), new Intent(action + widgetId).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
		shadowOf(app().getMainLooper()).idle();
	}

	private static ActivityController<WidgetConfigActivity> configure(int widgetId) {
		Intent intent = new Intent(app(), WidgetConfigActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		// Stops at resume, so the test can pause and resume it itself.
		return Robolectric.buildActivity(WidgetConfigActivity.class, intent).create().start().resume();
	}

	@Test
	public void aWidgetShowsItsGroupsCamerasAndStepsThroughThem() throws Exception {
		startServer();
		startHome();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
		// createWidget gives a new widget id bound to the provider and its layout.
		final int id = widgets.createWidget(TrafficCamerasAppWidgetProvider.class, R.layout.traffic_cameras_appwidget);

		// With no group the configuration says so and gives up.
		ActivityController<WidgetConfigActivity> config = configure(id);
		// With no groups, the dialog's view is a plain TextView holding the no-groups message.
		assertEquals(app().getString(R.string.widget_config_no_groups), ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
		ShadowHost.deleted.clear();
		answerDialog(null, AlertDialog.BUTTON_POSITIVE);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(config.get()).getResultCode());
		config.pause();
		// Pausing after the refusal hands the widget id back to the host exactly once.
		assertEquals("[" + id + "]", ShadowHost.deleted.toString());
		ShadowHost.deleted.clear();

		Settings settings = Util.getSettings();
		FavoriteList commute = settings.getFavorite(settings.addFavorite("Commute"));
		for (String webid : new String[] { "200001", "300001", "400002" })
			commute.addFavorite(webid, "");
		settings.saveFavorites();
		config = configure(id);
		// Covered while the user chooses, it keeps the widget's id.
		config.pause().resume();
		ListView groups = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(R.id.widget_add_list);
		groups.performItemClick(null, 0, 0);
		// Picking the first group sets RESULT_OK, and the pause after it releases no id.
		assertEquals(Activity.RESULT_OK, shadowOf(config.get()).getResultCode());
		config.pause();
		assertEquals("[]", ShadowHost.deleted.toString());

		// The wait ends once the widget's ImageView holds a BitmapDrawable with a bitmap decoded
		// from the cache file.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((ImageView) widgets.getViewFor(id).findViewById(R.id.IMAGE_VIEW)).getDrawable() instanceof BitmapDrawable
						&& ((BitmapDrawable) ((ImageView) widgets.getViewFor(id).findViewById(R.id.IMAGE_VIEW)).getDrawable()).getBitmap() != null;
			}
		});
		// The first camera's title carries the group name and ends in its place, 1 of 3, and the
		// left arrow is hidden on the first camera.
		assertEquals("Commute: Constitution Ave at 14th St NW (1 of 3)", title(widgets, id));
		assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.NAV_LEFT).getVisibility());

		send(TrafficCamerasAppWidgetProvider.WIDGET_ACTION_RIGHT, id);
		send(TrafficCamerasAppWidgetProvider.WIDGET_ACTION_RIGHT, id);
		// Two steps right reach the last camera, where the right arrow hides; titles are matched
		// by their endings once the update lands.
		assertEquals(View.GONE, waitForTitle(widgets, id, "Wisconsin Ave at Old Georgetown Rd (3 of 3)").findViewById(R.id.NAV_RIGHT).getVisibility());
		send(TrafficCamerasAppWidgetProvider.WIDGET_ACTION_LEFT, id);
		waitForTitle(widgets, id, "Commute: I-66 at Glebe Rd (2 of 3)");

		// The timed update waits for the widget refresh setting, then rotates when asked to.
		settings.setWidgetRefresh(10);
		settings.setWidgetRotate(true);
		send(TrafficCamerasAppWidgetProvider.WIDGET_ACTION_AUTO_UPDATE, id);
		// After the settings change the first timed update leaves the position at 1 and the second
		// moves it to 2.
		assertEquals(1, settings.getWidgetPos(id));
		send(TrafficCamerasAppWidgetProvider.WIDGET_ACTION_AUTO_UPDATE, id);
		assertEquals(2, settings.getWidgetPos(id));
		send(TrafficCamerasAppWidgetProvider.WIDGET_ACTION_REFRESH, id);
		// A refresh sends the widget back to its first camera.
		assertEquals(0, settings.getWidgetPos(id));

		// It survives the app's restart, and deleting it forgets it and stops its alarm.
		settings.reload((android.app.Application) app());
		// The widget's group id is still there after Settings is reloaded from the application.
		assertEquals(commute.id, settings.getWidgetFavId(id));
		AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
		new TrafficCamerasAppWidgetProvider().onDeleted(app(), new int[] { id });
		// Deleting the widget clears its stored group to an empty string and cancels the scheduled
		// alarm.
		assertEquals("", settings.getWidgetFavId(id));
		assertNull(shadowOf(alarms).getNextScheduledAlarm());
	}

	private static String title(ShadowAppWidgetManager widgets, int id) {
		return ((TextView) widgets.getViewFor(id).findViewById(R.id.IMAGE_TITLE)).getText().toString();
	}

	private static View waitForTitle(final ShadowAppWidgetManager widgets, final int id, final String end) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return title(widgets, id).endsWith(end);
			}
		});
		return widgets.getViewFor(id);
	}

	@Test
	public void widgetPositionsStepAndWrapWithinTheirGroup() throws Exception {
		Settings settings = Util.getSettings();
		FavoriteList fl = settings.getFavorite(settings.addFavorite("g"));
		fl.addFavorite("a", "");
		fl.addFavorite("b", "");
		fl.addFavorite("c", "");
		settings.addWidget(7, fl.id);
		settings.setWidgetPrevPos(7, false);
		// Stepping back from 0 stays there without wrap and goes to the last camera, 2, with it.
		assertEquals(0, settings.getWidgetPos(7));
		settings.setWidgetPrevPos(7, true);
		assertEquals(2, settings.getWidgetPos(7));
		// Stepping on from the last camera stays put without wrap and returns to 0 with it.
		settings.setWidgetNextPos(7, false);
		assertEquals(2, settings.getWidgetPos(7));
		settings.setWidgetNextPos(7, true);
		assertEquals(0, settings.getWidgetPos(7));
		// An unknown widget id stays at position 0 with an empty group id, and no exception.
		settings.setWidgetNextPos(99, true);
		assertEquals(0, settings.getWidgetPos(99));
		assertEquals("", settings.getWidgetFavId(99));

		// A group that shrank below the widget's place shows its last camera.
		Util.getDbHandler().fillCameras(new java.util.ArrayList<CameraInfo>(java.util.Arrays.asList(
				new CameraInfo("a", "A", "", "false", "5000", "X", "", "1", "1", "", ""),
				new CameraInfo("b", "B", "", "false", "5000", "X", "", "1", "1", "", ""))));
		// The database now holds only a and b, and the position is set to 2 before c is removed.
		settings.setWidgetPrevPos(7, true);
		assertEquals(2, settings.getWidgetPos(7));
		fl.removeFavorite("c");
		// Position 2 lies past the two cameras left, so the lookup falls back to the last one, b,
		// whose name B comes from the database.
		assertEquals("B", TrafficCamerasAppWidgetProvider.getCameraInfo(7).ci.name);
		// A widget with no group gives no camera info.
		assertNull(TrafficCamerasAppWidgetProvider.getCameraInfo(99));
	}
}
