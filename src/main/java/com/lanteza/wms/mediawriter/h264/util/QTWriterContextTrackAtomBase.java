/*
 * Base class for the per-track sample tables. Fixed-size rows collect in an in-memory block. When
 * a subclass fills the block, flushBlock appends it to the context's temporary file behind an
 * 8-byte header (a 4-byte type and a 4-byte size) and records the payload's offset and size.
 * getBlock returns saved blocks by index, and the current partial block after them. Reads and
 * writes lock the shared temporary file, so a seek and the following transfer cannot be split by
 * another thread using the same file.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class QTWriterContextTrackAtomBase
{
	protected List<QTWriterTmpItem> savedBlocks = new ArrayList<QTWriterTmpItem>();

	protected QTWriterContextTrack track = null;
	protected int rowsPerBlock = 0;
	protected int bytesPerRow = 0;
	protected byte[] block = null;
	protected int currRow = 0;
	protected int count = 0;
	
	protected int appendCount = 0;
	protected int appendBlockCount = 0;
	
	public QTWriterContextTrackAtomBase(QTWriterContextTrack track, int rowsPerBlock, int bytesPerRow)
	{
		this.track = track;
		this.rowsPerBlock = rowsPerBlock;
		this.bytesPerRow = bytesPerRow;
		// For example, CTTS uses 4096 rows of 8 bytes, which gives a 32768-byte block.
		this.block = new byte[rowsPerBlock*bytesPerRow];
	}

	public void insertBlock(int blockIndex, String typeStr, long offset, int size)
	{
		QTWriterTmpItem savedBlockTmpItem = new QTWriterTmpItem(typeStr, offset, size);
		// Registers a block that already exists in the file at the given index, shifting later
		// blocks up by one.
		savedBlocks.add(blockIndex, savedBlockTmpItem);
	}
	
	protected void flushBlock(byte[] flushBuffer, String typeStr, int flushSize)
	{
		try
		{
			byte[] blockHeaderData = new byte[8];
			// typeStr must yield at least 4 bytes. Otherwise arraycopy throws, the catch below
			// logs it, and no block is recorded.
			System.arraycopy(typeStr.getBytes(), 0, blockHeaderData, 0, 4);
			BufferUtils.intToByteArray(flushSize, blockHeaderData, 4, 4);
	
			long offsetmp = 0;
			
			RandomAccessFile tmpOut = track.getContext().getTmpOut();
			synchronized(tmpOut)
			{
				// Seeks to the end because reads through getSavedBlock may have moved the file
				// pointer.
				tmpOut.seek(tmpOut.length()); // position at end of file to write
				tmpOut.write(blockHeaderData);
				// Taken after the header is written, so the recorded offset points at the payload.
				offsetmp = tmpOut.getFilePointer();
				tmpOut.write(flushBuffer, 0, flushSize);
				tmpOut.getFD().sync();
			}
			
			QTWriterTmpItem savedBlockTmpItem = new QTWriterTmpItem(typeStr, offsetmp, flushSize);
			savedBlocks.add(savedBlockTmpItem);
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error(Base64.subSequence(7 - 48, "")+e.toString());
		}
	}

	protected byte[] getSavedBlock(int blockIndex)
	{
		byte[] result = null;

		// An index past the saved blocks returns null.
		if (blockIndex < savedBlocks.size())
		{
			QTWriterTmpItem savedBlockTmpItem = savedBlocks.get(blockIndex);
		
			try
			{
				result = new byte[savedBlockTmpItem.getSize()];
				
				RandomAccessFile tmpOut = track.getContext().getTmpOut();
				synchronized(tmpOut)
				{
					tmpOut.seek(savedBlockTmpItem.getOffset());
					tmpOut.readFully(result);
				}
			} 
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error(JSON.regionMatches("", 761 / 113)+e.toString());
			}
		}
		
		return result;
	}
	
	public byte[] getBlock(int blockIndex)
	{
		byte[] result = null;
		// Indexes below the saved count are read from the file. Any higher index returns a copy of
		// the rows still in memory, or null when there are none.
		if (blockIndex < savedBlocks.size())
			return getSavedBlock(blockIndex);

		if (currRow > 0)
		{
			result = new byte[currRow*bytesPerRow];
			System.arraycopy(block, 0, result, 0, currRow*bytesPerRow);
		}
		
		return result;
	}
	
	public int getBlockCount()
	{
		// The in-memory block counts as one more block only when it holds at least one row.
		return (currRow>0?1:0) + savedBlocks.size(); 
	}

	public int getItemCount()
	{
		return count;
	}
	
	/**
	 * Does nothing here. Subclasses that buffer a pending entry override it.
	 */
	public void flush()
	{
	}

	public int getAppendCount()
	{
		return appendCount;
	}

	public void setAppendCount(int appendCount)
	{
		this.appendCount = appendCount;
	}

	public int getAppendBlockCount()
	{
		return appendBlockCount;
	}

	public void setAppendBlockCount(int appendBlockCount)
	{
		this.appendBlockCount = appendBlockCount;
	}
}
