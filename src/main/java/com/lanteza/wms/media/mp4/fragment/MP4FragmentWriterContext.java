/*
 * Each opened box pushes its start and each closed box pops it, so boxes close innermost first; a
 * pop with nothing pushed throws IllegalStateException.
 */
package com.lanteza.wms.media.mp4.fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The state of writing nested MP4 boxes: the stack of the start locations of the boxes still open.
 */
public class MP4FragmentWriterContext
{
	private List<Integer> startLocs = new ArrayList<Integer>();

	public void pushStartLoc(int startLoc)
	{
		startLocs.add(new Integer(startLoc));
	}

	public int popStartLoc()
	{
		if (startLocs.size() == 0)
			throw new IllegalStateException("MP4FragmentWriterContext: no open box");
		return startLocs.remove(startLocs.size() - 1).intValue();
	}
}
