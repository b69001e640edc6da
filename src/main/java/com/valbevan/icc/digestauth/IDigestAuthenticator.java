/*
 * Declares how a request is processed into an IResponse and how a Digest response hash is computed
 * from credentials.
 */
package com.valbevan.icc.digestauth;

public interface IDigestAuthenticator {
	
	public IResponse process(IRequest request);
	
	public String generateResponse(String username, String password, String realm, String method, String uri, String nonce);
}
