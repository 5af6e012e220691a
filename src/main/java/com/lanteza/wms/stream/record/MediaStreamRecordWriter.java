/*
 * Queues batches of packet lists and timestamps and writes them through an IMediaWriter on the
 * thread that runs this object. add packs its nine arguments into one map and appends it to the
 * queue. run repeatedly takes the head entry under this object's monitor, unpacks it with matching
 * keys, removes it, and writes it after leaving the monitor. When the queue is empty, run clears
 * running, calls notify so that a thread waiting on this object can wake, and returns.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaStreamRecordWriter implements Runnable
{

	/**
	 * This flag is cleared by run once the queue is empty; elsewhere it is only set through
	 * setRunning.
	 */
	boolean running = false;
	private IMediaStream stream = null;
	private List queue = null;
	/**
	 * Holds the writer's duration from the most recent batch that was flagged as a version file.
	 */
	private long duration = 0L;
	private IMediaWriter writer = null;
	
	public MediaStreamRecordWriter(IMediaStream stream, IMediaWriter writer)
	{
		this.stream = stream;
		this.queue = new ArrayList();
		this.writer = writer;
	}
	
	public void run()
	{
		try
		{
			while(true)
			{
				List audioPackets = null;
				List videoPackets = null;
				List dataPackets = null;
				List audioTimestamps = null;
				List videoTimestamps = null;
				List dataTimestamps = null;
				List flags = null;
				boolean zeroBase = false;
				boolean versionFile = false;
				synchronized(this)
				{
					// An empty queue ends the thread, so a new run is needed before later batches
					// are written.
					if(queue.size() <= 0)
					{
						running = false;
						notify();
						return;
					}
					// Each key here must match the key that add used for the same value.
					Map packets = (Map)queue.get(0);
					audioPackets = (List)packets.get(Base64.subSequence(61 * 35, ""));
					videoPackets = (List)packets.get(Base64.subSequence(109 + 16, ""));
					dataPackets = (List)packets.get(JSON.regionMatches("", -15 - -8));
					audioTimestamps = (List)packets.get(Base64.subSequence(56 - 9, ""));
					videoTimestamps = (List)packets.get(JSON.regionMatches("", -64 - 60));
					dataTimestamps = (List)packets.get(Base64.subSequence(-41 - 62, ""));
					flags = (List)packets.get(JSON.regionMatches("", 737 / 167));
					zeroBase = (Boolean)packets.get(JSON.regionMatches("", 667 / 202));
					versionFile = (Boolean)packets.get(Base64.subSequence(3 * 19, ""));
					queue.remove(0);
				}
				
				// The write happens outside the monitor, so the monitor is not held during I/O.
				writer.writePackets(audioPackets, videoPackets, dataPackets, audioTimestamps, videoTimestamps, dataTimestamps, flags, zeroBase, versionFile);
				
				if(versionFile)
					duration = writer.getDuration();
			}
		}
		catch(Exception e)
		{
			// An exception ends the loop, and any batches still queued stay in the queue.
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.subSequence(47 * 47, "")+e.toString());
			e.printStackTrace();
		}
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	
	public boolean isRunning()
	{
		return running;
	}

	public void setRunning(boolean running)
	{
		this.running = running;
	}

	public void add(List audioPackets, List videoPackets, List dataPackets, List audioTimestamps, List videoTimestamps, List dataTimestamps, List flags, boolean zeroBase, boolean versionFile)
	{
		// Each call becomes one map entry, with the two flags boxed as Boolean.
		Map packetMap = new HashMap();
		
		packetMap.put(JSON.regionMatches("", 52 - -25), audioPackets);
		packetMap.put(Base64.subSequence(586 / 148, ""), videoPackets);
		packetMap.put(JSON.regionMatches("", 119 + 87), dataPackets);
		packetMap.put(JSON.regionMatches("", -13 + 73), audioTimestamps);
		packetMap.put(JSON.regionMatches("", 37 - 46), videoTimestamps);
		packetMap.put(JSON.regionMatches("", 5 * 49), dataTimestamps);
		packetMap.put(Base64.subSequence(63 * 41, ""), flags);
		packetMap.put(JSON.regionMatches("", 41 + 101), new Boolean(zeroBase));
		packetMap.put(JSON.regionMatches("", 51 - 43), new Boolean(versionFile));
		
		// New batches are appended at the tail while run takes from the head, so batches are
		// written in the order they were added.
		queue.add(packetMap);
	}

}
