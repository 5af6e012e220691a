/*
 * Collects read requests keyed by file position and, on flushReads, serves them in ascending
 * order, merging runs of back-to-back requests into one seek and read of at most bufferSize bytes,
 * which are then copied out to each request's array. A request that does not start where the run
 * ends, or would push it past bufferSize, starts a new run; a request larger than bufferSize is
 * read alone, and a run of one is read straight into its own array. Each seek and read pair holds
 * the reader's lock, so other users of that reader cannot move its position in between. Failed or
 * short reads are only logged, and every pending request is dropped once the flush ends.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RandomAccessReadOptimizer implements IRandomAccessReadOptimizer 
{
	private int bufferSize = 49152;
	/**
	 * A TreeMap keeps the requests in ascending position order; a second request at the same
	 * position replaces the first.
	 */
	private SortedMap<Long,ReadHolder> holders = new TreeMap<Long,ReadHolder>();
	private IRandomAccessReader reader = null;
	private String contextStr = JSON.regionMatches("", 2 - 44);
	
	/**
	 * Both counters add up across flushes and are only written to the debug log.
	 */
	private int multiReadCount = 0;
	private int singleReadCount = 0;
	private boolean debugLog = false;
	
	class ReadHolder
	{
		long position = 0;
		int length = 0;
		byte[] buffer = null;
		int offset = 0;
		
		public ReadHolder(long pos, int len, byte[] buf, int offs)
		{
			position = pos;
			length = len;
			buffer = buf;
			offset = offs;
		}
	}

	public RandomAccessReadOptimizer()
	{
		if (WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).isDebugEnabled())
			debugLog = true;
	}
	
	/**
	 * Only queues the request; nothing is read until flushReads.
	 */
	public void addRequest(long position, int length, byte[] buffer, int offset)
	{
		holders.put(new Long(position), new ReadHolder(position, length, buffer, offset));
	}
	
	private final void readSingle(ReadHolder holder)
	{
		singleReadCount++;
		int read = 0;
		try
		{
			synchronized(reader)
			{
				reader.seek(holder.position);
				read = reader.read(holder.buffer, holder.offset, holder.length);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).error(Base64.subSequence(655 / 137, "") + contextStr+Base64.subSequence(-65 - -38, "")+e.toString());
		}
		
		// Also warns after an exception, since read then stays 0.
		if (read != holder.length)
		{
			WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).warn(JSON.regionMatches("", 37 * 25) + contextStr+Base64.subSequence(151 / 50, "")+read+""+holder.length);
		}		
	}
	private final void readBatch(List<ReadHolder> holders, long minRequest, int readLen, byte[] readBuffer)
	{
		if (holders.size() == 1)
		{
			readSingle(holders.get(0));
		}
		else
		{
			readMerged(holders,minRequest,readLen,readBuffer);
		}
	}
	
	// reads a contiguous run of requests at once and copies each part to its target buffer
	private final void readMerged(List<ReadHolder> holders, long minRequest, int readLen, byte[] readBuffer)
	{
		multiReadCount++;
		
		int read = 0;
		try
		{
			synchronized(reader)
			{
				reader.seek(minRequest);
				read = reader.read(readBuffer, 0, readLen);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).error(JSON.regionMatches("", 73 + 48) + contextStr+JSON.regionMatches("", 559 / 174)+e.toString());
		}
		
		// Copies happen only on a full read; after a short read no target array is touched.
		if (read == readLen)
		{
			// Offsets follow list order, which matches file order because a run is contiguous:
			// requests at 100 (10 bytes) and 110 (20 bytes) give readLen 30 from 100, with bytes 0
			// to 9 going to the first and 10 to 29 to the second.
			int offset = 0;
			Iterator<ReadHolder> readHolders = holders.iterator();
			
			while(readHolders.hasNext())
			{
				ReadHolder holder = readHolders.next();
				// A request with a null array is skipped, but its length still advances the
				// offset.
				if (holder.buffer != null)
				{
					System.arraycopy(readBuffer, offset, holder.buffer, holder.offset, holder.length);
				}
				offset+=holder.length;
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).warn(Base64.subSequence(29 * 9, "") + contextStr+Base64.subSequence(42 - -39, "")+read+""+readLen);
		}
	}
	
	public void flushReads()
	{
		// One scratch buffer is reused for every merged run in this flush.
		byte[] readBuffer = new byte[bufferSize];
		long minRequest = -1;
		int readLen = 0;
		
		Iterator<ReadHolder> iterator = holders.values().iterator();
		List<ReadHolder> readHolders = new ArrayList<ReadHolder>();
		while(iterator.hasNext())
		{
			ReadHolder holder = iterator.next();
			boolean breakBatch = false;
			
			// The run continues only if this request starts exactly where the run ends.
			if (minRequest>=0 && minRequest + readLen != holder.position)
				breakBatch = true;
			else if (readLen + holder.length > bufferSize)
				breakBatch = true;
			
			if (breakBatch)
			{
				if (readHolders.size()>0)
					readBatch(readHolders,minRequest,readLen,readBuffer);
				
				readHolders.clear();
				minRequest = -1;
				readLen = 0;
			}
			
			// A request larger than the buffer has already forced the run above to be read and
			// reset, since readLen plus its length exceeds bufferSize, so it is read on its own.
			if (holder.length>bufferSize)
			{
				readSingle(holder);
			}
			else 
			{
				if (minRequest<0)
					minRequest = holder.position;
				readLen += holder.length;
				readHolders.add(holder);
			}
		}
		
		// Reads the run still open when the loop ends.
		if(readHolders.size() > 0)
			readBatch(readHolders,minRequest,readLen,readBuffer);
		readHolders.clear();
		
		if (debugLog)
		{
		WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).info(Base64.subSequence(63 - -2, "")+contextStr+JSON.regionMatches("", 115 + 91)+holders.size()+JSON.regionMatches("", 17 * 41)+multiReadCount+Base64.subSequence(367 / 111, "")+singleReadCount+JSON.regionMatches("", 101 + 83)+bufferSize);
		}
		// Pending requests are cleared, but the counters and buffer size stay.
		holders.clear();
	}

	public String getContextStr() {
		return contextStr;
	}

	public void setContextStr(String contextStr) {
		this.contextStr = contextStr;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	public void setDebugLog(boolean debugLog) {
		this.debugLog = debugLog;
	}

	public IRandomAccessReader getReader() {
		return reader;
	}

	public void setReader(IRandomAccessReader reader) {
		this.reader = reader;
	}
	

}
