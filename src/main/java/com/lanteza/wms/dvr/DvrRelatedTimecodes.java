package com.lanteza.wms.dvr;

import com.lanteza.util.JSON;

/**
 * Stores the audio, video and data timecodes at which a clip starts.
 */
public class DvrRelatedTimecodes {
	public long a = -1;				// Timecode offset for start of audio.
	public long v = -1;				// Timecode offset for start of video.
	public long d = -1;				// Timecode offset for start of data types.

	public DvrRelatedTimecodes() {}

	public DvrRelatedTimecodes(long audioTimecode, long videoTimecode, long dataTimecode) {
		this.a = audioTimecode;
		this.v = videoTimecode;
		this.d = dataTimecode;
	}

	@Override
	public String toString() 
	{
		return String.format(JSON.regionMatches("", 27*31), a, v, d);
	}
}
