/*
 * Wraps an existing AMFPacket and tags it with a UTC time. Every overridden accessor and mutator
 * passes straight through to the wrapped packet, so reads and writes act on that packet rather
 * than on fields inherited by this object. The UTC time is the only state kept here; clone copies
 * it and toString shows it.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;

import java.nio.ByteBuffer;

public class DvrAMFPacket extends AMFPacket
{
	/**
	 * Changes made through this wrapper, such as setTimecode or setDataBuffer, are visible through
	 * getPacket because both refer to the same object.
	 */
	private AMFPacket packet;
	private long utcTime;

	public DvrAMFPacket(AMFPacket packet, long utcTime)
	{
		this.packet = packet;
		this.utcTime = utcTime;
	}

	@Override
	public AMFPacket clone()
	{
		// Clones the wrapped packet and wraps the copy with the same UTC time. The copy's packet
		// is separate from this one's to whatever depth AMFPacket.clone copies.
		return new DvrAMFPacket(packet.clone(), utcTime);
	}

	public long getUtcTime()
	{
		return utcTime;
	}

	public void setUtcTime(long utcTime)
	{
		this.utcTime = utcTime;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	@Override
	public int getSize()
	{
		return packet.getSize();
	}

	@Override
	public void setSize(int size)
	{
		packet.setSize(size);
	}

	/**
	 * Truncation and the size methods act on the wrapped packet, so getSize here always reports
	 * that packet's size.
	 */
	@Override
	public void truncatePacket(int newSize)
	{
		packet.truncatePacket(newSize);
	}

	@Override
	public int getMissing()
	{
		return packet.getMissing();
	}

	@Override
	public void setDataBuffer(ByteBuffer dataBuffer)
	{
		packet.setDataBuffer(dataBuffer);
	}

	@Override
	public void setDataBuffer(byte[] dataBuffer)
	{
		packet.setDataBuffer(dataBuffer);
	}

	@Override
	public int addData(byte[] b, int offset, int size)
	{
		return packet.addData(b, offset, size);
	}
	
	@Override
	public int getType()
	{
		return packet.getType();
	}

	@Override
	public void setType(int type)
	{
		packet.setType(type);
	}

	@Override
	public int getSrc()
	{
		return packet.getSrc();
	}

	@Override
	public void setSrc(int src)
	{
		packet.setSrc(src);
	}

	@Override
	public long getTimecode()
	{
		return packet.getTimecode();
	}

	@Override
	public void setTimecodes(long timecode, long absTimecode)
	{
		packet.setTimecodes(timecode, absTimecode);
	}

	@Override
	public void setTimecode(long timecode)
	{
		packet.setTimecode(timecode);
	}

	@Override
	public long getAbsTimecode()
	{
		return packet.getAbsTimecode();
	}

	@Override
	public void setAbsTimecode(long absTimecode)
	{
		packet.setAbsTimecode(absTimecode);
	}

	@Override
	public long getSeq()
	{
		return packet.getSeq();
	}

	@Override
	public void setSeq(long seq)
	{
		packet.setSeq(seq);
	}

	@Override
	public boolean isAudio()
	{
		return packet.isAudio();
	}

	@Override
	public boolean isVideo()
	{
		return packet.isVideo();
	}

	@Override
	public ByteBuffer getDataBuffer()
	{
		return packet.getDataBuffer();
	}

	@Override
	public byte[] getData()
	{
		return packet.getData();
	}

	@Override
	public int getFirstByte()
	{
		return packet.getFirstByte();
	}

	@Override
	public int getSecondByte()
	{
		return packet.getSecondByte();
	}

	@Override
	public int addDataEx(byte[] b, int offset, int size, int fragLen)
	{
		return packet.addDataEx(b, offset, size, fragLen);
	}

	@Override
	public String toString()
	{
		// Reads every value from the wrapped packet except utcTime, which is the wrapper's own
		// field.
		return String.format(JSON.regionMatches("", 27 * 5), packet.getSize(), packet.getType(), packet.getSrc(), packet.getSeq(), packet.getAbsTimecode(), packet.getTimecode(), utcTime);
	}

}
