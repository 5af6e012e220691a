/*
 * Stores an HDS fragment's index number and its start and stop in milliseconds for
 * IHTTPStreamerSanJoseIndexItem; the fields are protected so subclasses can set them directly, and
 * all start at 0.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

public abstract class HTTPStreamerSanJoseIndexItemBase implements IHTTPStreamerSanJoseIndexItem
{
	protected int index = 0;
	protected long startTimecode = 0;
	protected long stopTimecode = 0;

	public HTTPStreamerSanJoseIndexItemBase()
	{
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getStopTimecode()
	{
		return stopTimecode;
	}

	public void setStopTimecode(long stopTimecode)
	{
		this.stopTimecode = stopTimecode;
	}
}
