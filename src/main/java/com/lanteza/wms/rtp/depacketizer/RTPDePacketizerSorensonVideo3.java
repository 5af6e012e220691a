/*
 * Processes video RTP packets for tracks whose sample type matches a fixed prefix, and tags each
 * such track with video codec id 2. RTCP packets pass an SSRC check and then go to the shared
 * rtcpHandler. Each RTP packet is passed to the receiver-report handler, filtered by SSRC and
 * stripped of padding, and its sequence number and timestamp are recorded. The payload is then
 * located past the header and any extensions, and its leading bits are read with a BitReader. Call
 * startup first, so that the RTCP event handler has this object as its timecode provider.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerSorensonVideo3 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();

	/**
	 * A value of -1 means no timecode is set, and getAdjTimecode returns -1 while it holds that
	 * value.
	 */
	private long timecode = -1;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean waitForFirstEnd = false;
	
	public RTPDePacketizerSorensonVideo3()
	{
	}
	
	
	@Override
	public void init(RTPContext ctx, RTPDePacketizerItem item)
	{
		super.init(ctx, item);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 3 * 9));
	}
	
	@Override
	public boolean canHandle(RTPTrack track)
	{
		if (!track.isVideo())
			return false;
		
		String type = track.getSampleType();
	
		// A null sample type is rejected; otherwise the lowercased type must start with the fixed
		// prefix.
		if (type != null && type.toLowerCase().startsWith(Base64.subSequence(96 + 56, "")))
			return true;
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress addr, RTPTrack track, byte[] data, int offset, int len)
	{
		super.handleRTCPPacket(addr, track, data, offset, len);
		if (debugLog)
		{
			int dumpLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 116 + 11) + track.getTrackId() + "" + len + Base64.subSequence(93 - 85, "") + DebugUtils.formatBytesShort(data, offset, dumpLen) + "");
		}
		
		// The base class has already seen the packet, but rtcpHandler receives only packets that
		// pass the SSRC check.
		if (!checkRTCPSSRC(addr, track, data, offset, len))
			return;
		
		rtcpHandler.handleRTCPPacket(addr, track, data, offset, len);
	}

	@Override
	public void handleRTPPacket(SocketAddress addr, RTPTrack track, byte[] data, int offset, int len)
	{
		super.handleRTPPacket(addr, track, data, offset, len);
		if (debugLog)
		{
			int dumpLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(7 * 21, "") + track.getTrackId() + "" + len + JSON.regionMatches("", 102 + 57) + DebugUtils.formatBytesShort(data, offset, dumpLen) + "");
		}
		
		// The receiver-report handler sees every packet before the SSRC filter, so its statistics
		// also include rejected packets.
		receiverReportHandler.handleRTPPacket(addr, track, data, offset, len);

		if (!checkRTPSSRC(addr, track, data, offset, len))
			return;

		// removeRTPPadding returns the shortened length, and every later read is bounded by that
		// new value.
		len = removeRTPPadding(data, offset, len);
		
		sequence.handleRTPPacket(track, data, offset, len);
		long seqNum = sequence.longValue();
		// Bytes 4 to 7 of the RTP header hold the timestamp, which is read here as a 4-byte value.
		long theTimestamp = BufferUtils.byteArrayToLong(data, offset + 4, 4);
		timestamp.set(theTimestamp);
		
		int timeScale = track.getTimescale();
		
		setVideoCodecId(track, 2);

		try
		{
			System.out.println(DebugUtils.formatBytes(data, offset, Math.min(len, 128)));
			System.out.println(JSON.regionMatches("", -30 - 7) + timestamp.get() + Base64.subSequence(15 - -21, "") + len + JSON.regionMatches("", 5 + 26) + seqNum);
			// payload starts after the 12 byte RTP header
			int idx = 12;
			idx = skipRTPExtensions(data, offset, len, idx);
			
			int h263StartOffset = 0;

			// Makes the index absolute within data: with offset 20 and a 12-byte header, the
			// payload starts at byte 32.
			h263StartOffset += offset + idx;

			// The reader stops at offset + len. Shifting left by 3 turns bytes into bits, so a
			// start at byte 32 skips 256 bits.
			BitReader br = new BitReader(data, offset + len);
			br.skip(h263StartOffset<<3);
			br.skip(1);
			br.getInt(1);
			br.getInt(1);
			br.getInt(1);

		}
		catch (Exception e)
		{
			// A failure loses only this packet; the sequence and timestamp updates made before the
			// try block remain.
			WMSLoggerFactory.getLogger(null).error(Base64.subSequence(3 + 49, "") + e.toString());
		}
	} // end handleRTPPacket
	
	public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 until a timecode exists and RTCP time sync covers it; otherwise returns the
		// timecode converted with the track timescale.
		if (timecode == -1 || !rtcpHandler.isTimeSyncReady(track, timecode))
			return -1L;
		return rtcpHandler.convertTimeSyncTimecode(timecode, track.getTimescale());
	}

}
