/*
 * dvrTime, packetTime and isMapped are shared under the object's lock, and getDvrTime(long) fixes
 * the mapping lazily from the first packet it sees.
 */
package com.lanteza.wms.dvr;

/**
 * Maps the packet time of a recording to DVR time. A mapping (dvrTime, packetTime) places a packet at
 * packetTime + d at dvrTime + d. Until a mapping is set (and after a reset) the next packet mapped
 * starts at the next DVR time.
 */
public class DvrTimeMapper
{
	private long dvrTime = 0;
	/**
	 * Stays -1 until a mapping exists.
	 */
	private long packetTime = -1;
	private boolean isMapped = false;

	public DvrTimeMapper(long nextDvrTime)
	{
		this.dvrTime = nextDvrTime;
	}

	public synchronized void setMapping(long dvrTime, long packetTime)
	{
		this.dvrTime = dvrTime;
		this.packetTime = packetTime;
		this.isMapped = true;
	}

	/**
	 * Forgets the mapping: the next packet mapped is placed at nextDvrTime.
	 */
	public synchronized void resetNextDvrTime(long nextDvrTime)
	{
		this.dvrTime = nextDvrTime;
		this.packetTime = -1;
		this.isMapped = false;
	}

	public synchronized long getDvrTime(long packetTime)
	{
		// Example: created with 30000, a first call with packet 500 maps (30000, 500) and returns
		// 30000, and a later packet 1500 gives 31000.
		if (!isMapped)
			setMapping(this.dvrTime, packetTime);
		return this.dvrTime + (packetTime - this.packetTime);
	}

	public synchronized long getDvrTime()
	{
		return dvrTime;
	}

	public synchronized long getPacketTime()
	{
		return packetTime;
	}

	@Override
	public String toString()
	{
		return "DvrTimeMapper{dvrTime:" + dvrTime + ", packetTime:" + packetTime + ", mapped:" + isMapped + "}";
	}
}
