/*
 * Issues nonces and keeps them by nonce string until they expire or fail a check. Only one
 * instance exists, built with the secret from the first instance call; secrets passed in later are
 * ignored. generate records each new nonce and, after a fixed number of calls, sweeps out expired
 * ones. checkNonce keeps a valid nonce so it can be used again, but drops an expired one or one
 * presented from another address.
 */
package com.valbevan.icc.digestauth.impl;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NonceGenerator {
	
	private final String secret;
	private static NonceGenerator singleton;
	private static final long TTL = 2 * 60 * 1000; // 2 minutes
	
	private HashMap<String, Nonce> nonceIndex = new HashMap<String, Nonce>();
		
	private static int accessCount = 0;
	private static final int CLEAN_INTERVAL = 5; 
	
	public static final int NONCE_OK = 0;
	public static final int NONCE_EXPIRED = 1;
	public static final int NONCE_BAD_IP = 2;
	public static final int NONCE_UNKNOWN = 3;
	
	private NonceGenerator(String secret) {
		this.secret = secret;
	}
	
	public static synchronized NonceGenerator instance(String secret) {
		if(singleton == null) {
			singleton = new NonceGenerator(secret);
		}
		return singleton;
	}
	
	public synchronized String generate(InetAddress clientAddress) {
		Nonce nonce = new Nonce(clientAddress, secret, TTL);
		nonceIndex.put(nonce.toString(), nonce);
		
		// accessCount is static and counts calls to generate. Starting from 0, the sixth call sees
		// 5, cleans and resets the count, and then every fifth call after that cleans again.
		if(accessCount == CLEAN_INTERVAL) {
			this.clean();
			accessCount = 0;
		}
		
		accessCount++;
		
		return nonce.toString();
	}
	
	public synchronized int checkNonce(String nonce, InetAddress address) {
		if(!(nonceIndex.keySet().contains(nonce))) {
			return NONCE_UNKNOWN;
		}
		
		Nonce n = nonceIndex.get(nonce);
		if(n.hasExpired()) {
			nonceIndex.remove(nonce);
			return NONCE_EXPIRED;
		}
		
		if(!n.getAddress().equals(address)) {
			nonceIndex.remove(nonce);
			return NONCE_BAD_IP;
		}
		
		return NONCE_OK;
		
	}
	
	private synchronized void clean() {
		for(Iterator<Map.Entry<String, Nonce>> i = nonceIndex.entrySet().iterator();i.hasNext();) {
			Map.Entry<String, Nonce> entry = i.next();
			Nonce nonce = entry.getValue();			
			
			if(nonce.hasExpired()) {
				i.remove();
			}
		}
	}
}
