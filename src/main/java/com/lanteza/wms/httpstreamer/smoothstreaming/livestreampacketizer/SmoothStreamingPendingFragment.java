/*
 * Holds the state of a live fragment while samples are added, as public fields with no locking.
 * The owner must keep startTime, duration, size and frames consistent with each other.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;

import java.util.ArrayList;
import java.util.List;

// a live fragment being collected: start time and duration (100ns), its samples and their byte count
public class SmoothStreamingPendingFragment
{
	public long fragmentId = 0;
	/**
	 * -1 until the first sample sets a start time.
	 */
	public long startTime = -1;
	public long duration = 0;
	public long durationAccum = 0;
	public long size = 0;
	/**
	 * Samples in the order they are added.
	 */
	public List<IMP4MediaPacket> frames = new ArrayList<IMP4MediaPacket>();
	/**
	 * Null unless PlayReady sample data is attached.
	 */
	public PlayReadySampleData playReadySampleData = null;
	public SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	public SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
}
