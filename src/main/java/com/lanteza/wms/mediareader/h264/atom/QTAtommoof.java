/*
 * Represents a moof box and keeps the file offset of its contents plus one QTFragmentMfhdData per
 * track id, kept in insertion order. Once the position of the matching mdat is known,
 * setMdatFileOffset walks those fragments in that order. For each one, the container's per-track
 * data places every pending run back to back in the mdat.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A movie fragment box: where it starts and its track fragments, in the order they appear.
 */
public class QTAtommoof extends QTAtom
{
	private long moofFileOffset = 0;
	private Map<Integer, QTFragmentMfhdData> fragmentTrakData = new LinkedHashMap<Integer, QTFragmentMfhdData>();

	public QTAtommoof(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtommoof(QTAtom srcAtom)
	{
		super(srcAtom.type, srcAtom.offset, srcAtom.size, srcAtom.headerSize);
	}

	// file offset of the moof's contents (just after its header)
	public long getMoofFileOffset()
	{
		return moofFileOffset;
	}

	public void setMoofFileOffset(long moofFileOffset)
	{
		this.moofFileOffset = moofFileOffset;
	}

	public QTFragmentMfhdData getFragmentTrakData(int trackId)
	{
		// The entry is created on first lookup, so callers never get null, and a later traf of the
		// same track reuses the same entry.
		Integer key = new Integer(trackId);
		QTFragmentMfhdData data = fragmentTrakData.get(key);
		if (data == null)
		{
			data = new QTFragmentMfhdData(trackId);
			fragmentTrakData.put(key, data);
		}
		return data;
	}

	/**
	 * The contents of the mdat that belongs to this moof start at mdatOffset: the runs of its track fragments
	 * that had no data offset lie there, one track fragment after the other.
	 */
	public void setMdatFileOffset(long mdatOffset, QTMediaContainer mediaContainer)
	{
		long dataOffset = mdatOffset;
		for (QTFragmentMfhdData mfhdData : fragmentTrakData.values())
		{
			// Fragments whose runs all had explicit offsets are skipped and don't advance
			// dataOffset.
			if (!mfhdData.doFileoffset)
				continue;
			QTFragmentTrakData trakData = mediaContainer.getFragmentTrakData(mfhdData.trakId);
			// Each track's runs start where the previous track's ended. For example, with
			// mdatOffset 1000, 300 bytes of track 1 followed by track 2 gives track 2 the offset
			// 1300.
			dataOffset = trakData.assignChunkOffsets(mfhdData.startSampleOffset, dataOffset);
			// Clearing the flag keeps a later call from placing the same runs a second time.
			mfhdData.doFileoffset = false;
		}
	}
}
