/*
 * Tests how the subscription state drives the home screen's purchase row and the ad banner, using
 * IabHelper's in-memory purchase store, which is emptied after every test.
 * Util.isSubscriptionExpired judges the purchase date held in Settings, and only once that date is
 * marked initialized.
 */
package com.drarebex.tclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.drarebex.tclib.util.IabHelper;
import com.drarebex.tclib.util.Purchase;
import com.google.android.gms.ads.AdView;

import java.util.GregorianCalendar;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

public class SubscriptionTest extends AppTest {
	/**
	 * Milliseconds per day, 86,400,000, as a long so products such as 800 * DAY are computed in
	 * long arithmetic.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	@After
	public void emptyTheStore() {
		IabHelper.clearPurchases();
	}

	private static ViewGroup bannerPlace() {
		// Builds a new city list activity on each call, so the placeholder shows the banner state
		// at that moment.
		return (ViewGroup) Robolectric.buildActivity(TL4CityListActivity.class).setup().get().findViewById(R.id.ADD_PLACEHOLDER);
	}

	@Test
	public void withoutASubscriptionThePurchaseRowStaysAndAdsShow() throws Exception {
		HomeScreenActivity home = startHome();
		assertEquals(View.VISIBLE, home.findViewById(R.id.HOME_SCREEN_PURCHASE).getVisibility());
		// The store answers the purchase flow unpaid.
		home.findViewById(R.id.HOME_SCREEN_PURCHASE).performClick();
		assertEquals(View.VISIBLE, home.findViewById(R.id.HOME_SCREEN_PURCHASE).getVisibility());
		assertTrue(Util.isSubscriptionExpired());
		ViewGroup banner = bannerPlace();
		assertEquals(1, banner.getChildCount());
		assertTrue(banner.getChildAt(0) instanceof AdView);
	}

	@Test
	public void aSubscriptionTheStoreHoldsHidesThePurchaseRowAndTheAds() throws Exception {
		// 800 days back is more than two yearly terms, so the row can only hide if the purchase is
		// carried forward to a later renewal.
		long bought = new GregorianCalendar().getTimeInMillis() - 800 * DAY;
		IabHelper.addPurchase(new Purchase(Util.theApp.getSubscriptionString(), bought));
		HomeScreenActivity home = startHome();
		assertEquals(View.GONE, home.findViewById(R.id.HOME_SCREEN_PURCHASE).getVisibility());
		// The stored date is the last yearly renewal.
		long renewed = Util.getSettings().getPurchaseDate();
		// 31557600000 ms is 365.25 days, so the stored date must be the purchase plus a whole
		// number of such years, e.g. two, and must fall within the last 366 days.
		assertEquals(0, (renewed - bought) % 31557600000L);
		assertTrue(new GregorianCalendar().getTimeInMillis() - renewed < 366 * DAY);
		assertEquals(0, bannerPlace().getChildCount());
	}

	@Test
	public void theSubscriptionRunsOneYearFromItsDate() {
		Settings settings = Util.getSettings();
		long now = new GregorianCalendar().getTimeInMillis();
		settings.setPurchaseDate(now - 300 * DAY);
		assertTrue(Util.isSubscriptionExpired());		// not initialized
		settings.setPurchaseInitialized(true);
		assertFalse(Util.isSubscriptionExpired());
		// 365 days back is still within the term and 366 is past it, so the limit lies between
		// them.
		settings.setPurchaseDate(now - 365 * DAY);
		assertFalse(Util.isSubscriptionExpired());
		settings.setPurchaseDate(now - 366 * DAY);
		assertTrue(Util.isSubscriptionExpired());
		settings.setPurchaseDate(0);
		assertTrue(Util.isSubscriptionExpired());

		settings.setPurchaseDate(now);
		settings.setGridPortHorzCells(4);
		// Resetting to defaults leaves the purchase date and the initialized flag as they were.
		settings.resetToDefault();
		assertEquals(Settings.GRID_PORT_CELLS_DEFAULT, settings.getGridPortHorzCells());
		assertEquals(now, settings.getPurchaseDate());
		assertTrue(settings.getPurchaseInitialized());
	}
}
