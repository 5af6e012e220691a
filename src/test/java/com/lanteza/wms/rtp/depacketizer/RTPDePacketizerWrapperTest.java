package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The wrappers hand the packets on to the depacketizer they wrap: the packet sorter in sequence order after its delay,
 * the MPEG-TS re-chunker in whole 188 byte transport stream packets.
 */
public class RTPDePacketizerWrapperTest
{
	// the wrapped depacketizer: keeps what it is handed, and fails on the packets of sequence number failOn
	static class Handed extends RTPDePacketizerBase
	{
		final List<byte[]> packets = new ArrayList<byte[]>();
		int failOn = -1;

		public boolean canHandle(RTPTrack track)
		{
			return true;
		}

		public void startup(RTPTrack track)
		{
		}

		public void shutdown(RTPTrack track)
		{
		}

		public synchronized void handleRTPPacket(SocketAddress socketAddress, RTPTrack track, byte[] data, int offset, int length)
		{
			packets.add(Arrays.copyOfRange(data, offset, offset + length));
			if ((data[offset + 3] & 0xff) == failOn)
				throw new IllegalStateException("bad packet");
		}

		synchronized int count()
		{
			return packets.size();
		}
	}

	private static byte[] rtpPacket(int seq)
	{
		return new byte[] {(byte)0x80, 96, 0, (byte)seq, 0, 0, 0, 0, 0x11, 0x22, 0x33, 0x44};
	}

	@Test
	public void sorterDeliversTheRestAfterAPacketFails() throws Exception
	{
		RTPDePacketizerWrapperPacketSorter sorter = new RTPDePacketizerWrapperPacketSorter();
		Handed handed = new Handed();
		handed.failOn = 1;
		sorter.setDePacketizer(handed);
		RTPTrack track = new RTPTrack("trackID=1");
		sorter.handleRTPPacket(null, track, rtpPacket(2), 0, 12);
		sorter.handleRTPPacket(null, track, rtpPacket(1), 0, 12);
		sorter.handleRTPPacket(null, track, rtpPacket(3), 0, 12);
		// past the 500 ms delay, the failed packet is not handed on again
		Thread.sleep(1000);
		sorter.shutdown(track);
		assertEquals(3, handed.count());
		for (int i = 0; i < 3; i++)
			assertArrayEquals(rtpPacket(i + 1), handed.packets.get(i));
	}

	private static byte[] tsPackets(int count, int cc, int partial)
	{
		byte[] bytes = new byte[188 * count + partial];
		for (int i = 0; i < bytes.length; i += 188)
		{
			bytes[i] = 0x47;
			bytes[i + 3] = (byte)(0x10 + (cc + i / 188) % 16);
		}
		return bytes;
	}

	@Test
	public void reChunkDropsThePendingRemainderWhenContinuityIsLost()
	{
		RTPDePacketizerWrapperReChunkMPEGTSPoorAssumption reChunk = new RTPDePacketizerWrapperReChunkMPEGTSPoorAssumption();
		Handed handed = new Handed();
		reChunk.setDePacketizer(handed);
		// a transport stream packet and 100 bytes of the next, then packets that do not continue it
		byte[] first = tsPackets(1, 0, 100);
		reChunk.handleRTPPacket(null, null, first, 0, first.length);
		for (int i = 0; i < 41; i++)
		{
			byte[] next = tsPackets(1, 5 + i, 0);
			reChunk.handleRTPPacket(null, null, next, 0, next.length);
		}
		assertEquals(2, handed.count());
		assertArrayEquals(Arrays.copyOf(first, 188), handed.packets.get(0));
		assertArrayEquals(tsPackets(1, 5, 0), handed.packets.get(1));
	}
}
