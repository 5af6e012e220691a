/*
 * Holds one live track's finished fragments in a map ordered by start time, every access guarded
 * by one lock object that callers can also take through getLock. A packetizer adds fragments and
 * calls trim to bound the map; manifest code reads start and stop pairs through getTimeInfo and
 * getStartStopTimecodes, plus the newest media info; fragment requests fetch bytes by start time,
 * optionally within a tolerance. Durations given to the setters are in ms and scaled by 10000 to
 * match the 100ns keys.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The finished fragments of one live track (8 audio, 9 video, 18 data) by start time (100ns): kept for the buffer
 * window, listed in the manifest for the manifest window, served by start time.
 */
public class SmoothStreamingFragments
{
	// a fragment header ends with the 8 byte mdat box header
	public static final int MDATHEADERSIZE = 8;

	private int type = 0;
	/**
	 * Guards fragments; also exposed through getLock.
	 */
	private Object lock = new Object();
	private TreeMap<Long, SmoothStreamingFragment> fragments = new TreeMap<Long, SmoothStreamingFragment>();
	/**
	 * Window lengths in ms and minimum fragment counts; trim applies whichever of the buffer and
	 * manifest values is larger.
	 */
	private int smoothBufferTargetDuration = 50000;
	private int smoothManifestTargetDuration = 24000;
	private int smoothBufferMinFragmentCount = 4;
	private int smoothManifestMinFragmentCount = 4;
	private String contextStr = "";

	public SmoothStreamingFragments(int type)
	{
		this.type = type;
	}

	public Object getLock()
	{
		return lock;
	}

	public int size()
	{
		synchronized (lock)
		{
			return fragments.size();
		}
	}

	public void clear()
	{
		synchronized (lock)
		{
			fragments.clear();
		}
	}

	public void addFragment(long startTimecode, SmoothStreamingFragment fragment)
	{
		synchronized (lock)
		{
			// A second fragment with the same start replaces the first.
			fragments.put(new Long(startTimecode), fragment);
		}
	}

	// drops the oldest fragments that start before the buffer window (ending at lastStartTimecode, or at the last
	// fragment when it is not known), keeping at least the minimum count; the buffer never drops what the manifest
	// window may still list
	public void trim(long lastStartTimecode)
	{
		int removed = 0;
		synchronized (lock)
		{
			if (fragments.size() == 0)
				return;
			long windowEnd = lastStartTimecode > 0 ? lastStartTimecode : fragments.lastKey().longValue();
			// e.g. the defaults 50000 and 24000 ms give 50 s, 500,000,000 ticks; with a window end
			// of 1,000,000,000, fragments starting before 500,000,000 are removed, oldest first,
			// while more than 4 remain.
			long windowStart = windowEnd - (Math.max(smoothBufferTargetDuration, smoothManifestTargetDuration) * 10000L);
			int minCount = Math.max(smoothBufferMinFragmentCount, smoothManifestMinFragmentCount);
			while (fragments.size() > minCount && fragments.firstKey().longValue() < windowStart)
			{
				fragments.remove(fragments.firstKey());
				removed++;
			}
		}
		if (removed > 0)
			WMSLoggerFactory.getLogger(SmoothStreamingFragments.class).debug("SmoothStreamingFragments.trim[" + contextStr + "/" + type + "]: removed " + removed);
	}

	public long getLastStartTimecode()
	{
		synchronized (lock)
		{
			return fragments.size() == 0 ? -1 : fragments.lastKey().longValue();
		}
	}

	// time from the start of the first fragment to the end of the last
	public long getDuration()
	{
		synchronized (lock)
		{
			if (fragments.size() == 0)
				return 0;
			return fragments.lastEntry().getValue().getStopTimecode() - fragments.firstKey().longValue();
		}
	}

	// {first start, last stop, time covered by the last minCount fragments}; null when empty
	public long[] getStartStopTimecodes(int minCount)
	{
		synchronized (lock)
		{
			if (fragments.size() == 0)
				return null;
			List<SmoothStreamingFragment> list = new ArrayList<SmoothStreamingFragment>(fragments.values());
			SmoothStreamingFragment last = list.get(list.size() - 1);
			// e.g. six fragments and minCount 4 give minIndex 2, so ret[2] runs from the third
			// fragment's start to the last stop; a minCount below 1 counts as 1.
			int minIndex = Math.max(0, list.size() - Math.max(1, minCount));
			long[] ret = new long[3];
			ret[0] = list.get(0).getStartTimecode();
			ret[1] = last.getStopTimecode();
			ret[2] = last.getStopTimecode() - list.get(minIndex).getStartTimecode();
			return ret;
		}
	}

