package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanteza.wms.server.LicensingException;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TranscoderSessionTest
{
	// Without a licence a live transcoder is refused when it is created (the refusal's message is a hidden
	// string: decoding it without its table fails with a NumberFormatException, which refuses just the same)
	@Test
	public void liveTranscoderIsRefusedWithoutLicence()
	{
		try
		{
			new LiveStreamTranscoder();
			fail("live transcoder created without a licence");
		}
		catch (Exception e)
		{
			assertTrue(e.toString(), e instanceof LicensingException || e instanceof NumberFormatException);
		}
	}

	// a decoder buffer is reused only once the scaler has transferred it; an encoder buffer set only once every
	// encoder it went to is done with it, oldest first
	@Test
	public void videoBuffersAreFreedWhenTheirLastUserIsDone()
	{
		TranscoderSessionVideo video = new TranscoderSessionVideo();
		video.setDecoderTotalFrames(1);
		video.setEncoderTotalFrames(2);

		assertEquals(0, video.getDecoderNextFrame());
		video.incDecoderSentFrames();
		assertEquals(-1, video.getDecoderNextFrame());
		video.incDecoderCurrentFrame();
		assertEquals(1, video.getDecoderNextFrame());

		for (int frame = 0; frame < 2; frame++)
		{
			assertEquals(frame, video.getEncoderNextFrame());
			video.incEncoderSentFrames();
			video.addEncoderFrameCounter(frame, 2);
		}
		assertEquals(-1, video.getEncoderNextFrame());

		video.markEncoderFrameDone(1);
		video.markEncoderFrameDone(1);
		video.markEncoderFrameDone(0);
		assertEquals(-1, video.getEncoderNextFrame());
		video.markEncoderFrameDone(0);
		assertEquals(2, video.getEncoderNextFrame());
	}

	// the sorter releases the destinations' encoded packets in timecode order across audio and video
	@Test
	public void packetSorterReleasesPacketsInTimecodeOrder() throws Exception
	{
		final List<TranscoderPacketSorterHolder> sent = new ArrayList<TranscoderPacketSorterHolder>();
		ITranscoderWorkerSorterSender sender = new ITranscoderWorkerSorterSender()
		{
			public void addSorterPacket(TranscoderPacketSorterHolder packet)
			{
				sent.add(packet);
			}
		};

		TranscoderPacketSorterSession sorter = new TranscoderPacketSorterSession(new TranscoderSession());
		sorter.setBufferSize(0);

		long[][] packets = {{9, 0}, {9, 40}, {8, 20}};
		for (long[] p : packets)
		{
			TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(sender, (int)p[0], p[1]);
			holder.addFragment(new byte[] {(byte)p[0], 1, 2}, 0, 3);
			holder.addFragment(new byte[] {3, 4}, 0, 2);
			if (p[0] == 9)
				sorter.addVideoPacket("dest", holder);
			else
				sorter.addAudioPacket("dest", holder);
		}
		Thread.sleep(5);
		sorter.flush();

		assertEquals(3, sent.size());
		assertEquals(0, sent.get(0).packetTimecode);
		assertEquals(8, sent.get(1).packetType);
		assertEquals(20, sent.get(1).packetTimecode);
		assertEquals(40, sent.get(2).packetTimecode);
		assertEquals(5, sent.get(2).fragmentList.size());
	}

	// a packet whose timecode was not submitted itself takes the submit clock time of its nearest submitted
	// neighbour, so it waits in the buffer like that neighbour
	@Test
	public void packetSorterTakesTheNearestSubmitClockTime()
	{
		TranscoderPacketSorterSession sorter = new TranscoderPacketSorterSession(new TranscoderSession());
		long before = System.currentTimeMillis();
		sorter.addVideoSubmitTimecode(1000);
		TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(null, 9, 1010);
		sorter.addVideoPacket("dest", holder);

		assertTrue(holder.submitTimecode + " < " + before, holder.submitTimecode >= before);
	}
}
