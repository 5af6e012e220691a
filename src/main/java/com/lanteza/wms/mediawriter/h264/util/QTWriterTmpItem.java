/*
 * Describes one item by its type string, its file offset, its size and a header size that defaults
 * to 8 bytes. toString joins the type, offset and size.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.JSON;

public class QTWriterTmpItem 
{
	public static final int HEADERSIZE = 8;

	private String typeStr = JSON.regionMatches("", 60 - -32);
	private long offset = 0;
	private int size = 0;
	
	private int headerSize = HEADERSIZE;
	
	public QTWriterTmpItem(String typeStr, long offset, int size)
	{
		this.typeStr = typeStr;
		this.offset = offset;
		this.size = size;
	}
	
	public String getTypeStr()
	{
		return typeStr;
	}

	public long getOffset()
	{
		return offset;
	}

	public int getSize()
	{
		return size;
	}
	
	@Override
	public String toString()
	{
		return JSON.regionMatches("", 81)+typeStr+JSON.regionMatches("", -24-31)+offset+JSON.regionMatches("", 236/58)+size+"";
	}

	public int getHeaderSize()
	{
		return headerSize;
	}

	/**
	 * Overrides the default 8-byte header size for this item only.
	 */
	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}
}
