/*
 * Registers an immediately activated service, through Felix SCR annotations, that builds a new
 * DigestAuthenticator on each call.
 */
package com.valbevan.icc.digestauth.impl;

import com.valbevan.icc.digestauth.IDigestAuthenticator;
import com.valbevan.icc.digestauth.IDigestAuthenticatorFactory;
import com.valbevan.icc.digestauth.IPrincipalSupplier;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

@Service(value = IDigestAuthenticatorFactory.class)
@Component(immediate = true)
public class DigestAuthenticatorFactory implements IDigestAuthenticatorFactory {
	
	@Override
	public IDigestAuthenticator getDigestAuthenticator(
			IPrincipalSupplier principalSupplier, String realm, String secret) {
		// Every authenticator shares the one NonceGenerator singleton, so the secret given here
		// only takes effect if no generator exists yet.
		return new DigestAuthenticator(principalSupplier, realm, secret);
	}
}
