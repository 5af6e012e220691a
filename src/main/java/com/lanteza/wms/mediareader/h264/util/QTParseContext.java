/*
 * One context object is passed through the parse of a container and carries both caller options
 * and running state. Callers set the client id, the index buffer size and the track filters before
 * parsing. Parsing then shares indexFilePtr, counts each sample table that keeps paging from it,
 * and hands out track indexes in order.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * Settings and state of parsing one MP4 container: which tracks to parse, the reader that large sample tables
 * are paged from (and how many tables still use it), and the running track index.
 */
public class QTParseContext
{
	/**
	 * 64 * 1024 = 65536 bytes, used unless setIndexBufferSize changes it.
	 */
	public static final int DEFAULT_INDEXBUFFERSIZE = 64 * 1024;

	/**
	 * -1 until setClientId is called.
	 */
	private int clientId = -1;
	private int indexBufferSize = DEFAULT_INDEXBUFFERSIZE;
	private boolean parseAudioTrack = true;
	private boolean parseVideoTrack = true;
	private IRandomAccessReader indexFilePtr = null;
	/**
	 * Never decreased in this class, so it reports how many incIndexRefCount calls have been made.
	 */
	private int indexRefCount = 0;
	private int trackIndex = 0;

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public int getIndexBufferSize()
	{
		return indexBufferSize;
	}

	public void setIndexBufferSize(int indexBufferSize)
	{
		this.indexBufferSize = indexBufferSize;
	}

	public boolean isParseAudioTrack()
	{
		return parseAudioTrack;
	}

	public void setParseAudioTrack(boolean parseAudioTrack)
	{
		this.parseAudioTrack = parseAudioTrack;
	}

	public boolean isParseVideoTrack()
	{
		return parseVideoTrack;
	}

	public void setParseVideoTrack(boolean parseVideoTrack)
	{
		this.parseVideoTrack = parseVideoTrack;
	}

	public IRandomAccessReader getIndexFilePtr()
	{
		return indexFilePtr;
	}

	public void setIndexFilePtr(IRandomAccessReader indexFilePtr)
	{
		this.indexFilePtr = indexFilePtr;
	}

	// a sample table that pages from indexFilePtr: the reader must stay open
	public void incIndexRefCount()
	{
		indexRefCount++;
	}

	public int getIndexRefCount()
	{
		return indexRefCount;
	}

	/**
	 * Returns the value before incrementing, so the first call gives 0, the next 1, and each
	 * caller gets a distinct index.
	 */
	public int getAndIncTrackIndex()
	{
		return trackIndex++;
	}
}
