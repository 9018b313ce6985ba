/*
 * Checks by reflection that every int constant in R's nested classes equals the id the resource
 * table gives for the same type and name in package com.drarebex.ctcwdc.
 */
package com.drarebex.tclib;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

	/** The code reaches resources through the committed R.java, so each one res/ defines must sit at R's number. */
	@Test
	public void eachDefinedResourceSitsAtItsNumberInR() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int checked = 0;
		for (Class<?> type : R.class.getClasses()) {
			for (Field f : type.getFields()) {
				if (f.getType() != int.class)
					continue;
				int id = res.getIdentifier(f.getName(), type.getSimpleName(), "com.drarebex.ctcwdc");
				// getIdentifier returns 0 for names it cannot resolve, so only resources the
				// package really defines are compared.
				if (id != 0) {
					assertEquals(type.getSimpleName() + "/" + f.getName(), f.getInt(null), id);
					checked++;
				}
			}
		}
		// Guards against a pass that checked nothing, e.g. if the package name matched no
		// resources and every lookup gave 0.
		assertEquals(true, checked > 50);
	}
}
