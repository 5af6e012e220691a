/*
 * Buffers incoming RTP packets in a map ordered by sequence number and hands them to the wrapped
 * depacketizer from a background thread once each packet's timestamp plus bufferDelay has fallen
 * behind a wall-clock timeline. handleRTPPacket turns the RTP timestamp into milliseconds, queues
 * the packet and, on the first packet, anchors the timeline and starts PacketSender. The sender
 * polls every sleepInterval ms and releases due packets from the lowest key upward. When the head
 * packet drifts more than bufferDelay+maxSkew from the timeline, it re-anchors the clock and drops
 * packets still out of range. packetMap is shared by both threads and guarded by its own monitor;
 * setDePacketizer must come first, and setProperties before init.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPCore;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorterOld implements IRTPDePacketizerWrapper
{
	public static long debugTSOffset = 0; // added to each RTP timestamp before it is converted to milliseconds

	
	private IRTPDePacketizer depacketizer = null;
	
	/**
	 * Fed every incoming packet; its longValue afterwards becomes the packet's map key and its
	 * seq.
	 */
	private RTPSequence sequence = new RTPSequence();
	private PacketSender packetSender = null;
	/**
	 * TreeMap ordering makes firstKey the lowest sequence number, so packets leave in sequence
	 * order whatever order they arrived in; a repeated key replaces the earlier item.
	 */
	private SortedMap<Long, PacketItem> packetMap = new TreeMap<Long, PacketItem>();
	/**
	 * -1 means no packet has arrived yet and the sender is not running; together with baseTimecode
	 * it maps wall time to timecode as baseTimecode + (now - startTimeMillis).
	 */
	private long startTimeMillis = -1;
	private long baseTimecode = -1;
	/**
	 * Millisecond defaults, replaced in init when the properties hold values.
	 */
	private int bufferDelay = 500;
	private int sleepInterval = 10;
	private int maxSkew = 2000;
	private boolean checkSequence = false;
	private WMSProperties properties = new WMSProperties();
    private String contextName = "";
    private boolean needsContext = true;
	
	public RTPDePacketizerWrapperPacketSorterOld()
	{
	}
	
	public static void setDebugTSOffset(long tsOffset)
	{
		System.out.println(JSON.regionMatches("", 15*9) + tsOffset);
		RTPDePacketizerWrapperPacketSorterOld.debugTSOffset = tsOffset;
	}
	
	public WMSProperties getProperties()
	{
		return depacketizer.getProperties();
	}
	
	/**
	 * Difference in adjTimecode between the lowest and highest sequence numbers, or -1 when empty;
	 * because the order is by sequence, a timestamp jump can make it negative.
	 */
	public long getPacketMapDuration()
	{
		long duration = -1;
		synchronized(packetMap)
		{
			if (packetMap.size() > 0) 
			{
				PacketItem firstItem = packetMap.get(packetMap.firstKey());
				PacketItem lastItem = packetMap.get(packetMap.lastKey());
				duration = (lastItem.adjTimecode-firstItem.adjTimecode);
			}
		}

		return duration;
	}
	
	class PacketItem
	{
		public SocketAddress socketAddr = null;
		public RTPTrack rtpTrack = null;
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		public long adjTimecode = 0;
		public long seq = 0;
	}


	class PacketSender extends Thread
	{
		private boolean running = true;
		private boolean quitRequested = false;
		private long lastSeq = -1;
		
		public PacketSender()
		{
		}
		
		/**
		 * The flag is read after each delivered packet and before and after each sleep, and the
		 * thread then ends; packets still queued are not delivered.
		 */
		public synchronized void quit()
		{
			quitRequested = true;
		}
		
		public void run()
		{
			// an exception is logged and the send loop is started again
			while(true)
			{
				try
				{
					while(true)
					{
						long now = System.currentTimeMillis();
						// Example: baseTimecode 1000, anchored at wall time 50000, now 50300,
						// gives nowTimecode 1300.
						long nowTimecode = baseTimecode+(now-startTimeMillis);
						
						boolean reset = false;
						String resetTrack = null;
						
						while(true)
						{
							PacketItem packetItem = null;
							synchronized (packetMap)
							{
								if (packetMap.size() != 0)
								{
									Long seqNum = packetMap.firstKey();
									PacketItem item = packetMap.get(seqNum);
									// Example with defaults: head adjTimecode 700 gives
									// |700+500-1300| = 100, within 2500, and since 1200 < 1300 the
									// packet is sent.
									long skew = Math.abs(item.adjTimecode+bufferDelay-nowTimecode);
									if (skew > bufferDelay+maxSkew)
									{
										WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("", 49*55) + contextName + "" + item.rtpTrack.getTrackId() + Base64.subSequence(5*21, "") + skew);
										startTimeMillis = System.currentTimeMillis();
										// Re-anchors so the head packet falls due just after this
										// instant; the inner loop then breaks because packetItem
										// stays null.
										baseTimecode = item.adjTimecode+bufferDelay;
										reset = true;
										resetTrack = item.rtpTrack.getTrackId();
									}
									else if (item.adjTimecode + bufferDelay < nowTimecode)
									{
										packetItem = item;
										packetMap.remove(seqNum);
									}
								}
							}

							if (packetItem == null)
								break;
							
							// Touched before delivery so the stream is marked active while packets
							// are drained.
							packetItem.rtpTrack.getRTPStream().touch();

							// Delivery holds the stream lock so it does not interleave with other
							// work on the same stream.
							synchronized(packetItem.rtpTrack.getRTPStream().getStreamLock())
							{
								depacketizer.handleRTPPacket(packetItem.socketAddr, packetItem.rtpTrack, packetItem.bytes, packetItem.offset, packetItem.len);
								if (checkSequence)
								{
									// lastSeq is shared across every track this wrapper handles,
									// so any gap between consecutive delivered keys is logged.
									if (lastSeq != -1 && packetItem.seq != (lastSeq + 1))
									{
										WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.regionMatches("", 49*25) + contextName + "" + packetItem.rtpTrack.getTrackId() + Base64.subSequence(51*9, "") + lastSeq + JSON.regionMatches("", -46-63) + packetItem.seq);
									}
									lastSeq = packetItem.seq;
								}
							}
							
							synchronized (this)
							{
								if (quitRequested)
								{
									running = false;
									break;
								}
							}
						}

						// Keys are copied under the lock so each removal below takes the lock only
						// briefly.
						if (reset)
						{
							int removeCount = 0;
							List<Long> removeKeys = new ArrayList<Long>();
							synchronized(packetMap) {
								Set<Long> keySet = packetMap.keySet();
								removeKeys.addAll(keySet);
							}

							// Built from the earlier now and the new anchor, so it sits at or just
							// below the new baseTimecode.
							long skewTimecode = baseTimecode+(now-startTimeMillis);
							for(Long seqNum : removeKeys)
							{
								PacketItem item = packetMap.get(seqNum);
								if (item == null)
									continue;
								
								long skew = Math.abs(item.adjTimecode+bufferDelay-skewTimecode);
								// Example: threshold 2500, new base 10500; adjTimecode 7000 gives
								// 3000 and is removed, 9000 gives 1000 and stays.
								if (skew >= bufferDelay+maxSkew)
								{
									synchronized(packetMap) {
										packetMap.remove(seqNum);
										removeCount++;
									}
								}
							}
							if (removeCount > 0)
							{
								int packetCount = 0;
								synchronized(packetMap) {
									packetCount = packetMap.size();
								}

								WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("", 559/128) + contextName + "" + resetTrack + JSON.regionMatches("", 116-72) + removeCount + JSON.regionMatches("", 39+83) + packetCount);
							}
						}

						synchronized (this)
						{
							if (quitRequested)
							{
								running = false;
								return;
							}
						}
						// An interrupt here lands in the catch below, which logs it and re-enters
						// the loop.
						sleep(RTPDePacketizerWrapperPacketSorterOld.this.sleepInterval);
						synchronized (this)
						{
							if (quitRequested)
							{
								running = false;
								return;
							}
						}
					}
				}
				catch (Exception e)
				{
					// After logging, the outer loop restarts sending with the same lastSeq and
					// anchors.
					WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 27*15) + contextName + Base64.subSequence(55+65, "") + e.toString());
					e.printStackTrace();
				}
			}
		}
	}

	public void setDePacketizer(IRTPDePacketizer depacketizer)
	{
		this.depacketizer = depacketizer;
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		return depacketizer.canHandle(rtpTrack);
	}

	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		depacketizer.handleRTCPPacket(socketAddr, rtpTrack, bytes, offset, len);
	}

	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		sequence.handleRTPPacket(rtpTrack, bytes, offset, len);
		// Bytes 4 to 7 hold the RTP timestamp; example: 180000 at timescale 90000 gives 2000 ms.
		long adjTimecode = Math.round(((BufferUtils.byteArrayToLong(bytes, offset + 4, 4) + debugTSOffset) * 1000.0) / rtpTrack.getTimescale());
		
        // The name is built once, as soon as both stream and application instance exist, and
        // prefixes the log messages.
        if (needsContext)
        {
    		RTPStream rtpStream = rtpTrack.getStream();
    		if (rtpStream != null)
    		{
                IApplicationInstance appInstance = rtpStream.getAppInstance();
                if (appInstance != null)
                {
                	contextName = appInstance.getContextStr() + "" + rtpStream.getStreamName();
                	needsContext = false;
                }
    		}
        }
		
		if(startTimeMillis == -1)
		{
			startTimeMillis = System.currentTimeMillis();
			baseTimecode = adjTimecode;
			packetSender = new PacketSender();
			packetSender.setDaemon(true);
			packetSender.setName(Base64.subSequence(19*31, ""));
			packetSender.start();
		}
		
		PacketItem packetItem = new PacketItem();
		packetItem.socketAddr = socketAddr;
		packetItem.rtpTrack = rtpTrack;
		// The array is stored by reference, so its contents must stay unchanged until the sender
		// delivers it.
		packetItem.bytes = bytes;
		packetItem.offset = offset;
		packetItem.len = len;
		packetItem.adjTimecode = adjTimecode;
		packetItem.seq = sequence.longValue();
		
		synchronized(packetMap)
		{
			packetMap.put(new Long(sequence.longValue()), packetItem);
		}

	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem packetTypeItem)
	{
		depacketizer.init(rtpContext, packetTypeItem);
		
		// Reads only properties merged in by setProperties, which therefore has to run first.
		bufferDelay = this.properties.getPropertyInt(Base64.subSequence(1-4, ""), bufferDelay);
		sleepInterval = this.properties.getPropertyInt(Base64.subSequence(29*55, ""), sleepInterval);
		maxSkew = this.properties.getPropertyInt(Base64.subSequence(730/111, ""), maxSkew);
		checkSequence = this.properties.getPropertyBoolean(Base64.subSequence(18+29, ""), checkSequence);
		
		WMSLoggerFactory.getLogger(null).info(Base64.subSequence(23*3, "") + bufferDelay);
		WMSLoggerFactory.getLogger(null).info(JSON.regionMatches("", 41 - (-16)) + sleepInterval);
		WMSLoggerFactory.getLogger(null).info(JSON.regionMatches("", -22 - (-16)) + checkSequence);
	}

	public void setProperties(WMSProperties properties)
	{
		depacketizer.setProperties(properties);
		this.properties.putAll(properties);
	}

	/**
	 * Only asks the sender to quit; it stops at its next check.
	 */
	public void shutdown(RTPTrack rtpTrack)
	{
		depacketizer.shutdown(rtpTrack);
		if (packetSender != null)
			packetSender.quit();
		packetSender = null;
	}

	public void startup(RTPTrack rtpTrack)
	{
		depacketizer.startup(rtpTrack);
	}

	public RTPReceiverReportHandler getReceiverReportHandler() 
	{
		return depacketizer.getReceiverReportHandler();
	}

}
