/*
 * Wraps another depacketizer and hands it RTP packets in sequence order after a fixed hold time.
 * handleRTPPacket stores each packet both in arrival order and by sequence number, and it starts a
 * daemon PacketSender thread the first time it can. About every senderIntervalMs the sender
 * releases due packets from the lowest expected sequence upward and records skipped numbers as
 * lost for a while, so late copies of those numbers are dropped rather than delivered out of
 * order. The queues and maps are shared by the receive and sender threads under lock, while
 * delivery and logging run outside it. Properties must be set before init reads them, and shutdown
 * asks the sender to stop.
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
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorter implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer dePacketizer = null;
	private WMSProperties properties = new WMSProperties();

	/**
	 * Time a packet is held after arrival before the sender may release it.
	 */
	private int delayMs = 500;
	private int senderIntervalMs = 10;
	/**
	 * init sets this to three times delayMs before reading the property, so a delay of 500 gives
	 * 1500.
	 */
	private int lostPacketTimeoutMs = -1;
	/**
	 * Caps the lost entries made for one gap; the loop records at most this many plus one.
	 */
	private int maxLostPerGap = 30;
	private boolean logLostPackets = false;
	private String streamContext = "";
	private boolean needsContext = true;
	private PacketSender sender = null;
	private Object lock = new Object();
	/**
	 * packetQueue keeps arrival order to decide when packets are due, and packetMap keys the same
	 * objects by their 16-bit sequence to pick release order.
	 */
	private LinkedList<SortedRTPPacket> packetQueue = new LinkedList<SortedRTPPacket>();
	private SortedMap<Integer, SortedRTPPacket> packetMap = new TreeMap<Integer, SortedRTPPacket>();

	/**
	 * lostQueue holds lost entries in the order they were recorded, for expiry, and lostMap gives
	 * lookup by sequence number.
	 */
	private LinkedList<LostPacket> lostQueue = new LinkedList<LostPacket>();
	private SortedMap<Integer, LostPacket> lostMap = new TreeMap<Integer, LostPacket>();
	private boolean warnNonRtp = true;
	
	public RTPDePacketizerWrapperPacketSorter()
	{
	}
	
	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}
	
	public boolean canHandle(RTPTrack track)
	{
		return dePacketizer.canHandle(track);
	}

	/**
	 * The wrapped depacketizer gets the properties too, and the copy kept here is what init reads,
	 * so this must run first.
	 */
	public void setProperties(WMSProperties properties)
	{
		this.dePacketizer.setProperties(properties);

		this.properties.putAll(properties);
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		this.dePacketizer.init(rtpContext, dePacketizerItem);
		this.delayMs = this.properties.getPropertyInt(Base64.subSequence(29 * 25, ""), this.delayMs);
		this.senderIntervalMs = this.properties.getPropertyInt(JSON.regionMatches("", 5 * 19), this.senderIntervalMs);
		this.logLostPackets = this.properties.getPropertyBoolean(Base64.subSequence(14 - -5, ""), this.logLostPackets);
		
		this.lostPacketTimeoutMs = this.delayMs * 3;
		this.lostPacketTimeoutMs = this.properties.getPropertyInt(Base64.subSequence(26 - 24, ""), this.lostPacketTimeoutMs);
		this.maxLostPerGap = this.properties.getPropertyInt(JSON.regionMatches("", 36 - 15), this.maxLostPerGap);

		WMSLoggerFactory.getLogger(null).info(Base64.subSequence(29 + 31, "")+this.delayMs);
		WMSLoggerFactory.getLogger(null).info(Base64.subSequence(-54 - 21, "")+this.senderIntervalMs);
		WMSLoggerFactory.getLogger(null).info(JSON.regionMatches("", 54 + 28)+this.logLostPackets);
	}

	public void startup(RTPTrack track)
	{
		this.dePacketizer.startup(track);
	}

	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return this.dePacketizer.getReceiverReportHandler();
	}
	
	public void shutdown(RTPTrack track)
	{
		this.dePacketizer.shutdown(track);
		// quit only sets a flag; the thread ends at its next check, up to one sleep interval
		// later.
		if (this.sender != null)
			this.sender.quit();
		this.sender = null;
	}

	public void handleRTCPPacket(SocketAddress senderAddress, RTPTrack track, byte[] data, int offset, int length)
	{
		this.dePacketizer.handleRTCPPacket(senderAddress, track, data, offset, length);
	}

	public void handleRTPPacket(SocketAddress senderAddress, RTPTrack track, byte[] data, int offset, int length)
	{
		long currentTimeMs = System.currentTimeMillis();

		// A packet that starts with 'G' bypasses the sorter and is passed on at once; the warning
		// is logged only the first time.
		if (data[offset] == 'G') // non-RTP data (e.g. a text request) is passed straight through without queuing
		{
			this.dePacketizer.handleRTPPacket(senderAddress, track, data, offset, length);
			if (this.warnNonRtp)
			{
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.regionMatches("", -42 - 49) + streamContext + "" + track.getTrackId() + Base64.subSequence(23 - 37, ""));
				this.warnNonRtp = false;
			}
			return;
		}
		
		// The context is retried on each packet until the stream and application instance exist,
		// and the null check keeps those retries from starting a second sender.
		if (this.needsContext)
		{
			RTPStream stream = track.getStream();
			if (stream != null)
			{
				IApplicationInstance appInstance = stream.getAppInstance();
				if (appInstance != null)
				{
					this.streamContext = appInstance.getContextStr()+""+stream.getStreamName();
					this.needsContext = false;
				}
			}
			
			if (this.sender == null)
			{
				this.sender = new PacketSender();
				this.sender.setDaemon(true);
				this.sender.setName(JSON.regionMatches("", 960 / 200));
				this.sender.start();
			}
		}
		
		SortedRTPPacket sp = new SortedRTPPacket();
		// Reads the 16-bit RTP sequence number from header bytes 2 and 3.
		int sequence =  BufferUtils.byteArrayToInt(data, offset+2, 2);
		sp.sequence = sequence;
		sp.senderAddress = senderAddress;
		sp.track = track;
		// Only a reference to the caller's array is stored; the sender thread reads these bytes
		// later.
		sp.data = data;
		sp.offset = offset;
		sp.length = length;
		sp.receiveTime = currentTimeMs;

		Integer sequenceInt = new Integer(sequence);

		synchronized (this.lock)
		{
			// a packet already given up as lost is dropped
			if (this.lostMap.remove(sequenceInt) == null)
			{
				this.packetQueue.add(sp);
				this.packetMap.put(sequenceInt, sp);
			}
		}
	}
	
	/**
	 * expireTime holds the time the loss was recorded; the entry expires once that is more than
	 * lostPacketTimeoutMs in the past.
	 */
	class LostPacket
	{
		int sequence = 0;
		long expireTime = 0;
		
		public LostPacket(int sequence, long expireTime)
		{
			this.sequence = sequence;
			this.expireTime = expireTime;
		}
	}
	
	class SortedRTPPacket
	{
		int sequence = 0;
		SocketAddress senderAddress = null;
		RTPTrack track = null;
		byte[] data = null;
		int offset = 0;
		int length = 0;
		long receiveTime = 0;
	}
	
	class PacketSender extends Thread
	{
		private boolean running = true;
		private boolean quitRequested = false;
		/**
		 * Next expected sequence number, or -1 until the first packet is released.
		 */
		private int lastSequence = -1;

		public synchronized void quit()
		{
			this.quitRequested = true;
		}
		
		@Override
		public void run()
		{
			List<String> logList = new ArrayList<String>();
			List<SortedRTPPacket> sortedPackets = new ArrayList<SortedRTPPacket>();

			while(true)
			{
				try
				{
					long currentTimeMs = 0;
					
					while(true)
					{
						currentTimeMs = System.currentTimeMillis();
						// Packets received at or before delayTimeMs are due for release.
						long delayTimeMs = currentTimeMs-RTPDePacketizerWrapperPacketSorter.this.delayMs;
						long lostExpireTime = currentTimeMs-RTPDePacketizerWrapperPacketSorter.this.lostPacketTimeoutMs;

						synchronized(RTPDePacketizerWrapperPacketSorter.this.lock)
						{
							SortedMap<Integer, SortedRTPPacket> packetMap = null;
							// Searching from the expected number keeps the order correct across
							// wraparound: expecting 65534 with only 0 and 1 queued, the tail view
							// is empty, so the whole map is used and 0 is picked.
							if (this.lastSequence < 0)
							{
								packetMap = RTPDePacketizerWrapperPacketSorter.this.packetMap;
							}
							else
							{
								packetMap = RTPDePacketizerWrapperPacketSorter.this.packetMap.tailMap(this.lastSequence);
								if (packetMap.size() <= 0)
									packetMap = RTPDePacketizerWrapperPacketSorter.this.packetMap;
							}

							// Entries sit in lostQueue in the order they were recorded, so expiry
							// stops at the first entry that has not yet timed out.
							if (RTPDePacketizerWrapperPacketSorter.this.lostQueue.size() > 0)
							{
								while(RTPDePacketizerWrapperPacketSorter.this.lostQueue.size() > 0)
								{
									LostPacket lp = RTPDePacketizerWrapperPacketSorter.this.lostQueue.peek();
									if (lp.expireTime > lostExpireTime)
										break;
									
									lp = RTPDePacketizerWrapperPacketSorter.this.lostQueue.remove();
									RTPDePacketizerWrapperPacketSorter.this.lostMap.remove(new Integer(lp.sequence));
								}
							}

							while(RTPDePacketizerWrapperPacketSorter.this.packetQueue.size() > 0)
							{
								SortedRTPPacket sp = RTPDePacketizerWrapperPacketSorter.this.packetQueue.peek();
								// Whether to release is decided by the oldest arrival, but the
								// packet released is the lowest sequence in the current view,
								// which may have arrived later.
								if (sp.receiveTime > delayTimeMs || packetMap.size() <= 0)
									break;

								// The view is backed by packetMap, so this remove also takes the
								// packet out of the shared map.
								sp = packetMap.remove(packetMap.firstKey());
								RTPDePacketizerWrapperPacketSorter.this.packetQueue.remove(sp);

								sortedPackets.add(sp);

								if (this.lastSequence < 0)
								{
									this.lastSequence = sp.sequence;
								}
								else if (this.lastSequence != sp.sequence)
								{
									if (RTPDePacketizerWrapperPacketSorter.this.logLostPackets)
										logList.add(Base64.subSequence(37 * 39, "") + RTPDePacketizerWrapperPacketSorter.this.streamContext
												+ "" + sp.track.getTrackId() + JSON.regionMatches("", 1181 / 187) + this.lastSequence
												+ Base64.subSequence(-51 - -43, "") + sp.sequence);
									// record the skipped sequence numbers as lost
									int lost = this.lastSequence;
									int count = 0;
									// For example, expecting 10 but receiving 13 records 10, 11
									// and 12; expecting 65534 and receiving 0 records 65534 and
									// 65535.
									while(true)
									{
										LostPacket lp = new LostPacket(lost, currentTimeMs);
										RTPDePacketizerWrapperPacketSorter.this.lostMap.put(new Integer(lost), lp);
										RTPDePacketizerWrapperPacketSorter.this.lostQueue.add(lp);
										lost = (lost+1)%65536;
										count++;
										if (lost == sp.sequence || count > RTPDePacketizerWrapperPacketSorter.this.maxLostPerGap)
											break;
									}
								}

								// After 65535 the expected number wraps to 0, and the view is
								// reset to cover the whole map.
								this.lastSequence = (sp.sequence+1)%65536;
								if (this.lastSequence == 0)
									packetMap = RTPDePacketizerWrapperPacketSorter.this.packetMap.tailMap(this.lastSequence);
							}
						}

						// Delivery runs outside the lock so the wrapped depacketizer's work does
						// not block packets arriving on the receive thread.
						if (sortedPackets.size() > 0)
						{
							while(sortedPackets.size() > 0)
							{
								SortedRTPPacket sp = sortedPackets.remove(0);
								RTPDePacketizerWrapperPacketSorter.this.dePacketizer.handleRTPPacket(sp.senderAddress, sp.track, sp.data, sp.offset, sp.length);
							}
						}

						if (logList.size() > 0)
						{
							for(String log: logList)
							{
								WMSLoggerFactory.getLogger(RTSPCore.class).warn(log);
							}
							logList.clear();
						}
						
						// Quit is checked both before and after the sleep, so a request made
						// during the sleep takes effect without one more pass.
						synchronized (this)
						{
							if (this.quitRequested)
							{
								this.running = false;
								return;
							}
						}

						Thread.sleep(RTPDePacketizerWrapperPacketSorter.this.senderIntervalMs);

						synchronized (this)
						{
							if (this.quitRequested)
							{
								this.running = false;
								return;
							}
						}
					}
				}
				catch (Exception e)
				{
					// After an error the outer loop starts a fresh pass; packets left in
					// sortedPackets are delivered on that pass, but the one whose handling threw
					// is not.
					WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 19 - 33)+streamContext+Base64.subSequence(50 - 46, "") + e.toString());
					e.printStackTrace();
				}
			}
		}
	}
}
