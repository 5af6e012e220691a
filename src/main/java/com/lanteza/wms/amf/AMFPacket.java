/*
 * Holds one packet's header values and body. size is the body length, filled counts the bytes
 * written so far, and data may be longer than size. A body arrives either at once through
 * setDataBuffer or in pieces through addData and addDataEx, which allocate on first use and report
 * the bytes still missing. setSize and truncatePacket change the length afterwards.
 */
package com.lanteza.wms.amf;

import java.nio.ByteBuffer;

/**
 * A timed media or data packet (audio 8, video 9, data 18/15, ...): its type, source stream,
 * timecodes, sequence number and body. A packet can be built up from parts: addData appends and
 * tells how many bytes are still missing.
 */
public class AMFPacket implements Cloneable
{
	protected int type = 0;
	protected int src = 0;
	protected int size = 0;
	protected long timecode = 0;
	protected long absTimecode = 0;
	protected long seq = 0;

	/**
	 * Invariant kept by the methods below: once data is allocated, filled <= size <= data.length.
	 */
	protected byte[] data = null;
	protected int filled = 0;

	public AMFPacket()
	{
	}

	public AMFPacket(int type, int src, int size)
	{
		this.type = type;
		this.src = src;
		this.size = size;
		this.data = new byte[size];
	}

	public AMFPacket clone()
	{
		AMFPacket packet = new AMFPacket();
		packet.type = type;
		packet.src = src;
		packet.size = size;
		packet.timecode = timecode;
		packet.absTimecode = absTimecode;
		packet.seq = seq;
		// The body array is shared, not copied, so bytes written on either packet show in both.
		// Growth through setSize, or truncatePacket, gives that packet its own array.
		packet.data = data;
		packet.filled = filled;
		return packet;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public boolean isAudio()
	{
		return getType() == 8;
	}

	public boolean isVideo()
	{
		return getType() == 9;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		// Only grows the array. A smaller size keeps the array and just lowers size and filled.
		if (data == null || data.length < size)
		{
			byte[] newData = new byte[size];
			// Only the filled bytes carry over into the larger array.
			if (data != null)
				System.arraycopy(data, 0, newData, 0, Math.min(filled, size));
			data = newData;
		}
		this.size = size;
		if (filled > size)
			filled = size;
	}

	/** Cuts the packet down to its first newSize bytes; the body of a clone is not touched. */
	public void truncatePacket(int newSize)
	{
		// Does nothing unless newSize is below size.
		if (newSize >= size)
			return;
		byte[] newData = new byte[newSize];
		if (data != null)
			System.arraycopy(data, 0, newData, 0, newSize);
		data = newData;
		size = newSize;
		if (filled > newSize)
			filled = newSize;
	}

	/** Bytes still missing before the body is complete. */
	public int getMissing()
	{
		return size - filled;
	}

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

	public void setAbsTimecode(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	public void setTimecodes(long timecode, long absTimecode)
	{
		this.timecode = timecode;
		this.absTimecode = absTimecode;
	}

	public long getSeq()
	{
		return seq;
	}

	public void setSeq(long seq)
	{
		this.seq = seq;
	}

	/** The body; its first getSize() bytes are the packet. */
	public byte[] getData()
	{
		return data;
	}

	public ByteBuffer getDataBuffer()
	{
		if (data == null)
			return null;
		return ByteBuffer.wrap(data, 0, size);
	}

	/** Takes the bytes from the buffer's position to its limit as the complete body. */
	public void setDataBuffer(ByteBuffer dataBuffer)
	{
		if (dataBuffer == null)
		{
			setDataBuffer((byte[])null);
			return;
		}
		int len = dataBuffer.remaining();
		// When the buffer exposes its whole backing array from the start, that array becomes the
		// body without a copy, so later writes to the buffer change the packet. Otherwise the
		// remaining bytes are copied through a duplicate, which leaves the caller's position
		// unchanged.
		if (dataBuffer.hasArray() && dataBuffer.arrayOffset() == 0 && dataBuffer.position() == 0 && dataBuffer.array().length == len)
			setDataBuffer(dataBuffer.array());
		else
		{
			byte[] bytes = new byte[len];
			dataBuffer.duplicate().get(bytes);
			setDataBuffer(bytes);
		}
	}

	/** Takes the array as the complete body. */
	public void setDataBuffer(byte[] dataBuffer)
	{
		// A null array gives an empty body of size 0.
		this.data = dataBuffer == null ? new byte[0] : dataBuffer;
		this.size = this.data.length;
		this.filled = this.size;
	}

	/**
	 * Appends bytes to the body, at most as many as are missing.
	 * @return the bytes still missing after this part
	 */
	public int addData(byte[] b, int offset, int len)
	{
		// On first use, a body of the current size is allocated.
		if (data == null)
			setSize(size);
		// Bytes beyond what is missing are ignored. With size 100, filled 90 and len 30, 10 bytes
		// are copied and 0 is returned, so the caller must keep the other 20.
		int count = Math.min(len, size - filled);
		if (count > 0)
		{
			System.arraycopy(b, offset, data, filled, count);
			filled += count;
		}
		return size - filled;
	}

	/**
	 * Copies len bytes from b at offset into the body at position dataOffset; the body counts as
	 * filled up to the end of the copied bytes.
	 * @return the bytes still missing
	 */
	public int addDataEx(byte[] b, int offset, int dataOffset, int len)
	{
		if (data == null)
			setSize(size);
		int count = Math.min(len, size - dataOffset);
		if (count > 0 && b != null)
			System.arraycopy(b, offset, data, dataOffset, count);
		// filled only rises, to the end of the copied range, and bytes before dataOffset count as
		// filled even if they were never written. For example, size 100, filled 0, dataOffset 50
		// and len 10 set filled to 60 and return 40.
		if (dataOffset + Math.max(count, 0) > filled)
			filled = dataOffset + Math.max(count, 0);
		return size - filled;
	}

	public int getFirstByte()
	{
		// The byte is returned unsigned, 0 to 255, and an empty body gives 0.
		return (data != null && size > 0) ? (data[0] & 0xff) : 0;
	}

	public int getSecondByte()
	{
		return (data != null && size > 1) ? (data[1] & 0xff) : 0;
	}

	public String toString()
	{
		return "AMFPacket[type:" + getType() + " src:" + getSrc() + " size:" + getSize() + " timecode:" + getTimecode() + " absTimecode:" + getAbsTimecode() + " seq:" + getSeq() + "]";
	}
}
