/*
 * Gathers one language's AMF captions in a map sorted by start time; adding a caption whose start
 * already exists replaces the old one. The adding and reading methods synchronize on the instance.
 */
package com.lanteza.wms.timedtext.amf;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * The captions of one language as AMF, by start time, and the data track index they are sent with.
 */
public class TimedTextLanguageRenditionAMF
{
	private String languageId = null;
	private int trackIndex = 0;
	private TreeMap<Long, TimedTextAMF> timedTextByStartTime = new TreeMap<Long, TimedTextAMF>();

	public TimedTextLanguageRenditionAMF(String languageId)
	{
		this.languageId = languageId;
	}

	public int getTrackIndex()
	{
		return trackIndex;
	}

	public void setTrackIndex(int trackIndex)
	{
		this.trackIndex = trackIndex;
	}

	public synchronized void addTimedText(List<TimedTextAMF> timedTextList)
	{
		if (timedTextList == null)
			return;
		for (TimedTextAMF timedText : timedTextList)
		{
			if (timedText != null)
				timedTextByStartTime.put(new Long(timedText.getStartTime()), timedText);
		}
	}

	// the captions that start from startTime to endTime (milliseconds, both included)
	public synchronized List<TimedTextAMF> getTimedText(long startTime, long endTime)
	{
		// Only the start time counts. With captions at 0, 2000 and 4000, the range (2000, 4000)
		// gives the last two, and a caption starting at 1500 is left out even if it is still
		// showing. A reversed range gives an empty list instead of the error that subMap would
		// raise.
		if (endTime < startTime)
			return new ArrayList<TimedTextAMF>();
		return new ArrayList<TimedTextAMF>(timedTextByStartTime.subMap(new Long(startTime), true, new Long(endTime), true).values());
	}

	/**
	 * Seconds up to the end of the last caption (its start when it has no end), rounded up.
	 */
	public synchronized long getDuration()
	{
		if (timedTextByStartTime.isEmpty())
			return 0;
		// "Last" means the latest start, not the latest end. Example: the last caption starts at
		// 61000 and ends at 62500, so the result is (62500 + 999) / 1000 = 63; an end of -1 falls
		// back to the start.
		TimedTextAMF last = timedTextByStartTime.lastEntry().getValue();
		long end = Math.max(last.getStartTime(), last.getEndTime());
		return (end + 999) / 1000;
	}
}
