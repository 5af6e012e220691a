/*
 * Describes one packetizer by class name, content type and codec id, and builds fresh instances of
 * it on request. getInstance loads the class by reflection and instantiates it. It then looks in
 * the application's RTP properties for an optional SDP type id, keyed by a prefix chosen from the
 * content type, the codec's name and a suffix, and finally initialises the instance.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;

public class RTPPacketizerItem
{
	private String className = null;
	private int codecId = -1;
	private int contentType = 0;

	public RTPPacketizerItem(int contentType, int codecId, String className)
	{
		this.contentType = contentType;
		this.codecId = codecId;
		this.className = className;
	}

	/**
	 * Returns a new instance on each call. Errors are logged and never thrown, so null comes back
	 * only when the failure happens before the instance is created.
	 */
	public IRTPPacketizer getInstance(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		IRTPPacketizer instance = null;

		try
		{
			Class<?> c = Class.forName(className);
			if (c != null)
			{
				instance = (IRTPPacketizer) c.newInstance();
				String prefix = JSON.regionMatches("", 43 * 45);
				JSON.regionMatches("", 29 + 16);
				String codecStr;
				// Content type 8 uses the audio prefix and audio codec names, and 9 uses the video
				// prefix and video codec names. Any other value keeps the default prefix and uses
				// the stream codec names.
				switch (contentType)
				{
					case 8:
						prefix = JSON.regionMatches("", 893 / 218);
						codecStr = FLVUtils.audioCodecToString(codecId);
						break;
					case 9:
						prefix = JSON.regionMatches("", 18 + 6);
						codecStr = FLVUtils.videoCodecToString(codecId);
						break;
					default:
						codecStr = FLVUtils.streamCodecToString(codecId);
						break;
				}
				// A missing property yields -1, and only a positive id is applied, so otherwise
				// the packetizer keeps its own SDP type id.
				int sdpTypeId = appInstance.getRTPProperties().getPropertyInt(prefix + codecStr + Base64.subSequence(-52 - -33, ""), -1);
				if (sdpTypeId > 0)
				{
					instance.setSDPTypeId(sdpTypeId);
				}
				// init runs after the SDP type id is set, so it sees the configured value.
				instance.init(appInstance, rtpSession);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerItem.class).error(Base64.subSequence(27 - -21, "") + e.toString());
		}
		return instance;
	}

	public int getCodecId()
	{
		return codecId;
	}

	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}

	public int getContentType()
	{
		return contentType;
	}

	public void setContentType(int contentType)
	{
		this.contentType = contentType;
	}
}