	// {start, stop} of the fragments that start in [lowestStartTime, highestStopTime) (a negative bound is open),
	// or of the last minCount fragments when fewer fall in that window
	public List<long[]> getTimeInfo(long lowestStartTime, long highestStopTime, int minCount)
	{
		List<long[]> ret = new ArrayList<long[]>();
		synchronized (lock)
		{
			for (SmoothStreamingFragment fragment : fragments.values())
			{
				long start = fragment.getStartTimecode();
				if (lowestStartTime >= 0 && start < lowestStartTime)
					continue;
				if (highestStopTime >= 0 && start >= highestStopTime)
					continue;
				ret.add(new long[] {start, fragment.getStopTimecode()});
			}
			// The fallback applies only when the map holds more fragments than matched; e.g. a
			// window matching 2 of 10 with minCount 4 returns the last 4 instead.
			if (ret.size() < minCount && ret.size() < fragments.size())
			{
				ret.clear();
				List<SmoothStreamingFragment> list = new ArrayList<SmoothStreamingFragment>(fragments.values());
				for (int i = Math.max(0, list.size() - minCount); i < list.size(); i++)
					ret.add(new long[] {list.get(i).getStartTimecode(), list.get(i).getStopTimecode()});
			}
		}
		return ret;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		synchronized (lock)
		{
			// The newest fragment that carries audio info wins; older ones are looked at only when
			// newer ones have none.
			for (SmoothStreamingFragment fragment : fragments.descendingMap().values())
			{
				if (fragment.getMediaInfoAudio() != null)
					return fragment.getMediaInfoAudio();
			}
			return null;
		}
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		synchronized (lock)
		{
			for (SmoothStreamingFragment fragment : fragments.descendingMap().values())
			{
				if (fragment.getMediaInfoVideo() != null)
					return fragment.getMediaInfoVideo();
			}
			return null;
		}
	}

	public PacketFragmentList getFragmentBytes(long startTimecode, boolean infoOnly)
	{
		return getFragmentBytes(startTimecode, infoOnly, 0);
	}

	/**
	 * The bytes of the fragment that starts at startTimecode (100ns), or, with a tolerance (ms), of the fragment that
	 * starts nearest to it within the tolerance. infoOnly: only the moof box (a FragmentInfo request). Null if none.
	 */
	public PacketFragmentList getFragmentBytes(long startTimecode, boolean infoOnly, int toleranceMS)
	{
		SmoothStreamingFragment fragment = null;
		synchronized (lock)
		{
			fragment = fragments.get(new Long(startTimecode));
			if (fragment == null && toleranceMS > 0)
			{
				// Tolerance from ms to 100ns; the nearer neighbour wins and a tie goes to the
				// earlier one. e.g. fragments at 0 and 20,000,000, request 12,000,000, tolerance
				// 1000 ms (10,000,000): the floor is 12,000,000 away, beyond it, the ceiling
				// 8,000,000, so the ceiling is served.
				long tolerance = toleranceMS * 10000L;
				Map.Entry<Long, SmoothStreamingFragment> floor = fragments.floorEntry(new Long(startTimecode));
				Map.Entry<Long, SmoothStreamingFragment> ceiling = fragments.ceilingEntry(new Long(startTimecode));
				long floorDiff = floor == null ? Long.MAX_VALUE : startTimecode - floor.getKey().longValue();
				long ceilingDiff = ceiling == null ? Long.MAX_VALUE : ceiling.getKey().longValue() - startTimecode;
				if (floorDiff <= ceilingDiff && floorDiff <= tolerance)
					fragment = floor.getValue();
				else if (ceilingDiff < floorDiff && ceilingDiff <= tolerance)
					fragment = ceiling.getValue();
			}
		}
		if (fragment == null)
			return null;

		// The found fragment is used after the lock is released; the held reference keeps it
		// reachable even if trim removes it from the map.
		List<IPacketFragment> parts = fragment.getFragmentList().getFragments();
		PacketFragmentList ret = new PacketFragmentList();
		if (infoOnly)
		{
			if (parts.size() > 0)
			{
				IPacketFragment header = parts.get(0);
				// The first part is the moof followed by the 8 byte mdat header, so cutting those
				// 8 bytes leaves the moof alone; a header of 8 bytes or less gives an empty list
				// that still carries start and duration.
				int len = header.getLen() - MDATHEADERSIZE;
				if (len > 0)
					ret.addPacketFragment(new PacketFragment(header.getBuffer(), header.getOffset(), len));
			}
		}
		else
		{
			for (IPacketFragment part : parts)
				ret.addPacketFragment(part);
		}
		// Start and duration come from the fragment found, which can differ from the requested
		// time when the tolerance matched.
		ret.setStartTime(fragment.getStartTimecode());
		ret.setDuration(fragment.getDuration());
		return ret;
	}

	public void setSmoothBufferTargetDuration(int smoothBufferTargetDuration)
	{
		this.smoothBufferTargetDuration = smoothBufferTargetDuration;
	}

	public void setSmoothManifestTargetDuration(int smoothManifestTargetDuration)
	{
		this.smoothManifestTargetDuration = smoothManifestTargetDuration;
	}

	public void setSmoothBufferMinFragmentCount(int smoothBufferMinFragmentCount)
	{
		this.smoothBufferMinFragmentCount = smoothBufferMinFragmentCount;
	}

	public void setSmoothManifestMinFragmentCount(int smoothManifestMinFragmentCount)
	{
		this.smoothManifestMinFragmentCount = smoothManifestMinFragmentCount;
	}

	/**
	 * Used only to label the trim log line.
	 */
	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}
}
