/*
 * Carries a seek's outcome as plain fields. The searched timecode is set at construction or later,
 * the main position, timecode, type and track count are set together by setResults, and the video
 * position and timecode are set on their own.
 */
package com.lanteza.wms.stream;

/**
 * The result of IMediaReader.seek: the position to read from and its timecode, and for files with video the
 * position and timecode of the key frame at or before the searched time.
 */
public class PlaylistSeekResult
{
	private long searchTimecode = 0;
	private IMediaReaderStreamPosition streamPos = null;
	private long resultTimecode = 0;
	/**
	 * The video fields stay null and 0 unless their setters are called; setResults never touches
	 * them.
	 */
	private IMediaReaderStreamPosition videoStreamPos = null;
	private long resultVideoTimecode = 0;
	private int resultType = 0;
	private int trackCount = 0;

	public PlaylistSeekResult(long searchTimecode)
	{
		this.searchTimecode = searchTimecode;
	}

	/**
	 * Replaces all four values at once and leaves the searched timecode and the video fields as
	 * they were.
	 */
	public void setResults(IMediaReaderStreamPosition streamPos, long resultTimecode, int resultType, int trackCount)
	{
		this.streamPos = streamPos;
		this.resultTimecode = resultTimecode;
		this.resultType = resultType;
		this.trackCount = trackCount;
	}

	public void setSearchTimecode(long searchTimecode)
	{
		this.searchTimecode = searchTimecode;
	}

	public IMediaReaderStreamPosition getStreamPos()
	{
		return streamPos;
	}

	public long getResultTimecode()
	{
		return resultTimecode;
	}

	public void setResultTimecode(long resultTimecode)
	{
		this.resultTimecode = resultTimecode;
	}

	public IMediaReaderStreamPosition getVideoStreamPos()
	{
		return videoStreamPos;
	}

	public void setVideoStreamPos(IMediaReaderStreamPosition videoStreamPos)
	{
		this.videoStreamPos = videoStreamPos;
	}

	public long getResultVideoTimecode()
	{
		return resultVideoTimecode;
	}

	public void setResultVideoTimecode(long resultVideoTimecode)
	{
		this.resultVideoTimecode = resultVideoTimecode;
	}
}
