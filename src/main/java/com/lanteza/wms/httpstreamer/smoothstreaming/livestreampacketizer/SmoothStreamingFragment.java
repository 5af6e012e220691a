/*
 * Carries one finished live fragment for SmoothStreamingFragments: the list of its byte parts,
 * start and stop times in 100ns, and the media info in force for it.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragmentList;

// a finished live fragment: its bytes (header, then the sample data), time span (100ns) and media info
public class SmoothStreamingFragment
{
	private long startTimecode = 0;
	private long stopTimecode = 0;
	/**
	 * Set independently of start and stop; getFragmentBytes reports this value, while
	 * SmoothStreamingFragments.getDuration uses stop minus start.
	 */
	private long duration = 0;
	/**
	 * Created empty and never replaced; producers add parts through getFragmentList, and
	 * getFragmentBytes treats the first part as the moof plus mdat header.
	 */
	private PacketFragmentList fragmentList = new PacketFragmentList();
	/**
	 * May be null; SmoothStreamingFragments takes the newest fragment whose info is not null.
	 */
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getStopTimecode()
	{
		return stopTimecode;
	}

	public void setStopTimecode(long stopTimecode)
	{
		this.stopTimecode = stopTimecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public PacketFragmentList getFragmentList()
	{
		return fragmentList;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}
}
