/*
 * Index for a live San Jose stream, built from a media list rather than a file. init creates a
 * disconnected media stream named after the request. When the application reports content type 2
 * for the extension, indexPlaylist adds one item per qualifying rendition of the list's first
 * segment. Items sit both in a map keyed by decimal bitrate, for bitrateStrToStreamName, and in an
 * insertion-ordered list, for the name and bitrate lists, both guarded by the map's monitor.
 * Chunk, playlist and ABST lookups return null here, and open, close and indexFile do nothing.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSanJoseLiveIndex extends HTTPStreamerSanJoseIndexBase
{
	/**
	 * Keyed by bitrate as a decimal string, e.g. 800000 becomes "800000"; a later rendition with
	 * the same bitrate replaces the earlier one here while both stay in order.
	 */
	protected Map<String, HTTPStreamerSanJoseLiveIndexItem> items = new HashMap<String, HTTPStreamerSanJoseLiveIndexItem>();
	/**
	 * Insertion order of the renditions; guarded by the items map's monitor, not its own.
	 */
	protected List<HTTPStreamerSanJoseLiveIndexItem> order = new ArrayList<HTTPStreamerSanJoseLiveIndexItem>();
	
	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String basePath, String streamExt, String streamName, long playStart, long playDuration, TimedTextRequest timedTextRequest)
	{
		super.init(appContext, httpStreamerSession, basePath, streamExt,streamName,playStart,playDuration,timedTextRequest);
		MediaStreamMap streams = appInstance.getStreams();
		// Gives the index a stream object named like the request, initialized against the
		// application's stream map with empty properties and tied to this session.
		stream = new MediaStreamDisconnected();
		stream.init(streams,0,new WMSProperties());
		stream.setName(streamName,null,streamExt,null,0.0,-1.0,1);
		stream.setHTTPStreamerSession(httpStreamerSession);
		if (appInstance.getMediaReaderContentType(streamExt) == 2)
			indexPlaylist();
	}

	/**
	 * A missing media list, a missing first segment or an empty rendition list each logs a warning
	 * naming application, instance, extension and stream and leaves the index empty; exceptions
	 * are logged as errors.
	 */
	public void indexPlaylist()
	{
		String defaultPlaylistName = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;

		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(JSON.regionMatches("", 21 * 43) + defaultPlaylistName + JSON.regionMatches("", 45 * 37));
			}
			else
			{
				MediaListSegment tlmls = mediaList.getFirstSegment();
				if (tlmls == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(JSON.regionMatches("", -55 - 13) + defaultPlaylistName + JSON.regionMatches("", 35 * 5));
				}
				else
				{
					List<MediaListRendition> renditions = tlmls.getRenditions();
					if (renditions.size() <= 0)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(Base64.subSequence(33 * 33, "") + defaultPlaylistName + JSON.regionMatches("", 29 * 15));
					}
					else
					{
						for (MediaListRendition tlmlr : renditions)
						{
							// Only renditions of type 9 that are not audio-only become items.
							if (tlmlr.getType() != 9 || tlmlr.isWowzaAudioOnly())
								continue;

							String streamName = tlmlr.getName();
							long bitrate = tlmlr.getBitrateTotal();
							HTTPStreamerSanJoseLiveIndexItem item = new HTTPStreamerSanJoseLiveIndexItem(this);
							item.setStreamName(streamName);
							item.setBitrate(bitrate);
							synchronized (items)
							{
								items.put("" + bitrate, item);
								order.add(item);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.subSequence(244 / 70, "") + defaultPlaylistName + JSON.regionMatches("", 570 / 127) + e.toString());
		}
	}

	public List<String> getStreamNamesRaw()
	{
		List<String> streamNames = new ArrayList<String>();
		// Iterates a copy so no lock is held while collecting names.
		List<HTTPStreamerSanJoseLiveIndexItem> order = getOrderedItems();
		for (HTTPStreamerSanJoseLiveIndexItem item : order)
			streamNames.add(item.getStreamName());
		return streamNames;
	}

	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		List<HTTPStreamerSanJoseLiveIndexItem> order = getOrderedItems();
		for (HTTPStreamerSanJoseLiveIndexItem item : order)
		{
			// Unlike getStreamNamesRaw, names pass through adjustStreamName and those resolving to
			// null are dropped, so this list can be shorter than getBitrates.
			String streamName = adjustStreamName(item.getStreamName());
			if (streamName != null)
				streamNames.add(streamName);
		}
		return streamNames;
	}

	private final List<HTTPStreamerSanJoseLiveIndexItem> getOrderedItems()
	{
		List<HTTPStreamerSanJoseLiveIndexItem> items = new ArrayList<HTTPStreamerSanJoseLiveIndexItem>();
		synchronized (this.items)
		{
			items.addAll(order);
		}
		return items;
	}

	public List<Long> getBitrates()
	{
		List<Long> bitrates = new ArrayList<Long>();
		List<HTTPStreamerSanJoseLiveIndexItem> order = getOrderedItems();
		for (HTTPStreamerSanJoseLiveIndexItem item : order)
			bitrates.add(new Long(item.getBitrate()));
		return bitrates;
	}

	/**
	 * Needs the exact key form built in indexPlaylist, e.g. "800000"; an unknown key gives null,
	 * and a found name is passed through adjustStreamName.
	 */
	public String bitrateStrToStreamName(String bitrateStr)
	{
		String streamName = null;
		HTTPStreamerSanJoseLiveIndexItem item = null;
		synchronized (items)
		{
			item = items.get(bitrateStr);
		}
		if (item != null)
			streamName = adjustStreamName(item.getStreamName());
		return streamName;
	}

	public void indexFile(IHTTPStreamerSession httpSession)
	{		
	}
	
	public void close()
	{
		
	}
	
	public void open()
	{
		
	}
	
	/**
	 * Always returns null for a live index, whatever the arguments.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(int indexGroupIndex, long offset)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;

		return chunk;
	}

	public String getPlaylistStr()
	{
		String allStr=null;
		
		return allStr;
	}

	public byte[] getABSTData(String streamName)
	{
		byte[] absData = null;
		
		return absData;
	}
}
