package com.drarebex.tclib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ActionMode;
import android.view.View;
import android.widget.EditText;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/**
 * Base of the tests that run the app: Robolectric keeps static fields from one test to the next,
 * where a device would start a new process, so the app's process-wide state is dropped after each
 * and the stub server stopped.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	private static StubServer server;
	private static HttpServer held;

	static void startServer() throws Exception {
		startServer(new File(System.getProperty("stubs.dir")));
	}

	private static void startServer(File dataDir) throws Exception {
		// Starts only once; later calls keep the running server until stopServer.
		if (server == null) {
			server = new StubServer(dataDir);
			// The default HTTP and HTTPS ports.
			server.start(80, 443);
		}
	}

	/**
	 * Serves a copy of the metadata server's files, and returns its folder: the server reads them
	 * at each request, so the test may change them as the service would.
	 */
	static File serveCopy() throws Exception {
		// Keeps the metadata.example/trafficland layout, so the copy's top folder stands in for
		// stubs.dir.
		File copy = new File(Files.createTempDirectory("stubs").toFile(), "metadata.example/trafficland");
		copy.mkdirs();
		for (File f : new File(System.getProperty("stubs.dir"), "metadata.example/trafficland").listFiles())
			Files.copy(f.toPath(), new File(copy, f.getName()).toPath());
		// Must stop first: startServer does nothing while a server is running.
		stopServer();
		startServer(copy.getParentFile().getParentFile());
		return copy;
	}

	/** Adds the lines before the file's last line, its closing tag. */
	static void addLines(File f, String lines) throws Exception {
		String s = new String(Files.readAllBytes(f.toPath()), "UTF-8");
		// trim drops a trailing newline, so the closing tag is found either way. For
		// "<a>\n<b/>\n</a>\n" the lines go before "</a>"; they should end with a newline.
		int end = s.trim().lastIndexOf('\n');
		Files.write(f.toPath(), (s.substring(0, end + 1) + lines + s.substring(end + 1)).getBytes("UTF-8"));
	}

	/** Serves as the stub server does, but holds each answer until answer opens; asked counts the requests. */
	static void startHeldServer(final CountDownLatch asked, final CountDownLatch answer) throws Exception {
		final StubServer stub = new StubServer(new File(System.getProperty("stubs.dir")));
		// Port 80 must be free, so the stub server must not be running.
		held = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		held.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				asked.countDown();
				// Answers after ten seconds anyway, so a test that never opens the latch still
				// ends.
				try { answer.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) {}
				stub.handle(ex);
			}
		});
		held.start();
	}

	static void stopServer() {
		if (server != null)
			server.stop();
		server = null;
		if (held != null)
			held.stop(0);
		held = null;
	}

	/** Lets time pass on the main thread, as on a device, until the condition holds (ten seconds at most). */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// 200 turns of 50 ms, about ten seconds; the real sleep lets the loads on other threads
		// run while the main looper's clock moves.
		for (int i = 0; i < 200 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		// A last idle runs whatever the finished work posted before the final check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(condition.call());
	}

	static void waitForMetadata() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Util.isDoneGettingCameraMetadata();
			}
		});
	}

	/** Starts the home screen as the launcher does and waits for its metadata load to end. */
	static HomeScreenActivity startHome() throws Exception {
		HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
		waitForMetadata();
		return home;
	}

	/** A device has an id, which the feedback mail and the version line name. */
	@Before
	public void setDeviceId() {
		android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID, "0123456789abcdef");
	}

	@After
	public void endProcess() throws Exception {
		stopServer();
		LoadImageTask.clearImageTaskQueue();
		if (Util.getDbHandler() != null)
			Util.getDbHandler().close();
		// The database is closed first, so the next test opens a new one instead of reusing a
		// closed handle.
		setStatic(Util.class, "dbHandler", null);
		Util.camerametadata = null;
		setStatic(Util.class, "android_id", "");
		AsyncCityLoader.resetList();
		setStatic(AsyncCityLoader.class, "loading", null);
		AsyncCameraLoader.resetList();
		// Relies on the Ottawa types being numbered in one unbroken range.
		for (int type = AsyncTrafficObjectsLoader.TYPE_OTTAWA_EVENTS; type <= AsyncTrafficObjectsLoader.TYPE_OTTAWA_PARKING; type++)
			AsyncTrafficObjectsLoader.resetObjectsInfo(type);
		// Its singleton would carry receivers registered in this test into the next one.
		setStatic(LocalBroadcastManager.class, "mInstance", null);
	}

	/** Clicks an item of the activity's action mode, the way its menu would. */
	static void clickActionItem(Activity activity, int itemId) throws Exception {
		ActionMode am = (ActionMode) field(activity, "am");
		((ActionMode.Callback) field(activity, "mActionModeCallback")).onActionItemClicked(am, am.getMenu().findItem(itemId));
	}

	static Object field(Object o, String name) throws Exception {
		// Looks only in the object's own class, not its superclasses.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Types into the latest dialog's text field, if it has one, and presses one of its buttons. */
	static void answerDialog(String text, int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		View view = shadowOf(dialog).getView();
		if (text != null)
			((EditText) (view instanceof EditText ? view : view.findViewById(R.id.FAV_RENAME_EDIT))).setText(text);
		dialog.getButton(button).performClick();
		// Runs what the click posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String ids(List<CameraInfo> cameras) {
		ArrayList<String> ids = new ArrayList<String>();
		for (CameraInfo ci : cameras)
			ids.add(ci.webid);
		return ids.toString();
	}

	static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
