/*
 * Serves fixed-size table entries by index and field. load maps an index to an aligned window,
 * reads that window through the reader when it is not in memory, and returns the byte offset that
 * get decodes. The reader, start position, total size and sizes must be set before the first get.
 * setData instead puts the whole table in memory, and then no read happens.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * An IFastIntBuffer read from a file: the table of totalSize bytes starts at startPos in the reader; a window of
 * bufferSize bytes (whole entries) is kept in memory and moved as entries outside it are asked for.
 * The reader may be shared by several tables, so each window read holds the reader's lock.
 */
public class FastIntBuffer implements IFastIntBuffer
{
	protected String name = null;
	protected int entrySize = 4;
	protected int dataSize = 4;
	protected int bufferSize = 64 * 1024;
	protected IRandomAccessReader reader = null;
	protected long startPos = 0;
	protected int totalSize = 0;
	protected byte[] buffer = null;
	// the first entry in the buffer and the count of entries it holds
	protected int bufferFirst = -1;
	protected int bufferCount = 0;

	public void setName(String name)
	{
		this.name = name;
	}

	public void setEntrySize(int entrySize)
	{
		this.entrySize = entrySize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public void setRandomAccessReader(IRandomAccessReader reader)
	{
		this.reader = reader;
	}

	public void setRandomAccessReaderStartPos(long startPos)
	{
		this.startPos = startPos;
	}

	public void setTotalSize(int totalSize)
	{
		this.totalSize = totalSize;
	}

	public void allocateBuffer()
	{
		// The buffer holds at least one entry and a whole number of entries: 65536 bytes with
		// 12-byte entries give 5461 entries, which is 65532 bytes.
		int entries = Math.max(1, bufferSize / entrySize);
		buffer = new byte[entries * entrySize];
		bufferFirst = -1;
		bufferCount = 0;
	}

	/**
	 * The whole table in memory instead of the file.
	 */
	public void setData(byte[] data)
	{
		buffer = data;
		totalSize = data.length;
		bufferFirst = 0;
		bufferCount = data.length / entrySize;
	}

	public int size()
	{
		return totalSize / entrySize;
	}

	/**
	 * Makes sure that entry index is in the buffer; returns its byte offset there.
	 */
	protected synchronized int load(int index)
	{
		if (index < 0 || index >= size())
			throw new IndexOutOfBoundsException(name + ": entry " + index + " of " + size());
		if (bufferFirst < 0 || index < bufferFirst || index >= bufferFirst + bufferCount)
		{
			if (buffer == null)
				allocateBuffer();
			int perBuffer = buffer.length / entrySize;
			// Windows start at multiples of perBuffer. With 5461 entries per window, index 6000
			// loads the window from entry 5461 at byte startPos + 65532, and the entry sits at
			// offset 539 * 12 = 6468.
			int first = (index / perBuffer) * perBuffer;
			int count = Math.min(perBuffer, size() - first);
			int len = count * entrySize;
			int read = 0;
			// Seek and read happen under the reader's lock, so another table on the same reader
			// cannot move the position in between. The locks are taken in the order this, then
			// reader.
			synchronized(reader)
			{
				reader.seek(startPos + (long)first * entrySize);
				while (read < len)
				{
					int n = reader.read(buffer, read, len - read);
					if (n <= 0)
						break;
					read += n;
				}
			}
			if (read < len)
			{
				WMSLoggerFactory.getLogger(FastIntBuffer.class).error("FastIntBuffer[" + name + "]: short read: " + read + " of " + len + " bytes");
				// The window is marked empty, so the next call reads again instead of using
				// partial data.
				bufferFirst = -1;
				bufferCount = 0;
				throw new IndexOutOfBoundsException(name + ": entry " + index + " could not be read");
			}
			bufferFirst = first;
			bufferCount = count;
		}
		return (index - bufferFirst) * entrySize;
	}

	public int get(int index)
	{
		return get(index, 0);
	}

	public synchronized int get(int index, int field)
	{
		int pos = load(index);
		// Field f starts f * dataSize bytes into the entry, so entrySize 8 with dataSize 4 holds
		// two values.
		return BufferUtils.byteArrayToInt(buffer, pos + field * dataSize, dataSize);
	}
}
