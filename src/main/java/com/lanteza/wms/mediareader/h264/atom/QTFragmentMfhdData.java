/*
 * Per-traf bookkeeping with public fields that are set directly by whoever reads the traf.
 * QTAtommoof.setMdatFileOffset reads trakId, startSampleOffset and doFileoffset and clears the
 * flag after placing the runs.
 */
package com.lanteza.wms.mediareader.h264.atom;

/**
 * One track fragment (traf) of a movie fragment: the defaults of its tfhd and where its samples start in the
 * track's samples.
 */
public class QTFragmentMfhdData
{
	public int trakId = 0;
	public long base_data_offset = 0;
	public int sample_description_index = 0;
	public int default_sample_duration = 0;
	public int default_sample_size = 0;
	public int default_sample_flags = 0;

	// number (from 0) of the first sample of this fragment in its track
	public long startSampleOffset = 0;
	// samples of this fragment's runs so far
	public long trunSampleOffset = 0;
	// set when a run had no data offset: its data starts in the mdat that follows (or precedes) the moof
	public boolean doFileoffset = false;

	public QTFragmentMfhdData(int trakId)
	{
		this.trakId = trakId;
	}
}
