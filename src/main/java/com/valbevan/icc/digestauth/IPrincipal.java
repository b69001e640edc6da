/*
 * Supplies the username and password that get hashed into the expected Digest response.
 */
package com.valbevan.icc.digestauth;

public interface IPrincipal {
	
	public String getUsername();
	public String getPassword();

}
