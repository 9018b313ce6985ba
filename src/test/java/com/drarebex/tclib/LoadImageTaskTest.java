package com.drarebex.tclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.junit.Test;

public class LoadImageTaskTest extends AppTest {

	/**
	 * Reads the size of a private static list in LoadImageTask by reflection, so the name given
	 * must match the field's name.
	 */
	private static int size(String list) throws Exception {
		Field f = LoadImageTask.class.getDeclaredField(list);
		f.setAccessible(true);
		return ((ArrayList<?>) f.get(null)).size();
	}

	@Test
	public void requestsPastTwentyRunningTasksWaitInTheirQueue() throws Exception {
		// Finished tasks leave the running list only on the main thread, which is held here.
		for (int i = 0; i < 20; i++)
			LoadImageTask.addRequest(new LoadImageTaskParams("cam" + i, 1));
		// Twenty running tasks is the cap, and any further request waits in a queue.
		assertEquals(20, size("activeTasks"));

		String refresh = "cam20";
		LoadImageTask.addRequest(new LoadImageTaskParams(refresh));
		// The same refresh request made twice is queued once.
		LoadImageTask.addRequest(new LoadImageTaskParams(refresh));
		assertEquals(1, size("activeRequestsRefresh"));
		LoadImageTaskParams load = new LoadImageTaskParams("cam21", 1);
		// loadImageType 2 sends the request to the load queue rather than the refresh queue.
		load.loadImageType = 2;
		LoadImageTask.addRequest(load);
		assertEquals(1, size("activeRequests"));

		// As tasks end, the waiting requests start, the load queue first.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, size("activeRequests"));
		assertEquals(0, size("activeRequestsRefresh"));
	}

	@Test
	public void aCachedImageKeepsItsLockWhileAReaderStillHoldsIt() throws Exception {
		ReentrantReadWriteLock decoding = ImageCacheManager.getLockObject("200001");
		// This reader holds 200001's lock while the cache reads the same image.
		decoding.readLock().lock();
		// Another reader of the same image ends; a save that starts now must wait for the first.
		Util.getImageCacheManager().getCacheImage("200001", CameraInfo.CI_IMAGE_FULL);
		// The cache keeps the same lock object while a reader holds it, so a later writer still
		// contends with this reader.
		assertSame(decoding, ImageCacheManager.getLockObject("200001"));
		decoding.readLock().unlock();
	}
}
