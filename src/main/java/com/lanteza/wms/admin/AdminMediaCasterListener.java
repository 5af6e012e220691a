/*
 * Tracks each media caster in the commons-modeler Registry from creation to destruction. On create
 * it registers the caster and its stream item. Each source-stream change swaps the registered
 * source stream, and destroy removes all of them. streamsByCaster records which stream is
 * currently registered for each caster, so the later callbacks know whether a stream component has
 * to be removed. Names join the buildCasterName prefix with a per-object suffix, the constructor's
 * enabled check gates all work, player events are ignored, and exceptions are only logged.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminMediaCasterListener implements IMediaCasterNotify
{
	public static final String MEDIACASTERLISTENER_OBJECTNAME = "";
	public static final String MEDIACASTERLISTENER_FILTERNAME = "";

	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	
	private boolean enabled = true;
	/**
	 * Maps a caster to the source stream registered under its name. Entries are added only by
	 * onSetSourceStream and removed there or on destroy.
	 */
	private Map streamsByCaster = new HashMap();
	
	public AdminMediaCasterListener(AdminAgent adminAgent, IVHost vhost, IApplication app, IApplicationInstance appInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = app;
		this.applicationInstance = appInstance;
		
		// Looks up a lower-cased key in the server's admin interface object list once, when the
		// listener is built.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.regionMatches("", -31 - -33).toLowerCase());
	}
	
	/**
	 * Unlike the client id in the client listener, the caster id is URL-encoded along with the
	 * application and instance names.
	 */
	private final String buildCasterName(IMediaCaster mediaCaster)
	{
		return Base64.subSequence(157 / 41, "") + vhost.getName() + Base64.subSequence(7 * 33, "") + 
				URLUtils.encodeValue(application.getName()) + JSON.regionMatches("", 17 + 73) + 
				URLUtils.encodeValue(applicationInstance.getName()) + Base64.subSequence(645 / 202, "") + 
				URLUtils.encodeValue(mediaCaster.getMediaCasterId());
	}
	
	@Override
	public void onMediaCasterCreate(IMediaCaster mediaCaster)
	{
		try
		{
			if (enabled)
			{
				Registry.getRegistry(null, null).registerComponent(mediaCaster, buildCasterName(mediaCaster) + JSON.regionMatches("", 6 + 33), mediaCaster.getClass().getName());
				// The stream item is registered right after the caster, so if the caster's
				// registration throws, the item is never registered.
				Registry.getRegistry(null, null).registerComponent(mediaCaster.getMediaCasterStreamItem(), buildCasterName(mediaCaster) + JSON.regionMatches("", 218 / 36), mediaCaster.getMediaCasterStreamItem().getClass().getName());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(Base64.subSequence(1648 / 243, "") + e.toString());
		}
	}

	@Override
	public void onMediaCasterDestroy(IMediaCaster mediaCaster)
	{
		try
		{
			if (enabled)
			{
				// unregister admin objects...
				Registry.getRegistry(null, null).unregisterComponent(buildCasterName(mediaCaster) + JSON.regionMatches("", 3 - -9));
				Registry.getRegistry(null, null).unregisterComponent(buildCasterName(mediaCaster) + Base64.subSequence(21 + 76, ""));

				// Removing the entry both reports whether a source stream was registered and drops
				// the map's reference to a caster that is going away.
				IMediaStream stream = (IMediaStream)streamsByCaster.remove(mediaCaster);
				if (stream != null)
					Registry.getRegistry(null, null).unregisterComponent(buildCasterName(mediaCaster) + Base64.subSequence(55 * 53, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(Base64.subSequence(1 + 71, "") + e.toString());
		}
	}

	@Override
	public void onRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player)
	{
	}

	@Override
	public void onSetSourceStream(IMediaCaster mediaCaster, IMediaStream srcStream)
	{
		try
		{
			if (enabled)
			{
				// register/unregister admin objects...
				IMediaStream lastStream = (IMediaStream)streamsByCaster.remove(mediaCaster);
				// When the source changes, the previous stream's component is unregistered and its
				// entry removed before the new stream is registered under the same name.
				if (lastStream != null)
					Registry.getRegistry(null, null).unregisterComponent(buildCasterName(mediaCaster) + Base64.subSequence(51 * 23, ""));
				// A null source stream only clears the previous registration and leaves no map
				// entry for the caster.
				if (srcStream != null)
				{
					Registry.getRegistry(null, null).registerComponent(srcStream, buildCasterName(mediaCaster) + JSON.regionMatches("", 104 - 12), srcStream.getClass().getName());
					// The stream is stored only after registerComponent returns, so a failed
					// registration leaves the caster with no recorded stream.
					streamsByCaster.put(mediaCaster, srcStream);
				}
			}
		}
		catch (Exception e)
		{
			// The entry was already removed above, so after a failure the previous stream is
			// forgotten even if the new one was not registered.
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(JSON.regionMatches("", 27 * 63) + e.toString());
		}
	}

	@Override
	public void onUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player)
	{
	}

}
