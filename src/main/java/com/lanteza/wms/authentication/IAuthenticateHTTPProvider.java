/*
 * Checks one HTTP request for a vhost, with its response at hand, and returns the outcome as a
 * boolean.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.vhost.IVHost;

public interface IAuthenticateHTTPProvider
{
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse);
}
