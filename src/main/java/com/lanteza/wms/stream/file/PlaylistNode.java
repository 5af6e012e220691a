/*
 * Holds the state of one queued playlist entry. This covers the requested name, the file URL, the
 * start, length and reset settings passed at play time, and timecodes filled in during playback.
 * It also carries two opaque objects that readers and callers can attach. The class holds only
 * fields and accessors, with defaults set in the constructor.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;

import java.net.URL;

public class PlaylistNode
{
	private String name;
	private String id;
	private URL url;
	private int duration;
	private int size;
	private Object extra;
	private double playStart;
	private double playLen;
	private int playReset;
	private String streamExt;
	private String queryStr;
	/**
	 * readerData and extra are untyped, so any code that reads them must cast them to whatever
	 * type was stored.
	 */
	private Object readerData;
	private long startTC;
	private long stopTC;
	private boolean sentStreamNotFound;

	/**
	 * startTC and stopTC start at -1, which the validity checks treat as unset. playReset defaults
	 * to 1, the value that makes MediaStreamFilePlay clear the queue.
	 */
	public PlaylistNode()
	{
		duration = 0;
		size = 0;
		extra = null;
		playStart = -2;
		playLen = -1;
		playReset = 1;
		streamExt = Base64.subSequence(46 - -43, "?6-");
		queryStr = "";
		readerData = null;
		startTC = -1;
		stopTC = -1;
		sentStreamNotFound = false;
	}

	public Object getExtra()
	{
		return extra;
	}

	public void setExtra(Object extra)
	{
		this.extra = extra;
	}

	public int getDuration()
	{
		return duration;
	}

	public void setDuration(int duration)
	{
		this.duration = duration;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public String getID()
	{
		return id;
	}

	public void setID(String id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public URL getURL()
	{
		return url;
	}

	public void setURL(URL url)
	{
		this.url = url;
	}

	public double getPlayLen()
	{
		return this.playLen;
	}

	public void setPlayLen(double playLen)
	{
		this.playLen = playLen;
	}

	public int getPlayReset()
	{
		return this.playReset;
	}

	public void setPlayReset(int playReset)
	{
		this.playReset = playReset;
	}

	public double getPlayStart()
	{
		return this.playStart;
	}

	public void setPlayStart(double playStart)
	{
		this.playStart = playStart;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public Object getReaderData()
	{
		return readerData;
	}

	public void setReaderData(Object readerData)
	{
		this.readerData = readerData;
	}

	public long getStartTC()
	{
		return this.startTC;
	}

	/**
	 * Validity is purely "not -1", so an actual timecode of -1 would read as unset.
	 */
	public boolean isStartTCValid()
	{
		return this.startTC != -1;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getStopTC()
	{
		return this.stopTC;
	}

	public void setStopTC(long stopTC)
	{
		this.stopTC = stopTC;
	}

	public boolean isStopTCValid()
	{
		return this.stopTC != -1;
	}

	public boolean isSentStreamNotFound()
	{
		return sentStreamNotFound;
	}

	public void setSentStreamNotFound(boolean sentStreamNotFound)
	{
		this.sentStreamNotFound = sentStreamNotFound;
	}

}
