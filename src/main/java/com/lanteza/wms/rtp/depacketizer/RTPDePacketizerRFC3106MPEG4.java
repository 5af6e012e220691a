/*
 * Reassembles MPEG-4 video frames from RTP packets, treating all payloads with one RTP timestamp
 * as one frame. When a packet brings a new timestamp, the buffered frame is closed. The first
 * frame is dropped. Later frames trigger a one-time codec config lookup and send, and are then
 * formatted and written at an RTCP-converted timecode. The lookup tries the track's config first,
 * then the frame data. The whole payload after the RTP header and extensions is appended to the
 * current frame once RTCP time sync is ready.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerRFC3106MPEG4 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();

	/**
	 * Frame in progress; created lazily with the current timestamp and replaced after each
	 * timestamp change.
	 */
	private RTPPacket packet = null;
	private boolean waitForFirstEnd = false;
	
	private long timecode = -1;
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();

	private RolloverLong timestamp = new RolloverLong(32);
	/**
	 * True until the first timestamp change; the frame collected before it is discarded without
	 * writing.
	 */
	private boolean first = true;

	/**
	 * Codec config from the track or from frame data; once it is non-null it is reused for every
	 * later frame.
	 */
	private byte[] codecConfig = null;
	private boolean sendCodecConfig= true;
	
	@Override
	public void init(RTPContext rtpContext,RTPDePacketizerItem dePacketizer)
	{
		super.init(rtpContext,dePacketizer);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 297));
	}

	/**
	 * Accepts video tracks whose lowercased sample type starts with a fixed prefix; a null sample
	 * type is rejected.
	 */
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String type = track.getSampleType();
			if (type != null && type.toLowerCase().startsWith(Base64.subSequence(30, "")))
				return true;
		}
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int packetSize)
	{
		super.handleRTCPPacket(address, track, buffer, offset, packetSize);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(3, "")+track.getTrackId()+""+packetSize+Base64.subSequence(5, "")+DebugUtils.formatBytesShort(buffer, offset, Math.min(packetSize, 16))+ "");

		if(!checkRTCPSSRC(address, track, buffer,offset,packetSize))
			return;
		
		rtcpHandler.handleRTCPPacket(address, track, buffer, offset, packetSize);
	}

	/**
	 * The frame type is set only at creation, and no other code here changes it.
	 */
	private final RTPPacket getOrCreatePacket(long timecode)
	{
		if (packet == null)
		{
			packet = new RTPPacket();
			packet.setType(9);
			packet.setCodec(10);
			packet.setFrameType(2);
			packet.setTimecode(timecode);
		}
		
		return packet;
	}
	
	@Override
	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int packetSize)
	{
		super.handleRTPPacket(address, track, buffer, offset, packetSize);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 125)+track.getTrackId()+""+packetSize+JSON.regionMatches("", 30)+DebugUtils.formatBytesShort(buffer, offset, Math.min(packetSize, 16))+ "");

		// Receiver report statistics see every packet, including ones the SSRC check then rejects.
		receiverReportHandler.handleRTPPacket(address, track, buffer, offset, packetSize);
		
		if(!checkRTPSSRC(address, track, buffer,offset,packetSize))
			return;
		
		int adjPacketSize = removeRTPPadding(buffer,offset,packetSize);
		
		sequence.handleRTPPacket(track,buffer,offset,adjPacketSize);

		long timestamp = BufferUtils.byteArrayToLong(buffer,offset+4,4);
		this.timestamp.set(timestamp);
		// Set before the frame logic, so getAdjTimecode reflects the newest packet even when its
		// payload is not appended.
		timecode = this.timestamp.get();
		int timescale = track.getTimescale();

		setVideoCodecId(track, 10);
		
		long adjTimecode = -1L;
		
		if (packet != null)
		{
			// Completion is detected only by a timestamp change, so each frame waits until the
			// next frame's first packet arrives.
			if (packet.getTimecode() != this.timestamp.get())
			{
				if (!first)
				{
					// convert the finished packet's timecode to stream time
					adjTimecode = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), timescale);

					if (codecConfig == null)
					{
						// Config from the track takes priority; the frame data is searched only if
						// the track has none.
						if (codecConfig == null)
							codecConfig =track.getConfigBytes();
						
						if (codecConfig == null)
							codecConfig =MPEG4Utils.extractCodecBytes(packet);
						
						if (codecConfig != null)
						{
							MPEG4CodecConfigInfo codecConfigInfo = MPEG4Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
							if (codecConfigInfo != null)
								WMSLoggerFactory.getLogger(null).info(JSON.regionMatches("", 96)+codecConfigInfo.toString());
						}
					}
					
					// The config goes to the track once, with the sent-metadata flag reset, at the
					// same converted timecode as the frame that follows.
					if (codecConfig != null && sendCodecConfig)
					{
						track.setCodecConfig(codecConfig);
						
						track.getStream().resetSentMetadataFlag();
						
						RTPUtils.writeCodecConfig(track,10,adjTimecode,codecConfig);
						sendCodecConfig = false;
					}
					
					// The frame is written only when formatPacket returns true and a config is
					// known, so frames before any config appears are dropped.
					boolean discard = MPEG4Utils.formatPacket(packet, codecConfig);
					
					if (codecConfig != null && discard)
						packet.write(track,adjTimecode);
				}
				
				// Reached for the first frame too, so that frame is dropped and later timestamp
				// changes take the write path.
				first = false;
				packet = null;
			}
		}
		
		if (packet == null)
		{
			packet = getOrCreatePacket(this.timestamp.get());
		}
		
        try
        {
			// No payload header is parsed here; pos stays 0, so everything after the RTP header
			// and extensions is frame data.
			int rtpExtensionLength = skipRTPExtensions(buffer,offset,adjPacketSize,12);
		
			int pos = 0;

			if (packet != null)
			{
				// Without time sync, the payload is not appended and a warning check runs instead.
				boolean timeSyncReady = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());
				if(!timeSyncReady)
				{
					if(!timeSyncReady)
						checkRTCPMissingWarning();
				}
				else
				{
					int len = adjPacketSize-(rtpExtensionLength+pos);
					if (len > 0)
						packet.addFragment(new PacketFragment(buffer,offset+rtpExtensionLength+pos,len));
				}
			}
		}
        catch(Exception e)
        {
			// A failure is logged and the packet skipped; a frame closed earlier in this call has
			// already been written.
			WMSLoggerFactory.getLogger(null).error(Base64.subSequence(129, "")+e.toString());
        }		
	}
	
	@Override
	public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();
		
		// The event handler gets this object as its timecode provider before it is added as a
		// listener.
		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}
	
	@Override
	public void shutdown(RTPTrack track)
	{
	}
	
	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 before any packet or while sync does not cover the latest timestamp;
		// otherwise the timestamp converted with the track's timescale.
		if (timecode == -1 || !rtcpHandler.isTimeSyncReady(track, timecode))
			return -1;
		return rtcpHandler.convertTimeSyncTimecode(timecode, track.getTimescale());
	}

}
