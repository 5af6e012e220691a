/*
 * Collects fragments in order and keeps a running byte total, updated on each add, so size() costs
 * nothing. toByteArray joins the fragments into one new array. Fragments are held by reference,
 * not copied.
 */
package com.lanteza.util;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of packet fragments that together make one piece of data (e.g. a media fragment),
 * with the total byte count, and the start time and duration of the media it holds.
 */
public class PacketFragmentList
{
	private List<IPacketFragment> fragments = new ArrayList<IPacketFragment>();
	private int size = 0;
	private long startTime = 0;
	private long duration = 0;

	public void addPacketFragment(IPacketFragment fragment)
	{
		fragments.add(fragment);
		// The length is added at add time, so changing a fragment's length afterwards, or editing
		// the list got from getFragments, leaves size out of step and toByteArray can then fail.
		size += fragment.getLen();
	}

	public void addPacketFragments(PacketFragmentList fragmentList)
	{
		if (fragmentList == null)
			return;
		for (IPacketFragment fragment : fragmentList.fragments)
			addPacketFragment(fragment);
	}

	public List<IPacketFragment> getFragments()
	{
		return fragments;
	}

	/**
	 * The list itself, for iterating without a copy.
	 */
	public List<IPacketFragment> getFragmentsInternal()
	{
		return fragments;
	}

	/**
	 * Total length in bytes of all fragments.
	 */
	public int size()
	{
		return size;
	}

	/**
	 * Copies each fragment's len bytes from its offset, in list order; e.g. fragments of 3 and 5
	 * bytes give 8 bytes, with the second starting at index 3.
	 */
	public byte[] toByteArray()
	{
		byte[] ret = new byte[size];
		int pos = 0;
		for (IPacketFragment fragment : fragments)
		{
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), ret, pos, fragment.getLen());
			pos += fragment.getLen();
		}
		return ret;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}
}
