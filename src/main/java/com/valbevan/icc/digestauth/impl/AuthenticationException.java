/*
 * Checked exception with a message, thrown for instance when a Digest header lacks required
 * fields.
 */
package com.valbevan.icc.digestauth.impl;

public class AuthenticationException extends Exception {

	public AuthenticationException(String message) {
		super(message);
	}
}
