/*
 * Saves one cursor position as a sample number and an at-end flag for each of the audio, video and
 * data tracks. The fields default to -1 and true, but the only constructor sets all six.
 */
package com.lanteza.wms.mediareader.h264;

/**
 * A saved position of an H264Cursor: the sample and the at-end state of each of its tracks.
 */
public class H264CursorPosition
{
	long audioSample = -1;
	long videoSample = -1;
	long dataSample = -1;
	boolean audioAtEnd = true;
	boolean videoAtEnd = true;
	boolean dataAtEnd = true;

	H264CursorPosition(long audioSample, boolean audioAtEnd, long videoSample, boolean videoAtEnd, long dataSample, boolean dataAtEnd)
	{
		this.audioSample = audioSample;
		this.audioAtEnd = audioAtEnd;
		this.videoSample = videoSample;
		this.videoAtEnd = videoAtEnd;
		this.dataSample = dataSample;
		this.dataAtEnd = dataAtEnd;
	}
}
