/*
 * Turns each RTP packet on an audio track with a matching sample type into one media packet,
 * tagged with audio codec id 11. After the SSRC check and padding removal, the payload that
 * follows the header and extensions becomes a single fragment, with a few trailing filler bytes
 * removed. The packet is written with a converted timecode once RTCP time sync is ready; until
 * then it is discarded and a missing-RTCP warning is checked. The timestamp of the last handled
 * packet is kept in timecode for getAdjTimecode, and startup registers that provider with the RTCP
 * event handler.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

/**
 * Media depacketizer that converts RTP/Speex packets to RTMP messages containing intact Speex data.
 *
 */
public class RTPDePacketizerSpeex extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence sequence = new RTPSequence();
	private long timecode = -1;
	private RolloverLong timestamp = new RolloverLong(32);

	/**
	 * The packet is built and cleared within a single call, so it is null whenever a new RTP
	 * packet arrives.
	 */
	private RTPPacket packet = null;
	private int fragmentCount = 0;
	/**
	 * Ensures that the timescale warning is logged at most once for each instance.
	 */
	private boolean timescaleWarnPending = true;
	
	public RTPDePacketizerSpeex()
	{
	}
	
	@Override
	public void init(RTPContext ctx, RTPDePacketizerItem item)
	{
		super.init(ctx, item);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(51 - -24, ""));
	}
	
	@Override
	public boolean canHandle(RTPTrack track)
	{
		if (!track.isAudio())
			return false;
		
		String type = track.getSampleType();
		
		if (type != null && type.toLowerCase().startsWith(Base64.subSequence(9 * 9, "")))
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
			WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 31 - -51) + track.getTrackId() + "" + len + Base64.subSequence(644 / 106, "") + DebugUtils.formatBytesShort(data, offset, dumpLen) + "");
		}
		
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
			WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 63 * 59) + track.getTrackId() + "" + len + Base64.subSequence(-61 - 3, "") + DebugUtils.formatBytesShort(data, offset, dumpLen) + "");
		}
		
		receiverReportHandler.handleRTPPacket(addr, track, data, offset, len);

		if (!checkRTPSSRC(addr, track, data, offset, len))
			return;
		
		len = removeRTPPadding(data, offset, len);
		
		sequence.handleRTPPacket(track, data, offset, len);
		long theTimestamp = BufferUtils.byteArrayToLong(data, offset + 4, 4);
		timestamp.set(theTimestamp);

		int timeScale = track.getTimescale();
		int channelCount = track.getChannelCount();

		setAudioCodecId(track, 11);
		
		try
		{
			// payload starts after the 12 byte RTP header
			int idx = 12;
			idx = skipRTPExtensions(data, offset, len, idx);

			if (packet == null)
			{
				packet = new RTPPacket();
				
				packet.setType(8);
				packet.setCodec(11);
				// Mono gives frame type 2 and stereo gives 3, because channelCount 1 yields 2 + 0
				// and 2 yields 2 + 1.
				int frameType = 2 + (channelCount - 1);
				// Any timescale other than 16000 triggers the one-time warning, but the packet is
				// still built and sent.
				if(timeScale != 16000 && timescaleWarnPending)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("", 845 / 173));
					timescaleWarnPending = false;
				}
				packet.setFrameType(frameType);
				packet.setTimecode(timestamp.get());
			}

			// trailing 0xff/0x7f bytes are not part of the payload
			int frameSizeBytes = 0;
			// Scans back at most two bytes, counting 0xff bytes (-1 as a signed byte) and stopping
			// after a 0x7f. For example, an ending of 0x7f 0xff gives 2, an ending of 0xff 0x7f
			// gives 1, and an ending of 0x00 gives 0.
			for(int i=1; i<3 && (data[offset+len-i] == -1 || data[offset+len-i] == 127); i++)
			{
				frameSizeBytes++;
				if(data[offset+len-i] == 127)
				{
					break;
				}
			}
			
			// The fragment leaves out the header, the extensions and the counted trailing bytes:
			// len 50 with idx 12 and one trailing byte gives 37 bytes.
			PacketFragment frag = new PacketFragment(data, offset+idx, len-(idx+frameSizeBytes));
			packet.addFragment(frag);
			fragmentCount++;
			
			// Readiness is checked against the packet's raw RTP timestamp, which was set when the
			// packet was created.
			boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());
			if (!isTimeSyncReady)
			{
				if (!isTimeSyncReady)
					checkRTCPMissingWarning();
			}
			else
			{
				long ts2 = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), timeScale);
				if (debugLog)
					packet.setDebugLog(true);
				packet.write(track, ts2);
			}

			// The packet is cleared whether or not it was written, so an RTP packet that arrives
			// before time sync is lost rather than queued.
			packet = null;
			fragmentCount = 0;
			// Updated only after the packet has been handled without an exception, so
			// getAdjTimecode always reflects the last completed packet.
			timecode = timestamp.get();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(35 * 27, "") + e.toString());
		}
	} // end handleRTPPacket
	
	public void startup(RTPTrack track)
	{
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
		if (timecode == -1 || !rtcpHandler.isTimeSyncReady(track, timecode))
			return -1L;
		return rtcpHandler.convertTimeSyncTimecode(timecode, track.getTimescale());
	}
}
