/*
 * Maps media time to byte offsets, with one long offset for each whole second of media.
 * indexFileSet records entries and grows the array in blocks, indexFileShrink trims spare
 * capacity, and indexFileGet turns milliseconds into a slot and clamps to the last recorded entry.
 * hitEnd is a flag that callers store here.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaStreamIndex
{
	/**
	 * Capacity can exceed length; only the first length slots hold recorded offsets.
	 */
	private long index[] = null;
	private int length = 0;
	private boolean hitEnd = false;

	public void reset()
	{
		index = null;
		length = 0;
		hitEnd = false;
	}

	@Override
	public MediaStreamIndex clone()
	{
		// The full-capacity array is copied, and the copy's length stays 0 when there is no array.
		MediaStreamIndex cl = new MediaStreamIndex();
		cl.length = 0;
		cl.hitEnd = hitEnd;

		if (index != null)
		{
			cl.index = new long[index.length];
			System.arraycopy(index, 0, cl.index, 0, cl.index.length);
			cl.length = length;
		}
		return cl;
	}

	public void indexFileDump()
	{
		WMSLoggerFactory.getLogger(MediaStreamIndex.class).info(Base64.subSequence(120 + 38, "") + length);
		for (int i = 0; i < length; i++)
		{
			WMSLoggerFactory.getLogger(MediaStreamIndex.class).info(JSON.regionMatches("", 487 / 79) + i + Base64.subSequence(608 / 98, "") + index[i]);
		}
	}

	/**
	 * Only ever grows; a newSize at or below the current capacity leaves the array untouched.
	 */
	public void indexFileIncSize(int newSize)
	{
		int oldSize = 0;
		if (index != null)
			oldSize = index.length;

		if (newSize > oldSize)
		{
			long newIndex[] = new long[newSize];
			if (index != null)
				System.arraycopy(index, 0, newIndex, 0, index.length);
			index = newIndex;
		}
	}

	public void indexFileShrink()
	{
		if (index == null)
			return;

		// An empty index drops its array entirely, so it returns to the null state.
		if (length == 0)
		{
			index = null;
			return;
		}

		if (length != index.length)
		{
			long newIndex[] = new long[length];
			System.arraycopy(index, 0, newIndex, 0, length);
			index = newIndex;
		}
	}

	public void indexFileSet(int pos, long offset)
	{
		int index_size = 0;

		if (index != null)
			index_size = index.length;

		// grow the index in blocks of 3600 entries
		if (pos >= index_size)
			indexFileIncSize(index_size + 3600);

		// length becomes pos + 1 even when pos is lower than earlier writes. Example: with length
		// 10, setting pos 3 makes length 4.
		if (pos < index.length)
		{
			index[pos] = offset;
			length = pos + 1;
		}
	}

	public long indexFileGet(long timeMS)
	{
		// Example: 2500 ms gives slot 2. With length 2 this returns index[1], the last entry;
		// negative times read slot 0.
		if (timeMS < 0)
			timeMS = 0;
		int pos = (int) (timeMS / 1000);

		if (index != null)
		{
			if (pos < length)
				return index[pos];

			return index[length - 1];
		}

		return -1;
	}

	public long indexFileLast()
	{
		if (index != null)
			return index[length - 1];

		return -1;
	}

	public long get(int i)
	{
		return index[i];
	}

	public boolean isHitEnd()
	{
		return this.hitEnd;
	}

	public void setHitEnd(boolean hitEnd)
	{
		this.hitEnd = hitEnd;
	}

	/**
	 * Returns the internal array itself, not a copy. setIndex leaves length unchanged, so callers
	 * pair it with setLength.
	 */
	public long[] getIndex()
	{
		return index;
	}

	public void setIndex(long index[])
	{
		this.index = index;
	}

	public int getLength()
	{
		return length;
	}

	public void setLength(int length)
	{
		this.length = length;
	}

}
