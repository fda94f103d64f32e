/*
 * Working replacement of the app's server (the maker's backend behind TrackApi, which cannot be
 * had): answers api/dbcli.php?cmd=... from the data files in data/ and serves data/files/.
 * A "{base}" in a data file is the address the request came to, so the URLs it names point back
 * here. HttpHelper.baseUrl points the app at it.
 *
 *   java stubs/server/java/server/DbCliServer.java [port (8088)] [data folder (stubs/server/data)] [launch log]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DbCliServer {
	private final HttpServer server;
	private final Path data;
	private final Path launchLog;

	public DbCliServer(int port, Path data, Path launchLog) throws IOException {
		this.data = data;
		this.launchLog = launchLog;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/api/dbcli.php", this::api);
		server.createContext("/files/", this::file);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void api(HttpExchange exchange) throws IOException {
		Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
		Map<String, String> posted = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String cmd = query.getOrDefault("cmd", "") + "/" + query.getOrDefault("type", "");
		switch (cmd) {
		case "launch/tracking":
			StringBuilder line = new StringBuilder("launch app=" + query.get("app"));
			posted.forEach((name, value) -> line.append('\t').append(name).append('=').append(value));
			Files.writeString(launchLog, line + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			send(exchange, 200, dataFile(exchange, "ads.json"));
			break;
		case "checkver/version":
			String version = dataFile(exchange, "version.json");
			Matcher latest = Pattern.compile("\"VersionCode\"\\s*:\\s*(\\d+)").matcher(version);
			int asked = Integer.parseInt(posted.getOrDefault("ver_code", "0"));
			send(exchange, 200, latest.find() && Integer.parseInt(latest.group(1)) > asked ? version : "{}");
			break;
		case "checkapp/promo":
			send(exchange, 200, dataFile(exchange, "promo.json"));
			break;
		case "getlist/listens":
			send(exchange, 200, dataFile(exchange, "listens.json"));
			break;
		case "getlist/moreapps":
			send(exchange, 200, dataFile(exchange, "moreapps.json"));
			break;
		default:
			send(exchange, 404, "{}");
		}
	}

	private void file(HttpExchange exchange) throws IOException {
		Path file = data.resolve("files").resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName().toString());
		if (!Files.isRegularFile(file)) {
			send(exchange, 404, "");
			return;
		}
		byte[] body = Files.readAllBytes(file);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private String dataFile(HttpExchange exchange, String name) throws IOException {
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
		return Files.readString(data.resolve(name), StandardCharsets.UTF_8).replace("{base}", base);
	}

	private static Map<String, String> form(String encoded) {
		Map<String, String> fields = new LinkedHashMap<>();
		if (encoded != null && !encoded.isEmpty()) {
			for (String pair : encoded.split("&")) {
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return fields;
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
		Path data = Paths.get(args.length > 1 ? args[1] : "stubs/server/data");
		Path log = args.length > 2 ? Paths.get(args[2]) : Paths.get(System.getProperty("java.io.tmpdir"), "dbcli-launches.log");
		DbCliServer server = new DbCliServer(port, data, log);
		System.out.println("App server stand-in on http://localhost:" + server.port() + ", launches logged to " + log);
	}
}
