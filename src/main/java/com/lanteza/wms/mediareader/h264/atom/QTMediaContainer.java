/*
 * Roots a parsed file. It holds the moov atom, whether the file is fragmented, and per-track
 * fragment data created on first lookup by track id. After parsing, flush hands each track's
 * gathered data to that track's stbl. It does this only when the file was marked fragmented and a
 * moov was set.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A parsed MP4 file: its movie box and, for a fragmented file, the samples of each track gathered from the
 * movie fragments.
 */
public class QTMediaContainer extends QTAtom
{
	private QTAtommoov moovAtom = null;
	private boolean fragmented = false;
	private Map<Integer, QTFragmentTrakData> fragmentTrakData = new LinkedHashMap<Integer, QTFragmentTrakData>();

	public QTMediaContainer(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtommoov getMoovAtom()
	{
		return moovAtom;
	}

	public void setMoovAtom(QTAtommoov moovAtom)
	{
		this.moovAtom = moovAtom;
	}

	public void setFragmented(boolean fragmented)
	{
		this.fragmented = fragmented;
	}

	public QTFragmentTrakData getFragmentTrakData(int trackId)
	{
		Integer key = new Integer(trackId);
		QTFragmentTrakData data = fragmentTrakData.get(key);
		if (data == null)
		{
			data = new QTFragmentTrakData(trackId);
			fragmentTrakData.put(key, data);
		}
		return data;
	}

	/**
	 * After parsing: the samples of a fragmented file become the sample tables of their tracks.
	 */
	public void flush()
	{
		if (!fragmented || moovAtom == null)
			return;
		for (QTFragmentTrakData trakData : fragmentTrakData.values())
		{
			QTAtomtrak trak = moovAtom.getTrackById(trakData.getTrackId());
			// Fragment data for a track id with no matching trak, or for a trak lacking mdia or
			// minf, is dropped without error.
			if (trak == null || trak.getMdiaAtom() == null || trak.getMdiaAtom().getMinfAtom() == null)
				continue;
			trakData.flushToSampleTable(trak.getMdiaAtom().getMinfAtom().getStblAtom());
		}
	}
}
