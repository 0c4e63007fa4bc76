/*
 * Stand-in for the maker's account server (a sign-in and subscription service that can't be had
 * here). It serves the two addresses that TCAppGalleryActivity calls: search.php hands out the
 * server date, verifyUser.php checks the encrypted user name and the auth hash made from the
 * password and that date. It knows only the accounts it is given and answers every known account
 * as free (unpaid); an unknown name or a wrong password is UnknownAccount, a request it can't read
 * is an error.
 */
package com.quanetia.stubs;

import com.quanetia.shared.appgallery.TCAppGalleryActivity;
import com.quanetia.shared.utils.TCStringUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AccountServer {
	private final HttpServer server;
	private final Map<String, String> passwords = new HashMap<String, String>();
	private final Set<String> issuedDates = new HashSet<String>();

	/** Listens on the port of the app's http addresses; the host name is mapped to this machine. */
	public AccountServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/v1/synch/search.php", exchange -> {
			String date = String.valueOf(System.currentTimeMillis() / 1000);
			synchronized (issuedDates) {
				issuedDates.add(date);
			}
			answer(exchange, date + "\t");
		});
		server.createContext("/v1/synch/verifyUser.php", exchange -> answer(exchange, verify(query(exchange))));
		server.start();
	}

	public void addAccount(String username, String password) {
		passwords.put(username, password);
	}

	public void stop() {
		server.stop(0);
	}

	/** The answer for a known account whose password was right. */
	protected String accountAnswer(String username) {
		return "FreeAccount";
	}

	private String verify(Map<String, String> params) {
		String date = params.get("date");
		String auth = params.get("auth");
		String encUser = params.get("encUser");
		boolean issued;
		synchronized (issuedDates) {
			issued = issuedDates.contains(date);
		}
		if (!issued || auth == null || encUser == null || params.get("tcAppId") == null
				|| params.get("deviceId") == null || params.get("deviceId").isEmpty()) {
			return "Error";
		}
		for (Map.Entry<String, String> account : passwords.entrySet()) {
			if (TCAppGalleryActivity.encrypt(account.getKey()).trim().equals(encUser)) {
				return TCStringUtils.hashTwoStringsForServer(account.getValue(), date).equals(auth)
						? accountAnswer(account.getKey()) : "UnknownAccount";
			}
		}
		return "UnknownAccount";
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> params = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return params;
	}

	private static void answer(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
