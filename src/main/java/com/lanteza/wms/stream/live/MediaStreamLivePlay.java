/*
 * Installs a LivePlayer before the base init, which would otherwise install a NullLivePlayer, and
 * adds the two play overloads that take an explicit source stream.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

/**
 * The player of a live stream: a LivePlayer sends the packets of the stream published under the played name,
 * or of another stream that a subclass plays from (e.g. a media caster's stream).
 */
public class MediaStreamLivePlay extends MediaStreamLivePlayAbstract
{
	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		// A player a subclass set before init is kept.
		if (player == null)
			player = new LivePlayer(this);
		super.init(parent, streams);
	}

	public boolean play(IMediaStream stream)
	{
		// Both overloads return LivePlayer's result unchanged.
		return player.play(stream);
	}

	public int play(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] stats)
	{
		return player.play(stream, out, audioObj, videoObj, dataObj, stats);
	}
}
