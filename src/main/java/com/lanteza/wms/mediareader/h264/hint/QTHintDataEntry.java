/*
 * Turns one data table entry of a hint packet into payload bytes. QTHintEntries.parseEntry fills
 * the public fields. QTHintEntry adds up getPacketSize over its entries to size a packet, then
 * calls fillPacket here in table order, moving its write position by the count each call returns.
 * The dataSource code decides which fields count: immediate bytes, a sample slice, or a
 * sample-description slice.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintDataEntry
{
    public byte		dataSource      = 0;
	public int			dataSize        = 0;
	/**
	 * Immediate payload, always 14 bytes as read by parseEntry; only the first dataSize bytes go
	 * into a packet.
	 */
	public byte		data[]          = new byte[14];
	public byte		trackRefIndex   = 0;
	public int			length          = 0;
	public int			sampleNumber    = 0;
	public int			offset          = 0;
	public int			bytesPerCompressionBlock = 0;
	public int			samplesPerCompressionBlock = 0;
	public int			sampleDescriptionIndex = 0;
	public int			reserved        = 0;
    
    public QTHintDataEntry()
    {
    }
    
    /**
     * Bytes this entry adds to an RTP packet: dataSize for immediate data, length for either kind
     * of sample reference, and 0 for a no-op or an unknown source code.
     */
    public int getPacketSize()
    {
    	switch(dataSource)
    	{
	    	case QTHintEntry.DATAMODE_NOOP:
	    		return 0;
    		case QTHintEntry.DATAMODE_IMMEDIATE:
    			return dataSize;
	    	case QTHintEntry.DATAMODE_SAMPLE:
	    		return length;
	    	case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
	    		return length;
    	}
    	return 0;
    }
    
    /**
     * Unlike getPacketSize, this counts only bytes taken from sample data, so an immediate entry
     * gives 0.
     */
    public int getDataSize()
    {
    	switch(dataSource)
    	{
	    	case QTHintEntry.DATAMODE_NOOP:
	    	case QTHintEntry.DATAMODE_IMMEDIATE:
	    		return 0;
	    	case QTHintEntry.DATAMODE_SAMPLE:
    		case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
    			return length;
    	}
    	return 0;
    }

    public int getPacketOffset()
    {
    	switch(dataSource)
    	{
	    	case QTHintEntry.DATAMODE_NOOP:
	    	case QTHintEntry.DATAMODE_IMMEDIATE:
	    		return 0;
	    	case QTHintEntry.DATAMODE_SAMPLE:
	    	case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
	    		return offset;
    	}
    	return 0;
    }


	/**
	 * Copies this entry's payload into rtpbuf at offset and returns how far the caller should
	 * advance; an immediate entry with dataSize 5 copies data[0..4] and returns 5.
	 */
	public int fillPacket(byte[] rtpbuf,byte[] sampleBuf, int offset, RandomAccessFile fd,QTMediaCursor sdtpCursor) throws Exception 
	{
		int len = 0;
		
    	switch(dataSource)
    	{
	    	case QTHintEntry.DATAMODE_NOOP:
	    		break;
    		case QTHintEntry.DATAMODE_IMMEDIATE:
    			System.arraycopy(this.data, 0, rtpbuf, offset, dataSize);
    			len += dataSize;
    			break;
	    	case QTHintEntry.DATAMODE_SAMPLE:
	    	{
	    		try
	    		{
	    			// trackRefIndex is a signed byte, so a stored 0xFF reads as -1; a negative
	    			// index takes the bytes from sampleBuf at this.offset instead of from the
	    			// file.
	    			if (trackRefIndex < 0)
	    			{
		    			System.arraycopy(sampleBuf, this.offset, rtpbuf, offset, this.length);
	    			}
	    			else
	    			{
		    			// The cursor locates the zero-based sample, and its file position plus
		    			// this.offset gives the first byte to read; a slice longer than the
		    			// sample's size is rejected before reading.
		    			boolean sampleValid = sdtpCursor.moveToSample(this.sampleNumber);
		    			fd.seek(sdtpCursor.getFileLoc() + this.offset);
		            	int sampleLen = (int)sdtpCursor.getSize();
	
	            		if (!sampleValid)
	            		{
	            			throw new Exception(JSON.regionMatches("", 55 * 37));
	            		}
	
	            		if (this.length > sampleLen)
	            		{
	                		throw new Exception(Base64.subSequence(39 * 11, "") + this.length + "" + sampleLen);
	            		}

	    				fd.read(rtpbuf, offset, this.length);
	
	            	}
	    		}
	            catch(Exception e)
	            {
	            	System.out.println(Base64.subSequence(-40 - 3, "") + e.toString());
	            }
		
		    	len += this.length;
		    	break;
	    	}
	    	case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
	    		// Sample-description references are not served; QTHintEntry.fillPacket catches
	    		// this and adds no bytes for the entry.
	    		throw new Exception(Base64.subSequence(304 / 83, ""));
    	}
    	
    	return len;
	}
	
    
	@Override
	public String toString()
	{
		// Lists dataSource, then only the fields that apply to that source code.
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.subSequence(28 + 13, "") + dataSource + "\n");
    	switch(dataSource)
    	{
	    	case QTHintEntry.DATAMODE_NOOP:
	    		break;
    		case QTHintEntry.DATAMODE_IMMEDIATE:
    			sb.append(JSON.regionMatches("", 22 - 21) + dataSize + "\n");
    			sb.append(Base64.subSequence(40 + 81, "") + DebugUtils.formatBytesShort(data) + "\n");
    			break;
	    	case QTHintEntry.DATAMODE_SAMPLE:
	    		sb.append(JSON.regionMatches("", 27 * 63) + trackRefIndex + "\n");
	    		sb.append(Base64.subSequence(25 + 93, "") + length + "\n");
	    		sb.append(Base64.subSequence(1678 / 248, "") + sampleNumber + "\n");
	    		sb.append(JSON.regionMatches("", 57 * 15) + offset + "\n");
	    		sb.append(JSON.regionMatches("", -55 - 13) + bytesPerCompressionBlock + "\n");
	    		sb.append(JSON.regionMatches("", 824 / 167) + samplesPerCompressionBlock + "\n");
		    	break;
	    	case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
	    		sb.append(JSON.regionMatches("", 35 * 15) + trackRefIndex + "\n");
	    		sb.append(Base64.subSequence(62 - 5, "") + length + "\n");
	    		sb.append(JSON.regionMatches("", 35 + 67) + sampleDescriptionIndex + "\n");
	    		sb.append(Base64.subSequence(576 / 116, "") + offset + "\n");
	    		sb.append(Base64.subSequence(1331 / 233, "") + reserved + "\n");
	    		break;
    	}
    	
		return sb.toString();
	}

}
