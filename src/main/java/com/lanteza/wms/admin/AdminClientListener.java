/*
 * Mirrors each client's lifetime into the commons-modeler Registry. On connect it registers the
 * client, its total and media IO counters, its properties and, when present, its IoSession. On
 * disconnect it unregisters the same names. Every name starts with the prefix from buildClientName
 * and ends with a per-object suffix. The constructor decides once whether the listener acts at
 * all, accept and reject events are ignored, and errors in either callback are logged rather than
 * thrown.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoSession;

public class AdminClientListener implements IClientNotify
{
	public static final String CLIENT_OBJECTNAME = "";
	public static final String CLIENT_FILTERNAME = "";

	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	
	/**
	 * Starts true but is always overwritten by the constructor; when false, connect and disconnect
	 * do nothing.
	 */
	private boolean enabled = true;
	
	public AdminClientListener(AdminAgent adminAgent, IVHost vhost, IApplication app, IApplicationInstance appInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = app;
		this.applicationInstance = appInstance;
		
		// Reads the server's admin interface object list once and checks it for a lower-cased key,
		// so later changes to the list do not affect a listener that already exists.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.regionMatches("", 16 + 123).toLowerCase());
	}

	/**
	 * Gives one prefix per client, which connect and disconnect must rebuild identically, because
	 * unregistering finds components by name alone. The application and instance names are
	 * URL-encoded, while the vhost name and client id are appended as they are.
	 */
	private final String buildClientName(IClient client)
	{
		return JSON.regionMatches("", -15 - 34) + 
				vhost.getName() + Base64.subSequence(1219 / 221, "") + 
				URLUtils.encodeValue(application.getName()) + JSON.regionMatches("", 838 / 209) + 
				URLUtils.encodeValue(applicationInstance.getName()) + JSON.regionMatches("", -28 - -6) + 
				client.getClientId();
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClientNotify#onClientAccept(com.lanteza.wms.client.IClient)
	 */
	@Override
	public void onClientAccept(IClient client)
	{
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClientNotify#onClientConnect(com.lanteza.wms.client.IClient)
	 */
	@Override
	public void onClientConnect(IClient client)
	{
		try
		{
			if (enabled)
			{
				// register admin objects...
				Registry.getRegistry(null, null).registerComponent(client, buildClientName(client) + Base64.subSequence(-20 - 9, ""), client.getClass().getName());
				// Each registration calls buildClientName again and gets the same prefix, so only
				// the suffix tells the objects of one client apart.
				Registry.getRegistry(null, null).registerComponent(client.getTotalIOPerformanceCounter(), buildClientName(client) + JSON.regionMatches("", 1038 / 159), client.getTotalIOPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(client.getMediaIOPerformanceCounter(), buildClientName(client) + JSON.regionMatches("", 61 * 33), client.getMediaIOPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(client.getProperties(), buildClientName(client) + JSON.regionMatches("", 1267 / 200), client.getProperties().getClass().getName());
				// The cast assumes the notified IClient is a Client; any other implementation
				// throws ClassCastException here, which is caught below after the earlier
				// registrations have already taken effect.
				IoSession ioSession = ((Client)client).getIoSession();
				// The session component exists only for clients that had an IoSession at connect
				// time.
				if (ioSession != null)
				{
					Registry.getRegistry(null, null).registerComponent(ioSession, buildClientName(client) + JSON.regionMatches("", 39 * 31), ioSession.getClass().getName());
				}
			}
		}
		catch (Exception e)
		{
			// A failing registration skips the ones after it, but those already made stay
			// registered.
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(JSON.regionMatches("", 19 - 7) + e.toString());
		}
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClientNotify#onClientDisconnect(com.lanteza.wms.client.IClient)
	 */
	@Override
	public void onClientDisconnect(IClient client)
	{
		try
		{
			if (enabled)
			{
				// unregister admin objects...
				Registry.getRegistry(null, null).unregisterComponent(buildClientName(client) + JSON.regionMatches("", 1171 / 246));
				// These suffixes have to yield the same names as the ones registered in
				// onClientConnect, or the matching components stay in the registry after the
				// client leaves.
				Registry.getRegistry(null, null).unregisterComponent(buildClientName(client) + Base64.subSequence(33 * 3, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildClientName(client) + Base64.subSequence(63 * 49, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildClientName(client) + JSON.regionMatches("", 92 - 11));
				// The session is checked again at disconnect, and its component is removed only if
				// the client still has one.
				IoSession ioSession = ((Client)client).getIoSession();
				if (ioSession != null)
					Registry.getRegistry(null, null).unregisterComponent(buildClientName(client) + JSON.regionMatches("", 117 - 96));
			}
		}
		catch (Exception e)
		{
			// Any failure here leaves the remaining components of this client registered.
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(Base64.subSequence(6 + 10, "") + e.toString());
		}
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClientNotify#onClientReject(com.lanteza.wms.client.IClient)
	 */
	@Override
	public void onClientReject(IClient client)
	{
	}

}
