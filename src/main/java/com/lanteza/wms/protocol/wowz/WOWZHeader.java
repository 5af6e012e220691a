/*
 * A mutable header with public fields. updateFlags derives the flag byte from isTimecodeAbs,
 * isProtocol and the timecode's range, and toString formats every field for logs.
 */
package com.lanteza.wms.protocol.wowz;

/**
 * The header of a WOWZ message. On the wire (big endian):
 * flags (1), chunk stream id (2), timecode (4, or 8 with FLAG_LONGTIMECODE), size (4), type (1), stream id (4);
 * the body of size bytes follows whole. Flags: high nibble FLAG_MARK, FLAG_ABSTIMECODE (timecode is
 * absolute, else a delta), FLAG_PROTOCOL (a message of the session itself, not for a chunk stream).
 */
public class WOWZHeader
{
	public static final int FLAG_MARK = 0xA0;
	public static final int FLAG_MARKMASK = 0xF0;
	public static final int FLAG_ABSTIMECODE = 0x01;
	public static final int FLAG_PROTOCOL = 0x02;
	public static final int FLAG_LONGTIMECODE = 0x04;

	public int flags = FLAG_MARK;
	public int cid = 0;
	public long timecode = 0;
	public boolean isTimecodeAbs = false;
	public int size = 0;
	public int type = 0;
	public int src = 0;
	public boolean isProtocol = false;

	/** Sets the flags from the fields. */
	public void updateFlags()
	{
		// Rebuilt from FLAG_MARK each time, so a bit whose field went false is dropped: with abs
		// and protocol set and a timecode of 5, the flags are 0xA3.
		int newFlags = FLAG_MARK;
		if (isTimecodeAbs)
			newFlags |= FLAG_ABSTIMECODE;
		if (isProtocol)
			newFlags |= FLAG_PROTOCOL;
		// A timecode below 0 or above 0xffffffff doesn't fit in 4 bytes: 0x100000000 with only abs
		// set gives 0xA5.
		if (timecode < 0 || timecode > 0xffffffffL)
			newFlags |= FLAG_LONGTIMECODE;
		flags = newFlags;
	}

	public String toString()
	{
		return "WOWZHeader[flags:" + Integer.toHexString(flags) + " cid:" + cid + " timecode:" + timecode + (isTimecodeAbs ? "(abs)" : "") + " size:" + size + " type:" + type + " src:" + src + (isProtocol ? " protocol" : "") + "]";
	}
}
