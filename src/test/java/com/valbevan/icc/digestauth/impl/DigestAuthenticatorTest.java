/*
 * Tests the Digest authenticator through its factory, with one known user alice whose password is
 * secret and a fixed client address. Helpers build requests from a header map and a client
 * address. They get a fresh nonce by sending an unauthenticated request and parsing the challenge,
 * and compute a valid answer with the authenticator's own generateResponse. Most tests therefore
 * obtain a nonce first and then replay an answer against it. Other tests cover the header parser,
 * the debug switch taken from a system property, and the built OSGi component descriptor.
 */
package com.valbevan.icc.digestauth.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.valbevan.icc.digestauth.IDigestAuthenticator;
import com.valbevan.icc.digestauth.IPrincipal;
import com.valbevan.icc.digestauth.IPrincipalSupplier;
import com.valbevan.icc.digestauth.IRequest;
import com.valbevan.icc.digestauth.IResponse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.Collections;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class DigestAuthenticatorTest {
	private static final String REALM = "test@realm";
	private static final String URI = "/dir/index.html";
	private static final InetAddress CLIENT = InetAddress.getLoopbackAddress();
	private static final Map<String, String> NO_HEADER = Collections.emptyMap();
	/**
	 * Group 1 captures the 32-hex-digit nonce and group 2 the optional stale flag. A null group 2
	 * means a plain challenge; non-null means the nonce was refused as stale.
	 */
	private static final Pattern CHALLENGE = Pattern.compile("Digest realm=\"test@realm\", nonce=\"([0-9a-f]{32})\", opaque=\"OPAQUE\"(, stale=\"true\")? ?");

	private final IPrincipalSupplier users = username -> !"alice".equals(username) ? null : new IPrincipal() {
		public String getUsername() {
			return username;
		}

		public String getPassword() {
			return "secret";
		}
	};
	private final IDigestAuthenticator authenticator = new DigestAuthenticatorFactory().getDigestAuthenticator(users, REALM, "server-secret");

	@Test
	public void challengesRequestWithoutHeader() {
		assertNull(challenge(authenticator.process(request(NO_HEADER, CLIENT))).group(2));
	}

	@Test
	public void authenticatesRightAnswer() {
		String answer = answer("alice", "secret", REALM, freshNonce());
		assertTrue(authenticator.process(request(header(answer), CLIENT)).isAuthenticated());
		// The second call shows the header is also found under a lowercase key.
		assertTrue(authenticator.process(request(Collections.singletonMap("authorization", answer), CLIENT)).isAuthenticated());
	}

	@Test
	public void generatesRfc2069Response() {
		// Checks the hash for fixed inputs against a fixed expected digest, with no nonce issued
		// by the authenticator involved.
		assertEquals("1949323746fe6a43ef61f9606e7febea", authenticator.generateResponse("Mufasa", "CircleOfLife", "testrealm@host.com", "GET", URI, "dcd98b7102dd2f0e8b11d0f600bfb0c093"));
	}

	@Test
	public void refusesWrongAnswersWithFreshChallenge() throws Exception {
		String nonce = freshNonce();
		// Each entry changes one thing from a valid answer: the password, the user, the realm, a
		// nonce never issued, a dropped opaque field, or a non-Digest scheme. Each must draw a
		// non-stale challenge.
		String[] answers = {
			answer("alice", "wrong", REALM, nonce),
			answer("bob", "secret", REALM, nonce),
			answer("alice", "secret", "other@realm", nonce),
			answer("alice", "secret", REALM, "0123456789abcdef0123456789abcdef"),
			answer("alice", "secret", REALM, nonce).replace(", opaque=\"OPAQUE\"", ""),
			"Basic YWxpY2U6c2VjcmV0"
		};
		for(String answer : answers) {
			assertNull(answer, challenge(authenticator.process(request(header(answer), CLIENT))).group(2));
		}
		// The same correct answer sent from another address must also be refused with a non-stale
		// challenge.
		InetAddress other = InetAddress.getByAddress(new byte[] {127, 0, 0, 2});
		assertNull(challenge(authenticator.process(request(header(answer("alice", "secret", REALM, nonce)), other))).group(2));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void answersExpiredNonceAsStale() throws Exception {
		String nonce = freshNonce();
		// Reaches the generator's private nonce map by reflection and moves this nonce's expiry
		// back to time zero. This relies on instance(null) returning the generator that issued it.
		// The correct answer must then draw a stale challenge.
		Field index = NonceGenerator.class.getDeclaredField("nonceIndex");
		index.setAccessible(true);
		((Map<String, Nonce>) index.get(NonceGenerator.instance(null))).get(nonce).getExpiry().setTime(0);
		assertNotNull(challenge(authenticator.process(request(header(answer("alice", "secret", REALM, nonce)), CLIENT))).group(2));
	}

	@Test
	public void parserKeepsQuotedCommasAndRefusesMissingField() throws Throwable {
		// Commas inside quoted values must not split fields. The second check shows that a header
		// lacking required fields throws.
		String printed = stderrOf(() -> DigestAuthenticator.AuthPackage.main(new String[] {
			"Digest username=\"alice\", realm=\"a, b\", nonce=\"n\", uri=\"/x?a=1,2\", response=\"r\", opaque=\"o\""}));
		assertTrue(printed, printed.contains("AuthPackage [username=alice, realm=a, b, nonce=n, uri=/x?a=1,2, response=r, opaque=o]"));
		assertThrows(AuthenticationException.class, () -> new DigestAuthenticator.AuthPackage("Digest username=\"alice\", realm=\"a\""));
	}

	@Test
	public void debugPrintsRefusalOnlyWhenSwitchedOn() throws Throwable {
		// With the property unset nothing reaches stderr. The authenticator is rebuilt after
		// setting it, and finally clears it so later tests run quiet.
		assertEquals("", stderrOf(() -> authenticator.process(request(NO_HEADER, CLIENT))));
		System.setProperty("AUTHDEBUG", "true");
		try {
			IDigestAuthenticator debugging = new DigestAuthenticatorFactory().getDigestAuthenticator(users, REALM, "server-secret");
			assertTrue(stderrOf(() -> debugging.process(request(NO_HEADER, CLIENT))).contains("No auth header supplied."));
		} finally {
			System.clearProperty("AUTHDEBUG");
		}
	}

	@Test
	public void buildDescribesFactoryAsService() {
		// The \A delimiter makes next() return the whole stream.
		InputStream in = getClass().getResourceAsStream("/OSGI-INF/com.valbevan.icc.digestauth.impl.DigestAuthenticatorFactory.xml");
		assertNotNull("no component descriptor in the build", in);
		String descriptor = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		assertTrue(descriptor, descriptor.contains("<provide interface=\"com.valbevan.icc.digestauth.IDigestAuthenticatorFactory\"/>"));
		assertTrue(descriptor, descriptor.contains("<implementation class=\"com.valbevan.icc.digestauth.impl.DigestAuthenticatorFactory\"/>"));
	}

	private String freshNonce() {
		return challenge(authenticator.process(request(NO_HEADER, CLIENT))).group(1);
	}

	/**
	 * The response is computed for GET on URI, matching what request() reports, so only the chosen
	 * fields decide success.
	 */
	private String answer(String username, String password, String realm, String nonce) {
		return "Digest username=\"" + username + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + URI
			+ "\", response=\"" + authenticator.generateResponse(username, password, realm, "GET", URI, nonce) + "\", opaque=\"OPAQUE\"";
	}

	private static Matcher challenge(IResponse response) {
		// Fails unless the response is a refusal whose WWW-Authenticate header matches CHALLENGE.
		// String.valueOf turns a missing header into the text null, which fails the match.
		assertFalse(response.isAuthenticated());
		String challenge = (String) response.getHeaders().get("WWW-Authenticate");
		Matcher matcher = CHALLENGE.matcher(String.valueOf(challenge));
		assertTrue(challenge, matcher.matches());
		return matcher;
	}

	private static Map<String, String> header(String value) {
		return Collections.singletonMap("Authorization", value);
	}

	private static IRequest request(final Map<String, String> headers, final InetAddress client) {
		return new IRequest() {
			public Map getHeaders() {
				return headers;
			}

			public String getPath() {
				return URI;
			}

			public String getMethod() {
				return "GET";
			}

			public InetAddress getClientAddress() {
				return client;
			}
		};
	}

	private static String stderrOf(ThrowingRunnable action) throws Throwable {
		// Swaps System.err for an autoflushing buffer and restores the old stream in finally, even
		// when the action throws.
		PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setErr(new PrintStream(captured, true));
		try {
			action.run();
		} finally {
			System.setErr(err);
		}
		return captured.toString();
	}
}
