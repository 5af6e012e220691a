/*
 * Indexes a caption list by start time in a sorted map. Null entries are skipped, and of two
 * captions with the same start only the later one in list order is kept. The map itself is
 * returned, not a copy.
 */
package com.lanteza.wms.timedtext.amf;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Captions of a time span as AMF, by start time.
 */
public class TimedTextAMFDataSet
{
	private TreeMap<Long, TimedTextAMF> timedTextMap = new TreeMap<Long, TimedTextAMF>();

	public TimedTextAMFDataSet(List<TimedTextAMF> timedTextList)
	{
		if (timedTextList != null)
		{
			for (TimedTextAMF timedText : timedTextList)
			{
				if (timedText != null)
					timedTextMap.put(new Long(timedText.getStartTime()), timedText);
			}
		}
	}

	public Map<Long, TimedTextAMF> getTimedTextMap()
	{
		return timedTextMap;
	}
}
