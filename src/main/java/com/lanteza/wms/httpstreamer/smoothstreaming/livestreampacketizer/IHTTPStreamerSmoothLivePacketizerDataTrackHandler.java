/*
 * getTrackInfo describes the data track; getTrackData gives the text for the fragment starting at
 * a time.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrack;

// supplies the data track of a live Smooth Streaming manifest and the text of its fragments
public interface IHTTPStreamerSmoothLivePacketizerDataTrackHandler
{
	public SmoothStreamingDataTrack getTrackInfo();
	public String getTrackData(long timecode);
}
