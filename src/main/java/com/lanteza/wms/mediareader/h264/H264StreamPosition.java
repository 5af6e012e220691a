/*
 * Carries one sample number per track (audio, video, data) as a stream position. The no-argument
 * constructor leaves all three at -1, which isValid reports as invalid.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.stream.IMediaReaderStreamPosition;

/**
 * A position in an MP4 file: the current sample (from 0) of the audio, video and data track; -1 for a
 * track that has none (or is at its end).
 */
public class H264StreamPosition implements IMediaReaderStreamPosition
{
	private long audioSample = -1;
	private long videoSample = -1;
	private long dataSample = -1;

	public H264StreamPosition()
	{
	}

	public H264StreamPosition(long audioSample, long videoSample, long dataSample)
	{
		this.audioSample = audioSample;
		this.videoSample = videoSample;
		this.dataSample = dataSample;
	}

	/**
	 * True as soon as any one track has a sample number of 0 or more, so (-1, 5, -1) is valid and
	 * (-1, -1, -1) is not.
	 */
	public boolean isValid()
	{
		return audioSample >= 0 || videoSample >= 0 || dataSample >= 0;
	}

	public long getAudioSample()
	{
		return audioSample;
	}

	public void setAudioSample(long audioSample)
	{
		this.audioSample = audioSample;
	}

	public long getVideoSample()
	{
		return videoSample;
	}

	public void setVideoSample(long videoSample)
	{
		this.videoSample = videoSample;
	}

	public long getDataSample()
	{
		return dataSample;
	}
}
