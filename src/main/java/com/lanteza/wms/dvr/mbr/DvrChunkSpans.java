/*
 * Collects a store's spans in insertion order and its gaps in a TreeSet ordered by DvrSpanGap's
 * own ordering, together with an identifier and a bitrate. getSpansAndGaps interleaves the two
 * into one list by start time. The result is in time order only if the spans were added in
 * ascending start order for that scale and the gap set iterates in ascending startTime.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

/**
 * The spans of contiguous chunks of one store (in recording order) and the gaps found between them,
 * for aligning the playlists of a multi-bitrate DVR stream.
 */
public class DvrChunkSpans
{
	public String identifier;
	/**
	 * This field is public, so callers can add gaps directly as well as through addGap. A gap that
	 * compares equal to one already in the set is dropped.
	 */
	public TreeSet<DvrSpanGap> gaps = new TreeSet<DvrSpanGap>();
	protected List<DvrChunkSpan> spans = new ArrayList<DvrChunkSpan>();
	protected long bitrate = 0;

	public DvrChunkSpans(String identifier)
	{
		this.identifier = identifier;
	}

	public void addSpan(DvrChunkSpan span)
	{
		spans.add(span);
	}

	public void addGap(DvrSpanGap gap)
	{
		gaps.add(gap);
	}

	public DvrChunkSpan get(int index)
	{
		return spans.get(index);
	}

	public int size()
	{
		return spans.size();
	}

	public List<DvrChunkSpan> getSpans()
	{
		// Returns the list itself, so changes made through it change these spans.
		return spans;
	}

	public TreeSet<DvrSpanGap> getGaps()
	{
		return gaps;
	}

	public DvrChunkSpan getFirstSpan()
	{
		return spans.isEmpty() ? null : spans.get(0);
	}

	public DvrChunkSpan getLastSpan()
	{
		return spans.isEmpty() ? null : spans.get(spans.size() - 1);
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}

	private static long startIn(DvrChunkSpan span, IDvrConstants.DvrTimeScale timeScale)
	{
		// Any other scale, including DVR time and null, falls back to the span's dvrTime.
		if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			return span.packetTimecode;
		if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
			return span.utcTimecode;
		return span.dvrTime;
	}

	/**
	 * The spans and the gaps merged in order of their start in the time scale (the gaps' own scale);
	 * a span goes before a gap that starts with it.
	 */
	public Collection<?> getSpansAndGaps(IDvrConstants.DvrTimeScale timeScale)
	{
		// The list is sized for every span and gap, since each is added exactly once.
		List<Object> merged = new ArrayList<Object>(spans.size() + gaps.size());

		int spanIndex = 0;
		for (DvrSpanGap gap : gaps)
		{
			// Example: spans starting at 0, 10 and 20 with one gap at 10 merge as span 0, span 10,
			// gap 10, span 20.
			while (spanIndex < spans.size() && startIn(spans.get(spanIndex), timeScale) <= gap.startTime)
				merged.add(spans.get(spanIndex++));
			merged.add(gap);
		}
		// Spans after the last gap are appended at the end, and so are all spans when there are no
		// gaps.
		while (spanIndex < spans.size())
			merged.add(spans.get(spanIndex++));

		return merged;
	}

	@Override
	public String toString()
	{
		return "DvrChunkSpans{" + identifier + ", bitrate:" + bitrate + ", spans:" + spans + ", gaps:" + gaps + "}";
	}
}
