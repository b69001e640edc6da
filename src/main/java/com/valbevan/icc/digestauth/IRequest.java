/*
 * Gives the authenticator a request's raw header map, path, method and client address.
 */
package com.valbevan.icc.digestauth;

import java.net.InetAddress;
import java.util.Map;

public interface IRequest {
	
	public Map getHeaders();
	
	public String getPath();
	
	public String getMethod();
	
	public InetAddress getClientAddress();

}
