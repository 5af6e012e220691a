/*
 * Callers on any thread queue packets or reset commands; the first queue call while idle schedules
 * this runnable, and run drains the queue one holder at a time, calling the recorders outside the
 * lock. Only one run is active at once, because running is set under the lock before scheduling
 * and cleared only when a run exits with nothing left. A run handles at most maxCycleCount holders
 * and then schedules a fresh run if work remains, so one busy stream gives its pool thread back
 * between batches.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands the packets of a published stream to its DVR recorders on the handler thread pool, in the order they
 * were received; a recorder is started for the stream before its first packet.
 */
public class LiveStreamDvrRunner implements Runnable
{
	public static final int COMMAND_PACKET = 1;
	public static final int COMMAND_RESETSTREAM = 2;

	private ThreadPool threadPool = null;
	private IMediaStream stream = null;
	/**
	 * Replaced whole by setLiveStreamDvrs; run copies it under the lock for each holder, so a
	 * change takes effect from the next holder on.
	 */
	private Map<String, ILiveStreamDvrRecorder> dvrRecorders = new HashMap<String, ILiveStreamDvrRecorder>();
	/**
	 * Recorder name to the stream object it was last started for; read and written only inside
	 * run.
	 */
	private Map<String, IMediaStream> startedStreams = new HashMap<String, IMediaStream>();
	private List<PacketHolder> packetQueue = new ArrayList<PacketHolder>();
	private boolean running = false;
	private Object lock = new Object();
	/**
	 * Holders per run: the counter is incremented before the test, so passes 1 to 20 each process
	 * a holder and pass 21 exits.
	 */
	private int maxCycleCount = 20;

	public LiveStreamDvrRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.stream = stream;
		this.threadPool = threadPool;
	}

	/**
	 * putAll copies the entries, so later changes to the caller's map do not reach the runner.
	 */
	public void setLiveStreamDvrs(Map<String, ILiveStreamDvrRecorder> dvrRecorders)
	{
		synchronized (lock)
		{
			this.dvrRecorders.clear();
			this.dvrRecorders.putAll(dvrRecorders);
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

	public void run()
	{
		int processCount = 0;
		while (true)
		{
			PacketHolder holder = null;
			Map<String, ILiveStreamDvrRecorder> recorders = null;
			synchronized (lock)
			{
				processCount++;
				// On the cycle limit with work left, running stays true and a new run is scheduled
				// under the same lock, so a concurrent queue call does not schedule a second one.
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
				recorders = new HashMap<String, ILiveStreamDvrRecorder>(dvrRecorders);
			}

			// The lock is not held while recorders work, so queue and setLiveStreamDvrs do not
			// wait on recording.
			for (Map.Entry<String, ILiveStreamDvrRecorder> entry : recorders.entrySet())
			{
				ILiveStreamDvrRecorder recorder = entry.getValue();
				if (recorder == null)
					continue;
				try
				{
					if (holder.kind == COMMAND_PACKET)
					{
						// Identity comparison: a recorder name with no entry, or one started for
						// another stream object, gets startStream before this packet.
						if (startedStreams.get(entry.getKey()) != stream)
						{
							startedStreams.put(entry.getKey(), stream);
							recorder.startStream(stream);
						}
						recorder.handlePacket(stream, holder.packet);
					}
					else if (holder.kind == COMMAND_RESETSTREAM)
					{
						// A reset does not clear startedStreams, so no new startStream follows it.
						recorder.resetStream(stream);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamDvrRunner.class).error("LiveStreamDvrRunner.run[" + stream.getContextStr() + "/" + entry.getKey() + "]: " + e.toString());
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
