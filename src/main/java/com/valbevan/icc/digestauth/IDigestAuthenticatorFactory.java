/*
 * Creates an authenticator bound to a principal lookup, realm and secret.
 */
package com.valbevan.icc.digestauth;

public interface IDigestAuthenticatorFactory {
	
	public IDigestAuthenticator getDigestAuthenticator(IPrincipalSupplier principalSupplier, String realm, String secret);

}
