/*
 * Keeps the data tracks of a live packetizer, guarded by a lock supplied by the owner, so they
 * stay consistent with the other state under that lock.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.ArrayList;
import java.util.List;

// the data tracks of a live Smooth Streaming packetizer, guarded by the packetizer's manifest lock
public class SmoothStreamingDataTracks
{
	private Object lock = null;
	private List<SmoothStreamingDataTrack> tracks = new ArrayList<SmoothStreamingDataTrack>();

	public SmoothStreamingDataTracks(Object lock)
	{
		this.lock = lock;
	}

	public void addTrack(SmoothStreamingDataTrack track)
	{
		synchronized (lock)
		{
			tracks.add(track);
		}
	}

	public List<SmoothStreamingDataTrack> getTracks()
	{
		synchronized (lock)
		{
			// A snapshot, so callers can iterate after the lock is released while tracks are still
			// being added.
			return new ArrayList<SmoothStreamingDataTrack>(tracks);
		}
	}
}
