/*
 * Describes one RTP packet of a hint sample: a 12-byte header built from parsed fields, plus a
 * table of QTHintDataEntry payload sources. Once QTHintEntries.parseEntry fills it, a caller can
 * size a buffer with getPacketSize. fillPacket then writes the header and asks each data entry, in
 * order, to append its bytes. dataCount, not the array length, bounds the loops here, since the
 * array is reused and only grows.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintEntry 
{
	/**
	 * Source codes stored in QTHintDataEntry.dataSource, read from the first byte of each data
	 * table entry.
	 */
	public static final byte DATAMODE_NOOP = 0x0;
	public static final byte DATAMODE_IMMEDIATE = 0x1;
	public static final byte DATAMODE_SAMPLE = 0x2;
	public static final byte DATAMODE_SAMPLEDESCRIPTION = 0x3;
	
	public QTHintDataEntry dataEntries[] = null;
	public int	 dataCount = 0;
	public int relativeTransmissionTime = 0;
	public int timecodeOffset = 0;
	/**
	 * The first two header bytes as read, apart from the bit QTHintEntries sets in the first byte.
	 */
	public byte headerInfo[] = new byte[2];
	public int seqNum = 0;
	public byte flags[] = new byte[2];
	public boolean hasTLV = false;
	public boolean isBFrame = false;
	public boolean isRFrame = false;

	public QTHintEntry()
	{
		dataEntries = new QTHintDataEntry[8];
		for(int i=0;i<dataEntries.length;i++)
			dataEntries[i] = new QTHintDataEntry();
	}
	
	/**
	 * Grows the array to exactly dataCount while keeping existing objects; it never shrinks.
	 */
	private final void growDataEntries()
	{
		if (dataCount > dataEntries.length)
		{
			QTHintDataEntry[] newEntries = new QTHintDataEntry[dataCount];
			for(int i=0;i<newEntries.length;i++)
			{
				if (i < dataEntries.length)
				{
					newEntries[i] = dataEntries[i];
				}
				else
				{
					newEntries[i] = new QTHintDataEntry();
				}
			}
			dataEntries = newEntries;
		}
	}

	public void setDataCount(int dataCount) 
	{
		this.dataCount = dataCount;
		growDataEntries();
	}
	
	public int getPacketSize()
	{
		// Twelve covers the fixed header that fillPacket writes: two header bytes, two sequence
		// bytes and two four-byte fields. One 5-byte immediate entry plus one 1000-byte sample
		// slice gives 1017.
		int len = 12;
		for(int i=0;i<dataCount;i++)
			len += dataEntries[i].getPacketSize();
		return len;
	}

	/**
	 * Returns the first positive offset among the data entries, or 0 if none has one; entries with
	 * offset 0 are passed over.
	 */
	public int getPacketOffset()
	{
		int len = 0;
		for(int i=0;i<dataCount;i++)
		{
			int offset = dataEntries[i].getPacketOffset();
			if (offset > 0)
			{
				len = offset;
				break;
			}
		}
		return len;
	}
	
	public void fillPacket(byte[] rtpbuf,byte[] sampleBuf, int offset, long estimatedTime, int compositionTimeOffset,RandomAccessFile fd,QTMediaCursor sdtpCursor)
	{
		
		// write the RTP header info
		System.arraycopy(headerInfo, 0, rtpbuf, offset, headerInfo.length);
		offset += headerInfo.length;

		// write the seq num field
		rtpbuf[offset+0] = (byte)(0xff & (this.seqNum>>8));
		rtpbuf[offset+1] = (byte)(0xff & this.seqNum);
		offset += 2;

		// Only the low 32 bits of estimatedTime are written, most significant first, so
		// 0x100000005 gives 00 00 00 05.
		rtpbuf[offset+0] = (byte)(0xff & (estimatedTime >>24));
		rtpbuf[offset+1] = (byte)(0xff & (estimatedTime >>16));
		rtpbuf[offset+2] = (byte)(0xff & (estimatedTime >>8));
		rtpbuf[offset+3] = (byte)(0xff & estimatedTime);
		offset += 4;
		
		// compositionTimeOffset fills the last four of the twelve header bytes, also most
		// significant first.
		rtpbuf[offset+0] = (byte)(0xff & (compositionTimeOffset>>24));
		rtpbuf[offset+1] = (byte)(0xff & (compositionTimeOffset>>16));
		rtpbuf[offset+2] = (byte)(0xff & (compositionTimeOffset>>8));
		rtpbuf[offset+3] = (byte)(0xff & compositionTimeOffset);
		offset += 4;
		
		for(int i=0;i<dataCount;i++)
		{
	    	// An exception from an entry is printed and that entry adds no bytes, so the next
	    	// entry is written at the same position.
	    	try
	    	{
	        	offset += dataEntries[i].fillPacket(rtpbuf,sampleBuf,offset,fd,sdtpCursor);
	    		
	    	}
	        catch(Exception e)
	        {
	        	System.out.println(Base64.subSequence(431 / 113, "") + e.toString());
	        }
		}
		
	}
	
    @Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append(JSON.regionMatches("", -14 - -10) + this.relativeTransmissionTime + "\n");
		sb.append(Base64.subSequence(1302 / 224, "") + DebugUtils.formatBytesShort(this.headerInfo) + "\n");
		sb.append(Base64.subSequence(45 * 31, "") + this.seqNum + "\n");
		sb.append(JSON.regionMatches("", 5 * 45) + DebugUtils.formatBytesShort(this.flags) + "\n");
		sb.append(JSON.regionMatches("", 60 - -64) + this.hasTLV + "\n");
		sb.append(JSON.regionMatches("", 790 / 152) + this.isBFrame + "\n");
		sb.append(JSON.regionMatches("", 43 * 49) + this.isRFrame + "\n");
		sb.append(JSON.regionMatches("", 59 * 25) + this.timecodeOffset + "\n");

		sb.append(JSON.regionMatches("", 109 + 92) + this.dataCount + "\n");
		for(int i=0;i<dataCount;i++)
		{
			sb.append(Base64.subSequence(1440 / 230, "") + i + "\n");
			sb.append(dataEntries[i].toString());
		}
		return sb.toString();
	}

}
