/*
 * Sets up an authentication method from its configuration item, for one application instance or a
 * whole vhost.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.vhost.IVHost;

// an authentication method (Authentication.xml), set up for an application instance or for a vhost
public interface IAuthenticate
{
	public void init(IApplicationInstance appInstance, AuthenticationItem authItem);
	public void init(IVHost vhost, AuthenticationItem authItem);
}
