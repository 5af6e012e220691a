/*
 * Callers on any thread queue packets or resets, and the first queue call while idle schedules run
 * on the pool; a single active run drains the queue in order, at most maxCycleCount holders per
 * run, and then schedules a fresh run if work remains. For each holder, run copies the packetizer
 * names under the lock and then, outside it, fetches each packetizer by name, replacing one that
 * is no longer active, and feeds it. Whether a packetizer has been started for this stream is
 * asked of the packetizer itself, not tracked here.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands the packets of a published stream to its live stream packetizers on the handler thread pool, in the
 * order they were received. The packetizers are looked up (and made) by name in the stream map; a packetizer
 * is started for the stream before its first packet.
 */
public class LiveStreamPacketizerRunner implements Runnable
{
	public static final int COMMAND_PACKET = 1;
	public static final int COMMAND_RESETSTREAM = 2;

	private ThreadPool threadPool = null;
	private IMediaStream stream = null;
	private Map<String, ILiveStreamPacketizer> packetizers = new HashMap<String, ILiveStreamPacketizer>();
	/**
	 * Kept beside the map so run can copy just the names under the lock; the packetizers map is
	 * also updated by getPacketizer.
	 */
	private List<String> packetizerNames = new ArrayList<String>();
	private List<PacketHolder> packetQueue = new ArrayList<PacketHolder>();
	private boolean running = false;
	private Object lock = new Object();
	/**
	 * Holders per run: passes 1 to 20 process a holder, and pass 21 exits and reschedules if the
	 * queue is not empty.
	 */
	private int maxCycleCount = 20;

	public LiveStreamPacketizerRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.stream = stream;
		this.threadPool = threadPool;
	}

	public void setLiveStreamPacketizers(Map<String, ILiveStreamPacketizer> packetizers)
	{
		synchronized (lock)
		{
			this.packetizers.clear();
			this.packetizers.putAll(packetizers);
			this.packetizerNames.clear();
			// The names come from the caller's map; the map entries themselves are copied, so
			// later changes by the caller are not seen.
			this.packetizerNames.addAll(packetizers.keySet());
		}
	}

	public void handlePacket(AMFPacket packet)
	{
		queue(new PacketHolder(COMMAND_PACKET, packet));
	}

	public void resetTimecodes()
	{
		queue(new PacketHolder(COMMAND_RESETSTREAM, null));
	}

	private final void queue(PacketHolder holder)
	{
		synchronized (lock)
		{
			packetQueue.add(holder);
			if (!running)
			{
				running = true;
				threadPool.execute(this);
			}
		}
	}

	// the packetizer of the name for this stream, made again when the one held is gone or shut down
	private final ILiveStreamPacketizer getPacketizer(String name)
	{
		ILiveStreamPacketizer packetizer = packetizers.get(name);
		if (packetizer == null || !packetizer.isActive())
		{
			packetizer = stream.getStreams().getLiveStreamPacketizer(stream.getName(), name, true);
			packetizers.put(name, packetizer);
		}
		return packetizer;
	}

	public void run()
	{
		int processCount = 0;
		while (true)
		{
			PacketHolder holder = null;
			List<String> names = null;
			synchronized (lock)
			{
				processCount++;
				// Keeping running true while scheduling the next run under the lock stops queue
				// from scheduling a second concurrent run.
				if (processCount > maxCycleCount || packetQueue.size() <= 0)
				{
					running = false;
					if (packetQueue.size() > 0)
					{
						running = true;
						threadPool.execute(this);
					}
					break;
				}
				holder = packetQueue.remove(0);
				names = new ArrayList<String>(packetizerNames);
			}

			for (String name : names)
			{
				try
				{
					// Fetched for every holder, so a packetizer that stopped being active is
					// replaced before the next packet reaches it.
					ILiveStreamPacketizer packetizer = getPacketizer(name);
					if (packetizer == null)
						continue;

					if (holder.kind == COMMAND_PACKET)
					{
						// startStream runs only when getAndSetStartStream does not return this
						// same stream object, so each packetizer is started before its first
						// packet from this stream.
						if (packetizer.getAndSetStartStream(stream) != stream)
							packetizer.startStream(stream);
						packetizer.handlePacket(stream, holder.packet);
					}
					else if (holder.kind == COMMAND_RESETSTREAM)
					{
						packetizer.resetStream(stream);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error("LiveStreamPacketizerRunner.run[" + stream.getContextStr() + "/" + name + "]: " + e.toString());
				}
			}
		}
	}

	class PacketHolder
	{
		int kind = COMMAND_PACKET;
		AMFPacket packet = null;

		PacketHolder(int kind, AMFPacket packet)
		{
			this.kind = kind;
			this.packet = packet;
		}
	}
}
