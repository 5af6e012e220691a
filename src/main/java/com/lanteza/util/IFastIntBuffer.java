/*
 * Contract for a table of int fields, given whole as a byte array or read from a file through a
 * reader, a start position and a total size.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * A table of fixed size entries (entrySize bytes), each made of fields of dataSize bytes (big-endian), e.g. an
 * MP4 sample table. FastIntDirect holds the table in memory (setData); FastIntBuffer reads it from a file
 * (setRandomAccessReader, setRandomAccessReaderStartPos, setTotalSize) a window of bufferSize bytes at a time.
 */
public interface IFastIntBuffer
{
	public void setName(String name);

	public void setEntrySize(int entrySize);

	public void setDataSize(int dataSize);

	public void setBufferSize(int bufferSize);

	public void setRandomAccessReader(IRandomAccessReader reader);

	public void setRandomAccessReaderStartPos(long startPos);

	public void setTotalSize(int totalSize);

	public void allocateBuffer();

	public void setData(byte[] data);

	/**
	 * The count of entries.
	 */
	public int size();

	/**
	 * Field 0 of entry index.
	 */
	public int get(int index);

	/**
	 * Field number field of entry index, counted from 0, so get(index) is the same as get(index,
	 * 0).
	 */
	public int get(int index, int field);
}
