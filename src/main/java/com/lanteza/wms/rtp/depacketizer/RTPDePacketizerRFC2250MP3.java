/*
 * Rebuilds MP3 frames from RTP packets whose payload starts with a 4-byte header: two zero bytes,
 * then a 16-bit fragment offset. A packet with offset zero starts a frame, and its MP3 header is
 * decoded to get the frame length. Packets with a non-zero offset are appended only while sequence
 * numbers follow on without a gap. Once the buffered bytes reach the frame length and RTCP time
 * sync is ready, the frame is written to the track at a converted timecode. The last RTP timestamp
 * is kept so getAdjTimecode can report stream time to the RTCP event handler registered in
 * startup.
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

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPDePacketizerRFC2250MP3 extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence sequence = new RTPSequence();
  
	/**
	 * RTP timestamp of the last handled packet, stored after the packet is processed. It stays -1
	 * until the first packet, and getAdjTimecode reports that as no timecode.
	 */
	private long timecode = -1;
	private RolloverLong timestamp = new RolloverLong(32);
	private RTPPacket packet = null;
	
	/**
	 * Sequence number of the previous packet; a continuation fragment is accepted only if the
	 * current sequence is exactly one more.
	 */
	private long lastSequence = -1;
	/**
	 * False while a frame is being collected. A frame start clears it and a sequence gap sets it,
	 * after which continuation fragments are ignored until the next frame start.
	 */
	private boolean inSync = true;
	/**
	 * Expected byte length of the frame being assembled, or -1 when no frame header has been
	 * decoded.
	 */
	private int frameSize = -1;
	
	@Override
	public void init(RTPContext rtpContext,RTPDePacketizerItem dePacketizer)
	{
		super.init(rtpContext,dePacketizer);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(413, ""));
	}
	
	/**
	 * Accepts only audio tracks whose lowercased sample type starts with a fixed prefix and whose
	 * RTP map type is 14; a null sample type is rejected.
	 */
	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{ 
			String type = track.getSampleType();
			if (type != null && type.toLowerCase().startsWith(Base64.subSequence(989, "")) && track.getRTPMapType() == 14)
				return true;
		}
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int packetSize)
	{
		super.handleRTCPPacket(address, track, buffer, offset, packetSize);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(-9, "")+track.getTrackId()+""+packetSize+Base64.subSequence(203, "")+DebugUtils.formatBytesShort(buffer, offset, Math.min(packetSize, 16))+ "");
		if (!checkRTCPSSRC(address, track, buffer, offset, packetSize))
			return;
		rtcpHandler.handleRTCPPacket(address, track, buffer, offset, packetSize);
	}

	/**
	 * Lazily creates the shared in-progress packet; the timecode is set only on creation, so later
	 * fragments keep the first fragment's timestamp.
	 */
	private final RTPPacket getOrCreatePacket(long timecode)
	{
		if (packet == null)
		{
			packet = new RTPPacket();
			packet.setType(8);
			packet.setCodec(2);
			packet.setFrameType(15);
			packet.setTimecode(timecode);
		}
		
		return packet;
	}
	
	@Override
	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int packetSize)
	{
		super.handleRTPPacket(address, track, buffer, offset, packetSize);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).info(JSON.regionMatches("", -12)+track.getTrackId()+""+packetSize+JSON.regionMatches("", 513)+DebugUtils.formatBytesShort(buffer, offset, Math.min(packetSize, 16))+ "");
		// Receiver report statistics see every packet, including ones the SSRC check below then
		// rejects.
		receiverReportHandler.handleRTPPacket(address, track, buffer, offset, packetSize);
		if (!checkRTPSSRC(address, track, buffer, offset, packetSize))
			return;
		
		// Padding is stripped first, so adjPacketSize bounds every later payload read.
		int adjPacketSize = removeRTPPadding(buffer,offset,packetSize);
		
		sequence.handleRTPPacket(track,buffer,offset,adjPacketSize);

		// Bytes 4 to 7 of the RTP header hold the 32-bit timestamp; it is stored in the
		// RolloverLong and read back through get() below.
		long timestamp = BufferUtils.byteArrayToLong(buffer,offset+4,4);
		this.timestamp.set(timestamp);
		int timescale = track.getTimescale();

		int audioCodecType = 2;
		setAudioCodecId(track, audioCodecType);
		
        try
        {
			// The result is added to offset for every payload read, so it is the byte count from
			// the start of the packet to the payload.
			int rtpExtensionLength = skipRTPExtensions(buffer,offset,adjPacketSize,12);
			int pos = 0;
			
			// skip the two must-be-zero bytes
			pos += 2;
			// Position of this packet's data within the MP3 frame; zero means the packet starts a
			// new frame.
			int fragmentOffset = BufferUtils.byteArrayToInt(buffer, offset+rtpExtensionLength+pos, 2);
			pos += 2;
			
			RTPPacket pkt = null;
			
			if (fragmentOffset > 0)
			{
				if (!inSync)
				{
					// For example, if the previous packet had sequence 100, only 101 is appended;
					// 102 marks a gap and stops appending for this frame.
					if (sequence.longValue() != lastSequence+1)
						inSync = true;
					else
					{
						pkt = getOrCreatePacket(this.timestamp.get());
						pkt.addFragment(new PacketFragment(buffer,offset+rtpExtensionLength+pos,adjPacketSize-(rtpExtensionLength+pos)));
					}
				}
			}
			else
			{
				// Any partly built frame is discarded here, even if it never reached its full
				// size.
				inSync = false;
				frameSize = -1;
				packet = null;

				byte[] mp3Header = new byte[4];
				// A payload shorter than 4 bytes past pos makes this copy throw, and the catch
				// below logs it.
				System.arraycopy(buffer, offset+rtpExtensionLength+pos, mp3Header, 0, mp3Header.length);
				
				MP3HeaderData headerData = new MP3HeaderData();
				int frameHeader = MP3BufferedDecoder.syncHeader((byte)0, mp3Header, headerData);
				// A zero result means no MP3 sync was found, so pkt stays null and frameSize stays
				// -1, and nothing is written until the next frame start.
				if (frameHeader != 0)
				{

					MP3BufferedDecoder.decodeHeader(frameHeader, 0, headerData);
					// The 4 header bytes are part of the fragment data, so they are added to the
					// decoded length. For example, if calculateFrameSize returns 413, frameSize is
					// 417, and a 300-byte first fragment plus a 117-byte second one completes the
					// frame.
					frameSize = MP3BufferedDecoder.calculateFrameSize(headerData) + mp3Header.length;

					pkt = getOrCreatePacket(this.timestamp.get());
					pkt.addFragment(new PacketFragment(buffer,offset+rtpExtensionLength+pos,adjPacketSize-(rtpExtensionLength+pos)));
				}
			}
			
			if (pkt == null || frameSize == -1)
			{
			}
			else
			{
				// Checks sync against the in-progress packet's timecode; when sync is not ready,
				// the whole frame is dropped rather than held.
				boolean timeSyncReady = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());
				if (!timeSyncReady)
				{
					packet = null;
					frameSize = -1;

					if(!timeSyncReady)
						checkRTCPMissingWarning();
				}
				else
				{
					// A frame spread over several packets passes this check once per fragment,
					// until the buffered size reaches frameSize.
					if (pkt.getSize() >= frameSize)
					{
						// The conversion uses the timestamp of the packet that completed the
						// frame, not the timecode stored on the packet.
						long adjTimecode = rtcpHandler.convertTimeSyncTimecode(this.timestamp.get(), timescale);
						if (debugLog)
							pkt.setDebugLog(true);

						pkt.write(track, adjTimecode);
						packet = null;
						frameSize = -1;
					}
				}
			}
			
			// Recorded on every path that gets here, including after a gap, so the next packet is
			// compared against this one.
			lastSequence = sequence.longValue();
			timecode = this.timestamp.get();
		}
        catch(Exception e)
        {
			// A malformed payload is logged and the packet skipped; assembly state stays as it was
			// when the failure happened.
			WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", -44)+e.toString());
        }
	}
	
	@Override
	public void startup(RTPTrack track)
	{
		// Hands this object to the event handler as its timecode provider before the handler is
		// added as a listener.
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}
	
	@Override
	public void shutdown(RTPTrack track)
	{
	}
	
	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 before any packet arrives or while RTCP time sync does not cover the last
		// timestamp. Otherwise it returns the last timestamp converted with the track's timescale.
		if (timecode == -1 || !rtcpHandler.isTimeSyncReady(track, timecode))
			return -1;
		return rtcpHandler.convertTimeSyncTimecode(timecode, track.getTimescale());
	}
}
