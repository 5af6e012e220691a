/*
 * Acquires the media caster streams behind a repeater session and releases them later.
 * lockRepeaterStreams resolves the media caster definition from the stream type and application
 * properties. Then, under the application's media caster stream map write lock, it acquires one
 * item per URI and keeps it. unlockRepeaterStreams releases each kept item under the same lock.
 * Both methods synchronize on repeaterStreams, and the locked flag makes locking happen at most
 * once per instance.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerMediaCasterStreamLock
{
	protected List<String> repeaterStreams = new ArrayList<String>();
	protected List<MediaCasterStreamItem> repeaterStreamItems = new ArrayList<MediaCasterStreamItem>();
	/**
	 * Set before the caster lookup, so even a failed lookup counts as locked and later lock calls
	 * do nothing.
	 */
	protected boolean repeaterStreamsLocked = false;
	
	

	/**
	 * Wraps a single URI in a list.
	 */
	public void lockRepeaterStreams(String uri, IApplicationInstance appInstance, String sessionUri, String urlStr, String streamTypeStr)
	{
		List<String> uriList = new ArrayList<String>();
		uriList.add(uri);
		lockRepeaterStreams(uriList, appInstance, sessionUri, urlStr, streamTypeStr);
	}
	
	public void lockRepeaterStreams(List<String> uriList, IApplicationInstance appInstance, String sessionUri, String urlStr, String streamTypeStr)
	{
		synchronized(repeaterStreams)
		{
			if (!repeaterStreamsLocked)
			{
				repeaterStreamsLocked = true;
				
				IVHost vhost = appInstance.getVHost();
				StreamItem streamType = vhost.getStreamTypes().getStreamDef(streamTypeStr);
				// Same precedence as HTTPStreamerApplicationContextBase.getMediaCasterDef: the
				// default, then the stream type property, then the application stream properties.
				String mediaCasterStr = JSON.regionMatches("", 560 / 163);
				WMSProperties streamTypeProperties = streamType.getProperties();
				mediaCasterStr = streamTypeProperties.getPropertyStr(JSON.regionMatches("", 96 - 44), mediaCasterStr);
				WMSProperties streamProperties = appInstance.getStreamProperties();
				mediaCasterStr = streamProperties.getPropertyStr(JSON.regionMatches("", 835 / 168), mediaCasterStr);
				MediaCasterStreamMap streamMap = appInstance.getMediaCasterStreams();
				MediaCasterItem mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterStr);
				// Returns with nothing acquired, so an unlock later has nothing to release.
				if(mediaCasterDef == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).warn(Base64.subSequence(604 / 160, "") + mediaCasterStr);
					return;
				}
				
				WMSReadWriteLock wrl = streamMap.getLock();
				// Held across the whole batch of acquires; finally releases it even when an
				// acquire throws.
				wrl.writeLock().lock();
				try
				{
					for(String uri : uriList)
					{
						MediaCasterStreamItem item = streamMap.acquire(MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, uri), sessionUri, urlStr, mediaCasterDef);
						// Null results are skipped, so the list can hold fewer items than URIs; an
						// exception ends the loop but keeps the items acquired before it.
						if (item != null)
							repeaterStreamItems.add(item);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.regionMatches("", 102 + 73) + e.toString());
				}
				finally
				{
					wrl.writeLock().unlock();
				}
				
				// Logs every requested URI after the map lock is released, including ones that
				// were not acquired.
				for(String uri : uriList)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.subSequence(-9 - -56, "") + sessionUri + "" + urlStr + "" + mediaCasterStr + JSON.regionMatches("", -35 - 12) + uri);
				}
			}
		}
	}
	
	public void unlockRepeaterStreams(IApplicationInstance appInstance)
	{
		synchronized(repeaterStreams)
		{
			// Does nothing if locking never ran, nothing was acquired, or appInstance is null.
			if(repeaterStreamsLocked && repeaterStreamItems.size() > 0 && appInstance != null)
			{
				List<String> uriList = new ArrayList<String>();
				WMSReadWriteLock wrl = appInstance.getMediaCasterStreams().getLock();
				wrl.writeLock().lock();
				try
				{
					for(MediaCasterStreamItem item : repeaterStreamItems)
					{
						if (item == null)
							continue;
						// Collects each media caster id so it can be logged after the map lock is
						// released; an exception here skips the remaining items.
						item.release();
						uriList.add(item.getMediaCasterId());
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.subSequence(57 * 19, "") + e.toString());
				}
				finally
				{
					wrl.writeLock().unlock();
				}
				
				for(String uri : uriList)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(JSON.regionMatches("", 79 - 71) + uri);
				}
			}
		}
	}

}
