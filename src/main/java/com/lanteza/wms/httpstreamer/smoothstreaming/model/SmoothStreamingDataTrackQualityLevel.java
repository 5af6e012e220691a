/*
 * Holds one data track quality level with its bitrate and FourCC, both fixed at construction.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.model;

// one quality level of a data track: its bitrate and FourCC as the manifest states them
public class SmoothStreamingDataTrackQualityLevel
{
	private String bitrate = null;
	private String fourCC = null;

	public SmoothStreamingDataTrackQualityLevel(String bitrate, String fourCC)
	{
		this.bitrate = bitrate;
		this.fourCC = fourCC;
	}

	public String getBitrate()
	{
		return bitrate;
	}

	public String getFourCC()
	{
		return fourCC;
	}
}
