/*
 * Keeps, for each chunk stream, the header fields that later, shorter chunk headers leave out, so
 * they can be taken from the last message. On receive, chunk bodies are copied into a list while
 * byteContainerLevel counts the bytes gathered. isByteContainerFull compares that count with the
 * message size, and clearByteContainer then starts the next message. The absolute timecode is a 64
 * bit value, either extended from 24 bit header values by setAbsTimecodeShort or advanced by
 * deltas.
 */
package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

/**
 * The state of one RTMP chunk stream: the header values of its current message (size, type, source
 * stream, timecodes), the chunks received of that message so far, and on the sending side whether a
 * full header has been sent.
 */
public class AMFObj
{
	private int id = 0;
	private int objectEncoding = 0;

	private int size = 0;
	private int type = 0;
	private int src = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private boolean longTimecode = false;

	private List<AMFObjChunk> chunks = new ArrayList<AMFObjChunk>();
	private int byteContainerLevel = 0;
	private long chunkCounter = 0;

	private boolean isNew = true;
	private boolean lastSentAbsTimecode = false;

	public AMFObj(int id, int objectEncoding)
	{
		this.id = id;
		this.objectEncoding = objectEncoding;
	}

	public int getId()
	{
		return id;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	/** The timecode of the last header: a delta, or absolute for a full header. */
	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public void setAbsTimecodeLong(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	/**
	 * Sets the absolute timecode from a 24 bit header value, keeping the count of 24 bit rollovers:
	 * a value far below the last one has rolled over.
	 */
	public void setAbsTimecodeShort(long timecode)
	{
		// Only the low 24 bits of the new value count. A drop of more than half the 24 bit range
		// from the last low bits is read as a rollover into the next 2^24 block: last 0x01FFFFF0
		// and new 0x000010 give 0x02000010. A small backward step stays in the same block.
		timecode &= 0xffffffL;
		long hi = absTimecode & 0xffffffffff000000L;
		long lo = absTimecode & 0xffffffL;
		if (timecode < lo && (lo - timecode) > 0x800000L)
			hi += 0x1000000L;
		this.absTimecode = hi | timecode;
	}

	public void incAbsTimecode(long delta)
	{
		this.absTimecode += delta;
	}

	public boolean isLongTimecode()
	{
		return longTimecode;
	}

	public void setLongTimecode(boolean longTimecode)
	{
		this.longTimecode = longTimecode;
	}

	/** Keeps a copy of a received chunk of the current message. */
	public void addChunk(byte[] data, int offset, int len)
	{
		byte[] copy = new byte[len];
		// Copied so the chunk stays valid when the caller reuses its array. addChunk leaves
		// byteContainerLevel unchanged, so callers raise it with incByteContainerLevel.
		System.arraycopy(data, offset, copy, 0, len);
		chunks.add(new AMFObjChunk(copy, 0, len));
	}

	/** The chunks of the current message; clearByteContainer starts a new list and leaves this one as it is. */
	public List<AMFObjChunk> getChunks()
	{
		return chunks;
	}

	public void clearByteContainer()
	{
		// A fresh list, instead of clear(), keeps any list already handed out by getChunks intact.
		if (!chunks.isEmpty())
			chunks = new ArrayList<AMFObjChunk>();
		byteContainerLevel = 0;
	}

	public int getByteContainerLevel()
	{
		return byteContainerLevel;
	}

	public void incByteContainerLevel(int count)
	{
		byteContainerLevel += count;
	}

	public boolean isByteContainerEmpty()
	{
		return byteContainerLevel == 0;
	}

	public boolean isByteContainerFull()
	{
		// With size 0 the container counts as full at once.
		return byteContainerLevel >= size;
	}

	public long getChunkCounter()
	{
		return chunkCounter;
	}

	public void setChunkCounter(long chunkCounter)
	{
		this.chunkCounter = chunkCounter;
	}

	/** True until the first message has been sent on this chunk stream (it then needs a full header). */
	public boolean isNew()
	{
		return isNew;
	}

	public void setNew(boolean isNew)
	{
		this.isNew = isNew;
	}

	public void setLastSentAbsTimecode(boolean lastSentAbsTimecode)
	{
		this.lastSentAbsTimecode = lastSentAbsTimecode;
	}
}
