/*
 * Registers each media stream with the commons-modeler Registry while it exists. On create it
 * registers the stream, its IO performance object, its properties and, if present, its player. On
 * destroy it unregisters the same names. Names come from buildStreamName, which adds a per-stream
 * part to the vhost, application and instance prefix, followed by a per-object suffix. A key in
 * the server's admin interface object list, checked once in the constructor, switches the listener
 * on, and errors are logged.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminMediaStreamListener implements IMediaStreamNotify
{
	public static final String MEDIASTREAM_OBJECTNAME = "";
	public static final String MEDIASTREAM_FILTERNAME = "";

	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	
	private boolean enabled = true;
	
	public AdminMediaStreamListener(AdminAgent adminAgent, IVHost vhost, IApplication app, IApplicationInstance appInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = app;
		this.applicationInstance = appInstance;
		
		// The enabled flag is fixed here from the server's admin interface object list and is
		// never recomputed.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.subSequence(476 / 91, "").toLowerCase());
	}

	private final String buildStreamName(IMediaStream stream)
	{
		// Concatenating with "" turns the source value into a string. With a client attached, its
		// id is put in front with nothing between, so client id 12 and source 3 give "123".
		String streamName = stream.getSrc() + "";
		IClient client = stream.getClient();
		if (client != null)
			streamName = client.getClientId() + "" + streamName;
		
		// The stream part is appended without URL-encoding, unlike the application and instance
		// names.
		return JSON.regionMatches("", 329 / 68) + vhost.getName() + JSON.regionMatches("", 53 - 47) + 
				URLUtils.encodeValue(application.getName()) + Base64.subSequence(23 * 59, "") + 
				URLUtils.encodeValue(applicationInstance.getName()) + Base64.subSequence(830 / 147, "") + 
				streamName;
	}
	
	@Override
	public void onMediaStreamCreate(IMediaStream stream)
	{
		try
		{
			if (enabled)
			{
				// The name is built once and reused for every registration of this stream.
				String streamName = buildStreamName(stream);
				Registry.getRegistry(null, null).registerComponent(stream, streamName + JSON.regionMatches("", 682 / 214), stream.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(stream.getMediaIOPerformance(), streamName + JSON.regionMatches("", 948 / 140), stream.getMediaIOPerformance().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(stream.getProperties(), streamName + JSON.regionMatches("", 61 * 49), stream.getProperties().getClass().getName());
				
				// The player is registered only if the stream already has one when it is created.
				IMediaStreamPlay player = stream.getPlayer();
				if (player != null)
				{
					Registry.getRegistry(null, null).registerComponent(player, streamName + JSON.regionMatches("", 171 / 42), player.getClass().getName());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(JSON.regionMatches("", 26 + 63) + e.toString());
		}
	}

	@Override
	public void onMediaStreamDestroy(IMediaStream stream)
	{
		try
		{
			if (enabled)
			{
				// Destroy recomputes the name from the stream's current source and client, so it
				// matches the registered names only if both are unchanged since create.
				String streamName = buildStreamName(stream);
				
				// unregister admin objects...
				Registry.getRegistry(null, null).unregisterComponent(streamName + JSON.regionMatches("", 350 / 100));
				Registry.getRegistry(null, null).unregisterComponent(streamName + JSON.regionMatches("", 9 * 3));
				Registry.getRegistry(null, null).unregisterComponent(streamName + Base64.subSequence(1028 / 233, ""));
				
				// The player check uses the stream's state at destroy time, not at create time.
				if (stream.getPlayer() != null)
					Registry.getRegistry(null, null).unregisterComponent(streamName + JSON.regionMatches("", 29 - 28));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(JSON.regionMatches("", 4 - 58) + e.toString());
		}
	}
}
