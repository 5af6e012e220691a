/*
 * Callback base for WebMReaderParser. For each track entry the parser calls onTrack, then
 * onTrackVideo if the entry had a Video element, then onTrackAudio if it had an Audio element.
 */
package com.lanteza.wms.mediareader.webm;

/**
 * Receives what WebMReaderParser finds; every method does nothing here, a listener overrides the ones it needs.
 */
public abstract class WebMReaderParserNotifyBase
{
	public void onTrack(long trackNumber, long trackUID, byte[] trackType, long defaultDuration, String codecId, String codecName, byte[] codecPrivate)
	{
	}

	// defaultDuration: nanoseconds a frame, in element 0
	public void onTrackVideo(long trackNumber, long trackUID, long pixelWidth, long pixelHeight, long[] defaultDuration, double frameRate, boolean interlace)
	{
	}

	/**
	 * Carries no track number, so a listener ties it to the onTrack call just before it.
	 */
	public void onTrackAudio(double samplingFrequency, double outputSamplingFrequency, long channels, long bitDepth)
	{
	}
}
