/*
 * Records each sample size as a 4-byte row in inherited blocks. It also tracks whether all sizes
 * are equal, so a single fixed size can be reported instead.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackSTSZ extends QTWriterContextTrackAtomBase 
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 4;
	public static final String TYPESTR = "";
	
	private boolean allSameSize = true;
	private long fixedSize = -1;
	
	private long appendSampleSize = 0;
	private boolean appendNeedToExpand = false;
	
	public QTWriterContextTrackSTSZ(QTWriterContextTrack track)
	{
		super(track, ROWSPERBLOCK, BYTESPERROW);
	}
	
	/**
	 * False until at least one size has been added, because fixedSize is still -1.
	 */
	public boolean isAllSameSize()
	{
		return allSameSize && fixedSize != -1;
	}
	
	public long getFixedSize()
	{
		return fixedSize;
	}
	
	/**
	 * The first size becomes fixedSize, and any later different size clears allSameSize. For
	 * example, 100, 100, 120 leaves fixedSize at 100 with allSameSize false. Every size is still
	 * written as a row either way.
	 */
	public void addSize(long size)
	{
		if (fixedSize == -1)
			fixedSize = size;
		else if (fixedSize != size)
			allSameSize = false;
		
		BufferUtils.longToByteArray(size, block, currRow*bytesPerRow, bytesPerRow);
		currRow++;
		count++;
		if (currRow >= rowsPerBlock)
		{
			flushBlock(block, Base64.subSequence(-54-11, ""), currRow*bytesPerRow);
			currRow = 0;
		}
	}
	
	/**
	 * Setting true does not reset fixedSize, so a later size that differs from the first clears
	 * the flag again.
	 */
	public void setIsAllSameSize(boolean allSameSize)
	{
		this.allSameSize = allSameSize;
	}
	
	public long getAppendSampleSize()
	{
		return appendSampleSize;
	}
	
	public void setAppendSampleSize(long appendSampleSize)
	{
		this.appendSampleSize = appendSampleSize;
	}
	
	public boolean isAppendNeedToExpand()
	{
		return appendNeedToExpand;
	}
	
	public void setAppendNeedToExpand(boolean appendNeedToExpand)
	{
		this.appendNeedToExpand = appendNeedToExpand;
	}
}
