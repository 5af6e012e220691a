/*
 * Describes one data track of a live manifest: fixed identity fields set once, plus a list of
 * quality levels that grows. Adding and reading the levels are not synchronized here.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.ArrayList;
import java.util.List;

// a data (text) track of a live Smooth Streaming manifest: type, subtype, name, language and quality levels
public class SmoothStreamingDataTrack
{
	private String type = null;
	private String subType = null;
	private String name = null;
	private String language = null;
	private List<SmoothStreamingDataTrackQualityLevel> qualityLevels = new ArrayList<SmoothStreamingDataTrackQualityLevel>();

	public SmoothStreamingDataTrack(String type, String subType, String name, String language)
	{
		this.type = type;
		this.subType = subType;
		this.name = name;
		this.language = language;
	}

	public String getType()
	{
		return type;
	}

	public String getSubType()
	{
		return subType;
	}

	public String getName()
	{
		return name;
	}

	public String getLanguage()
	{
		return language;
	}

	public void addQualityLevel(SmoothStreamingDataTrackQualityLevel qualityLevel)
	{
		qualityLevels.add(qualityLevel);
	}

	public List<SmoothStreamingDataTrackQualityLevel> getQualityLevels()
	{
		// The live list, not a copy: changes by the caller affect the track.
		return qualityLevels;
	}
}
