/*
 * Token-bucket throttle: run() adds rate bytes per second to the bucket every fillFrequency ms,
 * capped at maxBucketSize, and getByteAllocation takes grants out of it. The lock guards
 * bucketSize and totalBytes. quit() stops the refill loop, and getThroughput reports the measured
 * byte rate of the grants.
 */
package com.lanteza.util;

public class BandwidthThrottlerTokenBased extends Thread implements IBandwidthThrottler
{
	private long rate = 0;
	private long maxBucketSize = 0;
    private int fillFrequency = 100; // refill interval in ms
    private long bucketSize = 0;
    private long totalBytes = 0;   
    private Object lock = new Object(); 
	private boolean quitRequested = false;
	private boolean running = true;
	
    private long measureIntervalMs = 2000;
    private long sampleBytes[] = new long[1];
    private long savedSampleBytes[] = new long[1];
    private long sampleTimes[] = {-1};
    private long savedSampleTimes[] = {-1};
    
	private boolean closed = false;
	
	public BandwidthThrottlerTokenBased()
	{

	}
	
	/**
	 * With rate 0 or below, max is returned unthrottled and nothing is counted. Otherwise it
	 * grants min(max, bucketSize), which can be 0; for example, bucket 3000 and max 5000 grant
	 * 3000 and leave the bucket empty.
	 */
	public long getByteAllocation(long max)
	{
		long throttledMax = max;
		
		synchronized (lock)
		{
			if (rate > 0)
			{
				if (throttledMax > bucketSize)
					throttledMax = bucketSize;
				
				bucketSize -= throttledMax;
				totalBytes += throttledMax;
			}
		}
		
		return throttledMax;
	}

	public synchronized boolean isRunning()
	{
		return running;
	}
	
	public synchronized void quit()
	{
		// Ask the refill thread to stop
		quitRequested = true;
	}

	/**
	 * Multiplying before dividing keeps small intervals from rounding to zero: rate 100000 B/s
	 * over 100 ms adds 10000 bytes.
	 */
	private final void refillBucket(long elapsed)
	{
		synchronized (lock)
		{
			// Refill logic
			if (rate > 0)
			{
				bucketSize = bucketSize + (rate * elapsed / 1000);				
				if (bucketSize > maxBucketSize)
					bucketSize = maxBucketSize;
			}
		}
	}

	@Override
	public void run()
	{
		long currentTime = -1;
		long lastTime = -1;
		
		// The bucket starts full, so grants are possible before the first refill.
		bucketSize = maxBucketSize;
		
		while (true)
		{
			try
			{
				currentTime = System.currentTimeMillis();
				
				// Refill logic for token bucket
				if (lastTime != -1)
				{
					refillBucket(currentTime - lastTime);
				}
				lastTime = currentTime;
			}
			catch (Exception e)
			{
			}

			try
			{
				Thread.sleep(this.fillFrequency);
			}
			catch (Exception e)
			{
			}

			// The quit flag is checked only after each sleep, so stopping can take up to one
			// fillFrequency interval.
			synchronized (this)
			{
				if (quitRequested)
				{
					this.running = false;
					break;
				}
			}
		}
	}
	
	/**
	 * The first call sets a baseline and returns 0. Later calls return bytes per second since the
	 * baseline. Once the baseline is older than 2000 ms, a later sample is saved, and 2000 ms
	 * after that it becomes the baseline. Example: baseline (0 ms, 0 B); at 2500 ms with 500000 B
	 * the result is 200000 B/s and that sample is saved; at 4600 ms the baseline moves to it.
	 */
	private final long measureRate(int channel, long storedBytes)
	{
		long rate = 0;

		long timenow = System.currentTimeMillis();

		if(sampleTimes[channel] == -1)
		{
			sampleTimes[channel] = timenow;
			sampleBytes[channel] = storedBytes;
		}
		else
		{
			long elapsed = timenow - sampleTimes[channel];
			if(elapsed > 0) 
				rate = Math.round(((storedBytes - sampleBytes[channel]) * 1000.0) / (double)elapsed);

			if(savedSampleTimes[channel] == -1)
			{
				long totalElapsed = timenow - sampleTimes[channel];
				if(totalElapsed > measureIntervalMs)
				{
					savedSampleTimes[channel] = timenow;
					savedSampleBytes[channel] = storedBytes;
				}
			}
			else
			{
				// After the interval, start a new period from the saved sample
				long totalElapsed = timenow - savedSampleTimes[channel];
				if(totalElapsed > measureIntervalMs)
				{
					sampleTimes[channel] = savedSampleTimes[channel];
					sampleBytes[channel] = savedSampleBytes[channel];

					savedSampleTimes[channel] = -1;
					savedSampleBytes[channel] = 0;
				}
			}
		}
		
		return rate;
	}

	public double getThroughput()
	{
		synchronized (lock)
		{
			return measureRate(0, totalBytes);
		}
	}

	public long getRate()
	{
	    return rate;
	}
	
	public void setRate(long rate)
	{
	    this.rate = rate;
	}
	
	public long getMaxBucketSize()
	{
	    return maxBucketSize;
	}
	
	public void setMaxBucketSize(long maxBucketSize)
	{
	    this.maxBucketSize = maxBucketSize;
	}	
	
	public long getBucketSize()
	{
	    return bucketSize;
	}		
	
	public int getFillFrequency()
	{
	    return fillFrequency;
	}
	
	public void setFillFrequency(int fillFrequency)
	{
	    this.fillFrequency = fillFrequency;
	}   
}
