/*
 * A plain holder whose fields are both null until set. Nothing ties the session to the SDP text
 * other than being set on the same object.
 */
package com.lanteza.wms.rtp.model;

/**
 * The RTP session that RTPUtils.startRTPPull starts, and the SDP that describes it to the receiver.
 */
public class RTPPushPublishSession
{
	private RTPSession rtpSession = null;
	private String sdpData = null;

	public RTPSession getRTPSession()
	{
		return rtpSession;
	}

	public void setRTPSession(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public String getSDPData()
	{
		return sdpData;
	}

	public void setSDPData(String sdpData)
	{
		this.sdpData = sdpData;
	}
}
