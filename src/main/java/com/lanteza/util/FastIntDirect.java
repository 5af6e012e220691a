/*
 * Reads entries straight from the byte array given by setData. The file and window setters do
 * nothing, so the table is whatever setData supplied.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * An IFastIntBuffer held in memory.
 */
public class FastIntDirect implements IFastIntBuffer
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

	public void setData(byte[] data)
	{
		this.data = data;
	}

	public int size()
	{
		// Zero until setData is called.
		return data == null ? 0 : data.length / entrySize;
	}

	public int get(int index)
	{
		return get(index, 0);
	}

	public int get(int index, int field)
	{
		// There is no index check, so an index past the data fails inside the byte conversion with
		// an array exception.
		return BufferUtils.byteArrayToInt(data, index * entrySize + field * dataSize, dataSize);
	}
}
