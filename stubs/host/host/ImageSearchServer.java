/*
 * Stand-in for the web image search service that SearchActivity asks. It answers
 * GET <any path>?v=..&rsz=..&q=..&start=.. with {"responseData":{"results":[{"tbUrl":..,"url":..}]}}
 * for the images of one folder whose file names contain the query (ignoring case), paged by start
 * and rsz, and serves those images under /images/<name>.
 * Run: java stubs/host/host/ImageSearchServer.java <folder of images> <port>
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Serves image search over HTTP on the loopback address once start is called. A path under
 * /images/ returns that file of the folder. Any other path returns JSON with the folder's sorted
 * file names that contain q, at most rsz of them from index start, each linked under /images/ on
 * the requested Host.
 */
public class ImageSearchServer {
	private final File folder;
	private final HttpServer server;

	public ImageSearchServer(File folder, int port) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

	public ImageSearchServer start() {
		server.start();
		return this;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.startsWith("/images/")) {
			File image = new File(folder, new File(path.substring("/images/".length())).getName());
			if (!image.isFile()) {
				reply(exchange, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
			} else {
				reply(exchange, 200, Files.probeContentType(image.toPath()), Files.readAllBytes(image.toPath()));
			}
			return;
		}
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		String q = query.getOrDefault("q", "").toLowerCase(Locale.ROOT);
		int start = Integer.parseInt(query.getOrDefault("start", "0"));
		int size = Integer.parseInt(query.getOrDefault("rsz", "4"));
		String[] names = folder.list();
		names = names == null ? new String[0] : names;
		Arrays.sort(names);
		List<String> matches = new ArrayList<>();
		for (String name : names) {
			if (name.toLowerCase(Locale.ROOT).contains(q)) matches.add(name);
		}
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/images/";
		StringBuilder json = new StringBuilder("{\"responseData\":{\"results\":[");
		for (int i = start; i < Math.min(matches.size(), start + size); i++) {
			String url = base + URLEncoder.encode(matches.get(i), StandardCharsets.UTF_8).replace("+", "%20");
			if (i > start) json.append(',');
			// Both links name the full image, unlike the real service, whose tbUrl is a smaller
			// thumbnail.
			json.append("{\"tbUrl\":\"").append(url).append("\",\"url\":\"").append(url).append("\"}");
		}
		json.append("]}}");
		reply(exchange, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> values = new HashMap<>();
		if (raw == null) return values;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return values;
	}

	private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("Usage: java stubs/host/host/ImageSearchServer.java <folder of images> <port>");
			System.exit(2);
		}
		ImageSearchServer server = new ImageSearchServer(new File(args[0]), Integer.parseInt(args[1])).start();
		System.out.println("Image search on http://127.0.0.1:" + server.port() + "/search/images");
	}
}
