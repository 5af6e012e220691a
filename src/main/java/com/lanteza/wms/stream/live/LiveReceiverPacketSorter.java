/*
 * Producers call the add methods, or addPacket, with the current time, and a consumer polls
 * getPackets with the same clock; each poll drains heads in timecode order until one has not
 * waited long enough. Every method that touches the queues is synchronized on the sorter, and
 * addPacket only delegates to them, so adds and drains from different threads do not interleave.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Puts the audio, video and data packets of a live stream in timecode order.
 *
 * Each type keeps its packets in the order they arrived. getPackets hands out, in timecode order, the packets
 * that waited at least the sort delay: it takes the packet with the lowest timecode among the first packets of
 * the three types (the one that arrived first when timecodes are equal) for as long as that packet is old enough.
 * A late packet with an early timecode thereby holds back the packets after it until it is old enough itself.
 */
public class LiveReceiverPacketSorter
{
	private LinkedList<SortItem> audio = new LinkedList<SortItem>();
	private LinkedList<SortItem> video = new LinkedList<SortItem>();
	private LinkedList<SortItem> data = new LinkedList<SortItem>();
	/**
	 * Grows by one for every packet of any type, so it gives a global arrival order that earlier()
	 * uses to break timecode ties.
	 */
	private long arrivalSeq = 0;

	class SortItem
	{
		AMFPacket packet = null;
		long timecode = 0;
		/**
		 * The caller's time at add; getPackets subtracts it from its own currentTime, so both
		 * calls must use the same clock and units.
		 */
		long addTime = 0;
		long seq = 0;

		SortItem(AMFPacket packet, long addTime, long seq)
		{
			this.packet = packet;
			// The timecode is read once here, so ordering uses the value the packet had when
			// added.
			this.timecode = packet.getAbsTimecode();
			this.addTime = addTime;
			this.seq = seq;
		}
	}

	public synchronized void addAudio(AMFPacket packet, long currentTime)
	{
		audio.add(new SortItem(packet, currentTime, arrivalSeq++));
	}

	public synchronized void addVideo(AMFPacket packet, long currentTime)
	{
		video.add(new SortItem(packet, currentTime, arrivalSeq++));
	}

	public synchronized void addData(AMFPacket packet, long currentTime)
	{
		data.add(new SortItem(packet, currentTime, arrivalSeq++));
	}

	// a packet of any type: 8 audio, 9 video, the rest data
	public void addPacket(AMFPacket packet, long currentTime)
	{
		switch (packet.getType())
		{
			case 8:
				addAudio(packet, currentTime);
				break;
			case 9:
				addVideo(packet, currentTime);
				break;
			default:
				addData(packet, currentTime);
				break;
		}
	}

	/**
	 * Each pass takes the earliest head of the three queues and stops at the first head that is
	 * too young, so later packets wait behind it. Example: sortDelay 100, audio head timecode 500
	 * added at 1000, video head timecode 480 added at 1050, currentTime 1120: video wins on
	 * timecode but has waited only 70, so nothing is returned even though the audio packet has
	 * waited 120.
	 */
	public synchronized List<AMFPacket> getPackets(long currentTime, int sortDelay)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		while (true)
		{
			LinkedList<SortItem> next = null;
			next = earlier(next, audio);
			next = earlier(next, video);
			next = earlier(next, data);
			if (next == null)
				break;

			SortItem item = next.getFirst();
			// A sortDelay of zero or less skips the age test, so the call drains every queued
			// packet in timecode order.
			if (sortDelay > 0 && currentTime - item.addTime < sortDelay)
				break;

			next.removeFirst();
			packets.add(item.packet);
		}
		return packets;
	}

	/**
	 * An empty candidate leaves best unchanged, and a null best takes any non-empty candidate; on
	 * equal head timecodes the lower arrival seq wins, so equal timecodes come out in arrival
	 * order.
	 */
	private final LinkedList<SortItem> earlier(LinkedList<SortItem> best, LinkedList<SortItem> candidate)
	{
		if (candidate.isEmpty())
			return best;
		if (best == null)
			return candidate;
		SortItem bestItem = best.getFirst();
		SortItem candidateItem = candidate.getFirst();
		if (candidateItem.timecode < bestItem.timecode)
			return candidate;
		if (candidateItem.timecode == bestItem.timecode && candidateItem.seq < bestItem.seq)
			return candidate;
		return best;
	}
}
