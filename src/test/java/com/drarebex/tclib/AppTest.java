package com.drarebex.tclib;

import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the tests that run the app: Robolectric keeps static fields from one test to the next,
 * where a device would start a new process, so the app's process-wide state is dropped after each.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@After
	public void endProcess() throws Exception {
		LoadImageTask.clearImageTaskQueue();
		if (Util.getDbHandler() != null)
			Util.getDbHandler().close();
		setStatic(Util.class, "dbHandler", null);
		Util.camerametadata = null;
		AsyncCityLoader.resetList();
		setStatic(LocalBroadcastManager.class, "mInstance", null);
	}

	static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
