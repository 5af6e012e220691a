/*
 * Starts the server, registers a live stream type and makes two streams over one RTMP connection:
 * one published as "cam" and one playing "cam". Video messages read into the session go to the
 * publisher. The bytes answered to each read are scanned for the frames the playing stream sends
 * back to the client. Publish and play are set up by calling the stream and player methods in the
 * order the core module uses.
 */
package com.lanteza.wms.stream.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.bootstrap.BootstrapTest;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.request.RTMPSessionTest;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.StreamItem;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;
import org.junit.Test;

/**
 * A client publishes a stream under a name and sends it RTMP video messages; a second stream that plays that
 * name sends the published frames on to its client. The live stream licence check refuses the publisher's first frame
 * and the test goes on from the state an accepted check leaves.
 */
public class MediaStreamLiveTest
{
	/**
	 * A live stream's licence check (MediaStreamMap.addLicense, as LiveReceiver makes it on the first packet) refuses
	 * without a licence; its licence holder is then left as an accepted check leaves it (LicenseCounter.acceptConnection).
	 */
	public static void acceptLicense(IMediaStream stream)
	{
		// Fails the test if the check accepts, since the steps that follow assume a refusal.
		LicenseHolder holder = stream.getStreams().addLicense(stream, 0);
		assertFalse(holder.isValid());
		holder.grabConnection(true);
	}

	// a video message on the client's stream 1 (chunk() with the time and message stream id set), 40 ms apart: a
	// Sorenson key frame or inter frame, 'V' and its number
	private static byte[] video(int number, boolean keyFrame)
	{
		byte[] message = RTMPSessionTest.chunk(9, new byte[] {(byte)(keyFrame ? 0x12 : 0x22), 'V', (byte)number});
		int time = number * 40;
		// Only the two low timestamp bytes are written, so the time must stay under 65536 ms; the
		// largest here is 30 × 40 = 1200.
		message[2] = (byte)(time >> 8);
		message[3] = (byte)time;
		message[8] = 1; // the message stream id, little endian
		return message;
	}

	@Test
	public void publishedFramesArePlayedByName() throws Exception
	{
		Bootstrap.start(BootstrapTest.copyServerHome().getPath(), null);
		try
		{
			ApplicationInstance appInstance = RTMPSessionTest.application();
			// the vhost's live stream type and the application's stream type, as their config files name them (the
			// element names are hidden)
			appInstance.getVHost().getStreamTypes().addStreamDef(new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
			appInstance.setStreamType("live");
			IoSession session = RTMPSessionTest.open(appInstance.getVHost());
			RTMPSessionTest.read(session, RTMPSessionTest.handshake());
			Client client = RTMPSessionTest.connect(session, appInstance);
			MediaStreamMap streams = appInstance.getStreams();
			// Stream ids 1 and 2 belong to the same client, and video() addresses stream 1, so
			// only cam receives the published frames.
			IMediaStream cam = streams.getStream(client, 1, true); // as ModuleCore.createStream
			IMediaStream viewer = streams.getStream(client, 2, true);

			// publish "cam" as ModuleCore.publish does
			cam.setOpen(true);
			cam.setName("cam");
			cam.startPublishing();
			streams.notifyPlayPublish(cam);

			// play "cam" on the second stream as ModuleCore.playStream does
			viewer.setOpen(true);
			viewer.setPlay(true);
			viewer.setName("cam");
			client.addPlayStreams(viewer);
			IMediaStreamPlay player = viewer.getPlayer();
			player.reset(true);
			player.interruptPlay();
			player.startPlay();

			// the publisher's first frame stops at the licence check; the test goes on from the state an accepted check leaves
			RTMPSessionTest.read(session, video(0, true));
			// Frame 0 is refused at the licence check and never reaches the stream's play packets.
			assertEquals(0, cam.getPlayPackets().size());
			acceptLicense(cam);
			ByteArrayOutputStream sent = new ByteArrayOutputStream();
			for (int i = 1; i <= 30; i++)
				sent.write(RTMPSessionTest.read(session, video(i, i % 25 == 1)));

			// the answers to the client's messages carry what the viewer plays: the key frame first, then the frames in
			// order (the last waits for the next)
			byte[] b = sent.toByteArray();
			List<Integer> frames = new ArrayList<Integer>();
			for (int i = 0; i + 2 < b.length; i++)
			{
				// A byte 0x12 or 0x22 followed by 'V' marks a frame, and the next byte is its
				// number, which stays a positive signed byte up to 127.
				if ((b[i] == 0x12 || b[i] == 0x22) && b[i + 1] == 'V')
					frames.add(Integer.valueOf(b[i + 2]));
			}
			// Frame 1 comes first because frame 0 was refused and 1 is the first key frame after
			// it.
			assertEquals(1, frames.get(0).intValue());
			List<Integer> expected = new ArrayList<Integer>();
			for (int i = 1; i < 30; i++)
				expected.add(Integer.valueOf(i));
			// The last 29 frames found must be 1 to 29, one each and in order.
			assertEquals(expected, frames.subList(frames.size() - 29, frames.size()));
		}
		finally
		{
			Bootstrap.stop();
		}
	}
}
