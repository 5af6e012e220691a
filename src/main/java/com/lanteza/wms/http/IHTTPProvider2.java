/*
 * Adds an init call, a path test, and get/set pairs for the filter string and the authentication
 * method to the base provider calls.
 */
package com.lanteza.wms.http;

// an HTTP provider that picks its requests by path (its request filters) and can authenticate them
public interface IHTTPProvider2 extends IHTTPProvider
{
	public void init();
	public boolean canHandle(String path);
	public String getRequestFilters();
	public void setRequestFilters(String filters);
	public String getAuthenticationMethod();
	public void setAuthenticationMethod(String authenticationMethod);
}
