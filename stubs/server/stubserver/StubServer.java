// Stand-in for the servers the app talks to: the metadata server (metadata.example), the
// camera-info and image server (tcdata.example), the Ottawa traffic feeds (traffic.ottawa.ca) and
// the geocoding service (maps.googleapis.com). stubs/hosts maps those names to 127.0.0.1; this
// serves http on port 80 and https on port 443 from the data files beside it.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Every request on either port goes to handle, which picks the reply by the Host header (port
 * removed) and path: camera info, camera images and geocoding replies are built on the fly, and
 * any other path is read from the data folder under the host's name, or gets a 404. A webid is a
 * camera only if the metadata file holds it in a w attribute, and its image is a drawn card with
 * the id and the server's clock time. Each geocoding match carries only formatted_address and
 * geometry.location, fewer fields than the public Geocoding API returns.
 */
public class StubServer implements HttpHandler {
	private final File dataDir;
	private final List<HttpServer> servers = new ArrayList<HttpServer>();

	public StubServer(File dataDir) {
		this.dataDir = dataDir;
	}

	public static void main(String[] args) throws Exception {
		StubServer server = new StubServer(new File(System.getProperty("stubs.dir", "stubs/server")));
		server.start(80, 443);
		System.out.println("stub server on http://127.0.0.1:80 and https://127.0.0.1:443");
	}

	/**
	 * https starts only when the stubs.keystore property names a keystore (made by the build).
	 */
	public void start(int httpPort, int httpsPort) throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		servers.add(http);
		String keystore = System.getProperty("stubs.keystore");
		if (keystore != null) {
			char[] password = System.getProperty("stubs.keystore.password", "").toCharArray();
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(new FileInputStream(keystore), password);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, password);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			servers.add(https);
		}
		for (HttpServer s : servers) {
			s.createContext("/", this);
			s.start();
		}
	}

	public void stop() {
		for (HttpServer s : servers)
			s.stop(0);
		servers.clear();
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
			String path = ex.getRequestURI().getPath();
			String query = ex.getRequestURI().getRawQuery();
			if (host.equals("tcdata.example") && path.equals("/php/getcamerainfo.php")) {
				String webid = param(query, "webid");
				// The image URL carries a query, which the app extends with "&timestamp=".
				send(ex, 200, "text/plain", isCamera(webid) ? ("http://tcdata.example/image.php?webid=" + webid).getBytes(StandardCharsets.UTF_8) : new byte[0]);
			} else if (host.equals("tcdata.example") && path.equals("/image.php") && isCamera(param(query, "webid"))) {
				send(ex, 200, "image/jpeg", drawImage(param(query, "webid")));
			} else if (host.equals("maps.googleapis.com") && path.equals("/maps/api/geocode/json")) {
				send(ex, 200, "application/json", geocode(param(query, "address")).getBytes(StandardCharsets.UTF_8));
			} else {
				File f = new File(new File(dataDir, host), path);
				if (f.isFile() && f.getCanonicalPath().startsWith(dataDir.getCanonicalPath()))
					send(ex, 200, "text/plain", Files.readAllBytes(f.toPath()));
				else
					send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	private static String param(String query, String name) throws IOException {
		if (query != null)
			for (String pair : query.split("&"))
				if (pair.startsWith(name + "="))
					return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
		return "";
	}

	/** A camera is one the metadata file lists. */
	private boolean isCamera(String webid) throws IOException {
		String cameras = new String(Files.readAllBytes(new File(dataDir, "metadata.example/trafficland/cameras.php").toPath()), StandardCharsets.UTF_8);
		return !webid.isEmpty() && cameras.contains(" w=\"" + webid + "\"");
	}

	/** A 320x240 picture naming the camera and the time it was taken. */
	private static byte[] drawImage(String webid) throws IOException {
		BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(Math.abs(webid.hashCode()) % 0xFFFFFF).darker());
		g.fillRect(0, 0, 320, 240);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
		g.drawString("Camera " + webid, 20, 110);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 20));
		g.drawString(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), 20, 150);
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", bytes);
		return bytes.toByteArray();
	}

	/**
	 * The gazetteer's places whose address holds every word asked, in the geocoding service's
	 * JSON; none when nothing matches.
	 */
	private String geocode(String address) throws IOException {
		String[] words = address.toLowerCase().trim().split("[\\s,]+");
		StringBuilder json = new StringBuilder("{\"results\":[");
		int n = 0;
		for (String line : Files.readAllLines(new File(dataDir, "maps.googleapis.com/gazetteer.txt").toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.split(";", 3);
			if (f.length < 3 || address.trim().isEmpty())
				continue;
			boolean all = true;
			for (String w : words)
				all &= f[2].toLowerCase().contains(w);
			if (all)
				json.append(n++ > 0 ? "," : "").append("{\"formatted_address\":\"").append(f[2].replace("\"", "\\\""))
						.append("\",\"geometry\":{\"location\":{\"lat\":").append(f[0]).append(",\"lng\":").append(f[1]).append("}}}");
		}
		return json.append("],\"status\":\"").append(n > 0 ? "OK" : "ZERO_RESULTS").append("\"}").toString();
	}
}
