/*
 * Holds one issued nonce: the client address it went to, its issue time, and an expiry ttl
 * milliseconds later. Its string form is the MD5 hex hash of address, issue time in milliseconds
 * and secret. That string is computed on the first toString call and reused afterwards, so it also
 * serves as the lookup key.
 */
package com.valbevan.icc.digestauth.impl;

import java.net.InetAddress;
import java.util.Date;

public class Nonce {
	
	private InetAddress address;
	private Date issued;
	private String secret;
	private String cachedNonce;
	private Date expiry;
	
	public Nonce(InetAddress address, String secret, long ttl) {
		super();
		this.address = address;
		this.secret = secret;
		this.issued = new Date();
		this.expiry = new Date(this.issued.getTime() + ttl);
	}			

	public String toString() {
		if(cachedNonce == null) {
			cachedNonce = DigestAuthenticator.hash(this.address.getHostAddress() + ":" + String.valueOf(issued.getTime()) + ":" + secret);
		}
		
		return cachedNonce;
	}

	public InetAddress getAddress() {
		return address;
	}

	public Date getIssued() {
		return issued;
	}

	public String getSecret() {
		return secret;
	}

	/**
	 * Null until toString has run at least once.
	 */
	public String getCachedNonce() {
		return cachedNonce;
	}

	public Date getExpiry() {
		return expiry;
	}
	
	public boolean hasExpired() {
		// A nonce still counts as valid at exactly its expiry instant, since after is strict.
		return new Date(System.currentTimeMillis()).after(this.expiry);
	}			
}
