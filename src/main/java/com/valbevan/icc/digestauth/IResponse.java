/*
 * Reports whether authentication passed and, when it failed, the challenge headers to send back.
 */
package com.valbevan.icc.digestauth;

import java.util.Map;

public interface IResponse {
	
	public boolean isAuthenticated();
	
	public Map getHeaders();

}
