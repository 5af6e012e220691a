/*
 * Base for audio depacketizers. Its sendPacket converts a packet's RTP timecode to stream
 * milliseconds through rtcpHandler and writes the packet with the VOD flag. Errors are logged and
 * do not propagate.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

public abstract class RTPDePacketizerAudioBase extends RTPDePacketizerBase
{
	public RTPDePacketizerAudioBase()
	{
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext, depacketizerItem);
	}
	
	protected void sendPacket(RTPTrack track, RTPPacket currentPacket, boolean isVOD)
	{
		try
		{
			int timeScale = track.getTimescale();
			// The conversion relies on rtcpHandler already having a sync point, so callers should
			// check isTimeSyncReady first.
			long timecode = rtcpHandler.convertTimeSyncTimecode(currentPacket.getTimecode(), timeScale);

			if (debugLog)
				currentPacket.setDebugLog(true);

			currentPacket.write(track, timecode, isVOD);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(JSON.regionMatches("", 59 + 115) + e.toString());
			e.printStackTrace();
		}
	}
}
