/*
 * Shared base for RTP depacketizers. It strips RTP padding and header extensions, filters incoming
 * RTP and RTCP packets by sender address and SSRC, records one codec id per direction on the
 * track, and derives RTCP time-sync values from the track's RTP-Info sequence and NTP time. The
 * RTP and RTCP checks keep separate first-check flags and remote addresses but share one expected
 * SSRC, so whichever packet type arrives first fixes it for both. Subclasses call these helpers
 * from their own packet handlers, as the G.711 depacketizer does.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

public abstract class RTPDePacketizerBase implements IRTPDePacketizer {
	
	protected static final String RTCPWAITING_WARNING = ""; 
	protected RTPContext rtpContext = null;
	protected RTPDePacketizerItem rtpDePacketizerItem = null;
	/**
	 * -1 means no SSRC learned yet; the first RTP or RTCP packet checked with SSRC checking on
	 * stores its SSRC here.
	 */
	private long expectedSSRC = -1;
	/**
	 * Set by the RTP SSRC mismatch and by both address mismatches, so only the first of those
	 * warnings is logged per instance.
	 */
	private boolean ssrcMismatchLogged = false;
	private boolean rtcpSsrcMismatchLogged = false;
    protected boolean debugLog = false;

	private boolean rtpFirstCheck = true;
	private boolean rtpCheckSSRC = true;
	private String rtpRemoteAddress = null;
	private boolean rtcpFirstCheck = true;
	private boolean rtcpCheckSSRC = true;
	private String rtcpRemoteAddress = null;
	
	/**
	 * Milliseconds between missing-RTCP warnings, overridable in init; zero or a negative value
	 * turns the warning off.
	 */
	protected int rtcpMissingWarningTime = 6000;
	protected long lastRTCPCheckTime = -1;
	
	protected WMSProperties properties = new WMSProperties();
	protected RTCPHandler rtcpHandler = new RTCPHandler(this);

    protected boolean setVideoCodecId = false;
    protected boolean setAudioCodecId = false;
    
    protected RTPReceiverReportHandler receiverReportHandler = new RTPReceiverReportHandler();

	/**
	 * Returns the packet length without trailing padding. The padding flag is bit 5 of the first
	 * byte, and the last byte holds the padding count. For example, rtpLen 100 with a last byte of
	 * 4 gives 96. A count larger than the packet clamps to 0, and rtpLen 0 is returned unchanged.
	 */
	protected int removeRTPPadding(byte[] rtpData, int offset, int rtpLen) {
		int newLength = rtpLen;
		// check for RTP padding data
		{
			// P = padding bit
			if (rtpLen > 0) {
				boolean paddingBit = ((rtpData[offset + 0] >> 5) & 0x01) == 1;
				if (paddingBit) {
					// get padding length value
					int paddingValue = (int) rtpData[offset + rtpLen - 1] & 0xff;
					newLength -= paddingValue;
					if (newLength < 0)
						newLength = 0;
				}
			}
		}
		return newLength;
	}

    /**
     * Only the first call per instance reaches the track; later calls are ignored, whatever codec
     * id they pass.
     */
    protected void setVideoCodecId(RTPTrack track, int codecId) {
        if (!setVideoCodecId) {
            track.setPublishVideoCodecId(codecId);
            setVideoCodecId = true;
        }
    }

    protected void setAudioCodecId(RTPTrack track, int codecId) {
        if (!setAudioCodecId) {
            track.setPublishAudioCodecId(codecId);
            setAudioCodecId = true;
        }
    }

	/**
	 * Merges into the existing properties rather than replacing them, so keys passed later
	 * overwrite earlier ones.
	 */
	public void setProperties(WMSProperties properties) {
		this.properties.putAll(properties);
	}

	public WMSProperties getProperties() {
		return this.properties;
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem) {
		this.rtpContext = rtpContext;
		this.rtpDePacketizerItem = depacketizerItem;
		// The current interval is the default, and the value is read from properties, so
		// setProperties has to come before init, as the factory does.
		rtcpMissingWarningTime = properties.getPropertyInt(Base64.subSequence(28 - -53, ""), rtcpMissingWarningTime);
		initDebugLog();
	}
	
    protected void initDebugLog() {
        debugLog = WMSLoggerFactory.getLogger(null).isDebugEnabled();    	
    }
	
	/**
	 * The first call only starts the clock. Later calls warn once the interval has passed and then
	 * restart the clock. For example, with 6000 ms, a first call at t=0 and a call at t=6001 logs
	 * one warning and resets the start to 6001.
	 */
	public void checkRTCPMissingWarning() {
		if (lastRTCPCheckTime == -1) {
			lastRTCPCheckTime = System.currentTimeMillis();
		} else if (rtcpMissingWarningTime > 0 && (System.currentTimeMillis() -  lastRTCPCheckTime) > rtcpMissingWarningTime) {
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(JSON.regionMatches("", 998 / 169));
			lastRTCPCheckTime = System.currentTimeMillis();			
		}
	}

	public boolean checkRTPSSRC(SocketAddress socketAddress, RTPTrack track, byte[] rtpData, int offset, int len) {
		
		// On the first packet, snapshot the stream's SSRC-check flag and, when address checking is
		// on, the sender's host address; later packets are compared with these.
		if (rtpFirstCheck) {
			rtpCheckSSRC = track.getRTPStream().isCheckSSRC();
			if (track.getRTPStream().isCheckIpAddr() && socketAddress != null && socketAddress instanceof InetSocketAddress) {
				rtpRemoteAddress = ((InetSocketAddress)socketAddress).getAddress().getHostAddress();
			}
			rtpFirstCheck = false;
		}
		
		boolean ipAddressMatch = true;
		
		if (rtpRemoteAddress != null && socketAddress != null && socketAddress instanceof InetSocketAddress && !((InetSocketAddress)socketAddress).getAddress().getHostAddress().equals(rtpRemoteAddress)) {
			ipAddressMatch = false;
			if (!ipAddressMatch && !ssrcMismatchLogged) {
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(JSON.regionMatches("", 57 * 37) + ((InetSocketAddress)socketAddress).getAddress().getHostAddress() + "" + rtpRemoteAddress);
				ssrcMismatchLogged = true;
			}
		}
		
		boolean ssrcMatch = true;
		if (rtpCheckSSRC) {
			ssrcMatch = false;
			// The RTP SSRC is the 32-bit field at bytes 8-11 of the fixed header.
			long ssrc = BufferUtils.byteArrayToLong(rtpData, offset + 8, 4); 

			// Whatever SSRC is seen first, from RTP or RTCP, becomes the expected one and counts
			// as a match.
			if (expectedSSRC == -1)
			{
				expectedSSRC = ssrc;
				ssrcMatch = true;
			}
			else if (ssrc == expectedSSRC) {
				ssrcMatch = true;
			}
			
			if (!ssrcMatch && !ssrcMismatchLogged) {
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.subSequence(53 - 16, "") + Long.toHexString(expectedSSRC) + "" + Long.toHexString(ssrc));
				ssrcMismatchLogged = true;
			}
		}
		// A packet passes only if both the address and the SSRC match; either check that is
		// switched off counts as a match.
		return (ipAddressMatch && ssrcMatch);
	}
	
	public boolean checkRTCPSSRC(SocketAddress socketAddress, RTPTrack track, byte[] rtpData, int offset, int len) {
		
		// Same flow as checkRTPSSRC, with its own snapshot of the flags and the sender address for
		// the RTCP port.
		if (rtcpFirstCheck) {
			rtcpCheckSSRC = track.getRTPStream().isCheckSSRC();
			if (track.getRTPStream().isCheckIpAddr() && socketAddress != null && socketAddress instanceof InetSocketAddress) {
				rtcpRemoteAddress = ((InetSocketAddress)socketAddress).getAddress().getHostAddress();
			}
			rtcpFirstCheck = false;
		}
		
		boolean ipAddressMatch = true;
		
		if (rtcpRemoteAddress != null && socketAddress != null && socketAddress instanceof InetSocketAddress && !((InetSocketAddress)socketAddress).getAddress().getHostAddress().equals(rtcpRemoteAddress)) {
			ipAddressMatch = false;
			if (!ipAddressMatch && !ssrcMismatchLogged) {
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.subSequence(10 - 1, "") + ((InetSocketAddress)socketAddress).getAddress().getHostAddress() + "" + rtcpRemoteAddress);
				ssrcMismatchLogged = true;
			}
		}
		
		boolean ssrcMatch = true;
		if (rtcpCheckSSRC) {
			ssrcMatch = false;
			// In RTCP the sender SSRC follows the 4-byte common header, so it is read from bytes
			// 4-7.
			long ssrc = BufferUtils.byteArrayToLong(rtpData, offset + 4, 4); 

			if (expectedSSRC == -1)
			{
				expectedSSRC = ssrc;
				ssrcMatch = true;
			}
			else if (ssrc == expectedSSRC) {
				ssrcMatch = true;
			}
			
			if (!ssrcMatch && !rtcpSsrcMismatchLogged) {
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(JSON.regionMatches("", -22 - -63) + Long.toHexString(expectedSSRC) + "" + Long.toHexString(ssrc));
				rtcpSsrcMismatchLogged = true;
			}
		}
		return (ipAddressMatch && ssrcMatch);
	}
	
	/**
	 * Runs only when the stream has an application instance and a property names a class. That
	 * class is loaded by reflection with its no-argument constructor, given the timecode provider
	 * and registered on the RTCP handler. Any failure is caught and logged, and RTCP handling goes
	 * on without it.
	 */
	public void setupAppInstanceRTCPEventHandler(IRTPTimecodeProvider timecodeProvider, RTCPHandler rtcpHandler, RTPTrack track) {
		if (track.getStream().getAppInstance() != null) {
			String timecodeNotifyClass = properties.getPropertyStr(Base64.subSequence(1079 / 160, ""));
			if (timecodeNotifyClass != null) {
				try {
					Class timecodeClass = Class.forName(timecodeNotifyClass);
					if (timecodeClass != null) {
						IRTCPEventNotify timecodeNotifier = (IRTCPEventNotify)timecodeClass.newInstance();
						if (timecodeNotifier != null) {
							timecodeNotifier.setTimecodeProvider(timecodeProvider);
							rtcpHandler.addEventListener(timecodeNotifier);
						} else {
							WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(JSON.regionMatches("", -28 - -53) + timecodeNotifyClass);
						}
					} else {
						WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(Base64.subSequence(104 - 28, "") + timecodeNotifyClass);
					}
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(JSON.regionMatches("", 99 + 25) + e.toString());
				}
			}
		}
	}
	
	/**
	 * Returns the payload start relative to offset. The extension flag is bit 4 of the first byte,
	 * and the extension header's bytes 2-3 hold its length in 32-bit words, excluding that 4-byte
	 * header. For example, with headerLen 12 and a length of 2, the result is 12 + 4*3 = 24. A
	 * result at or past rtpLen falls back to headerLen.
	 */
	public int skipRTPExtensions(byte[] rtpData, int offset, int rtpLen, int headerLen) {
		int newOffset = headerLen;
		// skip RTP extension data
		{
			// x = extension bit
			boolean extbit = (((int) rtpData[offset + 0] >> 4) & 0x01) == 1;
			if (extbit) {
				int extLen = ((int) rtpData[offset + newOffset + 2] & 0xff) << 8;
				extLen += (int) rtpData[offset + newOffset + 3] & 0xff;
				newOffset += 4 * (extLen + 1);
				if (newOffset >= rtpLen)
					newOffset = headerLen;
			}
		}
		return newOffset;
	}
	
	public RTPReceiverReportHandler getReceiverReportHandler() {
		return receiverReportHandler;
	}

	/**
	 * One-shot time sync that runs only while the track holds a non-negative RTP-Info sequence,
	 * the packet is at least a full 12-byte header, and its sequence number equals that value. The
	 * packet's RTP timestamp and the RTP-Info NTP time, in milliseconds, then go to the RTCP
	 * handler.
	 */
	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack track, byte[] rtpData, int offset, int rtpLen) {
		long rtpInfoSeq = track.getRTPInfoSeq();
		if (rtpInfoSeq < 0) {
			return;
		}
		
		if (rtpLen < 12) {
			return;
		}
		
		// only the packet whose sequence number matches the RTP-Info sequence sets the time sync
		long sequence = BufferUtils.byteArrayToLong(rtpData, offset + 2, 2);
		if (sequence != rtpInfoSeq) {
			return;
		}
		
		long timestamp = BufferUtils.byteArrayToLong(rtpData, offset + 4, 4);
		
		long ntpUTCValue = track.getRTPInfoNTPTime();

		// The leading zero byte keeps BigInteger from reading a 64-bit NTP value with its top bit
		// set as negative.
		byte[] ntpBytes = new byte[9];
		ntpBytes[0] = 0;
		BufferUtils.longToByteArray(ntpUTCValue, ntpBytes, 1, 8);

		BigInteger ntpInt = new BigInteger(ntpBytes);

		// NTP is 32.32 fixed point, so dividing by 2^32 gives seconds. For example,
		// 0x0000000180000000 gives 1.5 s, which rounds to 1500 ms.
		long ntpTimeMillis = Math.round((new BigDecimal(ntpInt).divide(new BigDecimal(Math.pow(2, 32)))).doubleValue() * 1000.0);

		rtcpHandler.setTimeSyncValues(track, ntpTimeMillis, timestamp);

		// Clearing the sequence to -1 makes the early return above skip every later packet.
		track.setRTPInfoSeq(-1);
	}

	/**
	 * Default does nothing; subclasses override it to handle RTCP.
	 */
	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack track, byte[] rtpData, int offset, int rtpLen) {
	}

}
