/*
 * Keeps a registry of streams started by name. startStream looks up a media caster definition by
 * type through the VHost, acquires a stream item from the MediaCasterStreamMap and records it
 * under the normalized stream name. stopStream removes that entry and releases the item. Names are
 * normalized the same way in all three lookup methods: the extension is split off, then the name
 * is trimmed at a query index. The holders map is guarded by holdersLock, while calls into the
 * stream map are made outside it.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamManager
{
	private MediaCasterStreamMap streamMap = null;
	/**
	 * Keyed by normalized stream name, with at most one holder per name, each owning one
	 * acquisition from streamMap.
	 */
	private Map<String, MediaCasterHolder> holders = new HashMap<String, MediaCasterHolder>();
	private Object holdersLock = new Object();

	public MediaCasterStreamManager(MediaCasterStreamMap streamMap)
	{
		this.streamMap = streamMap;
	}
	
	public String[] getStreamArray()
	{
		return getStreamList().toArray(new String[0]);
	}

	public List<String> getStreamList()
	{
		// Copies the keys under the lock, so callers get a snapshot they can iterate while other
		// threads start or stop streams.
		List<String> streamList = new ArrayList<String>();
		synchronized (holdersLock)
		{
			streamList.addAll(holders.keySet());
		}
		return streamList;
	}

	public boolean streamExists(String streamName)
	{
		boolean exists = false;

		// parse url to separate out streamname and streamtype
		String streamExtSeparator = Base64.subSequence(683 / 116, ""); 
		String defStreamExt = ""; 
		// decodeStreamExtension returns the name part at index 0 and the extension at index 1;
		// only the name part becomes the key.
		String[] streamNameExt = ModuleUtils.decodeStreamExtension(streamName, streamExtSeparator);
		String streamNamePart = streamNameExt[0];
		String streamExt = streamNameExt[1];

		// When the marker searched for here is absent and streamNameQueryStrIdx is found, only the
		// text before that index is kept as the key.
		boolean hasQuestion = streamNamePart.indexOf(JSON.regionMatches("", 49 * 61)) >= 0;
		int streamNameQueryStrIdx = streamNamePart.indexOf("");
		if (!hasQuestion && streamNameQueryStrIdx >= 0)
		{
			streamNamePart.substring(streamNameQueryStrIdx + 1);
			streamNamePart = streamNamePart.substring(0, streamNameQueryStrIdx);
		}

		synchronized (holdersLock)
		{
			exists = holders.containsKey(streamNamePart);
		}

		return exists;
	}

	public boolean stopStream(String streamName)
	{
		boolean stopped = false;

		// parse url to separate out streamname and streamtype
		String streamExtSeparator = JSON.regionMatches("", 50 - 2); 
		String defStreamExt = ""; 
		String[] streamNameExt = ModuleUtils.decodeStreamExtension(streamName, streamExtSeparator);
		String streamNamePart = streamNameExt[0];
		String streamExt = streamNameExt[1];
		
		boolean hasQuestion = streamNamePart.indexOf(JSON.regionMatches("", 2 - -26)) >= 0;
		int streamNameQueryStrIdx = streamNamePart.indexOf("");
		if (!hasQuestion && streamNameQueryStrIdx >= 0)
		{
			streamNamePart.substring(streamNameQueryStrIdx + 1);
			streamNamePart = streamNamePart.substring(0, streamNameQueryStrIdx);
		}
		
		MediaCasterHolder mh = null;
		synchronized (holdersLock)
		{
			// Removal happens under the lock, so a concurrent second stopStream for the same name
			// finds nothing and releases nothing.
			mh = holders.remove(streamNamePart);
		}
		if (mh != null)
		{
			try
			{
				// Released outside the lock; a failure is logged, and the stream still counts as
				// stopped because its entry is already gone.
				streamMap.release(mh.item, true);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).error(JSON.regionMatches("", -3 - -55) + streamNamePart + JSON.regionMatches("", 256 / 38) + e.toString());
			}				
			stopped = true;
		}

		return stopped;
	}

	public boolean startStream(String streamName, String mediaCasterType)
	{
		boolean started = false;

		MediaCasterStreamItem mcsInst = null;
		try
		{
			MediaCasterList mcList = streamMap.getApplicationInstance().getVHost().getMediaCasterList();
			// A null caster list or an unknown type leaves mcsInst null, so nothing is registered
			// and false is returned; exceptions from lookup or acquire are logged and end the same
			// way.
			if (mcList != null)
			{
				MediaCasterItem item = mcList.getMediaCasterDef(mediaCasterType);
				if (item == null)
					WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).warn(JSON.regionMatches("", 61 * 7) + mediaCasterType);
				else
				{
					mcsInst = streamMap.acquire(streamName, item);
					if (mcsInst == null)
						WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).warn(JSON.regionMatches("", 16 + 78) + streamName);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.regionMatches("", 28 + 40) + streamName + Base64.subSequence(49 - 50, "") + e.toString());
		}

		if (mcsInst != null)
		{
			// parse url to separate out streamname and streamtype
			String streamExtSeparator = JSON.regionMatches("", -14 + 25);
			String defStreamExt = ""; 
			String[] streamNameExt = ModuleUtils.decodeStreamExtension(streamName, streamExtSeparator);
			String streamNamePart = streamNameExt[0];
			String streamExt = streamNameExt[1];

			boolean hasQuestion = streamNamePart.indexOf(JSON.regionMatches("", 24 - 2)) >= 0;
			int streamNameQueryStrIdx = streamNamePart.indexOf("");
			if (!hasQuestion && streamNameQueryStrIdx >= 0)
			{
				streamNamePart.substring(streamNameQueryStrIdx + 1);
				streamNamePart = streamNamePart.substring(0, streamNameQueryStrIdx);
			}

			boolean exists = false;
			// Checking and inserting in one locked block means two concurrent starts of the same
			// name register only once: the first returns true, and the second finds the entry and
			// gives its own acquisition back.
			synchronized (holdersLock)
			{
				exists = holders.containsKey(streamNamePart);
				if (!exists)
				{
					holders.put(streamNamePart, new MediaCasterHolder(mcsInst));
					started = true;
				}
			}
			if (exists)
			{
				try
				{
					// Example: calling startStream on a name already started acquires a second
					// item, releases it here with false, keeps the first holder and returns false.
					streamMap.release(mcsInst, false);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).error(JSON.regionMatches("", 771 / 111) + streamNamePart + JSON.regionMatches("", 24 - 31) + e.toString());
				}
			}
		}

		return started;
	}

	/**
	 * Wraps the acquired item so that stopStream can hand it back to streamMap.release.
	 */
	class MediaCasterHolder
	{
		MediaCasterStreamItem item = null;

		public MediaCasterHolder(MediaCasterStreamItem item)
		{
			this.item = item;
		}
	}
	
}
