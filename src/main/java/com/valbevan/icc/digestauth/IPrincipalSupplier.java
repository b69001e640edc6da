/*
 * Looks up a principal by username; a null return marks the user as not found.
 */
package com.valbevan.icc.digestauth;

public interface IPrincipalSupplier {
	
	public IPrincipal getPrincipal(String username);

}
