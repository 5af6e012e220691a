/*
 * Each stream is queued once however often it is added. output hands the queued streams to their
 * players, and a player that throws is logged without stopping the rest.
 */
package com.lanteza.wms.response;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The playing streams of a client that have packets to send: their players write them on the
 * client's audio, video and data chunk streams.
 */
public class ResponseStreams
{
	private List<IMediaStream> streams = new ArrayList<IMediaStream>();

	public void addStreamResponse(IMediaStream stream)
	{
		synchronized (streams)
		{
			// contains keeps one entry per stream, so several notifications before an output still
			// lead to a single play call.
			if (!streams.contains(stream))
				streams.add(stream);
		}
	}

	public boolean isPending()
	{
		synchronized (streams)
		{
			return streams.size() > 0;
		}
	}

	/** Lets the player of each waiting stream write its packets; returns the bytes written. */
	public int output(OutputStream out, Client client)
	{
		List<IMediaStream> pending = null;
		synchronized (streams)
		{
			// Copies and clears under the lock, then plays without holding it, so a stream added
			// meanwhile waits for the next output.
			pending = new ArrayList<IMediaStream>(streams);
			streams.clear();
		}

		int written = 0;
		for (IMediaStream stream : pending)
		{
			try
			{
				IMediaStreamPlay player = stream.getPlayer();
				// A stream without a player has already been cleared from the queue, so it is
				// dropped, not retried.
				if (player == null)
					continue;
				// A fresh stats array for each call; its values are not read here.
				long[] stats = new long[8];
				written += player.play(out, client.getRespAMFAudioObj(stream), client.getRespAMFVideoObj(stream), client.getRespAMFDataObj(stream), stats);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ResponseStreams.class).error("ResponseStreams.output: " + e.toString());
			}
		}
		return written;
	}
}
