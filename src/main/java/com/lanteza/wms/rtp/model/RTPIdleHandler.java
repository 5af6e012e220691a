/*
 * onIdle reads the session field once into a local and returns if it is null or no longer valid.
 * Otherwise it lets the session's stream advance, passing null for both arguments.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.util.IIdleNotify;

/**
 * Drives an RTP session that has no RTSP connection of its own (RTPUtils.startRTPPull) from the vhost's idle workers:
 * each idle tick moves its stream's playback on, as an RTSP connection's idle event does.
 */
public class RTPIdleHandler implements IIdleNotify
{
	private RTPSession rtpSession = null;

	public RTPIdleHandler(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public void onIdle(long now)
	{
		RTPSession session = rtpSession;
		if (session == null || !session.isSessionValid())
			return;

		RTPStream rtpStream = session.getRTSPStream();
		if (rtpStream != null)
			rtpStream.idle(null, null);
	}
}
