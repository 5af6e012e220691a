/*
 * Carries the bounds of one read into a media reader and brings back the packets it read; which
 * fields apply depends on the fill method, as the field comments below say.
 */
package com.lanteza.wms.httpstreamer.model;

import java.util.ArrayList;
import java.util.List;

// what MediaReaderH264HTTPBase reads for one chunk (fillChunk) or one track fragment (fillChunkAudio/fillChunkVideo), and the packets it read
public class MediaReaderH264Chunk
{
	/**
	 * Starts empty and is filled by the reader.
	 */
	public List<MediaReaderH264Packet> packets = new ArrayList<MediaReaderH264Packet>();

	// fillChunk: time span in milliseconds and the video samples that bound it (-1: no video, -2 as stop: stop by time)
	public long timecodeStart = 0;
	public long timecodeDuration = 0;
	public long sampleVideoStart = -1;
	public long sampleVideoStop = -1;
	public boolean audioOnly = false;
	public int chunkDurationTarget = 0;

	// fillChunkAudio/fillChunkVideo: the samples of one track [startSample, endSample) and an optional end time (track timescale)
	public long startSample = 0;
	public long endSample = -1;
	public long endTimecode = -1;
}
