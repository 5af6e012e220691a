/*
 * Tests the live Smooth Streaming fragment store and repeater list: fragments are filed by start
 * timecode, fetched whole or header only, found exactly or near a time and trimmed with minimum
 * counts, while the repeater list trims whole START/END pairs.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SmoothStreamingFragmentsTest
{
	/**
	 * Timecodes are in 100-nanosecond units, so ten million is one second.
	 */
	private static final long SECOND = 10000000L;

	// a fragment of 1s at start: a 20 byte header (12 bytes moof, 8 bytes mdat header) and 4 sample bytes
	private static SmoothStreamingFragment fragment(long start)
	{
		SmoothStreamingFragment fragment = new SmoothStreamingFragment();
		fragment.setStartTimecode(start);
		fragment.setStopTimecode(start + SECOND);
		fragment.setDuration(SECOND);
		fragment.getFragmentList().addPacketFragment(new PacketFragment(new byte[20], 0, 20));
		fragment.getFragmentList().addPacketFragment(new PacketFragment(new byte[] {1, 2, 3, 4}, 0, 4));
		return fragment;
	}

	private static int size(PacketFragmentList list)
	{
		int size = 0;
		for (IPacketFragment fragment : list.getFragments())
			size += fragment.getLen();
		return size;
	}

	// A fragment is served by its start time; a FragmentInfo request gets the moof without the mdat
	@Test
	public void fragmentsServedByStartTimeAndInfoStopsBeforeMdat()
	{
		SmoothStreamingFragments fragments = new SmoothStreamingFragments(9);
		for (int i = 0; i < 3; i++)
			fragments.addFragment(i * SECOND, fragment(i * SECOND));

		// The fragment at 1 s is 20 header bytes plus 4 sample bytes, 24; the fragment info form
		// leaves out the 8-byte mdat header and the samples, 12.
		assertEquals(24, size(fragments.getFragmentBytes(SECOND, false)));
		assertEquals(12, size(fragments.getFragmentBytes(SECOND, true)));
		// 50 ms into a fragment, the two-argument lookup needs an exact start and finds nothing;
		// the three-argument form with 100 returns the fragment starting at 1 s.
		assertNull(fragments.getFragmentBytes(SECOND + 500000, false));
		assertEquals(SECOND, fragments.getFragmentBytes(SECOND + 500000, false, 100).getStartTime());
		assertEquals(3 * SECOND, fragments.getDuration());
	}

	@Test
	public void trimKeepsTheWindowAndTheMinimumCount()
	{
		SmoothStreamingFragments fragments = new SmoothStreamingFragments(8);
		fragments.setSmoothBufferTargetDuration(3000);
		fragments.setSmoothManifestTargetDuration(2000);
		fragments.setSmoothBufferMinFragmentCount(2);
		fragments.setSmoothManifestMinFragmentCount(2);
		for (int i = 0; i < 10; i++)
			fragments.addFragment(i * SECOND, fragment(i * SECOND));
		// Ten 1 s fragments trimmed at 9 s keep four, above both minimum counts of 2, and the
		// newest still starts at 9 s.
		fragments.trim(9 * SECOND);
		assertEquals(4, fragments.size());
		assertEquals(9 * SECOND, fragments.getLastStartTimecode());

		// Asked for 8 s to 10 s with a count of 3, the listing gives three entries and begins at 7
		// s, before the asked start.
		List<long[]> listed = fragments.getTimeInfo(8 * SECOND, 10 * SECOND, 3);
		assertEquals(3, listed.size());
		assertEquals(7 * SECOND, listed.get(0)[0]);
	}

	@Test
	public void repeaterTrimKeepsWholeFragments()
	{
		SmoothStreamingRepeaterList list = new SmoothStreamingRepeaterList(new Object(), 9);
		for (int i = 0; i < 6; i++)
		{
			SmoothStreamingRepeaterHolder start = new SmoothStreamingRepeaterHolder();
			start.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_START);
			start.setStartTime(i * SECOND);
			list.addRepeaterItem(start);
			SmoothStreamingRepeaterHolder end = new SmoothStreamingRepeaterHolder();
			end.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_END);
			end.setStartTime(i * SECOND);
			list.addRepeaterItem(end);
		}
		// Six fragments of one START and one END item make twelve; trimming at 5 s leaves six
		// items, three whole fragments from 3 s, with a START first.
		list.trim(2, 2000, 5 * SECOND);
		List<SmoothStreamingRepeaterHolder> items = new ArrayList<SmoothStreamingRepeaterHolder>();
		list.getRepeaterItems(items, -1);
		assertEquals(6, items.size());
		assertEquals(SmoothStreamingRepeaterHolder.REPEATER_START, items.get(0).getRepeaterType());
		assertEquals(3 * SECOND, items.get(0).getStartTime());
		assertEquals(11, list.getRepeaterLastSeqence());
	}
}
