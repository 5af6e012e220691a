/*
 * Gives an RTP play stream an RTPPlayer as its player and forwards the RTP-Info starting sequences
 * to it.
 */
package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlayAbstract;

/**
 * The player of a stream played over RTSP/RTP: an RTPPlayer sends the packets to the RTP tracks.
 */
public class MediaStreamRTPPlay extends MediaStreamLivePlayAbstract
{
	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		// The player is created before super.init so the base class sees it; a player set earlier
		// is kept.
		if (player == null)
			player = new RTPPlayer(this);
		super.init(parent, streams);
	}

	/**
	 * This cast assumes the player is the RTPPlayer created in init.
	 */
	public RTPPlayer getInternalPlayer()
	{
		return (RTPPlayer)player;
	}

	public void setRTPTargetAudioPacketSeq(long seq)
	{
		getInternalPlayer().setRTPTargetAudioPacketSeq(seq);
	}

	public void setRTPTargetVideoPacketSeq(long seq)
	{
		getInternalPlayer().setRTPTargetVideoPacketSeq(seq);
	}
}
