/*
 * Keeps the definitions in a map keyed by name and hands out the map itself, so callers add to it
 * directly. A name appears at most once, and putting it again replaces the earlier definition.
 */
package com.lanteza.wms.stream.livetranscoder;

import java.util.HashMap;
import java.util.Map;

/**
 * The live stream transcoder definitions of a vhost, by name, and the most transcodes it runs at once
 * (0: no limit of its own).
 */
public class LiveStreamTranscoderList
{
	private Map<String, LiveStreamTranscoderItem> liveStreamTranscoderDefs = new HashMap<String, LiveStreamTranscoderItem>();
	private int maximumConcurrentTranscodes = 0;

	public Map<String, LiveStreamTranscoderItem> getLiveStreamTranscoderDefs()
	{
		return liveStreamTranscoderDefs;
	}

	/**
	 * Returns null when no definition has that name.
	 */
	public LiveStreamTranscoderItem getLiveStreamTranscoderDef(String name)
	{
		return liveStreamTranscoderDefs.get(name);
	}

	public boolean containsLiveStreamTranscoderDef(String name)
	{
		return liveStreamTranscoderDefs.containsKey(name);
	}

	/**
	 * Nothing in this class changes the value, so it stays 0 unless something outside sets it.
	 */
	public int getMaximumConcurrentTranscodes()
	{
		return maximumConcurrentTranscodes;
	}
}
