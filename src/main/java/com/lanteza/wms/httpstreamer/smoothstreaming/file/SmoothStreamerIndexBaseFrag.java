/*
 * Public mutable fields filled by MediaReaderH264SmoothStreamer's indexing and read back, by start
 * time, when a fragment is built.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

// one fragment of a VOD track: its time span (100ns; endTimecode -1: to the end of the track) and the track samples [startSample, endSample) (-1: to the end)
public class SmoothStreamerIndexBaseFrag
{
	public long timecode = 0;
	public long endTimecode = -1;
	public long startSample = 0;
	public long endSample = -1;

	public SmoothStreamerIndexBaseFrag(long timecode, long endTimecode, long startSample, long endSample)
	{
		this.timecode = timecode;
		this.endTimecode = endTimecode;
		this.startSample = startSample;
		this.endSample = endSample;
	}
}
