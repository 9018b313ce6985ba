/*
 * Tests the load of camera and city metadata that the home screen starts. It covers a success that
 * stores a token and a timestamp and posts the metadata's message as a notification, a server that
 * refuses the connection, and failed loads retried after Util.META_LOAD_RETRY. The timestamp stays
 * zero until both cameras and cities have loaded, so a partly failed load does not count as fresh.
 * The last two tests call CameraManager's parsers directly, on the served stub files and on short
 * inline documents.
 */
package com.drarebex.tclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileReader;
import java.io.StringReader;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class MetadataLoadTest extends AppTest {

	@Test
	public void firstResumeLoadsCamerasAndCitiesStepByStep() throws Exception {
		// Resumed again while the load runs, the screen keeps the dialog that the load closes.
		CountDownLatch asked = new CountDownLatch(1), answer = new CountDownLatch(1);
		// The held server counts asked down when the request arrives and waits for answer before
		// replying, so the screen can be paused and resumed in the middle of the load.
		startHeldServer(asked, answer);
		ActivityController<HomeScreenActivity> home = Robolectric.buildActivity(HomeScreenActivity.class).setup();
		assertTrue(asked.await(10, TimeUnit.SECONDS));
		home.pause().resume();
		answer.countDown();
		waitForMetadata();

		assertFalse(Util.isErrorGettingCameraMetadata());
		MetadataLoadDialog dialog = (MetadataLoadDialog) ShadowDialog.getLatestDialog();
		assertFalse(dialog.isShowing());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.imageCityLoad).getVisibility());
		assertEquals(6, Util.getCameraManager().getCities().size());
		// A timestamp above zero marks the metadata as fully loaded.
		assertTrue(Util.getDbHandler().getMetadataTimeStamp() > 0);
		// The token from the metadata is stored in the metadata table under the key pub_token.
		Cursor c = Util.getDbHandler().getReadableDatabase().rawQuery("SELECT value FROM metadata WHERE key = 'pub_token'", null);
		assertTrue(c.moveToFirst());
		assertEquals("stubtoken-0001", c.getString(0));
		c.close();

		// The metadata's message becomes a notification whose long text opens in NotifActivity.
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The notice is posted with id 1, and the settings record 1 as the last notice.
		Notification n = shadowOf(nm).getNotification(1);
		assertEquals(1, Util.getSettings().getLastNotice());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(NotifActivity.class.getName(), open.getComponent().getClassName());
		// NotifActivity, built from the notification's saved intent, shows the message's title and
		// long text.
		NotifActivity notif = Robolectric.buildActivity(NotifActivity.class, open).setup().get();
		assertEquals("Welcome", ((TextView) notif.findViewById(R.id.TITLE)).getText().toString());
		assertTrue(((TextView) notif.findViewById(R.id.CONTENT)).getText().toString().startsWith("The cameras of Washington DC"));
	}

	@Test
	public void aServerThatIsDownShowsTheErrorUntilIgnored() throws Exception {
		// With no server the connection is refused, and the error appears in the load dialog.
		stopServer();
		startHome();

		assertTrue(Util.isErrorGettingCameraMetadata());
		MetadataLoadDialog dialog = (MetadataLoadDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		TextView error = (TextView) dialog.findViewById(R.id.textError);
		assertEquals(View.VISIBLE, error.getVisibility());
		assertTrue(error.getText().toString().contains("Connection refused"));
		// Ignoring the error closes the dialog but leaves the timestamp at zero.
		dialog.findViewById(R.id.buttonIgnore).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(0, Util.getDbHandler().getMetadataTimeStamp());
	}

	@Test
	public void aFailedLoadIsTriedAgainAndDoesNotCountAsFresh() throws Exception {
		// serveCopy gives a directory of served files that the test can change between tries.
		File served = serveCopy();
		File cities = new File(served, "cities.php");
		byte[] camerasFile = Files.readAllBytes(new File(served, "cameras.php").toPath());
		byte[] citiesFile = Files.readAllBytes(cities.toPath());
		// The cameras document is cut short so it fails to parse, and the cities file is removed
		// so its request answers 404.
		Files.write(new File(served, "cameras.php").toPath(), "<cameras><c w=\"1\"".getBytes());
		cities.delete();
		startHome();
		assertEquals("The cameras could not be loaded; another try follows in a few minutes. Failed to parse cameras metadata.",
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textError)).getText().toString());
		assertEquals(0, Util.getDbHandler().getMetadataTimeStamp());

		// The retry loads the cameras, but cities.php answers 404.
		Files.write(new File(served, "cameras.php").toPath(), camerasFile);
		retry();
		// All eleven cameras are in, yet the timestamp stays zero because the cities failed.
		assertEquals(11, Util.getCameraManager().getAllCameras().size());
		assertTrue(Util.getCameraMetadataError().startsWith("HTTP 404"));
		assertEquals(0, Util.getDbHandler().getMetadataTimeStamp());

		Files.write(cities.toPath(), citiesFile);
		// With both files back, the third try succeeds and sets the timestamp.
		retry();
		assertFalse(Util.isErrorGettingCameraMetadata());
		assertEquals(6, Util.getCameraManager().getCities().size());
		assertTrue(Util.getDbHandler().getMetadataTimeStamp() > 0);
	}

	/** Lets the retry delay pass and waits for the load it starts. */
	private static void retry() throws Exception {
		// Advancing the clock by the retry delay starts the scheduled load, which must still be
		// running when the next line checks it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Util.META_LOAD_RETRY));
		assertFalse(Util.isDoneGettingCameraMetadata());
		waitForMetadata();
	}

	private static XmlPullParser parser(java.io.Reader reader) throws Exception {
		XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
		xpp.setInput(reader);
		return xpp;
	}

	@Test
	public void parsingKeepsTheRegionsEnabledCamerasAndCountsThemPerCity() throws Exception {
		// Reads the stub files from the directory named by the stubs.dir system property.
		File dir = new File(System.getProperty("stubs.dir"), "metadata.example/trafficland");
		CameraManager cm = Util.getCameraManager();
		assertTrue(cm.parseCameraMetadata(parser(new FileReader(new File(dir, "cameras.php")))));
		assertTrue(cm.parseCityMetadata(parser(new FileReader(new File(dir, "cities.php")))));

		assertEquals(11, cm.getAllCameras().size());
		assertEquals(null, cm.getCamera("900001"));	// Pennsylvania
		assertEquals(null, cm.getCamera("200005"));	// disabled
		ArrayList<String> counts = new ArrayList<String>();
		for (CityInfo ci : cm.getCities())
			counts.add(ci.code + " " + ci.count);
		// The counts cover only the kept cameras and come in code order; for example, WAS has 4
		// from its enabled cameras.
		assertEquals("[ALX 1, ARL 2, BET 2, HAG 1, SSP 1, WAS 4]", counts.toString());
	}

	@Test
	public void aDocumentThatDoesNotParseLeavesTheStoredCameras() throws Exception {
		CameraManager cm = Util.getCameraManager();
		// A complete document with one camera parses.
		assertTrue(cm.parseCameraMetadata(parser(new StringReader("<cameras><c w=\"1\" n=\"A\" o=\"\" t=\"false\" r=\"5000\" cc=\"WAS\" p=\"\" la=\"38.9\" lo=\"-77\" z=\"\" s=\"DC\"/></cameras>"))));
		// The c element is never closed, so parsing fails.
		assertFalse(cm.parseCameraMetadata(parser(new StringReader("<cameras><c w=\"2\" n=\"B\"></cameras>"))));
		// The failed parse leaves the one camera loaded before it.
		assertEquals(1, cm.getAllCameras().size());
	}
}
