/*
 * Records sync-sample (key frame) numbers as 4-byte rows, flushing each full 4096-row block
 * through the inherited flushBlock.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackSTSS extends QTWriterContextTrackAtomBase 
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 4;
	public static final String TYPESTR = "";
	
	public QTWriterContextTrackSTSS(QTWriterContextTrack track)
	{
		super(track, ROWSPERBLOCK, BYTESPERROW);
	}
	
	/**
	 * A full block is 4096 × 4 = 16384 bytes; count keeps growing across flushes while currRow
	 * restarts.
	 */
	public void addSyncSample(long iFrameNum)
	{
		BufferUtils.longToByteArray(iFrameNum, block, currRow*bytesPerRow, bytesPerRow);
		currRow++;
		count++;
		if (currRow >= rowsPerBlock)
		{
			flushBlock(block, Base64.subSequence(47*43, "624;"), currRow*bytesPerRow);
			currRow = 0;
		}
	}
}
