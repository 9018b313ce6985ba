package com.drarebex.tclib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * Base of the tests that run the app: Robolectric keeps static fields from one test to the next,
 * where a device would start a new process, so the app's process-wide state is dropped after each.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	private static StubServer server;

	static void startServer() throws Exception {
		if (server == null) {
			server = new StubServer(new File(System.getProperty("stubs.dir")));
			server.start(80, 443);
		}
	}

	static void stopServer() {
		if (server != null)
			server.stop();
		server = null;
	}

	/** Runs what the main thread has queued, until the condition holds (ten seconds at most). */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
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

	@After
	public void endProcess() throws Exception {
		LoadImageTask.clearImageTaskQueue();
		if (Util.getDbHandler() != null)
			Util.getDbHandler().close();
		setStatic(Util.class, "dbHandler", null);
		Util.camerametadata = null;
		AsyncCityLoader.resetList();
		AsyncCameraLoader.resetList();
		setStatic(LocalBroadcastManager.class, "mInstance", null);
	}

	static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
