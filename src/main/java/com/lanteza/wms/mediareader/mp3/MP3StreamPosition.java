/*
 * Pairs a frame's file offset with the number of its first sample; a filePos of -1 marks a
 * position not yet set, which isValid reports as false.
 */
package com.lanteza.wms.mediareader.mp3;

import com.lanteza.wms.stream.IMediaReaderStreamPosition;

/**
 * A position in an MP3 file: the file offset of a frame and the number of the first sample it holds.
 */
public class MP3StreamPosition implements IMediaReaderStreamPosition
{
	private long filePos = -1;
	private long sample = 0;

	public MP3StreamPosition()
	{
	}

	/**
	 * The arguments are not checked, so a negative filePos makes an invalid position.
	 */
	public MP3StreamPosition(long filePos, long sample)
	{
		this.filePos = filePos;
		this.sample = sample;
	}

	public boolean isValid()
	{
		return filePos >= 0;
	}

	public long getFilePos()
	{
		return filePos;
	}

	public void setFilePos(long filePos)
	{
		this.filePos = filePos;
	}

	public long getSample()
	{
		return sample;
	}

	public void setSample(long sample)
	{
		this.sample = sample;
	}
}
