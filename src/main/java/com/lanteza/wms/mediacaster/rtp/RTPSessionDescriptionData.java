package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.wms.rtp.model.RTPStreamContext;

/**
 * What a session description provider found: the SDP text, the settings for the stream and for the RTSP
 * connection, and how the ports were set (negotiated over RTSP, or one port carrying MPEG-TS).
 */
public class RTPSessionDescriptionData
{
	private String sessionDescriptionData = null;
	private RTPStreamContext rtpStreamContext = null;
	private RTPSessionDescriptionDataProviderBasicRTSPContext rtpProviderContext = null;
	private boolean portsNegotiated = false;
	private boolean singlePort = false;

	public String getSessionDescriptionData()
	{
		return sessionDescriptionData;
	}

	public void setSessionDescriptionData(String sessionDescriptionData)
	{
		this.sessionDescriptionData = sessionDescriptionData;
	}

	public RTPStreamContext getRTPStreamContext()
	{
		return rtpStreamContext;
	}

	public void setRTPStreamContext(RTPStreamContext rtpStreamContext)
	{
		this.rtpStreamContext = rtpStreamContext;
	}

	public RTPSessionDescriptionDataProviderBasicRTSPContext getRTPProviderContext()
	{
		return rtpProviderContext;
	}

	public void setRTPProviderContext(RTPSessionDescriptionDataProviderBasicRTSPContext rtpProviderContext)
	{
		this.rtpProviderContext = rtpProviderContext;
	}

	public boolean isPortsNegotiated()
	{
		return portsNegotiated;
	}

	public void setPortsNegotiated(boolean portsNegotiated)
	{
		this.portsNegotiated = portsNegotiated;
	}

	public boolean isSinglePort()
	{
		return singlePort;
	}

	public void setSinglePort(boolean singlePort)
	{
		this.singlePort = singlePort;
	}
}
