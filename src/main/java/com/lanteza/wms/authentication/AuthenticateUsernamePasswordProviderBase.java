/*
 * Leaves getPassword and userExists to subclasses and stores the connection handed in through the
 * setters, so those lookups can consult it.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.client.IClient;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;

// holds the connection a lookup is made for (RTMP client, RTSP session or the vhost of an HTTP request)
public abstract class AuthenticateUsernamePasswordProviderBase implements IAuthenticateUsernamePasswordProvider
{
	/**
	 * Each field stays null until its setter is called, so subclasses must allow for any of the
	 * three being null.
	 */
	protected IClient client = null;
	protected RTPSession rtpSession = null;
	protected IVHost vhost = null;

	public abstract String getPassword(String username);

	public abstract boolean userExists(String username);

	public void setClient(IClient client)
	{
		this.client = client;
	}

	public void setRTPSession(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}
}
