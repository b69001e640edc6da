package com.valbevan.icc.digestauth.impl;

import com.valbevan.icc.digestauth.IDigestAuthenticator;
import com.valbevan.icc.digestauth.IPrincipal;
import com.valbevan.icc.digestauth.IPrincipalSupplier;
import com.valbevan.icc.digestauth.IRequest;
import com.valbevan.icc.digestauth.IResponse;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class DigestAuthenticator implements IDigestAuthenticator {
	private final IPrincipalSupplier principalSupplier;
	
	private final boolean debug;
	
	private String realm;
	private String secret;
	
	private NonceGenerator nonceGenerator = null;
	
	/**
	 * The local codes are negative so they never collide with the NonceGenerator codes 0 to 3.
	 * RESPONSE_OK and NONCE_OK are both 0, so one switch case handles both.
	 */
	private static final int RESPONSE_BAD = -1;
	private static final int RESPONSE_USER_NOT_FOUND = -2;
	private static final int RESPONSE_OK = 0;
	
	public DigestAuthenticator(IPrincipalSupplier principalSupplier, String realm, String secret) {
		this.principalSupplier = principalSupplier;
		// Debug output is on only when the system property AUTHDEBUG is "true" (any case). It is
		// read once, at construction.
		debug = Boolean.getBoolean("AUTHDEBUG");
		this.realm = realm;
		this.secret = secret; 
		nonceGenerator = NonceGenerator.instance(secret);
	}

	public IResponse process(IRequest req) {
		AuthPackage ap;
		
		// parse the incoming auth header
		try {
			// check both cases in case it may have been modified by a container.
			String authHeader = (String) req.getHeaders().get("Authorization");
			if(authHeader == null) {
				authHeader = (String) req.getHeaders().get("authorization");
			}
			ap = new AuthPackage(authHeader);
		} catch (AuthenticationException e) {
			debug(e.getMessage());
			// A missing or malformed header gets a plain challenge with a new nonce.
			return new ResponseImpl(false, realm, req.getClientAddress(), nonceGenerator);
		}
		
		// ap now contains the auth package
		int checkResult = checkResponse(ap, req);		
		debug(ap + " check result: " + checkResult);
		
		switch(checkResult) {
			case RESPONSE_BAD: 
			case RESPONSE_USER_NOT_FOUND: return new ResponseImpl(false, realm, req.getClientAddress(), nonceGenerator, false);
			case NonceGenerator.NONCE_OK : return new ResponseImpl(true, realm, req.getClientAddress(), nonceGenerator);
			case NonceGenerator.NONCE_BAD_IP : return new ResponseImpl(false, realm, req.getClientAddress(), nonceGenerator, false);
			// An expired nonce is answered with stale="true", so the client can retry with the new
			// nonce without asking for the password again.
			case NonceGenerator.NONCE_EXPIRED : return new ResponseImpl(false, realm, req.getClientAddress(), nonceGenerator, true);
			case NonceGenerator.NONCE_UNKNOWN : return new ResponseImpl(false, realm, req.getClientAddress(), nonceGenerator, false);
			default: return new ResponseImpl(false, realm, req.getClientAddress(), nonceGenerator);
		}		
	}
	
	/**
	 * write debug info (if enabled) to stderr.
	 * @param msg
	 */
	void debug(String msg) {
		if(debug) {
			System.err.println(msg);
		}
	}
	
	/**
	 * The checks run in this order: user, realm, nonce, digest. An unknown user or wrong realm
	 * fails before the nonce table is touched.
	 */
	private final int checkResponse(AuthPackage ap, IRequest req) {		
		
		// check that the user exists
		IPrincipal principal = principalSupplier.getPrincipal(ap.username);
		if(principal == null) {
			return RESPONSE_USER_NOT_FOUND;
		}
		
		// check the realm is the one this authenticator issued challenges for
		if(!String.valueOf(this.realm).equals(ap.realm)) {
			return RESPONSE_BAD;
		}
		
		// check the nonce is ok
		int nonceCheckResponse = NonceGenerator.instance(this.secret).checkNonce(ap.nonce, req.getClientAddress());
		// A nonce that passes is left in the table, so it can be reused until its two-minute
		// lifetime ends.
		if(nonceCheckResponse != NonceGenerator.NONCE_OK) {
			return nonceCheckResponse;
		}
		
		// generate what we expect to see
		String response = generateResponse(ap.username, principal.getPassword(), ap.realm, req.getMethod(), ap.uri, ap.nonce);
		// check against the response we got
		if(!response.equals(ap.response)) {
			return RESPONSE_BAD;
		}		
		
		return RESPONSE_OK;
	}
	
	/**
	 * This is the digest form without qop, so nc and cnonce are not hashed: MD5(HA1 ":" nonce ":"
	 * HA2).
	 */
	public String generateResponse(String username, String password, String realm, String method, String uri, String nonce) {
		String a1 = username + ":" + realm + ":" + password;
		String a2 = method + ":" + uri;
		String ha1 = hash(a1);
		String ha2 = hash(a2);
		
		String kd = ha1 + ":" + nonce + ":" + ha2;
		return hash(kd);
	}
	
	/**
	 * All six fields, including opaque, must be present or construction throws.
	 */
	static class AuthPackage {
		String username;
		String realm;
		String nonce;
		String uri;
		String response;
		String opaque;

		public AuthPackage(String header)
		throws AuthenticationException {
			
			if(header == null) {
				throw new AuthenticationException("No auth header supplied.");				
			}
						
			header = header.trim();

			if(!header.startsWith("Digest")) {
				throw new AuthenticationException("Header must begin with 'Digest'");
			}
			
			// trim off Digest
			header = header.substring(6).trim();
						
			// Authorization: Digest realm="testrealm@host.com", qop="auth,auth-int", nonce="dcd98b7102dd2f0e8b11d0f600bfb0c093", opaque="5ccc069c403ebaf9f0171e9517f40e41"
			Map<String, String> nvp = parse(header);
						
			// parse keeps its state in instance fields, so it must run only once per instance.
			username = get(nvp, "username");
			realm = get(nvp, "realm");
			nonce = get(nvp, "nonce");
			uri = get(nvp, "uri");
			response = get(nvp, "response");
			opaque = get(nvp, "opaque");
		}
		
		private static final String get(Map<String, String> map, String key)
			throws AuthenticationException {
			String val = map.get(key);
			if(val == null) {
				throw new AuthenticationException("No value for key '"+key+"' found.");
			}
			
			return val;
		}

		@Override
		public String toString() {
			return "AuthPackage [username=" + username + ", realm=" + realm
					+ ", nonce=" + nonce + ", uri=" + uri + ", response="
					+ response + ", opaque=" + opaque + "]";
		}		
		
		// TODO keep an eye on this - simple state machine
		private boolean quote = false;
		private int st = 0;
		private static final int ST_NAME = 0;
		private static final int ST_VALUE = 1;
		
		/**
		 * Quote characters are never appended, so quoted values come out without their quotes. A
		 * comma inside quotes stays part of the value, e.g. qop="auth,auth-int".
		 */
		private Map<String, String> parse(String header) {
			Map<String, String> nvp = new HashMap<String, String>();
			
			StringBuffer buffer = new StringBuffer();
			String name = null;			
			
			for(int i=0;i<header.length();i++) {
				char curChar = header.charAt(i);
				// in here it gets a bit nasty.
				// a auth header looks like this:
				// <name>=<value>,<space><name>="<value>",<space>...
				// in general, a <name> will not be quoted.
				// however a <value> will be.				
				if(curChar == '"') {
					// flip the quote setting
					quote = !quote;
				} else if(!quote && (curChar == '=' || curChar == ',')) {
					// a name-value pair part is found. Any = or , outside of quotes means either a name/value split or a nvp split.
					if(st == ST_NAME) {
						// it's a name split. advance the state and save the name
						name = buffer.toString().trim();
					} else if(st == ST_VALUE) {
						// it's a nvp split. add to the map
						nvp.put(name, buffer.toString().trim());
					}
					// clear the buffer, and advance the state
					buffer = new StringBuffer();					
					advance();
					
				} else if(curChar == '\n') {
					// skip newlines
				} else {
					// it's a normal char. 
					buffer.append(curChar);
				}
			}
			
			// dump the buffer to complete the NVP
			nvp.put(name, buffer.toString());			
			
			return nvp;
		}
		
		private void advance() {
			switch(st) {
				case ST_NAME: st = ST_VALUE; break;
				case ST_VALUE: st = ST_NAME; break;
			}
		}
		
		/*
		 * Main is only necessary for testing the parser code.
		 */
		public static void main(String args[])
			throws Exception {
			
			AuthPackage ap = new AuthPackage(args[0]);
			String prepped = args[0].substring(6).trim();
			System.err.println(prepped + "\n\n");
			ap.parse(prepped);
			System.err.println(ap.toString());
		}
	}
	
	/**
	 * MD5 output is 16 bytes, so the result is 32 lowercase hex characters. The input is encoded
	 * with the platform default charset.
	 */
	public static final String hash(String string) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(string.getBytes());
			return getHex(md5.digest()).toLowerCase();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	static final String HEXES = "0123456789ABCDEF";
	
	public static final String getHex( byte[] raw ) {
	    if (raw == null) {
	      return null;
	    }
	    final StringBuffer hex = new StringBuffer( 2 * raw.length );
	    for ( int i = 0; i < raw.length; i++ ) {
	    	byte b = raw[i];
	      // The masks keep a negative byte from sign-extending, e.g. (byte)0xAF gives "A" then
	      // "F".
	      hex
	        .append(HEXES.charAt((b & 0xF0) >> 4))
	        .append(HEXES.charAt((b & 0x0F)));
	    }
	    return hex.toString();
	}	
}
