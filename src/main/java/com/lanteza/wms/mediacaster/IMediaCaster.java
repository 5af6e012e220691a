/*
 * Defines the life of one media caster, which pulls a source into a stream of an application
 * instance. init sets it up from its stream item, definition and id. Players and I/O sessions are
 * registered as they come and go. doWatchdog is polled to check on it, and forceReset or shutdown
 * stop it. The getters return what init and later calls stored.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

public interface IMediaCaster
{
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt);

	public void registerPlayer(IMediaStreamPlay player);

	public void unregisterPlayer(IMediaStreamPlay player);

	public void sessionOpened(IoSession session);

	public void sessionClosed(IoSession session);

	/**
	 * Returns true if the watchdog found the caster is to be shut down.
	 */
	public boolean doWatchdog();

	public void forceReset();

	public void shutdown(boolean restart);

	public String getMediaCasterId();

	public int getMediaCasterType();

	public MediaCasterItem getMediaCasterDef();

	public MediaCasterStreamItem getMediaCasterStreamItem();

	public IMediaStream getStream();

	public IApplicationInstance getAppInstance();

	public IVHost getVHost();

	public WMSProperties getProperties();

	public int getIdleTimeout();
}
