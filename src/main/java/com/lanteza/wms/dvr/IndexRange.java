/*
 * Holds an inclusive pair of int indexes that defaults to -1 and -1, and offers tests for
 * emptiness and membership.
 */
package com.lanteza.wms.dvr;

/**
 * An inclusive range of entry indexes; empty when it has no start.
 */
public class IndexRange
{
	private int startIndex = -1;
	private int endIndex = -1;

	public IndexRange()
	{
	}

	public IndexRange(int startIndex, int endIndex)
	{
		this.startIndex = startIndex;
		this.endIndex = endIndex;
	}

	public int getStartIndex()
	{
		return startIndex;
	}

	public int getEndIndex()
	{
		return endIndex;
	}

	public boolean isEmpty()
	{
		// A range is also empty when its end comes before its start. So the default (-1,-1) and
		// (5,3) are both empty, while (5,5) holds one index.
		return startIndex < 0 || endIndex < startIndex;
	}

	public boolean isInRange(int index)
	{
		// An empty range contains nothing, so isInRange(-1) is false for the default range.
		return !isEmpty() && index >= startIndex && index <= endIndex;
	}

	@Override
	public String toString()
	{
		return "[" + startIndex + "," + endIndex + "]";
	}
}
