/*
 * Rebuilds MPEG-2 video frames from RTP packets by grouping payloads that share an RTP timestamp.
 * When a packet brings a new timestamp, the buffered frame is closed. The very first frame is
 * dropped. For later frames, codec config is looked up once in the frame data and sent to the
 * track once, then the frame is formatted and written at an RTCP-converted timecode. Each packet's
 * video header is then parsed to set the frame type and skip optional extension bytes, and the
 * rest of the payload is appended once RTCP time sync is ready. An optional dump appends each
 * written frame's bytes to a file.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

public class RTPDePacketizerRFC2250MPEG2 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();

	/**
	 * Frame being assembled; all its fragments share the RTP timestamp set when it was created.
	 */
	private RTPPacket packet = null;
	private boolean waitForFirstEnd = false;
	
	/**
	 * RTP timestamp of the latest packet, set before any parsing; -1 until one arrives.
	 */
	private long timecode = -1;
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();

	private RolloverLong timestamp = new RolloverLong(32);
	/**
	 * True until the first timestamp change; the frame collected before that change is discarded
	 * without writing.
	 */
	private boolean first = true;

	/**
	 * Codec config found in frame data; once it is non-null it is kept and never searched for
	 * again.
	 */
	private byte[] codecConfig = null;
	/**
	 * Cleared after the config is written, so the track gets it only once.
	 */
	private boolean sendCodecConfig = true;
	
	private String dumpPath = Base64.subSequence(3, "");
	/**
	 * When set, init deletes any file at dumpPath, and each written frame is appended to that
	 * file.
	 */
	private boolean dumpEnabled = false;
	
	@Override
	public void init(RTPContext rtpContext,RTPDePacketizerItem dePacketizer)
	{
		super.init(rtpContext,dePacketizer);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(3, ""));
		
		if (dumpEnabled)
		{
			try
			{
				File tmpFile = new File(dumpPath);
				// A failed delete is ignored and init continues.
				if (tmpFile.exists())
					tmpFile.delete();
			}
			catch (Exception e)
			{
			}
		}
	}

	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String type = track.getSampleType();
			// Accepts video tracks whose lowercased sample type starts with a fixed prefix; a null
			// sample type is rejected.
			if (type != null && type.toLowerCase().startsWith(JSON.regionMatches("", 42)))
				return true;
		}
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int packetSize)
	{
		super.handleRTCPPacket(address, track, buffer, offset, packetSize);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(23, "")+track.getTrackId()+""+packetSize+JSON.regionMatches("", 1265)+DebugUtils.formatBytesShort(buffer, offset, Math.min(packetSize, 16))+ "");

		if(!checkRTCPSSRC(address, track, buffer,offset,packetSize))
			return;
		
		rtcpHandler.handleRTCPPacket(address, track, buffer, offset, packetSize);
	}

	/**
	 * Creates the shared frame only when none exists; the frame type set here is a default, later
	 * replaced by the picture type parsed from the payload.
	 */
	private final RTPPacket getOrCreatePacket(long timecode)
	{
		if (packet == null)
		{
			packet = new RTPPacket();
			packet.setType(9);
			packet.setCodec(11);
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
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(3721, "")+track.getTrackId()+""+packetSize+JSON.regionMatches("", 551)+DebugUtils.formatBytesShort(buffer, offset, Math.min(packetSize, 16))+ "");
		// Receiver report statistics see every packet, including ones the SSRC check then rejects.
		receiverReportHandler.handleRTPPacket(address, track, buffer, offset, packetSize);
		if(!checkRTPSSRC(address, track, buffer,offset,packetSize))
			return;
		
		int adjPacketSize = removeRTPPadding(buffer,offset,packetSize);
		
		sequence.handleRTPPacket(track,buffer,offset,adjPacketSize);

		long timestamp = BufferUtils.byteArrayToLong(buffer,offset+4,4);
		this.timestamp.set(timestamp);
		// Set before the frame logic, so getAdjTimecode reflects the newest packet even when its
		// payload is later rejected.
		timecode = this.timestamp.get();
		int timescale = track.getTimescale();

		setVideoCodecId(track, 11);
		
		long adjTimecode = -1L;
		
		if (packet != null)
		{
			// A new timestamp means the buffered frame is complete, so a frame is written only
			// when the first packet of the next frame arrives.
			if (packet.getTimecode() != this.timestamp.get())
			{
				if (!first)
				{
					// convert the finished packet's timecode to stream time
					adjTimecode = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), timescale);
					
					if (codecConfig == null)
					{
						// Searched only while no config is known; a frame without config leaves
						// codecConfig null and is not written.
						codecConfig = MPEG2Utils.extractCodecBytes(packet);
						if (codecConfig != null)
						{
							MPEG2CodecConfigInfo codecConfigInfo = MPEG2Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
							if (codecConfigInfo != null)
							{
								WMSLoggerFactory.getLogger(null).info(JSON.regionMatches("", 391)+codecConfigInfo.toString());
							}
						}
					}
					
					if (codecConfig != null && sendCodecConfig)
					{
						// The config is set on the track and the sent-metadata flag reset before
						// the config packet is written, at the same converted timecode as the
						// frame that follows.
						track.setCodecConfig(codecConfig);
						
						track.getStream().resetSentMetadataFlag();
						
						RTPUtils.writeCodecConfig(track,11,adjTimecode,codecConfig);
						sendCodecConfig = false;
					}
					
					// The result decides whether the frame is written; frames are also held back
					// while no codec config is known.
					boolean discard = MPEG2Utils.formatPacket(packet, codecConfig);
					
					if (codecConfig != null &&discard)
					{
						packet.write(track,adjTimecode);
						
						if (dumpEnabled)
						{
							try
							{
								File f = new File(dumpPath);
								// Seeking to the current length makes each write append; errors
								// are swallowed, so a dump failure does not affect the frame
								// already written.
								RandomAccessFile rf = new RandomAccessFile(f, JSON.regionMatches("", 27));
								rf.seek(rf.length());
								for(IPacketFragment fragment : packet.getFragments())
								{
									rf.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
								}
								rf.close();
							}
							catch (Exception e)
							{
							}
						}
						
					}
				}
				
				// Reached for the first frame too, so that frame is dropped and every later
				// timestamp change takes the write path.
				first = false;
				packet = null;
			}
		}
		
		// Either no frame existed yet or the previous one was just closed; the new frame takes
		// this packet's timestamp.
		if (packet == null)
		{
			packet = getOrCreatePacket(this.timestamp.get());
		}
		
        try
        {
			int rtpExtensionLength = skipRTPExtensions(buffer,offset,adjPacketSize,12);
			
			int pos = 0;

			// Bit 2 of the first payload-header byte; when set, extra header bytes follow the
			// fixed 4-byte header.
			boolean headerExtension =      (buffer[offset+rtpExtensionLength+pos] >> 2 & 0x1) == 1 ? true : false;
			// the temporal reference fills the rest of the first two bytes
			pos++; 
			pos++; 
			// Each bounds check returns when no payload would remain after the bytes just skipped,
			// so nothing is appended for this packet.
			if (rtpExtensionLength+pos >= adjPacketSize)
				return;
			
			@SuppressWarnings("unused")
			boolean beginsSlice =          (buffer[offset+rtpExtensionLength+pos] >> 7 & 0x1) == 1 ? true : false;
			@SuppressWarnings("unused")
			boolean endsSlice =            (buffer[offset+rtpExtensionLength+pos] >> 6 & 0x1) == 1 ? true : false;
			@SuppressWarnings("unused")
			boolean anySlice =             (buffer[offset+rtpExtensionLength+pos] >> 5 & 0x1) == 1 ? true : false;
			@SuppressWarnings("unused")
			boolean anyRedundantCodedSlice=(buffer[offset+rtpExtensionLength+pos] >> 4 & 0x1) == 1 ? true : false;
			@SuppressWarnings("unused")
			int      forbidden =           (buffer[offset+rtpExtensionLength+pos] >> 3 & 0x1);
			// The low 3 bits of the third header byte give the picture coding type, which sets the
			// frame type below.
			int      pictureCodingType =    buffer[offset+rtpExtensionLength+pos] & 0x7;
			pos++; 
			if (rtpExtensionLength+pos >= adjPacketSize)
				return;
			
			@SuppressWarnings("unused")
			boolean fbv;
			@SuppressWarnings("unused")
			int 	backwardFCode;
			@SuppressWarnings("unused")
			boolean bfv;
			@SuppressWarnings("unused")
			int 	forwardFCode;
			fbv = (buffer[offset+rtpExtensionLength+pos] >> 7 & 0x1) == 1 ? true : false; 
			forwardFCode = buffer[offset+rtpExtensionLength+pos] >> 4 & 0x7; 
			bfv = (buffer[offset+rtpExtensionLength+pos] >> 3 & 0x1) == 1 ? true : false; 
			backwardFCode = buffer[offset+rtpExtensionLength+pos] & 0x7; 
			pos++; 
			if (rtpExtensionLength+pos >= adjPacketSize)
				return;
		
			// Bit 6 of the first extension byte and bit 6 of the fourth are read before the 4
			// fixed extension bytes are skipped.
			if (headerExtension)
			{
				boolean mbHeader =        (buffer[offset+rtpExtensionLength+pos+0] >> 6 & 0x1) == 1 ? true : false;
				
				boolean quantizerHeader = (buffer[offset+rtpExtensionLength+pos+3] >> 6 & 0x1) == 1 ? true : false;
				
				pos += 4;
				if (rtpExtensionLength+pos >= adjPacketSize)
					return;
				
				if (quantizerHeader)
				{
					// Four more bytes are skipped when the flag from the fourth extension byte is
					// set.
					pos += 4;
					if (rtpExtensionLength+pos >= adjPacketSize)
						return;
				}
				
				if (mbHeader)
				{
					int mbfield = buffer[offset+rtpExtensionLength+pos+0] & 0xFF;
					
					// The byte at the new position counts 4-byte words, so a value of 3 skips 12
					// bytes; the & 0xFF keeps values above 127 positive.
					pos += mbfield << 2;
					if (rtpExtensionLength+pos >= adjPacketSize)
						return;
				}
			}			

			if (packet != null)
			{
				int frameType = 2;
	
				// Coding type 1 gives frame type 1, types 3 or 4 give 3, and any other value keeps
				// 2. This runs for every packet, so the last packet of a frame sets its type.
				if (pictureCodingType == 1)
					frameType = 1;
				else if (pictureCodingType == 3 || pictureCodingType == 4)
					frameType = 3;

				packet.setFrameType(frameType);
				
				// Without time sync, the payload is not appended and a warning check runs instead.
				boolean timeSyncReady = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());
				if(!timeSyncReady)
				{
					if(!timeSyncReady)
						checkRTCPMissingWarning();
				}
				else
				{
					// The payload starts after the RTP header, the extensions and the video header
					// bytes counted in pos; for example, 4 fixed bytes plus 4 extension bytes
					// gives pos 8.
					int len = adjPacketSize-(rtpExtensionLength+pos);
					if (len > 0)
						packet.addFragment(new PacketFragment(buffer,offset+rtpExtensionLength+pos,len));
				}
			}
		}
        catch(Exception e)
        {
			// A parsing error is logged; a frame closed earlier in this call has already been
			// written regardless.
			WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 5)+e.toString());
        }
	}
	
	@Override
	public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();
		
		timecodeEventHandler.setTimecodeProvider(this);
		// The event handler gets this object as its timecode provider before it is added as a
		// listener.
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
		// otherwise the converted timestamp.
		if (timecode == -1 || !rtcpHandler.isTimeSyncReady(track, timecode))
			return -1;
		return rtcpHandler.convertTimeSyncTimecode(timecode, track.getTimescale());
	}


}
