/*
 * Selects the home screen's share, feedback and rate menu items in turn and checks the intent each
 * one starts. Share and feedback go through a chooser whose title and wrapped intent are read
 * back; the feedback mail's body is expected to carry the package name and an id. Rate opens a
 * market details URL for the package with ACTION_VIEW.
 */
package com.drarebex.tclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.widget.PopupMenu;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ShareTest extends AppTest {

	@Test
	public void theMenuSharesTheAppSendsFeedbackAndRatesIt() {
		HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
		// A PopupMenu anchored on the decor view supplies the Menu the activity inflates its
		// options into.
		Menu menu = new PopupMenu(home, home.getWindow().getDecorView()).getMenu();
		home.onCreateOptionsMenu(menu);

		home.onOptionsItemSelected(menu.findItem(R.id.menu_item_share));
		// getNextStartedActivity hands out started intents in order, so each item's intent is
		// taken before the next item is selected.
		Intent chooser = shadowOf(home).getNextStartedActivity();
		assertEquals(home.getString(R.string.menu_title_share), chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(home.getString(R.string.menu_share_text), share.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(home.getString(R.string.menu_share_text_subject), share.getStringExtra(Intent.EXTRA_SUBJECT));

		home.onOptionsItemSelected(menu.findItem(R.id.menu_item_feedback));
		chooser = shadowOf(home).getNextStartedActivity();
		assertEquals(home.getString(R.string.menu_title_feedback), chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("feedback@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(home.getString(R.string.feedback_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("package=com.drarebex.ctcwdc id=0123456789abcdef"));

		home.onOptionsItemSelected(menu.findItem(R.id.menu_item_rate));
		Intent rate = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=com.drarebex.ctcwdc", rate.getDataString());
	}
}
