/*
 * Declares a live receiver's calls: setup with its stream and source, limits on latency and packet
 * rate, packet assembly, access to the packets kept for players and to codec configuration,
 * readiness checks, packetizers by name, and flush, trim, close and shutdown.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

/**
 * The receiver of a published live stream (LiveReceiver; repeater receivers built on NullLiveReceiver): it
 * assembles the packets the publisher sends and keeps those that the players send on.
 */
public interface ILiveReceiver
{
	public void init(IMediaStream stream);

	public void setSrc(int src);

	public void setMaximumLiveLatency(int maximumLiveLatency);

	public void setMaximumPacketsPerSecond(int maximumPacketsPerSecond);

	/**
	 * Audio, video and data each have the same three steps: a start call, a missing query given
	 * the full packet size, and an add call with a slice of bytes, the size and the timecode.
	 */
	public void startAudioPacket();

	public void startVideoPacket();

	public void startDataPacket();

	public int getAudioMissing(int audioSize);

	public int getVideoMissing(int videoSize);

	public int getDataMissing(int dataSize);

	public void addAudioData(byte[] data, int offset, int length, int audioSize, long timecode);

	public void addVideoData(byte[] data, int offset, int length, int videoSize, long timecode);

	public void addDataData(byte[] data, int offset, int length, int dataSize, long timecode);

	public List<AMFPacket> getPlayPackets();

	public int getPacketCount();

	public AMFPacket getLastPacket();

	public AMFPacket getLastKeyFrame();

	public long getMaxTimecode();

	/**
	 * Codec configuration packets are stored and fetched by timecode, separately for audio and
	 * video.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecode);

	public AMFPacket getVideoCodecConfigPacket(long timecode);

	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet);

	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet);

	public int getAudioCodecId();

	public int getVideoCodecId();

	public void setAudioCodecId(int codecId);

	public void setVideoCodecId(int codecId);

	public boolean isPublishStreamReady(boolean checkVideo, boolean checkAudio);

	public ILiveStreamPacketizer getLiveStreamPacketizer(String name);

	public void flush();

	public void trim();

	public void resetTimecodes();

	public void updateLoggingValues();

	public void close();

	public void shutdown();
}
