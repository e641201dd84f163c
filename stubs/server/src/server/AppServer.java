/*
 * Stand-in for the app's back-end server (not rebuilt): a JDK-only HTTP server on localhost that
 * serves the app JSON and images from its data folder, assigns device ids, checks logins against
 * its users file, records mailing-list emails, answers the promo message and turns a Facebook
 * token into a user profile. It prints what it records.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppServer implements HttpHandler {

	/** Each registered device's services, by device id. */
	public static final Map<String, String> devices = new HashMap<String, String>();
	public static final List<String> mailingList = new ArrayList<String>();

	private final File data;

	private AppServer(File data) {
		this.data = data;
	}

	/**
	 * Starts the server unless one already listens on the port.
	 */
	public static void start(int port, File data) throws IOException {
		try {
			HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
			server.createContext("/", new AppServer(data));
			server.start();
			System.out.println("server: listening on port " + port + ", data in " + data);
		} catch (BindException e) {
			System.out.println("server: port " + port + " already in use");
		}
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> request = parse(exchange.getRequestURI().getRawQuery());
		InputStream in = exchange.getRequestBody();
		request.putAll(parse(new String(in.readAllBytes(), "UTF-8")));
		String path = exchange.getRequestURI().getPath().substring(1);
		String answer = null;
		File file = null;
		synchronized (AppServer.class) {
			if (path.equals("app")) {
				file = new File(data, "app" + request.get("id") + ".json");
			} else if (path.startsWith("images/")) {
				file = new File(data, path);
			} else if (path.equals("register_device")) {
				String id = request.get("appsbuilderid");
				if (id == null || id.isEmpty()) {
					id = "device" + (devices.size() + 1);
				}
				devices.put(id, request.get("services"));
				System.out.println("server: device " + id + " registered, services " + request.get("services"));
				answer = "{\"id\": " + quote(id) + "}";
			} else if (path.equals("auth_login")) {
				answer = login(request.get("email"), request.get("password"));
			} else if (path.equals("auth_logout")) {
				System.out.println("server: logout of " + request.get("user_profile"));
				answer = "{\"success\": true}";
			} else if (path.equals("mailing_list")) {
				mailingList.add(request.get("email"));
				System.out.println("server: mailing list + " + request.get("email"));
				answer = "{\"success\": true}";
			} else if (path.equals("promo")) {
				File promo = new File(data, "promo" + request.get("id") + ".html");
				answer = promo.isFile() ? "{\"message\": " + quote(new String(Files.readAllBytes(promo.toPath()), "UTF-8")) + "}" : null;
			} else if (path.equals("facebook")) {
				String token = request.get("token");
				System.out.println("server: facebook token " + token + " for app " + request.get("id"));
				answer = "{\"user_profile\": {\"name\": \"Facebook user\", \"facebook_token\": " + quote(token) + "}}";
			}
		}
		byte[] body = answer != null ? answer.getBytes("UTF-8") : file != null && file.isFile() ? Files.readAllBytes(file.toPath()) : null;
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null) {
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}

	/**
	 * The users file has one user a line: email, password and name, separated by tabs.
	 */
	private String login(String email, String password) throws IOException {
		for (String line : Files.readAllLines(new File(data, "users.txt").toPath())) {
			String[] user = line.split("\t");
			if (user.length == 3 && user[0].equals(email) && user[1].equals(password)) {
				System.out.println("server: login of " + email);
				return "{\"success\": true, \"user_profile\": {\"email\": " + quote(email) + ", \"name\": " + quote(user[2]) + "}}";
			}
		}
		System.out.println("server: login refused for " + email);
		return "{\"success\": false, \"message\": \"Wrong email or password.\"}";
	}

	private static Map<String, String> parse(String form) throws IOException {
		Map<String, String> values = new HashMap<String, String>();
		if (form != null && !form.isEmpty()) {
			for (String pair : form.split("&")) {
				String[] parts = pair.split("=", 2);
				values.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
			}
		}
		return values;
	}

	private static String quote(String text) {
		StringBuilder quoted = new StringBuilder("\"");
		for (char c : String.valueOf(text).toCharArray()) {
			if (c == '"' || c == '\\') {
				quoted.append('\\').append(c);
			} else if (c < ' ') {
				quoted.append(String.format("\\u%04x", (int) c));
			} else {
				quoted.append(c);
			}
		}
		return quoted.append('"').toString();
	}
}
