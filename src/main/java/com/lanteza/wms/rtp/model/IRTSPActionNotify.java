/*
 * There is one callback per RTSP method. Each gets the session, the parsed request and the
 * response messages being built for that request.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;

public interface IRTSPActionNotify
{
	public void onDescribe(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages res);

	public void onAnnounce(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages res);

	public void onGetParameter(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages res);

	public void onSetParameter(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages res);

	public void onOptions(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages res);

	public void onPause(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages res);

	public void onPlay(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages res);

	public void onRecord(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages res);

	public void onRedirect(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages res);

	public void onSetup(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages res);

	public void onTeardown(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages res);
}
