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
 * The wrappers hand the packets on to the depacketizer they wrap: the packet sorter in sequence order after its delay.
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
}
