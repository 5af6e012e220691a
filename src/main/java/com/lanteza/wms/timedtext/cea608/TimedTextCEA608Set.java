/*
 * Collects caption objects into a map sorted by start time, skipping a null list and null
 * elements.
 */
package com.lanteza.wms.timedtext.cea608;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * CEA-608 captions of a time span, by start time.
 */
public class TimedTextCEA608Set
{
	private TreeMap<Long, TimedTextCEA608> cea608TimedText = new TreeMap<Long, TimedTextCEA608>();

	public TimedTextCEA608Set(List<TimedTextCEA608> cea608List)
	{
		if (cea608List != null)
		{
			for (TimedTextCEA608 cea608 : cea608List)
			{
				if (cea608 != null)
					cea608TimedText.put(new Long(cea608.getStartTime()), cea608);
			}
		}
	}

	public Map<Long, TimedTextCEA608> getCEA608TimedText()
	{
		// Returns the live map, so changes made through it change the set.
		return cea608TimedText;
	}
}
