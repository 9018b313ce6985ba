package com.drarebex.tclib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.drarebex.ctcwdc.WashingtonDCTrafficCamerasApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class HomeScreenTest extends AppTest {

	@Test
	public void startsToTheHomeScreenOfAFreshInstall() {
		assertEquals(WashingtonDCTrafficCamerasApplication.class, RuntimeEnvironment.getApplication().getClass());
		HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
		// Idling runs the work the screen posted while starting, before its views are checked.
		shadowOf(Looper.getMainLooper()).idle();

		for (int id : new int[] { R.id.HOME_SCREEN_CITIES, R.id.HOME_SCREEN_FAVORITES, R.id.HOME_SCREEN_MY_LOCATION,
				R.id.HOME_SCREEN_LAST_CITY, R.id.HOME_SCREEN_TL_LOGO, R.id.HOME_SCREEN_COPYRIGHT_TEXT })
			assertEquals(View.VISIBLE, home.findViewById(id).getVisibility());
		assertEquals("Last seen: N/A", ((TextView) home.findViewById(R.id.HOME_SCREEN_LAST_SEEN_TEXT)).getText().toString());
		// No purchase is stored and the store finds none, so the purchase row offers the trial.
		assertEquals(View.VISIBLE, home.findViewById(R.id.HOME_SCREEN_PURCHASE).getVisibility());
		assertEquals(home.getString(R.string.free_trial_message),
				((TextView) home.findViewById(R.id.HOME_SCREEN_PURCHASE_TEXT)).getText().toString());
	}
}
