/*
 * Depacketizes a G.711 audio track: each RTP packet's payload after the header and extensions
 * becomes one outgoing packet with a single fragment. The packet is timecoded from the RTP
 * timestamp passed through a rollover counter. It is written only once RTCP time sync is ready for
 * that timecode; until then packets are dropped and the missing-RTCP warning timer is checked.
 * startup registers this object as the timecode provider for the RTCP event listeners, and
 * getAdjTimecode reports the last timecode converted through time sync.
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

public class RTPDePacketizerG711ALaw extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider {

    private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
    private RTPSequence rtpSequence = new RTPSequence();
    /**
     * -1 until a packet has been processed; getAdjTimecode returns -1 while it stays so.
     */
    private long lastTimecode = -1;
    /**
     * Receives each 32-bit RTP timestamp; its get() value is the timecode used below.
     */
    private RolloverLong timestampRollover = new RolloverLong(32);

    private RTPPacket currentPacket = null;
    private int fragmentCount = 0;
    private boolean firstPacket = true;

    /**
     * 0 until canHandle or the fallback in handleRTPPacket picks 7 or 8 from the sample-type
     * prefix.
     */
    private int codecId = 0;
    
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem) {
		super.init(rtpContext, depacketizerItem);
        if (debugLog)
            WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(23 - -3, ""));
	}
		
	/**
	 * Accepts only audio tracks whose sample type, lowercased, starts with one of two prefixes. As
	 * a side effect it sets codecId to 7 or 8. A null sample type or a non-audio track gives
	 * false.
	 */
	public boolean canHandle(RTPTrack track) {
		if (track.isAudio()) {
            String sampleType = track.getSampleType();
            if (sampleType != null) {
                boolean handleAudio = false;
                if (sampleType.toLowerCase().startsWith(Base64.subSequence(1476 / 241, ""))) {
                    handleAudio = true;
                    codecId = 7;
                } else if (sampleType.toLowerCase().startsWith(Base64.subSequence(9 + 115, ""))) {
                    handleAudio = true;
                    codecId = 8;
                }

                return handleAudio;
            }
        }
        return false;
    }

	@Override
	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack track, byte[] rtcpData, int offset, int rtcpLen) {
		super.handleRTCPPacket(socketAddress, track, rtcpData, offset, rtcpLen);
		
        if (debugLog) {
            int len = Math.min(rtcpLen, 16);
            WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(59 - 37, "") + track.getTrackId() + "" + rtcpLen + Base64.subSequence(41 * 5, "") + DebugUtils.formatBytesShort(rtcpData, offset, len) + "");
        }

        // RTCP from an unexpected address or SSRC is dropped before it reaches the time-sync
        // handler.
        if (!checkRTCPSSRC(socketAddress, track, rtcpData, offset, rtcpLen))
			return;

        rtcpHandler.handleRTCPPacket(socketAddress, track, rtcpData, offset, rtcpLen);
	}

	@Override
	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack track, byte[] rtpData, int offset, int rtpLen) {
		// The base call does the one-shot RTP-Info time sync, and it runs before the SSRC check
		// below.
		super.handleRTPPacket(socketAddress, track, rtpData, offset, rtpLen);
		
		if (debugLog) {
			int len = Math.min(rtpLen, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 33 - 62) + track.getTrackId() + "" + rtpLen + JSON.regionMatches("", 758 / 239) + DebugUtils.formatBytesShort(rtpData, offset, len) + "");
		}
		
        // The receiver report handler sees every packet, including ones the next check rejects.
        receiverReportHandler.handleRTPPacket(socketAddress, track, rtpData, offset, rtpLen);
        
        if (!checkRTPSSRC(socketAddress, track, rtpData, offset, rtpLen))
            return;

        // Padding is removed first, so sequence tracking and the fragment length both use the
        // shortened length.
        rtpLen = removeRTPPadding(rtpData, offset, rtpLen);

		int channelCount = 1;
		
        rtpSequence.handleRTPPacket(track, rtpData, offset, rtpLen);

        long timestamp = BufferUtils.byteArrayToLong(rtpData, offset + 4, 4);

        timestampRollover.set(timestamp);
        
        int timescale = track.getTimescale();
		
		channelCount = track.getChannelCount();
		
		// A channel count of zero or less is treated as mono.
		if (channelCount <= 0) {
			channelCount = 1;		
		}
        
        // Called before the sample-type fallback below, so if canHandle never set codecId, 0 is
        // what reaches the track.
        setAudioCodecId(track, codecId);
        

        try {
            int extensionOffset = skipRTPExtensions(rtpData, offset, rtpLen, 12);
            // Stays 0; padding is already handled by the shortened rtpLen.
            int paddingOffset = 0;
            
            if (codecId <= 0) {
                String sampleType = track.getSampleType();
                if (sampleType != null) {
                    if (sampleType.toLowerCase().startsWith(JSON.regionMatches("", 675 / 157))) {
                        codecId = 7;
                    } else if (sampleType.toLowerCase().startsWith(Base64.subSequence(527 / 107, ""))) {
                        codecId = 8;
                    }
                }
            }
                
            // start a new packet
            if (currentPacket == null) {
                currentPacket = new RTPPacket();
                currentPacket.setType(8);
                currentPacket.setCodec(codecId);
                // Bit 1 is always set and bit 0 marks stereo. Bits 2-3 hold the rate class: above
                // 22050 gives 3, above 11025 gives 2, above 8000 gives 1, else 0. For example,
                // 8000 Hz mono gives 2, and 44100 Hz stereo gives 2|1|0xc = 15.
                byte frameType = 2;

                if (channelCount >= 2)
                    frameType |= 1;
                
                if (timescale > 22050)
                    frameType |= 0xc;
                else if (timescale > 11025)
                    frameType |= 8;
                else if (timescale > 8000)
                    frameType |= 4;

                currentPacket.setFrameType(frameType);
                currentPacket.setTimecode(timestampRollover.get());
            }

            // The fragment runs from the end of the header and extensions to the end of the
            // padding-stripped payload.
            PacketFragment fragment = new PacketFragment(rtpData, offset + extensionOffset + paddingOffset, rtpLen - (extensionOffset + paddingOffset));
            
            currentPacket.addFragment(fragment);
            
            fragmentCount++;
            
            // Without time sync for this timecode the packet is not written; only the warning
            // timer is checked.
            boolean rtcpReady = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());
            if (!rtcpReady) {
            	if (!rtcpReady)
            		checkRTCPMissingWarning();
            } else {
                // The extended RTP timestamp is converted to the synced timeline using the track's
                // timescale.
                long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timestampRollover.get(), timescale);
                
                if (debugLog)
                	currentPacket.setDebugLog(true);
                
                currentPacket.write(track, adjTimecode);
            }

            // Reset whether or not the packet was written, so nothing is buffered across RTP
            // packets and each yields at most one output packet.
            currentPacket = null;
            fragmentCount = 0;
            lastTimecode = timestampRollover.get();
        } catch (Exception e) {
        	// Any exception is logged only at debug level, and this RTP packet is lost.
        	WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(54 - -11, "") + e.toString());
        }
	}
	
	/**
	 * Registers the generic RTCP listener with this object as its timecode provider, then any
	 * configured application-instance listener.
	 */
	public void startup(RTPTrack track) {
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track) {
	}

	/**
	 * Returns -1 until a packet has been seen and time sync is ready for its timecode.
	 */
	public long getAdjTimecode(RTPTrack track) {
		if (lastTimecode == -1 || !rtcpHandler.isTimeSyncReady(track, lastTimecode))
			return -1;
		return rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
	}

}
