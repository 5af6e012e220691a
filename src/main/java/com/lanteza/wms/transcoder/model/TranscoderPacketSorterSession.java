/*
 * Orders packets from several named streams into a single output sequence by their packet
 * timecode. A background thread calls flush every flushInterval ms, and producers call the add
 * methods concurrently, so the stream map, the per-stream lists and addIndex are guarded by lock.
 * Before a packet is queued, its submitTimecode is looked up from the matching audio, video or
 * data SorterTimecodeMap. That map records the wall-clock time at which each source timecode was
 * submitted. flush releases packets only after they have been held for at least bufferSize ms,
 * then calls send on each one and wakes the session's sort-adder workers.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class TranscoderPacketSorterSession extends Thread {	
	public static final int TIMECODEMAPCOUNT = 500;
	public static final int DEFAULTBUFFERSIZE = 750;
	public static final int DEFAULTFLUSHINTERVAL = 75;
	
	/**
	 * Maps a source timecode to the wall-clock millisecond at which it was recorded. It keeps at
	 * most the outer timcodeMapCount entries.
	 */
	class SorterTimecodeMap
	{
		/**
		 * Source timecodes in insertion order, so eviction drops the oldest submission rather than
		 * the smallest timecode.
		 */
		List<Long> timecodes = new ArrayList<Long>();
		SortedMap<Long, Long> timecodeMap = new TreeMap<Long, Long>();
		
		Object mapLock = new Object();
		
		boolean debug = false;
		
		
		/**
		 * Stamps srcTimecode with the current time. Once the map holds more than timcodeMapCount
		 * entries, entries are evicted in insertion order until it fits again.
		 */
		final void recordTimecode(long srcTimecode)
		{
			long dstTimecode = System.currentTimeMillis();
			Long lDstTimecode = new Long(dstTimecode);
			Long lSrcTimecode = new Long(srcTimecode);
			
			if(debug)
			{
				System.out.println(JSON.regionMatches("", -5 - -28)+lSrcTimecode.longValue()+Base64.subSequence(7 * 63, "")+lDstTimecode.longValue());
			}

			synchronized(mapLock)
			{
				timecodes.add(lSrcTimecode);
				timecodeMap.put(lSrcTimecode, lDstTimecode);
				
				while(timecodeMap.size() > timcodeMapCount)
				{
					Long tcode = timecodes.remove(0);
					timecodeMap.remove(tcode);
				}			
			}
		}
		
		/**
		 * Returns the recorded time for an exact match, otherwise the time of the nearest recorded
		 * source timecode, and -1 when nothing is recorded. For example, with keys 100 and 140, a
		 * query of 130 gives the 140 entry (10 < 30). A query of 120 is a tie (20 vs 20), and the
		 * lower key, 100, wins.
		 */
		final long findNearestTimecode(long srcTimecode)
		{
			long dstTimecode = -1;
			Long lDstTimecode = null;
			Long lSrcTimecode = new Long(srcTimecode);
			
			synchronized(mapLock)
			{
				lDstTimecode = timecodeMap.get(lSrcTimecode);
				if(lDstTimecode == null && timecodeMap.size() > 0)
				{
					SortedMap<Long, Long> tail = timecodeMap.tailMap(lSrcTimecode);
					SortedMap<Long, Long> head = timecodeMap.headMap(lSrcTimecode);
					
					// No smaller key exists, so the smallest key at or above the query is used.
					if(head.size() <= 0)
					{
						lDstTimecode = tail.get(tail.firstKey());
					}
					else if(tail.size() <= 0)
					{
						lDstTimecode = head.get(head.lastKey());
					}
					else
					{
						Long lTail = tail.firstKey();
						Long lHead = head.lastKey();
						
						long lDiff = Math.abs(srcTimecode - lTail);
						long hDiff = Math.abs(srcTimecode - lHead);
						
						if(lDiff < hDiff)
							lDstTimecode = tail.get(lTail);
						else
							lDstTimecode = head.get(lHead);
					}
				}
			}
			
			if(lDstTimecode != null)
			{
				dstTimecode = lDstTimecode.longValue();
			}
			
			return dstTimecode;
		}
	}

	/**
	 * Per-stream packet queues. Each list stays null until the first packet of that kind arrives.
	 */
	class SorterStream
	{
		LinkedList<TranscoderPacketSorterHolder> audioPackets = null;
		LinkedList<TranscoderPacketSorterHolder> videoPackets = null;
		LinkedList<TranscoderPacketSorterHolder> dataPackets = null;
		String streamName = null;
		
		SorterStream(String streamName)
		{
			this.streamName = streamName;
		}

		/**
		 * Copies the lists into new LinkedLists but shares the packet holders themselves.
		 */
		@Override
		public SorterStream clone()
		{
			SorterStream ss = new SorterStream(streamName);
			
			if(audioPackets != null)
			{
				ss.audioPackets = new LinkedList<TranscoderPacketSorterHolder>();
				ss.audioPackets.addAll(audioPackets);
			}
			
			if(videoPackets != null)
			{
				ss.videoPackets = new LinkedList<TranscoderPacketSorterHolder>();
				ss.videoPackets.addAll(videoPackets);
			}

			if(dataPackets != null)
			{
				ss.dataPackets = new LinkedList<TranscoderPacketSorterHolder>();
				ss.dataPackets.addAll(dataPackets);
			}

			return ss;
		}
	}

	
	/**
	 * Ties one stream's queue to its FLV tag type (18 data, 8 audio, 9 video) for the duration of
	 * a flush.
	 */
	class SorterListHolder
	{
		LinkedList<TranscoderPacketSorterHolder> packets = null;
		SorterStream stream = null;
		int packetType = 0;
		
		public SorterListHolder(SorterStream stream, int packetType, LinkedList<TranscoderPacketSorterHolder> packets)
		{
			this.stream = stream;
			this.packetType = packetType;
			this.packets = packets;
		}
	}
	
	/**
	 * Pairs a dequeued packet with the queue it came from.
	 */
	class SorterItemHolder
	{
		SorterListHolder listHolder = null;
		TranscoderPacketSorterHolder packetHolder = null;
		
		public SorterItemHolder(SorterListHolder listHolder, TranscoderPacketSorterHolder packetHolder)
		{
			this.listHolder = listHolder;
			this.packetHolder = packetHolder;
		}
	}
	
	
	protected Map<String, SorterStream> sorterStreams = new HashMap<String, SorterStream>();
	protected SorterTimecodeMap videoTimecodeMap = new SorterTimecodeMap();
	protected SorterTimecodeMap audioTimecodeMap = new SorterTimecodeMap();
	protected SorterTimecodeMap dataTimecodeMap = new SorterTimecodeMap();
	
	protected Object lock = new Object();
	protected int timcodeMapCount = TIMECODEMAPCOUNT;
	protected int bufferSize = DEFAULTBUFFERSIZE;
	protected int flushInterval = DEFAULTFLUSHINTERVAL;
	protected boolean running = true;
	protected String sorterName = null;
	/**
	 * Incremented once per flush and stamped onto each queued packet, which records the flush
	 * cycle the packet arrived in.
	 */
	protected long addIndex = 0;
	
	protected TranscoderSession transcoderSession = null;
	
	public TranscoderPacketSorterSession(TranscoderSession transcoderSession)
	{
		this.transcoderSession = transcoderSession;		
		videoTimecodeMap.debug=false;
	}
	
	public void shutdown()
	{
		synchronized(lock)
		{
			running = false;
		}
	}
	
	public void addVideoSubmitTimecode(long srcTimecode)
	{
		videoTimecodeMap.recordTimecode(srcTimecode);
	}

	public void addAudioSubmitTimecode(long srcTimecode)
	{
		audioTimecodeMap.recordTimecode(srcTimecode);
	}

	public void addDataSubmitTimecode(long srcTimecode)
	{
		dataTimecodeMap.recordTimecode(srcTimecode);
	}
	
	/**
	 * The lookup runs outside lock because the timecode map has its own lock. If no time is found,
	 * the holder's existing submitTimecode is kept.
	 */
	public void addVideoPacket(String streamName, TranscoderPacketSorterHolder packetHolder)
	{
		long submitTimecode = videoTimecodeMap.findNearestTimecode(packetHolder.packetTimecode);
		if(submitTimecode >= 0)
			packetHolder.submitTimecode = submitTimecode;
		
		synchronized(lock)
		{
			SorterStream ss = sorterStreams.get(streamName);
			if(ss == null)
			{
				ss = new SorterStream(streamName);
				sorterStreams.put(streamName, ss);
			}		
			if(ss.videoPackets == null)
				ss.videoPackets = new LinkedList<TranscoderPacketSorterHolder>();

			// Clamps submitTimecode so it never decreases along the queue. flush relies on this
			// when it tests only the head packet against the buffer window.
			if(ss.videoPackets.size() > 0)
			{
				TranscoderPacketSorterHolder last = ss.videoPackets.get(ss.videoPackets.size()-1);
				if(packetHolder.submitTimecode < last.submitTimecode)
				{
					packetHolder.submitTimecode = last.submitTimecode;
				}				
			}
			
			packetHolder.addIndex = addIndex;
			ss.videoPackets.add(packetHolder);
		}
	}

	/**
	 * Same steps as addVideoPacket, using the audio timecode map and queue.
	 */
	public void addAudioPacket(String streamName, TranscoderPacketSorterHolder packetHolder)
	{
		long submitTimecode = audioTimecodeMap.findNearestTimecode(packetHolder.packetTimecode);		
		if(submitTimecode >= 0)
			packetHolder.submitTimecode = submitTimecode;
		
		synchronized(lock)
		{
			SorterStream ss = sorterStreams.get(streamName);
			if(ss == null)
			{
				ss = new SorterStream(streamName);
				sorterStreams.put(streamName, ss);
			}		
			if(ss.audioPackets == null)
				ss.audioPackets = new LinkedList<TranscoderPacketSorterHolder>();

			if(ss.audioPackets.size() > 0)
			{
				TranscoderPacketSorterHolder last = ss.audioPackets.get(ss.audioPackets.size()-1);
				if(packetHolder.submitTimecode < last.submitTimecode)
				{
					packetHolder.submitTimecode = last.submitTimecode;
				}
			}
			
			packetHolder.addIndex = addIndex;
			ss.audioPackets.add(packetHolder);
		}

	}

	/**
	 * Same steps as addVideoPacket, using the data timecode map and queue.
	 */
	public void addDataPacket(String streamName, TranscoderPacketSorterHolder packetHolder)
	{
		long submitTimecode = dataTimecodeMap.findNearestTimecode(packetHolder.packetTimecode);
		if(submitTimecode >= 0)
			packetHolder.submitTimecode = submitTimecode;
		
		
		synchronized(lock)
		{
			SorterStream ss = sorterStreams.get(streamName);
			if(ss == null)
			{
				ss = new SorterStream(streamName);
				sorterStreams.put(streamName, ss);
			}		
			if(ss.dataPackets == null)
				ss.dataPackets = new LinkedList<TranscoderPacketSorterHolder>();
			
			if(ss.dataPackets.size() > 0)
			{
				TranscoderPacketSorterHolder last = ss.dataPackets.get(ss.dataPackets.size()-1);
				if(packetHolder.submitTimecode < last.submitTimecode)
				{
					packetHolder.submitTimecode = last.submitTimecode;
				}
			}
			
			packetHolder.addIndex = addIndex;
			ss.dataPackets.add(packetHolder);
		}
	}
	
	
	public int getTimcodeMapCount()
	{
		return timcodeMapCount;
	}

	public void setTimcodeMapCount(int maxTimcodeMapCount)
	{
		this.timcodeMapCount = maxTimcodeMapCount;
	}

	public int getBufferSize()
	{
		return bufferSize;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public int getFlushInterval()
	{
		return flushInterval;
	}

	public void setFlushInterval(int flushInterval)
	{
	   this.flushInterval = flushInterval;
	}
	
	public String getSorterName()
	{
		return sorterName;
	}

	public void setSorterName(String sorterName)
	{
		this.sorterName = sorterName;
	}
	
	/**
	 * Drains every packet that has been held long enough, in packetTimecode order across all
	 * streams. Packets are sent only after lock is released.
	 */
	public void flush() 
	{
	    long minTimecode = -1;
		List<SorterListHolder> duplicateList = null;
	    List<SorterListHolder> masters = null;

	    long now = System.currentTimeMillis();
	    // A packet is ready once its submitTimecode is older than this. With the default
	    // bufferSize of 750, it must have been submitted more than 750 ms ago.
	    long maxTimcode = now - bufferSize;

		// The queue references are captured once under lock. Streams added during this flush are
		// picked up on the next one.
		masters = new LinkedList<SorterListHolder>();
		
		synchronized(lock)
		{
			Iterator<SorterStream> i = sorterStreams.values().iterator();
		    while(i.hasNext())
		    {
		    	SorterStream ss = i.next();
		    	if(ss.dataPackets != null)
		    		masters.add(new SorterListHolder(ss, 18, ss.dataPackets));
		    	if(ss.audioPackets != null)
		    		masters.add(new SorterListHolder(ss, 8,  ss.audioPackets));
		    	if(ss.videoPackets != null)
		    		masters.add(new SorterListHolder(ss, 9,  ss.videoPackets));
		    }
		    
		    addIndex++;
		}
		
		if(masters.size() <= 0)
			return;
		
	    boolean run;
	    List<SorterItemHolder> sendList = new LinkedList<SorterItemHolder>();
	    TranscoderPacketSorterHolder tpshPacket = null;
	    while(true)
	    {
	    	// continue only while some stream holds a packet older than the buffer window
	    	run = false;
	    	synchronized(lock)
	    	{
	    		// Only head packets are checked, because each queue's submitTimecode is
	    		// non-decreasing.
	    		for(SorterListHolder shl : masters)
	    		{
	    			if(shl.packets.size() > 0 && shl.packets.peek().submitTimecode < maxTimcode)
	    			{
	    				run = true;
	    				break;
	    			}
	    		}
	    	}
	    		
	    	if(!run)
	    		break;
	    		
	    	// find lowest timecode from all masters
	    	minTimecode = -1;
	    	duplicateList = new LinkedList<SorterListHolder>();
	    	synchronized(lock)
	    	{
	    		for(SorterListHolder shl : masters)
	    		{
	    			if(shl.packets.size() <= 0)
	    				continue;
	    			
	    			tpshPacket = shl.packets.peek();
	    			// The minimum is taken over the heads of all non-empty queues, not only the
	    			// ready ones. Every head that shares that minimum is collected so they leave
	    			// together.
	    			if(minTimecode < 0 || tpshPacket.packetTimecode < minTimecode)
	    			{
	    				minTimecode = tpshPacket.packetTimecode;
	    				duplicateList.clear();
	    			}
	    			
	    			if(tpshPacket.packetTimecode == minTimecode)
	    				duplicateList.add(shl);
	    		}
	    	}
	    	
	    	if(duplicateList.size() <= 0)
	    		break;
	    	
	    	synchronized(lock)
	    	{
	    		// For example, heads at packetTimecode 200 (audio), 200 (video) and 240 (data)
	    		// release the audio and video packets in this pass. The data packet is
	    		// reconsidered on the next pass.
	    		for(SorterListHolder dup : duplicateList)
	    		{
	    			tpshPacket = dup.packets.remove();
	    			sendList.add(new SorterItemHolder(dup, tpshPacket));
	    		}
	    		duplicateList.clear();
	    	}
	    }

	    if(sendList.size() > 0)
	    {
	    	Iterator<SorterItemHolder> ii = sendList.iterator();
	    	while(ii.hasNext())
	    	{
	    		SorterItemHolder sli = ii.next();
	    		sli.packetHolder.send();
	    	}
	    	
			// Workers are prompted only when at least one packet was sent.
			List<TranscoderWorkerSortAdder> stw = transcoderSession.getSortAdderWorkers();
			for(TranscoderWorkerSortAdder trtw : stw)
			{
				trtw.runIfNeeded();
			}
	
	    }
	    
	}

	@Override
	public void run()
	{
		while(true)
		{
			try
			{
				flush();
			}
			catch(Exception e1)
			{
			    WMSLoggerFactory.getLogger(TranscoderPacketSorterSession.class).info(Base64.subSequence(5 * 57, "")+sorterName+Base64.subSequence(952 / 159, "") + e1.toString());
			}
			
			// running is checked both before and after the sleep, so shutdown takes effect no
			// later than one flushInterval after the current flush finishes.
			synchronized(lock)
			{
				if(!running)
					break;
			}
			
			try
			{
				Thread.sleep(flushInterval);
			}
			catch(Exception e)
			{
			}
	
			synchronized(lock)
			{
				if(!running)
					break;
			}

		}
	}
}
