/*
 * STAND-IN for the ad server, which is an ad service and not rebuilt here: a small HTTP server on
 * the JDK alone, for the tests and the example. It answers GET /interstitial?zid=... with the ads
 * that stubs/ads.tsv lists for that zid (none for an id it doesn't list), serves each ad's page
 * (/ad/N) and link target (/link/N), counts the hits of each impression URL (/imp/N), and prints
 * every request it gets with its query.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdServer {

	private final HttpServer server;
	private final List<String[]> ads = new ArrayList<String[]>();
	private final List<String> requests = new CopyOnWriteArrayList<String>();
	private final int[] impressions;

	private AdServer(int port, String dataFile) throws IOException {
		for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
			if (!line.startsWith("#") && !line.trim().isEmpty()) {
				ads.add(line.split("\t"));
			}
		}
		impressions = new int[ads.size()];
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> handle(exchange));
	}

	/**
	 * Starts serving the ads of the data file on 127.0.0.1; port 0 takes a free one.
	 */
	public static AdServer start(int port, String dataFile) throws IOException {
		AdServer adServer = new AdServer(port, dataFile);
		adServer.server.start();
		return adServer;
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/**
	 * Each request so far: its path, and its query after "?".
	 */
	public List<String> requests() {
		return requests;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		requests.add(query == null ? path : path + "?" + query);
		System.out.println("ad server: GET " + requests.get(requests.size() - 1));
		String[] parts = path.split("/");
		int index = parts.length == 3 && parts[2].matches("\\d+") ? Integer.parseInt(parts[2]) : -1;
		if (path.equals("/interstitial")) {
			reply(exchange, 200, "application/json", answer(zid(query)));
		} else if (index < 0 || index >= ads.size()) {
			reply(exchange, 404, "text/plain", "not found");
		} else if (parts[1].equals("ad")) {
			reply(exchange, 200, "text/html", "<html><body style=\"margin:0;background:#ffcc00\"><h1>"
					+ ads.get(index)[3] + "</h1></body></html>");
		} else if (parts[1].equals("link")) {
			reply(exchange, 200, "text/html", "<html><body>Landing page of " + ads.get(index)[3] + "</body></html>");
		} else if (parts[1].equals("imp")) {
			synchronized (impressions) {
				impressions[index]++;
				System.out.println("ad server: impression " + impressions[index] + " of ad " + index);
			}
			reply(exchange, 200, "text/plain", "counted");
		} else {
			reply(exchange, 404, "text/plain", "not found");
		}
	}

	private static String zid(String query) {
		for (String pair : query == null ? new String[0] : query.split("&")) {
			if (pair.startsWith("zid=")) {
				return URLDecoder.decode(pair.substring(4), StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	private String answer(String zid) {
		StringBuilder json = new StringBuilder("{\"ads\": [");
		for (int i = 0; i < ads.size(); i++) {
			String[] ad = ads.get(i);
			if (ad[0].equals(zid)) {
				json.append(json.charAt(json.length() - 1) == '[' ? "" : ", ").append(String.format(
						"{\"src\": \"%1$sad/%2$d\", \"href\": \"%1$slink/%2$d\", \"count_impression\": \"%1$simp/%2$d\", "
						+ "\"width\": %3$s, \"height\": %4$s}", url(), i, ad[1], ad[2]));
			}
		}
		return json.append("]}").toString();
	}

	private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
