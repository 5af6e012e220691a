/*
 * Holds one time anchor in public fields and converts it to and from a fixed binary layout.
 * serialize writes a version byte, three big-endian longs, a two-byte name length and the UTF-8
 * name, then returns the buffer position. deserialize reads the same layout back from an offset.
 */
package com.lanteza.wms.dvr;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Anchors DVR time to packet time and UTC time: from this record on, a packet at
 * packetTimecode + d lies at dvrTime + d (and at utcTimecode + d).
 */
public class TimeMapRecord
{
	private static final byte SERIALIZE_VERSION = 1;

	public long dvrTime = 0;
	public long packetTimecode = 0;
	public long utcTimecode = 0;
	public String name = null;

	public TimeMapRecord()
	{
	}

	public TimeMapRecord(long dvrTime, long packetTimecode, long utcTimecode)
	{
		this(dvrTime, packetTimecode, utcTimecode, null);
	}

	public TimeMapRecord(long dvrTime, long packetTimecode, long utcTimecode, String name)
	{
		this.dvrTime = dvrTime;
		this.packetTimecode = packetTimecode;
		this.utcTimecode = utcTimecode;
		this.name = name;
	}

	public long getDvrTime()
	{
		return dvrTime;
	}

	public long getPacketTimecode()
	{
		return packetTimecode;
	}

	public long getUtcTimecode()
	{
		return utcTimecode;
	}

	public String getName()
	{
		return name;
	}

	private final byte[] nameBytes()
	{
		return name == null ? new byte[0] : name.getBytes(StandardCharsets.UTF_8);
	}

	// version(1) dvrTime(8) packetTimecode(8) utcTimecode(8) nameLength(2) name(UTF-8)
	public int getSerializeSize()
	{
		// The size is 27 fixed bytes plus the UTF-8 length of the name: 27 for a null name, 30 for
		// a three-letter ASCII name.
		return 1 + 8 + 8 + 8 + 2 + nameBytes().length;
	}

	public int serialize(byte[] dst, int dstPos)
	{
		byte[] nb = nameBytes();
		// The buffer starts at dstPos and spans only this record's bytes, so a dst shorter than
		// dstPos plus the size fails at wrap.
		ByteBuffer buffer = ByteBuffer.wrap(dst, dstPos, getSerializeSize());
		buffer.put(SERIALIZE_VERSION);
		buffer.putLong(dvrTime);
		buffer.putLong(packetTimecode);
		buffer.putLong(utcTimecode);
		buffer.putShort((short)nb.length);
		buffer.put(nb);
		// The position is absolute within dst, so the result is the index just past the record
		// rather than a byte count. For dstPos 10 and a null name it is 37.
		return buffer.position();
	}

	public void deserialize(byte[] src, int srcPos, int len)
	{
		ByteBuffer buffer = ByteBuffer.wrap(src, srcPos, len);
		// The version byte is read only to move past it.
		buffer.get(); // version
		dvrTime = buffer.getLong();
		packetTimecode = buffer.getLong();
		utcTimecode = buffer.getLong();
		// The mask reads the length as unsigned, from 0 to 65535.
		int nameLen = buffer.getShort() & 0xffff;
		// A zero length yields a null name, so an empty name is written and read back as null.
		if (nameLen > 0)
		{
			byte[] nb = new byte[nameLen];
			buffer.get(nb);
			name = new String(nb, StandardCharsets.UTF_8);
		}
		else
			name = null;
	}

	@Override
	public String toString()
	{
		return "TimeMapRecord{dvrTime:" + dvrTime + ", packetTimecode:" + packetTimecode + ", utcTimecode:" + utcTimecode + (name == null ? "" : ", name:" + name) + "}";
	}
}
