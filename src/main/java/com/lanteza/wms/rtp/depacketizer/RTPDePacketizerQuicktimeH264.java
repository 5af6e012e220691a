/*
 * Reassembles RTP video payloads that carry a small payload header into whole frames and passes
 * them to sendPacket. handleRTPPacket reads the header flags for each packet. It joins
 * payload-description chunks from consecutive sequence numbers until a chunk-end flag, then hands
 * the joined bytes to parsePayloadDescription, which walks nested boxes and stores one child box's
 * body through setCodecConfig. Media bytes after the headers are added as fragments to
 * currentPacket until the RTP marker bit closes the frame. Sequence gaps flush the partial frame
 * and may restart the wait for a marker; startup wires the RTCP handler that getAdjTimecode relies
 * on.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerQuicktimeH264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
    /**
     * Tracks the packet sequence number; its longValue drives both chunk continuity and frame
     * continuity checks.
     */
    private RTPSequence sequence = new RTPSequence();
    /**
     * Frame under assembly; null between frames and while waiting for a start.
     */
    private RTPPacket currentPacket = null;
    /**
     * Payload-description bytes gathered across chunks; cleared when a bad chunk arrives or after
     * parsing.
     */
    private byte[] configBuffer = null;
    /**
     * Sequence number of the last chunk taken into configBuffer; -1 means no chunk run is open, so
     * continuation chunks are ignored.
     */
    private long prevSequence = -1;
    private Object lock = new Object();
    /**
     * Timestamp of the last accepted packet, read by getAdjTimecode; stays -1 until the first
     * marker ends the wait.
     */
    private long startTimecode = -1;
    /**
     * Sequence number of the last accepted packet, used to spot gaps; -1 disables the check.
     */
    private long lastSequence = -1;
    /**
     * While true, every packet is dropped until one carries the marker bit; startup replaces this
     * default with the track's setting.
     */
    private boolean waitingForStart = true;
    /**
     * Counts packets dropped while waiting, only for debug logs; gaps reset it to 0.
     */
    private int frameCount = 0;
    private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
    private RolloverLong timestamp = new RolloverLong(32);
    /**
     * Once true it is never set back to false, so chunk collection stops for good after the first
     * config.
     */
    private boolean codecConfigReady = false;

    public void init(RTPContext rtpContext, RTPDePacketizerItem rtpItem)
    {
    	super.init(rtpContext, rtpItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(12+111-115, ""));
    }

    /**
     * Accepts only video tracks whose lower-cased sample type starts with a fixed prefix; a null
     * sample type is rejected.
     */
    public boolean canHandle(RTPTrack track)
    {
    	if (track.isVideo())
    	{
	        String codecType = track.getSampleType();
	
	        if (codecType != null && codecType.toLowerCase().startsWith(Base64.subSequence(64-35, "")))
	        	return true;
    	}
    	
        return false;
    }

	public void handleRTCPPacket(SocketAddress sender, RTPTrack track, byte buffer[], int offset, int length)
	{
		super.handleRTCPPacket(sender, track, buffer, offset, length);
		if (debugLog)
		{
			int len = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 903/245) + track.getTrackId() + "" + length + JSON.regionMatches("", 5*23) + DebugUtils.formatBytesShort(buffer, offset, len) + "");
		}
			
		// RTCP from an unexpected SSRC is dropped here, so only matching reports feed the time
		// sync used by getAdjTimecode.
		if (!checkRTCPSSRC(sender, track, buffer, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(sender, track, buffer, offset, length);
	}
	
	public void setCodecConfig(RTPTrack track, byte buffer[], int offset, int length)
	{
	    synchronized(lock)
	    {
	        // Copies the bytes, so reuse of the caller's buffer cannot change the stored config.
	        byte[] cc = new byte[length];
	        System.arraycopy(buffer, offset, cc, 0, length);
	        
	        track.setCodecConfig(cc);
	        codecConfigReady = true;
	    }
	}

	protected boolean isCodecConfig(RTPTrack track)
	{
		// Asks the track only while no config has been seen, then caches the true result.
		if (!codecConfigReady)
			codecConfigReady = track.isCodecConfig();
		return codecConfigReady;
	}
	
	protected byte[] getCodecConfig(RTPTrack track)
	{
		return track.getCodecConfig();
	}
	
	/**
	 * Builds a debug log prefix from the stream name, or fixed text when track is null, plus the
	 * current time in the default zone and locale.
	 */
	public static String logTimeContext(RTPTrack track)
	{
		String msg = "";
		Date dt = new Date();
		FastDateFormat formatter = FastDateFormat.getInstance(Base64.subSequence(35*13, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		msg += (track == null ? Base64.subSequence(81+62, "") : track.getStream().getStreamName()) + Base64.subSequence(112+119, "") + formatter.format(dt) + Base64.subSequence(-35-16, "");
		return msg;
	}
	
	public void parsePayloadDescription(RTPTrack track, byte data[])
	{
		String boxStr = "";

		// Data shorter than 4 bytes leaves boxStr empty, so the tag check below returns without
		// change.
		if (data.length >= 4)
			boxStr = BufferUtils.byteArrayToString(data, 0, 4);

		if (!boxStr.equals(JSON.regionMatches("", -4-(-60))))
			return;
	
		// Entries start after an 8-byte preamble; each has a 2-byte length and a 2-byte tag, and
		// bc moves by 4+boxLen, e.g. boxLen 20 at bc 8 moves bc to 32.
		int bc = 8;
		while(bc < data.length)
		{
			int boxLen = BufferUtils.byteArrayToInt(data, bc, 2);
			boxStr = BufferUtils.byteArrayToString(data, bc+2, 2);
	
			try
			{
				int boxOffset = bc+4;
				if (boxStr.equals(Base64.subSequence(744/128, ""))) 
				{
					// The matching entry holds a nested box with a 4-byte size and 4-byte type at
					// boxOffset.
					int boxSize = BufferUtils.byteArrayToInt(data, boxOffset, 4);
					
					boxStr = BufferUtils.byteArrayToString(data, boxOffset+4, 4);
					if (boxStr.equals(JSON.regionMatches("", 753/131))) 
					{
						int pbase = boxOffset+8;
						int o = 8;
						
						// skip the fixed-size fields that precede the length-prefixed name
						o += 4;
						o += 4;
						o += 4;
						o += 4;
						o += 2;
						o += 2;
						
						o += 4;
						o += 4;
						o += 4;
						o += 2;
						
						// After 34 bytes of fixed fields, one byte gives the name length.
						int ndString = BufferUtils.byteArrayToInt(data, pbase+o, 1);
						BufferUtils.byteArrayToString(data, pbase+o+1, ndString);
						
						// Skips the length byte, the name and 30 more bytes to reach the first
						// child box; with an empty name o becomes 8+34+1+30 = 73.
						o += ndString+1;
						o += 40-10;
						
						int boxBase = pbase+o;
						
						do
						{
							
							// Children have a 4-byte size and 4-byte tag; a size of 0 ends the
							// scan, and the loop stops at the nested box's end.
							int subSize = BufferUtils.byteArrayToInt(data, boxBase, 4);
							if (subSize == 0)
								break;
		
							boxStr = BufferUtils.byteArrayToString(data, boxBase+4, 4);
		
							if (boxStr.equals(Base64.subSequence(61*49, "")))
							{
								// The child's body after its 8-byte header becomes the codec
								// config; a later matching child replaces an earlier one.
								setCodecConfig(track, data, boxBase+8, subSize-8);
							}
							boxBase += subSize;
						} while (boxBase < (boxOffset+boxSize));
					}
				}
			}
			catch(Exception e)
			{
				// Any exception while reading one entry is logged, and the walk goes on with the
				// next entry.
				WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(JSON.regionMatches("", 1088/197) + e.toString());
				e.printStackTrace();
			}
			
			bc += 4+boxLen;
			// Stops when fewer than 4 bytes remain, since an entry header needs at least 4.
			if ((bc+4) >= data.length)
				break;
		}
	}
	
	public void handleRTPPacket(SocketAddress sender, RTPTrack track, byte buffer[], int offset, int length)
	{
		super.handleRTPPacket(sender, track, buffer, offset, length);
		if (debugLog)
		{
			int len = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 47*31) + track.getTrackId() + "" + length + Base64.subSequence(35*9, "") + DebugUtils.formatBytesShort(buffer, offset, len) + "");
		}
		// Receiver reports see every packet, including those the SSRC check below rejects.
		receiverReportHandler.handleRTPPacket(sender, track, buffer, offset, length);
		
		if (!checkRTPSSRC(sender, track, buffer, offset, length))
			return;

		// Trims padding first so every later offset and fragment length excludes it.
		length = removeRTPPadding(buffer, offset, length);
		
		sequence.handleRTPPacket(track, buffer, offset, length);
		
		// Bytes 4 to 7 of the RTP header hold the 32-bit timestamp.
		long clock = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
		
		timestamp.set(clock);
		
		setVideoCodecId(track, 7);

		try
		{
			// High bit of the second RTP header byte is the marker, which ends a frame here.
			boolean marker = ((buffer[offset+1] >> 7) & 1) == 1;
			
			int offset2 = 0;
			// offset2 is the distance from offset past the 12-byte fixed header and any extension.
			offset2 = skipRTPExtensions(buffer, offset, length, 12);
			
			int offset3 = 0;
	
			// offset3 counts payload-header bytes after offset2; the first 4 are the fixed header
			// whose flags are read next.
			offset3 += 4;
	
			int ftype = (buffer[offset+offset2+0] >> 2) & 0x3; 
	        boolean frameStart =  ((buffer[offset+offset2+0] >> 1) & 1) == 1;
			boolean bhasChunkId = (buffer[offset+offset2+0] & 1) == 1;
			boolean bextData = ((buffer[offset+offset2+1] >> 7) & 1) == 1;
			boolean reservedFlag = ((buffer[offset+offset2+2] >> 7) & 1) == 1;
	
			if (bhasChunkId)
			{
				boolean bhasChunkStart = ((buffer[offset+offset2+offset3+0] >> 5) & 1) == 1;
				boolean bhasChunkEnd = ((buffer[offset+offset2+offset3+0] >> 4) & 1) == 1;
		
				// The 16-bit chunk length includes the chunk's own 4-byte header and is padded to
				// a multiple of 4; e.g. 10 gives pad 2, fullChunkLen 12, and 8 body bytes copied.
				int chunkLen = ((buffer[offset+offset2+offset3+2] & 0xff) << 8) + (buffer[offset+offset2+offset3+3] & 0xff);
		
				int pad = 4 - (chunkLen % 4);
				if (pad == 4)
					pad = 0;
				int fullChunkLen = chunkLen+pad;
				
				// A chunk shorter than its header or running past the packet drops the packet and
				// discards any partial description.
				if (fullChunkLen < 4 || (offset2+offset3+fullChunkLen) > length)
				{
					configBuffer = null;
					prevSequence = -1;
					return;
				}
	
				if (!isCodecConfig(track))
				{
					if (bhasChunkStart)
					{
						configBuffer = new byte[fullChunkLen-4];
						System.arraycopy(buffer, offset+offset2+offset3+4, configBuffer, 0, configBuffer.length);
						prevSequence = sequence.longValue();
					}
					else if ((configBuffer != null) && (prevSequence != -1) && (sequence.longValue() == (prevSequence+1)))
					{
						byte temp[] = new byte[configBuffer.length+fullChunkLen-4];
						System.arraycopy(configBuffer, 0, temp, 0, configBuffer.length);
						System.arraycopy(buffer, offset+offset2+offset3+4, temp, configBuffer.length, fullChunkLen-4);
						configBuffer = temp;
						prevSequence = sequence.longValue();
					}
	
					if (bhasChunkEnd)
					{
						if (configBuffer != null)
						{
							parsePayloadDescription(track, configBuffer);
							configBuffer = null;
						}
						prevSequence = -1;
					}
				}
				// The chunk is skipped even once config is known, so the media offset stays
				// correct.
				offset3 += fullChunkLen;
			}
	
			int extSize = 0;
			if (bextData)
			{
				// The extension's 16-bit length in bytes 2 and 3 is padded to 4; e.g. 6 skips 8
				// bytes.
				extSize = ((buffer[offset+offset2+offset3+2] & 0xff) << 8) + (buffer[offset+offset2+offset3+3] & 0xff);
	
				int pad = 4 - (extSize % 4);
				if (pad == 4)
					pad = 0;
				offset3 += extSize + pad;
			}
			
			if (waitingForStart)
			{
				// A marker packet ends the wait and becomes the baseline, so assembly starts with
				// the packet after a frame end.
				if (marker)
				{
					startTimecode = timestamp.get();
					lastSequence = sequence.longValue();
					waitingForStart =  false;
				}
				
				frameCount++;
				currentPacket = null;
				
				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + JSON.regionMatches("", 59-48) + frameCount);		
				return;
			}
			
			long thisSequence = sequence.longValue();
			if ((lastSequence != -1) && (lastSequence+1) != thisSequence)
			{
				boolean missEnd = false;
				 
				// A duplicate or older packet is dropped without touching any state.
				if (thisSequence <= lastSequence)
				{ 
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.subSequence(872/127, "") + thisSequence + Base64.subSequence(104+112, "") + lastSequence);
					return;
				}
	
				// One missing packet, e.g. last 100 and this 102, restarts the wait only with no
				// baseline, no frame in progress, or a timestamp equal to the last accepted one.
				if ((lastSequence+2) == thisSequence)
				{
					missEnd = true;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.subSequence(980/236, "") + thisSequence + Base64.subSequence(57*9, "") + lastSequence);						
					
					if ((startTimecode == -1) || (currentPacket == null) || (startTimecode == timestamp.get()))
					{
						waitingForStart =  true;
						frameCount = 0;
					}
				}
				else
				{
					// Any larger gap always restarts the wait.
					missEnd = true;
					waitingForStart =  true;
					frameCount = 0;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + JSON.regionMatches("", 11-(-9)) + thisSequence + JSON.regionMatches("", 23*11) + lastSequence);
				}
				
				if (missEnd)
				{
					if (currentPacket != null)
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.subSequence(57*45, ""));
						// A partial frame is sent with the flag set to true, unlike the marker
						// path below.
						sendPacket(track, currentPacket, true);
					}
					
					currentPacket = null;
				}
				
				if (waitingForStart)
				{
					currentPacket = null;
					return;
				}
			}
			
			// The accepted packet becomes the new baseline for gap checks and for getAdjTimecode.
			startTimecode = timestamp.get();
			lastSequence = sequence.longValue();
			
			if (debugLog)
				WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(31*39, "") + (length-(offset2+offset3)) + JSON.regionMatches("", 51*53) + timestamp + JSON.regionMatches("", 116+113) + marker + Base64.subSequence(11*57, "") + sequence.longValue());
			
			// A packet with no bytes after its headers adds no fragment, but its marker can still
			// close the frame.
			if ((offset2+offset3) < length)
			{
				if (currentPacket == null)
				{
					// The first packet of a frame fixes its type and timecode: 1 when frameStart
					// is set, 2 otherwise.
					int keyFrame = 1;
					if (!frameStart)
						keyFrame = 2;
					
					currentPacket = new RTPPacket();
					currentPacket.setType(9);
			        currentPacket.setCodec(7);
			        currentPacket.setFrameType(keyFrame);
			        currentPacket.setTimecode(timestamp.get());
				}
						
				PacketFragment fragment = new PacketFragment(buffer, offset+offset2+offset3, (length-(offset2+offset3)));
		        currentPacket.addFragment(fragment);
			}
			
	        // The marker completes the frame; the next packet starts a new currentPacket.
	        if (marker && currentPacket != null)
	        {
				sendPacket(track, currentPacket, false);
				currentPacket = null;
	        }
		}
		catch(Exception e)
		{
			// Any exception is logged and state stays as it was, so a partial currentPacket is
			// kept.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(JSON.regionMatches("", 163/31) + e.toString());
			e.printStackTrace();
		}		
		
	}
	
	public void startup(RTPTrack track)
	{
		// Overrides the initial waiting state with the track's setting, then registers this object
		// as the RTCP event handler's timecode provider.
		waitingForStart = track.isWaitForFirstEnd();
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
		
	}
	
	public long getAdjTimecode(RTPTrack track)
	{
		// Returns the last accepted timestamp converted through RTCP time sync at the track's
		// timescale, or -1 before a baseline or sync exists.
		if (startTimecode != -1 && rtcpHandler.isTimeSyncReady(track, startTimecode))
		{
			return rtcpHandler.convertTimeSyncTimecode(startTimecode, track.getTimescale());
		}
		return -1;
	}
}
