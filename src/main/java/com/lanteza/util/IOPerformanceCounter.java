/*
 * Counts bytes and messages received, sent and lost, and measures in and out rates lazily. Totals
 * grow only through the increment methods and addDifference. Each rate getter calls updateRates,
 * which recomputes all four rates from the growth since the last measurement once at least a
 * second has passed. Methods synchronize on the counter; addDifference locks the counters it reads
 * one at a time, so it never holds two locks together.
 */
package com.lanteza.util;

/**
 * Byte and message counters in, out and lost, with the rates (per second) over the last measured interval.
 */
public class IOPerformanceCounter implements Cloneable
{
	// a rate is measured again once this much time has passed since the last measurement
	private static final long RATE_INTERVAL = 1000;

	private long messagesInBytes = 0;
	private long messagesInCount = 0;
	private long messagesOutBytes = 0;
	private long messagesOutCount = 0;
	private long messagesLossBytes = 0;
	private long messagesLossCount = 0;

	/**
	 * Time and totals at the last rate measurement; each rate is the growth since these values
	 * divided by the time elapsed.
	 */
	private long rateTime = System.currentTimeMillis();
	private long rateInBytes = 0;
	private long rateInCount = 0;
	private long rateOutBytes = 0;
	private long rateOutCount = 0;
	private double messagesInBytesRate = 0;
	private double messagesOutBytesRate = 0;
	private long messagesInCountRate = 0;
	private long messagesOutCountRate = 0;

	public synchronized long incrementMessagesIn(long bytes)
	{
		return incrementMessagesIn(bytes, 1);
	}

	public synchronized long incrementMessagesIn(long bytes, long count)
	{
		messagesInBytes += bytes;
		messagesInCount += count;
		// Returns the new byte total, not the message count.
		return messagesInBytes;
	}

	public synchronized long incrementMessagesOut(long bytes)
	{
		return incrementMessagesOut(bytes, 1);
	}

	public synchronized long incrementMessagesOut(long bytes, long count)
	{
		messagesOutBytes += bytes;
		messagesOutCount += count;
		return messagesOutBytes;
	}

	public synchronized long incrementMessagesLoss(long bytes, long count)
	{
		messagesLossBytes += bytes;
		messagesLossCount += count;
		return messagesLossBytes;
	}

	/**
	 * Adds to this counter what current holds beyond last (all of current when last is null).
	 */
	public void addDifference(IOPerformanceCounter current, IOPerformanceCounter last)
	{
		long inBytes = 0, inCount = 0, outBytes = 0, outCount = 0, lossBytes = 0, lossCount = 0;
		// current and last are read under their own locks in turn, never nested, so two threads
		// adding in opposite directions cannot deadlock. For example, current in 500 and last in
		// 300 add 200 to this counter's in bytes.
		synchronized(current)
		{
			inBytes = current.messagesInBytes;
			inCount = current.messagesInCount;
			outBytes = current.messagesOutBytes;
			outCount = current.messagesOutCount;
			lossBytes = current.messagesLossBytes;
			lossCount = current.messagesLossCount;
		}
		if (last != null)
		{
			synchronized(last)
			{
				inBytes -= last.messagesInBytes;
				inCount -= last.messagesInCount;
				outBytes -= last.messagesOutBytes;
				outCount -= last.messagesOutCount;
				lossBytes -= last.messagesLossBytes;
				lossCount -= last.messagesLossCount;
			}
		}
		synchronized(this)
		{
			messagesInBytes += inBytes;
			messagesInCount += inCount;
			messagesOutBytes += outBytes;
			messagesOutCount += outCount;
			messagesLossBytes += lossBytes;
			messagesLossCount += lossCount;
		}
	}

	public synchronized IOPerformanceCounter clone()
	{
		try
		{
			// A field-by-field copy that includes the rate snapshot, taken under the lock so the
			// values are consistent; the catch cannot be reached, since the class implements
			// Cloneable.
			return (IOPerformanceCounter)super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError(e.toString());
		}
	}

	private void updateRates()
	{
		long now = System.currentTimeMillis();
		long elapsed = now - rateTime;
		// Called only from synchronized getters, so it needs no lock of its own. Reading a rate
		// within a second of the last measurement returns the old value.
		if (elapsed < RATE_INTERVAL)
			return;
		messagesInBytesRate = ((messagesInBytes - rateInBytes) * 1000.0) / elapsed;
		messagesOutBytesRate = ((messagesOutBytes - rateOutBytes) * 1000.0) / elapsed;
		// Count rates use integer division: 3 messages over 1250 ms give 3000 / 1250 = 2. Byte
		// rates stay fractional: 5000 bytes over 1250 ms give 4000.0.
		messagesInCountRate = ((messagesInCount - rateInCount) * 1000) / elapsed;
		messagesOutCountRate = ((messagesOutCount - rateOutCount) * 1000) / elapsed;
		rateInBytes = messagesInBytes;
		rateOutBytes = messagesOutBytes;
		rateInCount = messagesInCount;
		rateOutCount = messagesOutCount;
		rateTime = now;
	}

	public synchronized long getMessagesInBytes()
	{
		return messagesInBytes;
	}

	public synchronized long getMessagesInCount()
	{
		return messagesInCount;
	}

	public synchronized long getMessagesOutBytes()
	{
		return messagesOutBytes;
	}

	public synchronized long getMessagesOutCount()
	{
		return messagesOutCount;
	}

	public synchronized long getMessagesLossBytes()
	{
		return messagesLossBytes;
	}

	public synchronized long getMessagesLossCount()
	{
		return messagesLossCount;
	}

	public synchronized double getMessagesInBytesRate()
	{
		updateRates();
		return messagesInBytesRate;
	}

	public synchronized double getMessagesOutBytesRate()
	{
		updateRates();
		return messagesOutBytesRate;
	}

	public synchronized long getMessagesInCountRate()
	{
		updateRates();
		return messagesInCountRate;
	}

	public synchronized long getMessagesOutCountRate()
	{
		updateRates();
		return messagesOutCountRate;
	}
}
