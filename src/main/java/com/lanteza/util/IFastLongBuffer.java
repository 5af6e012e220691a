/*
 * Contract for a table of long values held as entries in a byte array or a file, read by index and
 * searched in ascending order with searchFloor.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * A table of entries of one unsigned field (entrySize = dataSize bytes, big-endian, 4 or 8), e.g. MP4 sync
 * samples or chunk offsets; in memory (FastLongDirect) or read from a file (FastLongBuffer), as IFastIntBuffer.
 */
public interface IFastLongBuffer
{
	public void setName(String name);

	public void setEntrySize(int entrySize);

	public void setDataSize(int dataSize);

	public void setBufferSize(int bufferSize);

	public void setRandomAccessReader(IRandomAccessReader reader);

	public void setRandomAccessReaderStartPos(long startPos);

	public void setTotalSize(int totalSize);

	public void allocateBuffer();

	/**
	 * Gives the whole table as bytes; in FastLongDirect this is the only data source, and the file
	 * setters do nothing.
	 */
	public void setData(byte[] data);

	/**
	 * For a table in ascending order read from a file: notes the first value of each window, so that
	 * searchFloor reads one window only.
	 */
	public void generateIndex();

	public int size();

	public long get(int index);

	/**
	 * In a table in ascending order: the index of the last entry less than or equal to value, or -1.
	 */
	public int searchFloor(long value);
}
