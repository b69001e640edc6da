/*
 * Builds the result of one authentication attempt. On failure, the constructor creates a
 * WWW-Authenticate Digest challenge carrying the realm, a freshly generated nonce for the client
 * address and a fixed opaque value. If the old nonce had expired, the challenge also carries
 * stale="true". A successful result builds no headers, so its getHeaders returns null.
 */
package com.valbevan.icc.digestauth.impl;

import com.valbevan.icc.digestauth.IResponse;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

public class ResponseImpl implements IResponse {

	private boolean isAuthenticated;
	private Map<String, String> headers;
	private String realm;
	private InetAddress clientAddress;
	private String secret;
	private NonceGenerator nonceGenerator;
	private boolean nonceIsStale = false;
	
	public ResponseImpl(boolean isAuthenticated, String realm, InetAddress clientAddress, NonceGenerator nonceGenerator) {
		this(isAuthenticated, realm, clientAddress, nonceGenerator, false);
		
	}
	
	public ResponseImpl(boolean isAuthenticated, String realm, InetAddress clientAddress, NonceGenerator nonceGenerator, boolean nonceIsStale) {
		this.realm = realm;
		this.isAuthenticated = isAuthenticated;
		this.clientAddress = clientAddress;
		this.nonceGenerator = nonceGenerator;
		this.nonceIsStale = nonceIsStale;
		
		if(!isAuthenticated) {
			// generate registers a new nonce in the shared generator, so building every failed
			// response adds an entry there.
			headers = generateNewHeaders();
		}
	}

	public boolean isAuthenticated() {
		return isAuthenticated;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}
	
	private Map<String, String> generateNewHeaders() {
		Map<String, String> map = new HashMap<String, String>();
		final StringBuffer challenge = new StringBuffer("Digest ");
		appendHeaderPart(challenge, "realm", this.realm);
		appendHeaderPart(challenge, "nonce", generateNonce());
		appendHeaderPart(challenge, "opaque", generateOpaque());
		if(nonceIsStale) {
			appendHeaderPart(challenge, "stale", "true");
		}
		// strip the trailing comma
		challenge.delete(challenge.length()-2, challenge.length()-1);
		map.put("WWW-Authenticate", challenge.toString());
		return map;
	}
	
	private final static void appendHeaderPart(StringBuffer buffer, String name, String value) {
		buffer.append(name).append("=\"").append(value).append("\", ");
	}
	
	private String generateNonce() {
		return nonceGenerator.generate(this.clientAddress);
	}
	
	private String generateOpaque() {
		// @todo: generate this.
		return "OPAQUE";
	}		
}
