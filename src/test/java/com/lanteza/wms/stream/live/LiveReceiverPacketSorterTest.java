/*
 * Feeds packets of the three types, with their arrival times, into a LiveReceiverPacketSorter. It
 * is then asked at later times for packets older than a 250 ms delay, and the checks cover their
 * order and that handed-on packets are gone.
 */
package com.lanteza.wms.stream.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.lanteza.wms.amf.AMFPacket;

import java.util.List;

import org.junit.Test;

// A live stream received out of order is handed on in timecode order once its packets waited the sort delay
public class LiveReceiverPacketSorterTest
{
	private static AMFPacket packet(int type, long timecode)
	{
		AMFPacket packet = new AMFPacket(type, 1, 0);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	@Test
	public void typesAreMergedByTimecodeAndEqualTimecodesKeepArrivalOrder()
	{
		LiveReceiverPacketSorter sorter = new LiveReceiverPacketSorter();
		AMFPacket video0 = packet(9, 0);
		AMFPacket video40 = packet(9, 40);
		AMFPacket audio20 = packet(8, 20);
		AMFPacket audio40 = packet(8, 40);
		AMFPacket data10 = packet(18, 10);
		sorter.addVideo(video0, 1000);
		sorter.addVideo(video40, 1000);
		sorter.addAudio(audio20, 1000);
		sorter.addPacket(audio40, 1000);
		sorter.addData(data10, 1000);

		List<AMFPacket> sorted = sorter.getPackets(2000, 250);
		assertEquals(5, sorted.size());
		assertSame(video0, sorted.get(0));
		assertSame(data10, sorted.get(1));
		assertSame(audio20, sorted.get(2));
		assertSame(video40, sorted.get(3)); // same timecode as audio40, arrived first
		assertSame(audio40, sorted.get(4));
		// Packets that were handed on are taken out, so a later call finds nothing.
		assertEquals(0, sorter.getPackets(3000, 250).size());
	}

	@Test
	public void packetsWaitTheSortDelayAndALateEarlyPacketHoldsBackTheRest()
	{
		LiveReceiverPacketSorter sorter = new LiveReceiverPacketSorter();
		sorter.addVideo(packet(9, 100), 1000);
		sorter.addAudio(packet(8, 90), 1200);

		// At 1100 the video packet is only 100 ms old, short of the 250 ms delay.
		assertEquals(0, sorter.getPackets(1100, 250).size());
		// the video packet is old enough but the audio packet before it in time is not
		assertEquals(0, sorter.getPackets(1300, 250).size());

		// At 1450 the audio packet is exactly 250 ms old, so an age equal to the delay is enough.
		// Both packets then go out, 90 before 100.
		List<AMFPacket> sorted = sorter.getPackets(1450, 250);
		assertEquals(2, sorted.size());
		assertEquals(90, sorted.get(0).getAbsTimecode());
		assertEquals(100, sorted.get(1).getAbsTimecode());
	}
}
