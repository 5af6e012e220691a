/*
 * A time interval on a given time scale, ordered by its start time.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.IDvrConstants;

public class DvrSpanGap implements Comparable<DvrSpanGap>
{
	public IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
	public long startTime = 0;
	public long endTime = 0;

	public DvrSpanGap(IDvrConstants.DvrTimeScale tscale, long startTime, long endTime)
	{
		this.timeScale = tscale;
		this.startTime = startTime;
		this.endTime = endTime;
	}

	/**
	 * Gaps with the same start compare as equal, so a TreeSet such as DvrChunkSpans.gaps keeps
	 * only one of them.
	 */
	public int compareTo(DvrSpanGap o)
	{
		return (int) (this.startTime - o.startTime);
	}

	@Override
	public String toString()
	{
		return String.format(JSON.regionMatches("", 31 * 3), startTime, endTime, timeScale);
	}
}
