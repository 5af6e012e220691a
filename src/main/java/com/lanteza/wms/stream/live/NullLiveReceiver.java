/*
 * Tracks only how many bytes of the current audio, video and data packet have arrived, so the
 * caller can ask how many remain; the bytes themselves are ignored. Each counter is cleared by its
 * start call, by reaching the packet size, and by resetTimecodes and close, and every playback
 * query returns empty, null or -1.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.List;

/**
 * A live receiver that keeps nothing: it counts the bytes of each packet it is given (audioLevel, videoLevel,
 * dataLevel) so that the packets are read whole, and drops them. The repeater receivers build on it and take
 * the packets they need.
 */
public class NullLiveReceiver implements ILiveReceiver
{
	protected IMediaStream stream = null;
	protected int src = 0;
	/**
	 * Bytes received so far of the current packet, per type; 0 between packets.
	 */
	protected int audioLevel = 0;
	protected int videoLevel = 0;
	protected int dataLevel = 0;

	public void init(IMediaStream stream)
	{
		this.stream = stream;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public void setMaximumLiveLatency(int maximumLiveLatency)
	{
	}

	public void setMaximumPacketsPerSecond(int maximumPacketsPerSecond)
	{
	}

	public void startAudioPacket()
	{
		audioLevel = 0;
	}

	public void startVideoPacket()
	{
		videoLevel = 0;
	}

	public void startDataPacket()
	{
		dataLevel = 0;
	}

	/**
	 * Example: audioSize 400 after 250 bytes gives 150; once the packet is complete the level is 0
	 * again and the full 400 is reported.
	 */
	public int getAudioMissing(int audioSize)
	{
		return audioSize - audioLevel;
	}

	public int getVideoMissing(int videoSize)
	{
		return videoSize - videoLevel;
	}

	public int getDataMissing(int dataSize)
	{
		return dataSize - dataLevel;
	}

	/**
	 * Example: audioSize 400, chunks of 250 then 150: the level is 250, then 400 >= 400 so it goes
	 * back to 0 for the next packet. A chunk that overshoots, 250 then 200 making 450, also goes
	 * back to 0, so the extra count is lost.
	 */
	public void addAudioData(byte[] data, int offset, int length, int audioSize, long timecode)
	{
		audioLevel += length;
		if (audioLevel >= audioSize)
			audioLevel = 0;
	}

	public void addVideoData(byte[] data, int offset, int length, int videoSize, long timecode)
	{
		videoLevel += length;
		if (videoLevel >= videoSize)
			videoLevel = 0;
	}

	public void addDataData(byte[] data, int offset, int length, int dataSize, long timecode)
	{
		dataLevel += length;
		if (dataLevel >= dataSize)
			dataLevel = 0;
	}

	public List<AMFPacket> getPlayPackets()
	{
		return new ArrayList<AMFPacket>();
	}

	public int getPacketCount()
	{
		return 0;
	}

	public AMFPacket getLastPacket()
	{
		return null;
	}

	public AMFPacket getLastKeyFrame()
	{
		return null;
	}

	/**
	 * No packet is kept, so there is no maximum timecode to report.
	 */
	public long getMaxTimecode()
	{
		return -1;
	}

	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return null;
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return null;
	}

	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet)
	{
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet)
	{
	}

	public int getAudioCodecId()
	{
		return -1;
	}

	public int getVideoCodecId()
	{
		return -1;
	}

	public void setAudioCodecId(int codecId)
	{
	}

	public void setVideoCodecId(int codecId)
	{
	}

	// nothing is kept, so the stream is never ready to be played from here
	public boolean isPublishStreamReady(boolean checkVideo, boolean checkAudio)
	{
		return false;
	}

	/**
	 * Passes false as the last lookup argument, where LiveStreamPacketizerRunner passes true;
	 * returns null before init.
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		if (stream == null)
			return null;
		return stream.getStreams().getLiveStreamPacketizer(stream.getName(), name, false);
	}

	public void flush()
	{
	}

	public void trim()
	{
	}

	public void resetTimecodes()
	{
		// A partly counted packet is forgotten, so the next chunk counts from 0.
		audioLevel = 0;
		videoLevel = 0;
		dataLevel = 0;
	}

	public void updateLoggingValues()
	{
	}

	public void close()
	{
		audioLevel = 0;
		videoLevel = 0;
		dataLevel = 0;
	}

	public void shutdown()
	{
	}
}
