/*
 * Sends one HTTP GET or POST with HttpURLConnection. The parameters are URL-encoded as UTF-8 into
 * a single query string, which is appended to the URL for GET and written as a form body for POST;
 * headers are set as given. A 2xx body goes to saveResponse, which either writes it to an
 * ImageCacheManager cache file or reads it into response for getResponse, depending on type. Any
 * other status throws IOException.
 */
package com.drarebex.tclib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * One HTTP request. The type says where the body goes: 1 events, 2 cameras, 3 cities, 5 parking,
 * 6 to 9 the Ottawa events, incidents, signs and construction are saved to their cache files;
 * any other type keeps the body for getResponse. An HTTP error status throws.
 */
public class RestClient {
	public enum RequestMethod {
		GET, POST
	}

	/**
	 * In milliseconds, used for both the connect and the read timeout.
	 */
	private static final int TIMEOUT = 15000;

	private int type;
	private String url;
	private ArrayList<String[]> params = new ArrayList<String[]>();
	private ArrayList<String[]> headers = new ArrayList<String[]>();
	/**
	 * Stays null unless an Execute with a type that has no cache file succeeds.
	 */
	private String response = null;

	public RestClient(int type, String url) {
		this.type = type;
		this.url = url;
	}

	public void AddParam(String name, String value) {
		params.add(new String[] { name, value });
	}

	public void AddHeader(String name, String value) {
		headers.add(new String[] { name, value });
	}

	public String getResponse() {
		return response;
	}

	public void Execute(RequestMethod method) throws Exception {
		String query = "";
		for (String[] p : params)
			query += (query.length() > 0 ? "&" : "") + URLEncoder.encode(p[0], "UTF-8") + "=" + URLEncoder.encode(p[1], "UTF-8");

		String target = url;
		if (method == RequestMethod.GET && query.length() > 0)
			target += (url.contains("?") ? "&" : "?") + query;

		HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		conn.setRequestMethod(method.name());
		for (String[] h : headers)
			conn.setRequestProperty(h[0], h[1]);
		try {
			if (method == RequestMethod.POST) {
				conn.setDoOutput(true);
				// Set after the loop, so it overrides any Content-Type given through AddHeader.
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream os = conn.getOutputStream();
				os.write(query.getBytes("UTF-8"));
				os.close();
			}
			int status = conn.getResponseCode();
			if (status < 200 || status >= 300)
				throw new IOException("HTTP " + status + " " + conn.getResponseMessage() + " from " + url);
			saveResponse(conn.getInputStream());
		} finally {
			// Runs on the error status throw as well.
			conn.disconnect();
		}
	}

	private void saveResponse(InputStream content) throws IOException {
		switch (type) {
		case 1: ImageCacheManager.saveEventsFile(content); break;
		case 2: ImageCacheManager.saveCamerasMetadataFile(content); break;
		case 3: ImageCacheManager.saveCitiesMetadataFile(content); break;
		case 5: ImageCacheManager.saveOttawaParkingMetadataFile(content); break;
		case 6: ImageCacheManager.saveOttawaEventsMetadataFile(content); break;
		case 7: ImageCacheManager.saveOttawaIncidentsMetadataFile(content); break;
		case 8: ImageCacheManager.saveOttawaSignsMetadataFile(content); break;
		case 9: ImageCacheManager.saveOttawaConstructionMetadataFile(content); break;
		default:
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			// All chunks are gathered before decoding, so a UTF-8 character split across two 8 KB
			// reads is decoded whole. Type 4, for example, ends up here.
			while ((n = content.read(buffer)) != -1)
				bytes.write(buffer, 0, n);
			content.close();
			response = bytes.toString("UTF-8");
			break;
		}
	}
}
