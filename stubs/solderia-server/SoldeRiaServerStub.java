/*
 * Stand-in for the SoldeRia Server, a separate program that is not part of this project. It answers
 * the three requests of the App Manager service's SoldeRiaServerService, computed from a Java
 * properties data file that is read again on each request:
 *
 *   GET /groups?group=G1&group=G2  one line per user of the asked groups, "user=G1,G2"
 *                                  (from the keys group.<G>=user1,user2)
 *   GET /email                     Java properties from, recipients, hostname, port, secure,
 *                                  username, password (from the keys email.<name>)
 *   GET /monitored?vendor=V        one line per entry, "user@workstation"
 *                                  (from the key monitored.<V>=user@ws,user2@ws2)
 *
 * Run (JDK 11+ single-file launch), listening on 127.0.0.1 only, until stopped:
 *
 *   java stubs/solderia-server/SoldeRiaServerStub.java <port> <data file>
 *
 * and point the service at it with solderia.server.url=http://127.0.0.1:<port> in
 * solderia-app-manager.properties. The sample data file is solderia-server.properties beside this file.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;

public class SoldeRiaServerStub {

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("Usage: java SoldeRiaServerStub.java <port> <data file>");
			System.exit(2);
		}
		int port = Integer.parseInt(args[0]);
		Path dataFile = Paths.get(args[1]);
		load(dataFile);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", exchange -> handle(exchange, dataFile));
		server.start();
		System.out.println("SoldeRia Server stand-in listening on http://127.0.0.1:" + port + " with " + dataFile);
	}

	private static void handle(HttpExchange exchange, Path dataFile) throws IOException {
		try {
			if (!"GET".equals(exchange.getRequestMethod())) {
				send(exchange, 405, "Only GET\n");
				return;
			}
			Properties data = load(dataFile);
			Map<String, List<String>> params = parameters(exchange.getRequestURI().getRawQuery());
			switch (exchange.getRequestURI().getPath()) {
			case "/groups":
				send(exchange, 200, groups(data, params.getOrDefault("group", new ArrayList<>())));
				break;
			case "/email":
				send(exchange, 200, email(data));
				break;
			case "/monitored":
				List<String> vendor = params.get("vendor");
				if (vendor == null) {
					send(exchange, 400, "Parameter vendor missing\n");
				} else {
					send(exchange, 200, monitored(data, vendor.get(0)));
				}
				break;
			default:
				send(exchange, 404, "Not found\n");
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, e + "\n");
		}
	}

	/** One line per user of the asked groups: user=G1,G2 with the groups in the asked order. */
	private static String groups(Properties data, List<String> asked) {
		Map<String, List<String>> userGroups = new TreeMap<>();
		for (String group : asked) {
			for (String user : list(data.getProperty("group." + group))) {
				List<String> groups = userGroups.computeIfAbsent(user, u -> new ArrayList<>());
				if (!groups.contains(group)) {
					groups.add(group);
				}
			}
		}
		StringBuilder answer = new StringBuilder();
		userGroups.forEach((user, groups) -> answer.append(user).append('=').append(String.join(",", groups)).append('\n'));
		return answer.toString();
	}

	/** The email.<name> keys as Java properties <name>=<value>. */
	private static String email(Properties data) {
		StringBuilder answer = new StringBuilder();
		for (String key : new TreeSet<>(data.stringPropertyNames())) {
			if (key.startsWith("email.")) {
				String value = data.getProperty(key).replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
				answer.append(key.substring("email.".length())).append('=').append(value).append('\n');
			}
		}
		return answer.toString();
	}

	/** One line per user@workstation entry of the vendor. */
	private static String monitored(Properties data, String vendor) {
		StringBuilder answer = new StringBuilder();
		for (String entry : list(data.getProperty("monitored." + vendor))) {
			answer.append(entry).append('\n');
		}
		return answer.toString();
	}

	private static List<String> list(String value) {
		List<String> items = new ArrayList<>();
		if (value != null) {
			for (String item : value.split(",")) {
				if (!item.trim().isEmpty()) {
					items.add(item.trim());
				}
			}
		}
		return items;
	}

	private static Map<String, List<String>> parameters(String rawQuery) {
		Map<String, List<String>> params = new LinkedHashMap<>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				if (pair.isEmpty()) {
					continue;
				}
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
				String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
				params.computeIfAbsent(name, n -> new ArrayList<>()).add(value);
			}
		}
		return params;
	}

	private static Properties load(Path dataFile) throws IOException {
		Properties data = new Properties();
		try (Reader in = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
			data.load(in);
		}
		return data;
	}

	private static void send(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
		exchange.close();
	}
}
