package com.lanteza.wms.stream.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.bootstrap.BootstrapTest;
import com.lanteza.wms.request.RTMPSessionTest;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLiveTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * A server-side Stream publishes its stream on the application instance and plays its playlist onto it: the
 * frames of the live stream "cam" (published through a Publisher) come out of the published stream "tv"; closed, the
 * Stream unpublishes. Both live streams begin behind their licence checks.
 */
public class StreamTest
{
	// video frames 3 bytes each, 40 ms apart from 1 s on: a Sorenson key frame every 10th, else an inter frame; 'V' and the number
	private static void frames(Publisher publisher, int from, int to)
	{
		for (int i = from; i < to; i++)
			publisher.addVideoData(new byte[] {(byte)(i % 10 == 0 ? 0x12 : 0x22), 'V', (byte)i}, 1000 + i * 40);
		publisher.flush();
	}

	@Test
	public void publishedStreamCarriesThePlaylistsFrames() throws Exception
	{
		Bootstrap.start(BootstrapTest.copyServerHome().getPath(), null);
		try
		{
			ApplicationInstance appInstance = RTMPSessionTest.application();
			MediaStreamMap streams = appInstance.getStreams();
			// both publishers' streams are of the stream type whose name is hidden: the stream map makes the default type
			Publisher cam = Publisher.createInstance(appInstance);
			cam.publish("cam");
			MediaStreamLiveTest.acceptLicense(cam.getStream());
			Stream tv = Stream.createInstance(appInstance, "tv");
			IMediaStream tvStream = streams.getStream("tv");
			assertSame(tv.getPublisher().getStream(), tvStream);
			MediaStreamLiveTest.acceptLicense(tvStream);

			// cam has frames 0 to 4 when the playlist starts playing it: tv is handed cam's last key frame at its time 0
			frames(cam, 0, 5);
			tv.play("cam", -2, -1, true);
			for (int i = 0; i < 100 && tv.getPublisher().getLastVideoTimecode() < 0; i++)
				Thread.sleep(20);
			// then the frames from cam's next key frame on, timed from there
			frames(cam, 5, 25);
			List<String> expected = new ArrayList<String>();
			expected.add("0@0");
			for (int i = 10; i <= 20; i++)
				expected.add(i + "@" + (i - 4) * 40);
			List<String> played = new ArrayList<String>();
			for (int i = 0; i < 100 && played.size() < expected.size(); i++)
			{
				Thread.sleep(20);
				played.clear();
				for (AMFPacket packet : tvStream.getPlayPackets())
				{
					if (packet.getType() == 9)
						played.add(packet.getData()[2] + "@" + packet.getAbsTimecode());
				}
			}
			assertEquals(expected, played.subList(0, Math.min(played.size(), expected.size())));

			tv.closeAndWait(); // returns when the thread stops; the thread then unpublishes
			for (int i = 0; i < 100 && streams.getStream("tv") != null; i++)
				Thread.sleep(20);
			assertNull(streams.getStream("tv"));
		}
		finally
		{
			Bootstrap.stop();
		}
	}

	@Test
	public void closedStreamKeepsAnEmptyPlaylist() throws Exception
	{
		Bootstrap.start(BootstrapTest.copyServerHome().getPath(), null);
		try
		{
			Stream tv = Stream.createInstance(RTMPSessionTest.application(), "tv");
			tv.play("cam", -2, -1, true);
			assertEquals(1, tv.getPlaylist().size());
			tv.closeAndWait(); // the thread clears the playlist as it stops
			assertEquals(0, tv.getPlaylist().size());
		}
		finally
		{
			Bootstrap.stop();
		}
	}

	@Test
	public void playingAnItemOfAnEmptyPlaylistStartsNothing() throws Exception
	{
		Bootstrap.start(BootstrapTest.copyServerHome().getPath(), null);
		try
		{
			Stream tv = Stream.createInstance(RTMPSessionTest.application(), "tv");
			tv.play(0);
			assertNull(tv.getCurrentItem());
		}
		finally
		{
			Bootstrap.stop();
		}
	}
}
