package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h263.H263Frame;
import com.lanteza.wms.media.h263.H263Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerRFC2190H263 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
    private RTPSequence sequence = new RTPSequence();
    /**
     * Frame for the current timestamp; it is sent only when a packet with a new timestamp arrives.
     */
    private RTPPacket currentPacket = null;
    private byte[] unusedBuffer = null;
    private BitWriter bitWriter = null;
    private long lastTimecode = -1;
    private int lastTR = 0;
    private int lastSize = 0;
    private H263Frame lastFrame = null;
    private byte[] lastFrameBuffer = null;
    private byte[] lastPostFrameBuffer = null;
    private Object lock = new Object();
    private long startTimecode = -1;
    private long lastSequence = -1;
    private boolean waitingForStart = false;
    private int GOBNbits = 0;
    private boolean warnedMissingLastFrame = false;
    private int pstuffLength = 0;
    private byte[] pstuffBuffer = null;
    private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
    private RolloverLong timestamp = new RolloverLong(32);
    private boolean hasBFrame = false;
    private long lastTimecodeFrame = -1;
    private RTPPacket lastPacket = null;
    private boolean MBAbit = true;

    private byte[] modeHeader = null;

    /**
     * Number of frames sent, used as the frame index for the forced type logic.
     */
    private long frameCount = 0;

    /**
     * Frame index of the last decoded type-1 frame; -1 means none has been seen.
     */
    private long lastKeyFrame = -1;
    /**
     * Once set it stays true for the life of this object.
     */
    private boolean forceKeyFrame = false;
    
    /**
     * With 300 and 48, forcing starts at frame 300 and repeats at 348, 396 and so on.
     */
    private int keyFrameTimeoutFrames = 300;
    private int keyFrameIntervalFrames = 48;
    
    public void init(RTPContext rtpContext, RTPDePacketizerItem rtpItem)
    {
    	super.init(rtpContext, rtpItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(59*43, ""));
		
		modeHeader = new byte[2];
    }

    public boolean canHandle(RTPTrack track)
    {
    	if (track.isVideo())
    	{
	        String codecType = track.getSampleType();
	
	        if (codecType != null && codecType.toLowerCase().startsWith(Base64.subSequence(93+116, "")))
	        	return true;
    	}
    	
        return false;
    }

	@Override
	public void handleRTCPPacket(SocketAddress sender, RTPTrack track, byte buffer[], int offset, int length)
	{
		super.handleRTCPPacket(sender, track, buffer, offset, length);
		
		if (debugLog)
		{
			int len = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 16+93) + track.getTrackId() + "" + length + JSON.regionMatches("", 691/180) + DebugUtils.formatBytesShort(buffer, offset, len) + "");
		}
			
		if (!checkRTCPSSRC(sender, track, buffer, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(sender, track, buffer, offset, length);
	}

	/**
	 * New frames start as type 2 at the given timecode; the first payload may change the type.
	 */
	private final RTPPacket getOrCreatePacket(long timecode)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
		    currentPacket.setCodec(9);
		    currentPacket.setFrameType(2);
		    currentPacket.setTimecode(timecode);
	    }
		return currentPacket;
	}
	
	@Override
	public void handleRTPPacket(SocketAddress sender, RTPTrack track, byte buffer[], int offset, int length)
	{
		super.handleRTPPacket(sender, track, buffer, offset, length);
		if (debugLog)
		{
			int len = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(116-15, "") + track.getTrackId() + "" + length + JSON.regionMatches("", -44-57) + DebugUtils.formatBytesShort(buffer, offset, len) + "");
		}
		
		receiverReportHandler.handleRTPPacket(sender, track, buffer, offset, length);
		
		if (!checkRTPSSRC(sender, track, buffer, offset, length))
			return;

		length = removeRTPPadding(buffer, offset, length);
		
		sequence.handleRTPPacket(track, buffer, offset, length);
		
		long clock = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
		
		timestamp.set(clock);
		// Updated with every packet that passes the SSRC check, so getAdjTimecode reflects the
		// latest packet.
		startTimecode = timestamp.get();
		
		int timescale = track.getTimescale();
		
		setVideoCodecId(track, 9);
		
		long ctimestamp = timestamp.get();
		// The marker bit is not used; a timestamp change alone closes the previous frame.
		if ((currentPacket != null) && (currentPacket.getTimecode() != ctimestamp))
		{
			sendPacket(track, currentPacket, false);
			frameCount++;
			currentPacket = null;
		}
		
		if (currentPacket == null)
		{
			currentPacket = getOrCreatePacket(ctimestamp);
		}
		
		try
		{
			int o = 0;
			o = skipRTPExtensions(buffer, offset, length, 12);
	
			int o2 = 0;
			
			int P = (buffer[offset + o + o2] >> 1) & 0x1;
			boolean PBfrm = P == 1;
	        boolean IFRAME = ((buffer[offset+o+o2] >> 2) & 1) == 1;
	        int sbitHigh = buffer[offset + o + o2] & 0x1;
			o2++;
			
			// SBIT spans the low bit of the first byte and the high five bits of the second
			int SBIT = (sbitHigh << 5) + ((buffer[offset + o + o2] >> 3) & 0x1f);
			int EBIT = buffer[offset + o + o2] & 0x7;
			o2++;
			
			// With the P flag the header has one extra byte, three in all instead of two.
			if (PBfrm)
				o2++;
	
			if (currentPacket != null)
			{
				// Until RTCP sync covers this frame's timecode, the payload is dropped and a
				// missing-RTCP warning may be logged.
				boolean hasTimecode = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());
				if (!hasTimecode)
				{
					if (!hasTimecode)
						checkRTCPMissingWarning();		
					return;
				}
				
				o2 += SBIT;
				
				int lengthRecv = length - (o+o2);
				// Read before the mode fragment is added, so only the frame's first real payload
				// of at least 5 bytes sets its type.
				boolean isntEmpty = currentPacket.getSize() > 0;
				
				if (IFRAME)
				{
					PacketFragment modeFragment = new PacketFragment(modeHeader);
					currentPacket.addFragment(modeFragment);
				}
				
				if (lengthRecv > 0)
				{
					if (!isntEmpty && lengthRecv >= 5)
					{
						int frameType = 2;
						// If the header cannot be decoded, the type stays 2.
						H263Frame h263Frame = H263Utils.decodeH263Header(buffer, offset + o + o2, lengthRecv);
						if (h263Frame != null)
							frameType = h263Frame.frameType;
						
						if (frameType == 1)
							lastKeyFrame = frameCount;
						
						// Forcing is switched on only when exactly frame keyFrameTimeoutFrames is
						// reached with no type-1 frame.
						if (lastKeyFrame < 0 && frameCount == keyFrameTimeoutFrames)
						{
							WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("", -41-(-11)) + keyFrameTimeoutFrames);
							forceKeyFrame = true;
						}
						
						if (forceKeyFrame && (((frameCount - keyFrameTimeoutFrames) % keyFrameIntervalFrames) == 0))
						{
							frameType = 1;
						}
						
						currentPacket.setFrameType(frameType);
					}
					
					currentPacket.addFragment(new PacketFragment(buffer, offset + o + o2, lengthRecv));
				}
			}
		}
		catch(Exception e)
		{
			// Any exception is logged and the rest of that packet is dropped.
			WMSLoggerFactory.getLogger(null).error(Base64.subSequence(1200/176, "") + e.toString());
		}
	}

	public void startup(RTPTrack track)
	{
		// Registers this object as the timecode provider so RTCP events can call getAdjTimecode.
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
		// Converts the latest packet's timestamp through RTCP time sync, or returns -1 when sync
		// is not ready.
		if (startTimecode != -1 && rtcpHandler.isTimeSyncReady(track, startTimecode))
		{
			return rtcpHandler.convertTimeSyncTimecode(startTimecode, track.getTimescale());
		}
		return -1;
	}
}
