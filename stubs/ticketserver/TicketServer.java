package ticketserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the ticket server, which can't be had here. Plain JDK; run it with
 *   java stubs/ticketserver/TicketServer.java PORT NAME:PASSWORD... TOKEN...
 * POST /users/authenticated (form username, password): 200 and a session cookie, else 401.
 * POST /tickets/used ({"model": {"token": ...}}): 401 without a session, 404 for an unknown
 * token, 409 for a used one, else 200 and the ticket is marked used.
 */
public class TicketServer implements HttpHandler {
	private static final Pattern TOKEN = Pattern.compile("\"token\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
	private static final Pattern ESCAPE = Pattern.compile("\\\\(?:u([0-9a-fA-F]{4})|(.))");

	private final Map<String, String> users = new HashMap<String, String>();
	private final Map<String, Boolean> ticketsUsed = new HashMap<String, Boolean>();
	private final Set<String> sessions = new HashSet<String>();

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
		System.out.println("Ticket server stand-in listening on port " + args[0]);
	}

	/**
	 * Serves on the port (0 takes a free one). Words with a colon are users, the others tokens.
	 */
	public static HttpServer start(int port, String... usersAndTokens) throws IOException {
		TicketServer handler = new TicketServer();
		for (String word : usersAndTokens) {
			int colon = word.indexOf(':');
			if (colon >= 0) {
				handler.users.put(word.substring(0, colon), word.substring(colon + 1));
			} else {
				handler.ticketsUsed.put(word, false);
			}
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", handler);
		server.start();
		return server;
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = read(exchange.getRequestBody());
		if (!"POST".equals(exchange.getRequestMethod())) {
			answer(exchange, 405, "POST only");
		} else if (path.equals("/users/authenticated")) {
			Map<String, String> form = new HashMap<String, String>();
			for (String pair : body.split("&")) {
				String[] nameValue = pair.split("=", 2);
				form.put(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
			}
			String password = users.get(form.get("username"));
			if (password != null && password.equals(form.get("password"))) {
				String session = UUID.randomUUID().toString();
				sessions.add(session);
				exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
				answer(exchange, 200, "Logged in");
			} else {
				answer(exchange, 401, "Wrong login");
			}
		} else if (path.equals("/tickets/used")) {
			Matcher token = TOKEN.matcher(body);
			String ticket = token.find() ? unescape(token.group(1)) : null;
			if (!hasSession(exchange.getRequestHeaders().getFirst("Cookie"))) {
				answer(exchange, 401, "Not logged in");
			} else if (!ticketsUsed.containsKey(ticket)) {
				answer(exchange, 404, "Unknown ticket");
			} else if (ticketsUsed.put(ticket, true)) {
				answer(exchange, 409, "Ticket already used");
			} else {
				answer(exchange, 200, "Ticket valid");
			}
		} else {
			answer(exchange, 404, "Not found");
		}
	}

	private boolean hasSession(String cookieHeader) {
		if (cookieHeader != null) {
			for (String cookie : cookieHeader.split(";")) {
				String[] nameValue = cookie.trim().split("=", 2);
				if (nameValue[0].equals("session") && nameValue.length > 1 && sessions.contains(nameValue[1])) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Undoes JSON string escapes such as \/ and \u00e9; tokens hold no \n or \t.
	 */
	private static String unescape(String text) {
		Matcher escape = ESCAPE.matcher(text);
		StringBuffer result = new StringBuffer();
		while (escape.find()) {
			String c = escape.group(1) != null ? String.valueOf((char) Integer.parseInt(escape.group(1), 16)) : escape.group(2);
			escape.appendReplacement(result, Matcher.quoteReplacement(c));
		}
		escape.appendTail(result);
		return result.toString();
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}

	private static void answer(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes("UTF-8");
		exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
