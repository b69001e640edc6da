/*
 * Runs a small HTTP server on the loopback address that passes each request through a Digest
 * authenticator and answers 200 or 401. Users and passwords from the command line go into a map
 * that the principal supplier reads. The request helper adapts each HttpExchange to the
 * authenticator's request interface, and on refusal the authenticator's headers are copied into
 * the 401 reply.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.valbevan.icc.digestauth.IDigestAuthenticator;
import com.valbevan.icc.digestauth.IPrincipal;
import com.valbevan.icc.digestauth.IPrincipalSupplier;
import com.valbevan.icc.digestauth.IRequest;
import com.valbevan.icc.digestauth.IResponse;
import com.valbevan.icc.digestauth.impl.DigestAuthenticatorFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Guards every page on localhost:PORT with Digest authentication.
 * Usage: java -cp target/classes example/DigestAuthExample.java PORT user:password [user:password ...]
 */
public class DigestAuthExample {

	public static void main(String args[]) throws IOException {
		final Map<String, String> passwords = new HashMap<String, String>();
		// Index 0 holds the port, so users start at 1. Each argument needs a colon, and the split
		// limit of 2 keeps any later colons in the password: a:b:c gives user a, password b:c.
		for(int i = 1; i < args.length; i++) {
			String[] user = args[i].split(":", 2);
			passwords.put(user[0], user[1]);
		}
		// Unknown names yield null rather than a principal; the password is read from the shared
		// map on each call.
		IPrincipalSupplier users = username -> !passwords.containsKey(username) ? null : new IPrincipal() {
			public String getUsername() {
				return username;
			}

			public String getPassword() {
				return passwords.get(username);
			}
		};
		final IDigestAuthenticator authenticator = new DigestAuthenticatorFactory().getDigestAuthenticator(users, "example@localhost", "example-secret");

		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			IResponse response = authenticator.process(request(exchange));
			byte[] body;
			if(response.isAuthenticated()) {
				body = "Authenticated.\n".getBytes();
				exchange.sendResponseHeaders(200, body.length);
			} else {
				// Headers are copied only on refusal and must be set before sendResponseHeaders,
				// which commits them.
				for(Object header : response.getHeaders().entrySet()) {
					Map.Entry<?, ?> entry = (Map.Entry<?, ?>) header;
					exchange.getResponseHeaders().set((String) entry.getKey(), (String) entry.getValue());
				}
				body = "Not authenticated.\n".getBytes();
				exchange.sendResponseHeaders(401, body.length);
			}
			// Closing the body stream ends the exchange.
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.out.println("Listening on http://localhost:" + args[0] + "/");
	}

	private static IRequest request(final HttpExchange exchange) {
		final Map<String, String> headers = new HashMap<String, String>();
		for(Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
			// Only the first value of a repeated header reaches the authenticator.
			headers.put(header.getKey(), header.getValue().get(0));
		}
		return new IRequest() {
			public Map getHeaders() {
				return headers;
			}

			public String getPath() {
				return exchange.getRequestURI().getPath();
			}

			public String getMethod() {
				return exchange.getRequestMethod();
			}

			public InetAddress getClientAddress() {
				return exchange.getRemoteAddress().getAddress();
			}
		};
	}
}
