/*
 * Runs RestClient requests against the stub server. The type given to the constructor decides
 * where the body goes: type 2 leaves getResponse null and the cameras metadata reader then yields
 * XML, while type 4 keeps the body as the response. An HTTP error status surfaces as an
 * IOException.
 */
package com.drarebex.tclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.IOException;

import org.junit.Test;

public class RestClientTest extends AppTest {

	@Test
	public void eachTypeGoesToItsFileOrItsResponse() throws Exception {
		startServer();
		RestClient cameras = new RestClient(2, "http://metadata.example/trafficland/cameras.php");
		cameras.Execute(RestClient.RequestMethod.GET);
		assertNull(cameras.getResponse());
		assertTrue(new BufferedReader(ImageCacheManager.getCamerasMetadataReader()).readLine().startsWith("<?xml"));

		RestClient token = new RestClient(4, "http://metadata.example/trafficland/getpubtoken.php");
		token.Execute(RestClient.RequestMethod.GET);
		assertTrue(token.getResponse().contains("pubToken=\"stubtoken-0002\""));

		assertEquals("http://tcdata.example/image.php?webid=300001", AsyncDataLoader.getTLUrl("300001"));
		// An id with no known camera maps to an empty string rather than null.
		assertEquals("", AsyncDataLoader.getTLUrl("999999"));
	}

	@Test
	public void anHttpErrorThrows() throws Exception {
		startServer();
		try {
			new RestClient(4, "http://metadata.example/trafficland/missing.php").Execute(RestClient.RequestMethod.GET);
			fail();
		} catch (IOException e) {
			// The exception message carries the status code.
			assertTrue(e.getMessage().contains("404"));
		}
	}
}
