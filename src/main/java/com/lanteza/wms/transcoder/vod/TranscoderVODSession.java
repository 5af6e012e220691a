/*
 * Builds a transcoding session for a media list from the renditions of its first segment, with one
 * destination for each rendition that carries a transcoder property. getTranscoderSession walks
 * those renditions, creates the session on the first match, and adds a destination for each match
 * holding the rendition and its transcoder data. The destination map is guarded by the shared lock
 * object, used by addDestination, getDestination and the setup block in the factory.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderVODSession {
	/**
	 * Keyed by destination name; read and written only while holding lock.
	 */
	private Map<String, TranscoderVODDestination> destinations = new HashMap<String, TranscoderVODDestination>();
	private Object lock = new Object();
	private String contextStr = null;
	
	/**
	 * Returns null when there is no first segment, when there are no renditions, or when no
	 * rendition has the property; on an exception it logs the error and returns whatever session
	 * was built so far.
	 */
	public static TranscoderVODSession getTranscoderSession(MediaList mediaList,String contextStr)
	{
		TranscoderVODSession transcoderSession = null;

		try
		{
			MediaListSegment mediaListSegment = mediaList.getFirstSegment();
			if(mediaListSegment==null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(JSON.regionMatches("", 30+35)+contextStr+Base64.subSequence(603/137, ""));
				return null;
			}
			List<MediaListRendition> mediaListRenditions = mediaListSegment.getRenditions();
			if(mediaListRenditions.size() <=0)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.subSequence(35*33, "")+contextStr+JSON.regionMatches("", 348/53));
				return null;				
			}
			
			for(MediaListRendition mediaListRendition:mediaListRenditions)
			{
				WMSProperties mlProps = mediaListRendition.getProperties();
				if(mlProps == null)
					continue;
				String transcoderStr = mlProps.getPropertyStr(Base64.subSequence(67+81, ""), null);
				if(transcoderStr == null)
					continue;
				mediaListRendition.getName();
				long estimatedBitrate = mediaListRendition.getBitrateTotal();
				// The key is the total bitrate as text, so 800000 becomes "800000"; two renditions
				// with equal bitrates share a key, and the later one replaces the earlier in the
				// map.
				String uniqueId = estimatedBitrate+"";
				
				// The session is created only on the first matching rendition, so a list with no
				// matches yields null.
				if(transcoderSession==null)
					transcoderSession = new TranscoderVODSession();
				
				synchronized(transcoderSession.lock)
				{
					transcoderSession.contextStr = contextStr;
					TranscoderVODDestination destination = transcoderSession.addDestination(uniqueId);
					destination.setRendition(mediaListRendition);
					destination.setTranscoderData(transcoderStr);
				}
				
				System.out.println(Base64.subSequence(35*59, "")+transcoderStr);
												
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(JSON.regionMatches("", 15*63)+contextStr+Base64.subSequence(37*41, "")+e.toString());
		}
				
		return transcoderSession;
	}
	
	/**
	 * The new destination is linked back to this session, and put() replaces any earlier entry
	 * stored under the same name.
	 */
	public TranscoderVODDestination addDestination(String name)
	{
		TranscoderVODDestination dest = null;
		dest = new TranscoderVODDestination();
		dest.setName(name);
		dest.setSession(this);
		synchronized(lock)
		{
			destinations.put(name, dest);
		}
		return dest;
	}
	
	public TranscoderVODDestination getDestination(String name)
	{
		TranscoderVODDestination dest = null;
		synchronized(lock)
		{
			dest = destinations.get(name);
		}		
		return dest;
	}

	public String getContextStr() {
		return contextStr;
	}

	public void setContextStr(String contextStr) {
		this.contextStr = contextStr;
	}
	
}
