/*
 * A chunk writer is given a start with stream mode, codecs and timecode, then
 * LiveStreamPacketizerPacketHolder items and an end timecode, plus codec info; the is methods say
 * which packet kinds and codecs it accepts.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface ILiveStreamPacketizerChunkWriter
{
	public void startChunk(int streamMode, int videoCodec, int audioCodec, long timecode);
	public void endChunk(long timecode);
	public void addToChunk(LiveStreamPacketizerPacketHolder holder);
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);
	public boolean isPacketizeAudio();
	public boolean isPacketizeVideo();
	public boolean isPacketizeData();
	public boolean isValidAudioCodec(int audioCodec);
	public boolean isValidVideoCodec(int videoCodec);
}
