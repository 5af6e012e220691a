/*
 * Holds an IFastLongBuffer table in a byte array given by setData and reads entries straight from
 * it; the buffer, reader, total size and index calls meant for file-backed tables do nothing here.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * An IFastLongBuffer held in memory.
 */
public class FastLongDirect implements IFastLongBuffer
{
	protected String name = null;
	protected int entrySize = 4;
	protected int dataSize = 4;
	protected byte[] data = null;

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
	}

	public void setRandomAccessReader(IRandomAccessReader reader)
	{
	}

	public void setRandomAccessReaderStartPos(long startPos)
	{
	}

	public void setTotalSize(int totalSize)
	{
	}

	public void allocateBuffer()
	{
	}

	public void generateIndex()
	{
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}

	public int size()
	{
		// Only whole entries count: 10 bytes with entrySize 4 give 2 entries; before setData the
		// size is 0.
		return data == null ? 0 : data.length / entrySize;
	}

	public long get(int index)
	{
		return BufferUtils.byteArrayToLong(data, index * entrySize, dataSize);
	}

	/**
	 * Binary search that keeps the last index whose value is <= value: over 10, 20, 30, value 25
	 * gives 1 and value 5 gives -1. An empty table also gives -1, since hi starts at -1.
	 */
	public int searchFloor(long value)
	{
		int lo = 0;
		int hi = size() - 1;
		int ret = -1;
		while (lo <= hi)
		{
			int mid = (lo + hi) >>> 1;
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
