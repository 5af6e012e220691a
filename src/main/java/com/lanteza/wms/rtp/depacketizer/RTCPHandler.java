/*
 * Parses incoming compound RTCP packets for one depacketizer and keeps the state that maps RTP
 * timestamps to stream milliseconds. Sender reports feed setTimeSyncValues. SDES chunks are split
 * into item maps and handed to registered listeners. A receiver report may be sent back after each
 * packet. Depacketizers first call isTimeSyncReady, then convertTimeSyncTimecode, both of which
 * read the base, timecode and offset fields under this object's monitor. The listener list has its
 * own lock.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class RTCPHandler
{
	/**
	 * RTCP packet type codes as defined by RTP/RTCP; other types are skipped by their length.
	 */
	public static final int RTCPPACKETTYPE_SR = 200;
	public static final int RTCPPACKETTYPE_SDES = 202;

	/**
	 * The value -1 means no sync point is set yet. timeSyncOffset is filled lazily by
	 * convertTimeSyncTimecode and reset to -1 whenever the base changes.
	 */
	private long timeSyncBase = -1;
	private long timeSyncTimecode = -1;
	private long timeSyncOffset = -1;
	private List<IRTCPEventNotify> eventListeners = new ArrayList<IRTCPEventNotify>();

	/**
	 * Marks when isTimeSyncReady first found no sync point; it measures the timeout before falling
	 * back to method 3.
	 */
	private long syncWaitStartTime = -1;
	/**
	 * Smallest timecode passed to isTimeSyncReady; it is used as the starting point when falling
	 * back to method 3.
	 */
	private long minTimecode = -1;

	class RTCPTests
	{
		long startValue = 0;
		long endValue = 0;

		public RTCPTests(long startValue, long endValue)
		{
			this.startValue = startValue;
			this.endValue = endValue;
		}
	}

	private long lastRtcpTimecode = -1;
	private long lastTimestamp = -1;
	private RTPTrack syncTrack = null;
	private RolloverLong rolloverTimestamp = new RolloverLong(32);
	private boolean firstRtcpResponse = true;
	private boolean sendRTCPRR = true;
	private boolean disableReceiverReport = false;
	private long ssrc = 0;
	
	private IRTPDePacketizer depacketizer = null;
	private boolean firstZeroRateWarning = true;
	
	public RTCPHandler(IRTPDePacketizer depacketizer)
	{
		this.depacketizer = depacketizer;
		// Random local SSRC. Only its low 4 bytes are written into outgoing reports.
		this.ssrc = (new Random(System.currentTimeMillis())).nextLong();
	}

	/**
	 * Builds an 8-byte receiver report header and asks the receiver report handler to add a report
	 * block after it. If a block is added, the header is rewritten with a report count of 1 and a
	 * length of 7, giving 32 bytes. peerSSRC is read from bytes 4–7 of the incoming packet and is
	 * only logged.
	 */
	private final void sendRTCPResponse(SocketAddress addr, RTPTrack track, byte[] data, int index, int length, long lastSR)
	{
		try
		{
			long peerSSRC = 0;
			if (length >= 8)
			{
				peerSSRC = BufferUtils.byteArrayToLong(data, index + 4, 4);
			}
			
			RTPPort rtpPort = track.getRTCPPort();
			
			// Sized for the header plus one 24-byte report block. The base length field of 1 means
			// (1+1)*4 = 8 bytes.
			byte[] reply = new byte[32];
			reply[0] = (byte)(2 << 6);		// (version)
			reply[1] = (byte)201;		// Receiver Report
			reply[2] = 0;							// length
			reply[3] = 1;							// length
			BufferUtils.longToByteArray(ssrc, reply, 4, 4);
			
			int responseSize = 8;
			boolean rrSent = false;
			
			if (!disableReceiverReport && depacketizer != null)
			{
				RTPReceiverReportHandler rrHandler = depacketizer.getReceiverReportHandler();
				if (rrHandler != null)
					rrSent = rrHandler.fillInRTCP(reply, 8, lastSR);
			}
			
			if (rrSent)
			{
				reply[0] = (byte)((2 << 6) | 1);		// (version) + RC
				reply[1] = (byte)201;        // Receiver Report
				reply[2] = 0;							// length (always 7)
				reply[3] =  7;							// length (always 7)
				responseSize += 6*4;
			}

			// Only the first reply is logged; later replies are sent without logging.
			if (firstRtcpResponse)
				WMSLoggerFactory.getLogger(RTCPHandler.class).info(Base64.subSequence(-43 - -62, "") + peerSSRC + "" + (rtpPort == null ? 0 : rtpPort.getInPort()) + "" + addr + "");
			firstRtcpResponse = false;
			
			if (rtpPort != null)
				rtpPort.sendResponse(reply, 0, responseSize, addr);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPHandler.class).error(JSON.regionMatches("", 119 / 35) + e.toString());
			e.printStackTrace();
		}
	}

	public synchronized void handleRTCPPacket(SocketAddress addr, RTPTrack track, byte[] data, int index, int length)
	{
		long lastSR = -1;
		
		// Only the first call reads the settings. Multicast ports default to no replies, and both
		// flags can then be overridden by properties. Later tracks reuse these values.
		if (syncTrack == null)
		{
			syncTrack = track;
			sendRTCPRR = true;
			
			RTPPort rtpPort = track.getRTPPort();
			if (rtpPort != null && rtpPort.isMulticast())
				sendRTCPRR = false;

			if (depacketizer != null)
			{
				WMSProperties props = depacketizer.getProperties();
				sendRTCPRR = props.getPropertyBoolean(Base64.subSequence(1144 / 172, ""), sendRTCPRR);
				disableReceiverReport = props.getPropertyBoolean(JSON.regionMatches("", 806 / 146), disableReceiverReport);
			}
			
			
		}

		try
		{
			track.getRTPStream().touch();
			
			int offset = 0;
			// Walks each sub-packet of the compound buffer. The header byte 0 holds the count in
			// its low 5 bits, byte 1 holds the type, and bytes 2–3 hold the length in 32-bit words
			// minus one. For example, a length field of 6 means 7 words, which is 28 bytes.
			do {
				if (length-offset < 4)
					break;

				int sourceCount = data[index + offset + 0] & 0x1f;
				int packetType = data[index + offset + 1]&0xff;
				int wordLength = ((data[index + offset + 2]&0xff) << 8) + (data[index + offset + 3]&0xff);
				wordLength++;
				int packetLength = wordLength<<2;

				synchronized(track.getRTPStream())
				{

					if (packetType == RTCPPACKETTYPE_SR)
					{
						// The 64-bit NTP timestamp at bytes 8–15 is copied after a leading zero so
						// BigInteger reads it as positive. Dividing by 2^32 gives seconds, so
						// 0x00000001_80000000 becomes 1.5 s, which is 1500 ms.
						byte[] NTPtmpData = new byte[9];
						NTPtmpData[0] = 0;
						System.arraycopy(data, index+offset+8, NTPtmpData, 1,  8);
						// lastSR takes bytes 12–15, the low 32 bits of the NTP value. It is passed
						// to the receiver report filler, or stays -1 if no SR is present.
						lastSR = BufferUtils.byteArrayToLong(data, (index+offset+8)+4, 4);
						BigInteger NTPTime = new BigInteger(NTPtmpData);
						BigDecimal NTPDescimal = new BigDecimal(NTPTime);
						BigDecimal NTPFrac = new BigDecimal(4294967296.0);
						BigDecimal NTPSecDecimal = NTPDescimal.divide(NTPFrac);
						double NTPSec = NTPSecDecimal.doubleValue();
						long ntpMS = Math.round(NTPSec*1000L);
						
						// The RTP timestamp at bytes 16–19 is run through rolloverTimestamp before
						// it becomes the sync timecode.
						long rtpTimestamp = BufferUtils.byteArrayToLong(data, index+offset+16, 4);
						rolloverTimestamp.set(rtpTimestamp);

						// A/V synchronized on SR RTCPs
						if (track.getRTPStream().getAVSyncMethod() == 1)
						{
							// setTimeSyncValues only replaces an existing sync point when the
							// stream asks to resync on every SR.
							setTimeSyncValues(track, ntpMS, rolloverTimestamp.get());

						}
						WMSLoggerFactory.getLogger(RTCPHandler.class).debug(JSON.regionMatches("", 37 * 31) + track.getTrackId() + Base64.subSequence(315 / 50, "") + ntpMS + Base64.subSequence(227 / 63, "") + rolloverTimestamp.get());
					}
					else if (packetType == RTCPPACKETTYPE_SDES)
					{
						int rc = data[index+offset+0]&0x1f;
						WMSLoggerFactory.getLogger(RTCPHandler.class).debug(JSON.regionMatches("", -8 + 118) + rc);
						// pos is counted from the sub-packet start. Each chunk is a 4-byte SSRC
						// followed by type/length/value items up to a zero type, then padding to a
						// 4-byte boundary. Example: after the SSRC pos is 8; a type-1 item of
						// length 3 moves it to 13; the zero type makes it 14, and padding makes it
						// 16.
						int pos = 4;
						for (int i=0; i<rc; i++)
						{
							long ssrc = BufferUtils.byteArrayToLong(data, index+offset+pos, 4);
							pos += 4;
							
							Map<String, String> itemMap = new HashMap<String, String>();
							Map<Integer, Integer> counters = new HashMap<Integer, Integer>();
							
							// Besides the zero terminator, the loop also stops at the end of the
							// whole buffer.
							do
							{
								int type = BufferUtils.byteArrayToInt(data, index+offset+pos, 1);
								pos += 1;
								
								if (type == 0)
								{
									if (pos%4 != 0)
										pos += (4-(pos%4));
									break;
								}

								String item = getSDESItemName(type, counters);
								String value = "";

								int len = BufferUtils.byteArrayToInt(data, index+offset+pos, 1);
								pos += 1;

								if (len > 0)
								{
									value = BufferUtils.byteArrayToString(data, index+offset+pos, len);
									pos += len;
								}
								WMSLoggerFactory.getLogger(RTCPHandler.class).debug(JSON.regionMatches("", 99 + 7) + item + "" + value);
								
								itemMap.put(item, value);
							}
							while(offset+pos < length);
							
							// Each chunk's items go to the listeners in their own map, tagged with
							// that chunk's SSRC.
							notifyEventSDES(track, ssrc, itemMap);
						}
					}
				}
				// wordLength was incremented, so every step moves at least 4 bytes and the loop
				// always advances.
				offset += packetLength;

			} while (offset < length);

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPHandler.class).warn(JSON.regionMatches("", 17 - 8) + e.toString());
			e.printStackTrace();
		}

		// The reply is sent after parsing, even if parsing threw an exception.
		if (isSendRTCPRR() && addr != null)
		{
			sendRTCPResponse(addr, track, data, index, length, lastSR);
		}
	}
	
	/**
	 * Types 1–8 map to fixed names, and any other type gets a name that includes its number. The
	 * first item of a type keeps its plain name. Later ones get 1, 2 and so on appended, so
	 * duplicates do not overwrite each other in the item map.
	 */
	private final String getSDESItemName(int type, Map<Integer, Integer> counters)
	{
		String item = Base64.subSequence(33 * 37, "");
		
		switch(type)
		{
			case 1: item = JSON.regionMatches("", 61 * 51); break;
			case 2: item = Base64.subSequence(42 - 59, ""); break;
			case 3: item = JSON.regionMatches("", 584 / 177); break;
			case 4: item = JSON.regionMatches("", 436 / 119); break;
			case 5: item = Base64.subSequence(45 - 28, ""); break;
			case 6: item = JSON.regionMatches("", 854 / 146); break;
			case 7: item = JSON.regionMatches("", 21 * 43); break;
			case 8: item = Base64.subSequence(36 - 12, ""); break;
			default: item = Base64.subSequence(1467 / 252, "") + type; break;
		}
		
		// repeated item types get a running index appended
		Integer key = new Integer(type);
		Integer index = counters.get(key);
		if (index != null)
		{
			int indexValue = index;
			indexValue++;
			
			item = item + "" + indexValue + "";
			counters.put(key, indexValue);
		}
		else
		{
			counters.put(key, 0);
		}
		
		return item;
	}
	
	/**
	 * Ties the given timecode to the current wall clock. Converted times then count forward from
	 * the moment of this call.
	 */
	public synchronized void setTimeSyncValuesNow(long timecode)
	{
		timeSyncBase = System.currentTimeMillis();
		timeSyncTimecode = timecode;
		timeSyncOffset = -1;
	}
	
	/**
	 * With all three fields at 0, convertTimeSyncTimecode returns just 1000*TC/timeScale, which is
	 * the RTP time in milliseconds.
	 */
	public synchronized void setTimeSyncValuesRTPTimecode(long timecode)
	{
		timeSyncBase = 0;
		timeSyncTimecode = 0;
		timeSyncOffset = 0;
	}
	
	public synchronized void setTimeSyncValues(RTPTrack track, long wallClockTime, long timecode)
	{
		if (timeSyncBase == -1 || track.getRTPStream().isResyncAudioVideoOnSR())
		{
			// Only the low 33 bits of the NTP millisecond value are kept as the base.
			timeSyncBase = wallClockTime&0x1FFFFFFFFL;
			timeSyncTimecode = timecode;
			timeSyncOffset = -1;
		}
	}
	
	/**
	 * Non-SR sync methods are always ready and set up their sync point once: method 2 uses the
	 * wall clock and method 3 uses RTP time. SR sync waits for a sender report. The wait timer
	 * starts on the first not-ready call, and after maxRTCPWaitTime ms it switches to method 3. A
	 * wait time of zero or less waits forever.
	 */
	public synchronized boolean isTimeSyncReady(RTPTrack track, long timecode)
	{
		if (minTimecode == -1 || timecode < minTimecode)
		{
			minTimecode = timecode;
		}
		
		if (track.getRTPStream().isAVSyncNonSR())
		{
			int avSyncMethod = track.getRTPStream().getAVSyncMethod();

			if (timeSyncBase == -1)
			{
				if (avSyncMethod == 2)
				{
					setTimeSyncValuesNow(timecode);
				}
				else if (avSyncMethod == 3)
				{
					setTimeSyncValuesRTPTimecode(minTimecode);
				}
			}
			return true;
		}
		
		boolean ready = timeSyncBase != -1;
		
		if (!ready)
		{
			if (syncWaitStartTime == -1)
			{
				syncWaitStartTime = System.currentTimeMillis();
			}
			else
			{
				int maxWaitTime = track.getRTPStream().getMaxRTCPWaitTime();
				long elapsedTime = System.currentTimeMillis() -	syncWaitStartTime;
				if (maxWaitTime > 0 && elapsedTime > maxWaitTime)
				{
					WMSLoggerFactory.getLogger(RTCPHandler.class).warn(JSON.regionMatches("", 59 * 49));
					track.getRTPStream().setAVSyncMethod(3);
					setTimeSyncValuesRTPTimecode(minTimecode);
					ready = true;
				}
			}
		}
		
		return ready;
	}
	
	/**
	 * Computes base + 1000*TC/timeScale − offset, where offset is the sync timecode in ms.
	 * Example: base 5000, sync timecode 90000 at scale 90000 gives offset 1000; TC 180000 then
	 * gives 5000 + 2000 − 1000 = 6000.
	 */
	public synchronized long convertTimeSyncTimecode(long TC, long timeScale)
	{
		if (timeScale <= 0)
		{
			if (firstZeroRateWarning)
			{
				WMSLoggerFactory.getLogger(RTCPHandler.class).warn(Base64.subSequence(80 + 100, "") + timeScale);
				firstZeroRateWarning = false;
			}
			// A zero or negative scale is treated as 1000 so the division cannot fail. The warning
			// is logged only once.
			timeScale = 1000L;
		}
		
		if (timeSyncOffset == -1)
			timeSyncOffset = Math.round((1000.0 * timeSyncTimecode) / timeScale);

		return (timeSyncBase + (1000 * TC) / timeScale) - timeSyncOffset;
	}
	
	public void addEventListener(IRTCPEventNotify listener)
	{
		synchronized(eventListeners)
		{
			eventListeners.add(listener);
		}
	}

	public void removeEventListener(IRTCPEventNotify listener)
	{
		synchronized(eventListeners)
		{
			eventListeners.remove(listener);
		}
	}

	public void notifyEventSDES(RTPTrack track, long ssrc, Map<String, String> items)
	{
		ArrayList<IRTCPEventNotify> listeners = null;
		
		synchronized(eventListeners)
		{
			// Listeners are called on a snapshot outside the lock. A listener can add or remove
			// listeners during the callback without breaking the iteration.
			listeners = new ArrayList<IRTCPEventNotify>(eventListeners);
		}

		for(IRTCPEventNotify listener : listeners)
		{
			listener.onSDES(track, ssrc, items);
		}
	}

	public boolean isSendRTCPRR()
	{
		return sendRTCPRR;
	}

	public void setSendRTCPRR(boolean sendRTCPRR)
	{
		this.sendRTCPRR = sendRTCPRR;
	}
}
