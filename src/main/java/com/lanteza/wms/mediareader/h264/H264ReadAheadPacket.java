/*
 * Holds where one media sample sits in the file (kind, sample number, file offset, size and sample
 * description). After a read-ahead pass it also holds the shared buffer, the sample's offset in
 * that buffer, and whether that offset lies at or past the trigger point.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.util.JSON;

public class H264ReadAheadPacket
{
	public int type=-1;
	public long sample=-1;
	public long foffset=-1;
	public long size=0;
	public long desc=0;
	
	public int boffset=-1;
	public boolean isAfterTrigger=false;
	public byte[] buffer=null;
	
	public H264ReadAheadPacket()
	{
		
	}
	
	public H264ReadAheadPacket(int type,long sample,long foffset,long size,long desc)
	{
		this.type=type;
		this.sample=sample;
		this.foffset=foffset;
		this.size=size;
		this.desc=desc;
	}
	
	@Override
	public H264ReadAheadPacket clone()
	{
		H264ReadAheadPacket pkt=new H264ReadAheadPacket();
		pkt.type=type;
		pkt.sample=sample;
		pkt.foffset=foffset;
		pkt.size=size;
		pkt.desc=desc;
		pkt.boffset=boffset;
		pkt.isAfterTrigger=isAfterTrigger;
		// Only the array reference is copied, so the clone shares the original's bytes;
		// H264ReadAheadRequest swaps in a new buffer on the clone when it converts data packets.
		pkt.buffer=buffer;
		return pkt;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public int getBufferOffet()
	{
		return boffset;
	}

	public boolean isAfterTrigger()
	{
		return isAfterTrigger;
	}
	
	public long getSize()
	{
		return size;
	}
		
	public long getSampleDesc()
	{
		return desc;
	}

	@Override
	public String toString()
	{
		return String.format(JSON.regionMatches("", 426 / 104),sample,type,size,foffset,boffset,desc,isAfterTrigger);
	}

}
