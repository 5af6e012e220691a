/*
 * Describes a DVR playlist request as a time scale plus start and end positions; by default the
 * scale is DVR time and both positions are 0.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;

public class DvrPlaylistRequest
{
	private IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.DVR_TIME;
	private long playlistStart = 0;
	private long playlistEnd = 0;
	
	public DvrPlaylistRequest()
	{
	}
	
	public DvrPlaylistRequest(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}
	
	public void setPlaylistStart(long start)
	{
		this.playlistStart = start;
	}

	public long getPlaylistStart()
	{
		return this.playlistStart;
	}

	public void setPlaylistEnd(long end)
	{
		this.playlistEnd = end;
	}

	public long getPlaylistEnd()
	{
		return this.playlistEnd;
	}

	public void setTimeScale(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}

	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return this.timeScale;
	}

	/**
	 * A request is live exactly when no end is given, meaning any end of 0 or below: an end of 0
	 * is live, while an end of 5000 is not.
	 */
	public final boolean isLiveRequest()
	{
		return (!hasSpecifiedEnd());
	}

	public boolean hasSpecifiedEnd()
	{
		return (this.playlistEnd > 0);
	}
	
	public String toString()
	{
		// When no end is specified, a fixed text is printed in place of the end value.
		return String.format(Base64.subSequence(48 - 17, ""), (isLiveRequest() ? Base64.subSequence(32 + 32, "") : Base64.subSequence(720 / 216, "")), this.timeScale, this.playlistStart, (hasSpecifiedEnd() ? (""+this.playlistEnd) : Base64.subSequence(39*51, "")));
	}
}
