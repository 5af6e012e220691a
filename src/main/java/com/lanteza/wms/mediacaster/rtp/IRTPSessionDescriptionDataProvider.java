/*
 * RTPMediaCaster calls init once with itself and getSessionDescriptionData on each connect
 * attempt. It calls sessionStart once the session is published, sessionStop when the session ends,
 * and doIdle from its watchdog.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.rtp.model.RTPSession;

/**
 * Fetches the session description (SDP) of an RTP source for a media caster: from an .sdp file, an
 * HTTP URL, an RTSP server (DESCRIBE/SETUP, then PLAY at sessionStart) or built for MPEG-TS over UDP.
 */
public interface IRTPSessionDescriptionDataProvider
{
	public void init(MediaCaster mediaCaster);

	/**
	 * A null result, or one whose description text is blank, makes the caller count a failed
	 * attempt.
	 */
	public RTPSessionDescriptionData getSessionDescriptionData(IApplicationInstance appInstance, String sourceURI, int logErrors, IRTPSessionDescriptionSessionHandler sessionHandler, IMediaCaster mediaCaster);

	public void sessionStart(RTPSession rtpSession);

	public void sessionStop(RTPSession rtpSession);

	/**
	 * Returns true if the source's description has changed (and the caster was reset).
	 */
	public boolean doIdle(MediaCaster mediaCaster);
}
