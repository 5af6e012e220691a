/*
 * Answers password and user lookups by username. The setters hand it the client, RTP session or
 * vhost that the lookup is made for.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.client.IClient;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;

// the source of usernames and passwords behind an authentication method (a password file or a class named in the configuration)
public interface IAuthenticateUsernamePasswordProvider
{
	public String getPassword(String username);
	public boolean userExists(String username);
	public void setClient(IClient client);
	public void setRTPSession(RTPSession rtpSession);
	public void setVHost(IVHost vhost);
}
