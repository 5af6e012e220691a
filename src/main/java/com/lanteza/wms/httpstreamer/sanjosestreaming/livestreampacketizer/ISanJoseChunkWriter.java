/*
 * A fragment writer is given a start with stream mode, chunk type and subtype, then
 * SanJosePacketHolder packets and metadata, then an end time; the isPacketize methods say which
 * packet kinds it accepts.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface ISanJoseChunkWriter
{
	public void startChunk(int streamMode, int chunkTypeId, int chunkSubType, long startTime);
	public void endChunk(long startTime);
	public void addToChunk(SanJosePacketHolder packet);
	public void setMetaData(SanJosePacketHolder packet);
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);
	public boolean isPacketizeAudio();
	public boolean isPacketizeVideo();
	public boolean isPacketizeData();
}
