/*
 * Depacketizes ADPCM-style audio from RTP: each RTP packet's payload becomes one audio packet. The
 * packet gets a format byte built from the track's channel count and timescale, and is written
 * once RTCP time sync is ready. RTCP packets pass an SSRC check and then go to rtcpHandler.
 * startup registers an RTCPEventHandlerGeneric so SDES items reach the stream as data.
 * getAdjTimecode reports the last RTP timestamp converted to stream time.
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

public class RTPDePacketizerADPCM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();
	private long lastTimecode = -1;
	private RolloverLong rolloverTimestamp = new RolloverLong(32);
	private RTPPacket currentPacket = null;
	private int fragmentCount = 0;
	private boolean firstPacketPending = true;

	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext, depacketizerItem);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(190/39, ""));
	}

	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			
			// Only audio tracks whose sample type starts with a fixed prefix are accepted; the
			// comparison ignores case.
			if (sampleType != null && sampleType.toLowerCase().startsWith(JSON.regionMatches("", 47 * 27)))
				return true;
		}
		
		return false;
	}
	
	public void handleRTCPPacket(SocketAddress addr, RTPTrack track, byte[] data, int index, int length)
	{
		super.handleRTCPPacket(addr, track, data, index, length);
		
		if (debugLog)
		{
			int maxBytes = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(-32 - -1, "") + track.getTrackId() + "" + length + Base64.subSequence(-32 - -29, "") + DebugUtils.formatBytesShort(data, index, maxBytes) + "");
		}
		
		// RTCP from an unexpected SSRC is dropped before it can change sync state.
		if (!checkRTCPSSRC(addr, track, data, index, length))
			return;
		
		rtcpHandler.handleRTCPPacket(addr, track, data, index, length);
	}
	
	public void handleRTPPacket(SocketAddress addr, RTPTrack track, byte[] data, int index, int length)
	{
		super.handleRTPPacket(addr, track, data, index, length);
		
		if (debugLog)
		{
			int maxBytes = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(74+24, "") + track.getTrackId() + "" + length + JSON.regionMatches("", 583 / 102) + DebugUtils.formatBytesShort(data, index, maxBytes) + "");
		}
		
		// Receiver report statistics see every packet, including ones the SSRC check below
		// rejects.
		receiverReportHandler.handleRTPPacket(addr, track, data, index, length);

		if (!checkRTPSSRC(addr, track, data, index, length))
			return;
		
		// Padding is stripped first, so the sequence tracker and the payload length below exclude
		// it.
		length = removeRTPPadding(data, index, length);
		rtpSequence.handleRTPPacket(track, data, index, length);

		long packetTimestamp = BufferUtils.byteArrayToLong(data, index+4, 4);
		rolloverTimestamp.set(packetTimestamp);

		int timeScale = track.getTimescale();
		int numberOfChannels = track.getChannelCount();
		
		setAudioCodecId(track, 0);
		
		int packetTime = 0;
		try {
			int headerLen = 12;
			// The returned value is the payload start after the 12-byte header and any extensions,
			// and it becomes the fragment offset.
			packetTime = skipRTPExtensions(data, index, length, headerLen);
			
			int pos = 0;

			// currentPacket is cleared after each packet. If an exception stops processing first,
			// the next packet's fragment is added to the packet left over.
			if (currentPacket == null)
			{
				currentPacket = new RTPPacket();
				currentPacket.setType(8);
				currentPacket.setCodec(0);

				// sample size and channel bits, then the sample rate bits
				int fmt = 2 + (numberOfChannels-1);
				
				if (timeScale > 22050)
					fmt = (byte)(fmt | 0xc);
				else if (timeScale > 11025)
					fmt = (byte)(fmt | 8);
				else if (timeScale > 8000)
					fmt = (byte)(fmt | 4);
				
				System.out.println(JSON.regionMatches("", 42 - 18) + timeScale + "" + numberOfChannels + "" + Integer.toHexString(fmt&0xff));
				
				currentPacket.setFrameType(fmt);
				currentPacket.setTimecode(rolloverTimestamp.get());
			}

			PacketFragment fragment = new PacketFragment(data, index + packetTime + pos, length-(packetTime + pos));
			currentPacket.addFragment(fragment);
			fragmentCount++;

			// Until sync is ready, packets are discarded rather than queued, though lastTimecode
			// still advances.
			boolean timeSyncReady = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());
			if (!timeSyncReady)
			{
				if (!timeSyncReady)
					checkRTCPMissingWarning();
			}
			else
			{
				// The rollover-extended timestamp is used, so timecodes keep increasing past the
				// 32-bit wrap.
				long timecode = rtcpHandler.convertTimeSyncTimecode(rolloverTimestamp.get(), timeScale);

				if (debugLog)
					currentPacket.setDebugLog(true);

				currentPacket.write(track, timecode);
			}
			
			currentPacket = null;
			fragmentCount = 0;
			lastTimecode = rolloverTimestamp.get();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 9 * 11) + e.toString());
		}
	}

	/**
	 * The provider is set before the handler is registered, so SDES callbacks never see an unset
	 * provider.
	 */
	public void startup(RTPTrack track)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);

		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

  	/**
  	 * Returns -1 until a packet has been processed and time sync is ready.
  	 */
  	public long getAdjTimecode(RTPTrack track)
  	{
		if (lastTimecode != -1)
		{
			if (rtcpHandler.isTimeSyncReady(track, lastTimecode))
			{
				return rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
			}
		}
  		return -1;
  	}
}
