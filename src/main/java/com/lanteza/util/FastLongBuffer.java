/*
 * Loads aligned windows of fixed-size entries from the reader, as the int table does, and decodes
 * the first dataSize bytes of each entry as a big-endian value. searchFloor is a binary search, so
 * entries must be in ascending order. After generateIndex it first picks a window by its first
 * value and then searches only inside that window.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * An IFastLongBuffer read from a file a window at a time (see FastIntBuffer). generateIndex reads the table
 * once and keeps the first value of each window, so searchFloor reads only the one window it needs.
 */
public class FastLongBuffer implements IFastLongBuffer
{
	protected String name = null;
	protected int entrySize = 4;
	protected int dataSize = 4;
	protected int bufferSize = 64 * 1024;
	protected IRandomAccessReader reader = null;
	protected long startPos = 0;
	protected int totalSize = 0;
	protected byte[] buffer = null;
	protected int bufferFirst = -1;
	protected int bufferCount = 0;
	// first value of each window, after generateIndex
	protected long[] windowIndex = null;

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
		int entries = Math.max(1, bufferSize / entrySize);
		buffer = new byte[entries * entrySize];
		bufferFirst = -1;
		bufferCount = 0;
	}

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

	private int perBuffer()
	{
		// The buffer is made on first use, so the window arithmetic works before any get.
		if (buffer == null)
			allocateBuffer();
		return buffer.length / entrySize;
	}

	protected synchronized int load(int index)
	{
		if (index < 0 || index >= size())
			throw new IndexOutOfBoundsException(name + ": entry " + index + " of " + size());
		if (bufferFirst < 0 || index < bufferFirst || index >= bufferFirst + bufferCount)
		{
			int perBuffer = perBuffer();
			int first = (index / perBuffer) * perBuffer;
			int count = Math.min(perBuffer, size() - first);
			int len = count * entrySize;
			int read = 0;
			// Uses the same reader lock and lock order as the int table, for readers shared
			// between tables.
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
				WMSLoggerFactory.getLogger(FastLongBuffer.class).error("FastLongBuffer[" + name + "]: short read: " + read + " of " + len + " bytes");
				bufferFirst = -1;
				bufferCount = 0;
				throw new IndexOutOfBoundsException(name + ": entry " + index + " could not be read");
			}
			bufferFirst = first;
			bufferCount = count;
		}
		return (index - bufferFirst) * entrySize;
	}

	public synchronized long get(int index)
	{
		int pos = load(index);
		// Fewer than eight bytes decode unsigned, so the default dataSize of 4 gives values from 0
		// to 4294967295.
		return BufferUtils.byteArrayToLong(buffer, pos, dataSize);
	}

	public synchronized void generateIndex()
	{
		int perBuffer = perBuffer();
		// Rounded up: 10 entries at 4 per window give 3 windows, whose first entries are 0, 4 and
		// 8.
		int windows = (size() + perBuffer - 1) / perBuffer;
		long[] index = new long[windows];
		for (int i = 0; i < windows; i++)
			index[i] = get(i * perBuffer);
		windowIndex = index;
	}

	public synchronized int searchFloor(long value)
	{
		int lo = 0;
		int hi = size() - 1;
		if (windowIndex != null && windowIndex.length > 0)
		{
			// find the window first
			int perBuffer = perBuffer();
			int window = -1;
			// Takes the last window whose first value is not above value. Example: with firsts 0,
			// 400 and 800, value 500 chooses window 1, which covers entries 4 to 7.
			for (int i = 0; i < windowIndex.length && windowIndex[i] <= value; i++)
				window = i;
			// A value below the first entry has no floor.
			if (window < 0)
				return -1;
			lo = window * perBuffer;
			hi = Math.min(size(), lo + perBuffer) - 1;
		}
		int ret = -1;
		while (lo <= hi)
		{
			int mid = (lo + hi) >>> 1;
			// Keeps the last index whose value is not above value and goes on searching to its
			// right. The result stays -1 when every value is greater.
			if (get(mid) <= value)
			{
				ret = mid;
				lo = mid + 1;
			}
			else
				hi = mid - 1;
		}
		return ret;
	}
}
