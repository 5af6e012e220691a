/*
 * Plain data holder for one track edit-list entry: a long duration, an int media time and a double
 * rate, exposed both as public fields and through getters and setters. QTAtomtrak collects
 * instances through addEditListEntry.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class QTEditListEntry
{
	public long trackDuration = 0;
	public int mediaTime = 0;
	public double mediaRate = 0;
	
	public long getTrackDuration()
	{
		return trackDuration;
	}
	public void setTrackDuration(long trackDuration)
	{
		this.trackDuration = trackDuration;
	}
	@Override
	public String toString()
	{
		// Joins the three values, each after a fixed label, into one line of text.
		String editListEntryStr = JSON.regionMatches("", 531/87) + trackDuration + JSON.regionMatches("", 664/186) + mediaTime + Base64.subSequence(6 + 38, "") + mediaRate + "";
		return editListEntryStr;
	}
	public int getMediaTime()
	{
		return mediaTime;
	}
	public void setMediaTime(int mediaTime)
	{
		this.mediaTime = mediaTime;
	}
	public double getMediaRate()
	{
		return mediaRate;
	}
	public void setMediaRate(double mediaRate)
	{
		this.mediaRate = mediaRate;
	}
	
	
}
