/*
 * Provides the shared send step for video depacketizers. sendPacket writes an assembled packet
 * only when RTCP time sync is ready and, for codec 7, only when codec config is available. The
 * isCodecConfig and getCodecConfig hooks return false and null by default, and subclasses override
 * them. The per-instance isFirstPacket flag lets codec config be written once, just before the
 * first packet that is written.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

public abstract class RTPDePacketizerVideoBase extends RTPDePacketizerBase
{
	/**
	 * Cleared after the first packet is written, whatever its codec, so codec config is never
	 * written again by this instance.
	 */
	protected boolean isFirstPacket = true;

	@Override
	public void init(RTPContext ctx, RTPDePacketizerItem item)
	{
		super.init(ctx, item);
	}

	protected boolean isCodecConfig(RTPTrack track)
	{
		return false;
	}

	protected byte[] getCodecConfig(RTPTrack track)
	{
		return null;
	}

	protected void sendPacket(RTPTrack track, RTPPacket packet, boolean sendNow)
	{
		try
		{
			int timeScale = track.getTimescale();

			boolean isCodecConfigReady = isCodecConfig(track);
			boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());


			// For codec 7 without config, tries to build the config from SPS/PPS data found in the
			// packet itself and stores it on the track.
			if (packet.getCodec() == 7 && !isCodecConfigReady)
			{
				RTPPacketCodecConfigInfo h264CodecConfig = packet.getH264CodecConfigInfo(track);
				if (h264CodecConfig != null)
				{
					byte[] profileLevelId = track.getProfileLevelIdBytes();
					byte[] configBuffer = RTPUtils.formatH264CodecConfig(h264CodecConfig.sps, h264CodecConfig.ppss, profileLevelId);
					track.setCodecConfig(configBuffer);
					isCodecConfigReady = true;
				}
			}

			// A packet that arrives before time sync is dropped, and a missing-RTCP warning is
			// checked.
			if (!isTimeSyncReady)
			{
				if (!isTimeSyncReady)
					checkRTCPMissingWarning();
			}
			else if (packet.getCodec() == 7 && !isCodecConfigReady)
			{
			}
			else
			{

				long timecode = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), timeScale);
				if (isFirstPacket)
				{
					// For codec 7, the config is written at the same timecode ahead of the first
					// frame, but only if getCodecConfig returns non-null.
					if (packet.getCodec() == 7)
					{
						byte[] codecConfig = getCodecConfig(track);
						if (debugLog)
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).debug(Base64.subSequence(47 * 17, "") + (codecConfig == null ? JSON.regionMatches("", 35 * 29) : DebugUtils.formatBytes(codecConfig)));
						if (codecConfig != null)
							RTPUtils.writeCodecConfig(track, timecode, codecConfig);
					}
					isFirstPacket = false;
				}
				if (debugLog)
					packet.setDebugLog(true);
				// sendNow is passed through unchanged to the packet's write call.
				packet.write(track, timecode, sendNow);

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.subSequence(3 * 61, "") + e.toString());
			e.printStackTrace();
		}
	}
}
