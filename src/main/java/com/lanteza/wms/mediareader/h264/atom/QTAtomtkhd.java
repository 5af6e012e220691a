/*
 * Holds the fields of a track header box as they are set one by one, every value starting at 0.
 * Only the track id, width and height can be read back. Width and height keep just the
 * whole-number part of the header's 16.16 values.
 */
package com.lanteza.wms.mediareader.h264.atom;

/**
 * The track header box: flags, times, track id, duration, layer, alternate group, volume and the
 * presentation size (integer part of the 16.16 fixed point width and height).
 */
public class QTAtomtkhd extends QTAtom
{
	private int flags = 0;
	private long creationTime = 0;
	private long modificationTime = 0;
	/**
	 * Kept as a long because the box stores the id as an unsigned 32-bit value, which would turn
	 * negative in an int.
	 */
	private long trackId = 0;
	private long duration = 0;
	private int layer = 0;
	private int alternateGroup = 0;
	private int volume = 0;
	/**
	 * Whole pixels only; for example, a stored 16.16 value of 0x01400000 is kept here as 320.
	 */
	private long trackWidth = 0;
	private long trackHeight = 0;

	public QTAtomtkhd(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtomtkhd(QTAtom srcAtom)
	{
		super(srcAtom.type, srcAtom.offset, srcAtom.size, srcAtom.headerSize);
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}

	public void setCreationTime(long creationTime)
	{
		this.creationTime = creationTime;
	}

	public void setModificationTime(long modificationTime)
	{
		this.modificationTime = modificationTime;
	}

	public long getTrackId()
	{
		return trackId;
	}

	public void setTrackId(long trackId)
	{
		this.trackId = trackId;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public void setLayer(int layer)
	{
		this.layer = layer;
	}

	public void setAlternateGroup(int alternateGroup)
	{
		this.alternateGroup = alternateGroup;
	}

	public void setVolume(int volume)
	{
		this.volume = volume;
	}

	public long getTrackWidth()
	{
		return trackWidth;
	}

	public void setTrackWidth(long trackWidth)
	{
		this.trackWidth = trackWidth;
	}

	public long getTrackHeight()
	{
		return trackHeight;
	}

	public void setTrackHeight(long trackHeight)
	{
		this.trackHeight = trackHeight;
	}
}
