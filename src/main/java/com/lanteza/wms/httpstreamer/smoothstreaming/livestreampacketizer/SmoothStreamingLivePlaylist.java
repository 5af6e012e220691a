/*
 * Holds the renditions of a live multi-bitrate playlist in the order they were added, plus the
 * audio stream and bitrate figures that apply to the whole playlist. put gives each new key the
 * next position number. get(int) finds an entry by that number, and remapBitrates changes the keys
 * without renumbering. Every method is synchronized on the playlist, so a reader never sees the
 * map while it is being rebuilt. getBitrates and getStreamNames return fresh lists built under
 * that lock.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A live multi-bitrate Smooth Streaming playlist: the video renditions by bitrate key, in the order they were
 * added, and the audio stream they share.
 */
public class SmoothStreamingLivePlaylist
{
	/**
	 * LinkedHashMap keeps insertion order, which getBitrates, getStreamNames and remapBitrates all
	 * follow; remapBitrates replaces this reference rather than changing the map in place.
	 */
	private Map<String, SmoothStreamingLivePlaylistEntry> entries = new LinkedHashMap<String, SmoothStreamingLivePlaylistEntry>();
	private String audioStreamName = null;
	private String audioBitrate = null;
	private int entryBitrateTotal = 0;
	private int entryBitrateAudio = 0;
	private int entryBitrateVideo = 0;
	private int entryType = 9;

	public synchronized void put(String bitrate, SmoothStreamingLivePlaylistEntry entry)
	{
		// Only a key not yet present gets a position, equal to the count before the add, so the
		// first three puts get 0, 1 and 2; a replacement for an existing key keeps whatever index
		// that entry object already carries.
		if (!entries.containsKey(bitrate))
			entry.setIndex(entries.size());
		entries.put(bitrate, entry);
	}

	public synchronized boolean contains(String bitrate)
	{
		return entries.containsKey(bitrate);
	}

	public synchronized SmoothStreamingLivePlaylistEntry get(String bitrate)
	{
		return entries.get(bitrate);
	}

	// the entry at a position (0: the first rendition); null past the end
	public synchronized SmoothStreamingLivePlaylistEntry get(int index)
	{
		// Linear scan over the stored indexes rather than the map order, so the result follows the
		// numbers that put assigned.
		for (SmoothStreamingLivePlaylistEntry entry : entries.values())
		{
			if (entry.getIndex() == index)
				return entry;
		}
		return null;
	}

	public synchronized List<String> getBitrates()
	{
		// A copy, so the caller can change it without touching the map or needing the lock.
		return new ArrayList<String>(entries.keySet());
	}

	// the stream names of the renditions, then the audio stream if it is not one of them
	public synchronized List<String> getStreamNames()
	{
		List<String> ret = new ArrayList<String>();
		for (SmoothStreamingLivePlaylistEntry entry : entries.values())
		{
			// Entries without a stream name are skipped, and renditions sharing one stream appear
			// once, at the place of the first.
			if (entry.getStreamName() != null && !ret.contains(entry.getStreamName()))
				ret.add(entry.getStreamName());
		}
		if (audioStreamName != null && !ret.contains(audioStreamName))
			ret.add(audioStreamName);
		return ret;
	}

	// re-keys the renditions (old bitrate key to new key), keeping their order; keys not in the map stay
	public synchronized void remapBitrates(Map<String, String> bitrateMap)
	{
		// Rebuilding into a new ordered map keeps the old order; if two old keys map to the same
		// new key, the later entry replaces the earlier one but stays at the earlier position.
		Map<String, SmoothStreamingLivePlaylistEntry> remapped = new LinkedHashMap<String, SmoothStreamingLivePlaylistEntry>();
		for (Map.Entry<String, SmoothStreamingLivePlaylistEntry> item : entries.entrySet())
		{
			String newKey = bitrateMap.get(item.getKey());
			if (newKey == null)
				newKey = item.getKey();
			// The entry's own bitrate is updated to match its new key; its index is left
			// unchanged.
			item.getValue().setBitrate(newKey);
			remapped.put(newKey, item.getValue());
		}
		entries = remapped;
	}

	public synchronized String getAudioStreamName()
	{
		return audioStreamName;
	}

	public synchronized void setAudioStreamName(String audioStreamName)
	{
		this.audioStreamName = audioStreamName;
	}

	public synchronized String getAudioBitrate()
	{
		return audioBitrate;
	}

	public synchronized void setAudioBitrate(String audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public synchronized int getEntryBitrateTotal()
	{
		return entryBitrateTotal;
	}

	public synchronized void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public synchronized int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public synchronized void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public synchronized int getEntryBitrateVideo()
	{
		return entryBitrateVideo;
	}

	public synchronized void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public synchronized int getEntryType()
	{
		return entryType;
	}

	public synchronized void setEntryType(int entryType)
	{
		this.entryType = entryType;
	}
}
