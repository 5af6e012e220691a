/*
 * Interface for a writer that builds chunks. startChunk takes the stream mode, video and audio
 * codec ids and info, and two start timecodes. addToChunk takes packet holders, endChunk takes a
 * closing timecode, the codec setters replace codec info, and three flags report which kinds of
 * packet the writer accepts.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface ICupertinoChunkWriter
{
	public void startChunk(int streamMode, int videoCodecId, MediaCodecInfoVideo codecInfoVideo, int audioCodecId, MediaCodecInfoAudio codecInfoAudio, long timecode, long timecode90);
	public void endChunk(long timecode);
	public void addToChunk(CupertinoPacketHolder holder);
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);
	public boolean isPacketizeAudio();
	public boolean isPacketizeVideo();
	public boolean isPacketizeData();
}
