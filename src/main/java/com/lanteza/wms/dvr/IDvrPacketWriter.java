/*
 * Declares a chunk-by-chunk sink for live packets. A chunk is opened with startChunk, filled
 * through addToChunk and closed with endChunk. Codec info and onMetadata arrive through their own
 * calls.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * Receives the packets of a live stream chunk by chunk (DvrPacketHandler writes into it).
 */
public interface IDvrPacketWriter
{
	public void startChunk(int chunkIndex, int vCodec, int aCodec, long gopTimecode, long streamTimecode);
	public void endChunk(long videoTimecode, long audioTimecode);
	public void addToChunk(DvrPacketHolder holder);
	public void sendOnMetadata(long timecode, AMFPacket metadata);
	public void setCodecInfoAudio(MediaCodecInfoAudio audioInfo);
	public void setCodecInfoVideo(MediaCodecInfoVideo videoInfo);
	/**
	 * These flags tell a caller which media kinds the writer accepts.
	 */
	public boolean canRecordAudio();
	public boolean canRecordVideo();
	public boolean canRecordData();
}
