package com.lanteza.wms.rtsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.bootstrap.BootstrapTest;
import com.lanteza.wms.request.RTMPSessionTest;
import com.lanteza.wms.rtp.depacketizer.IRTPTimecodeProvider;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerADPCM;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerG711ALaw;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEG4AAC;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEGTS;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC2190H263;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC2250MP3;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC2250MPEG2;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3106MPEG4;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerScreenCodec;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerSpeex;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;
import com.lanteza.wms.rtp.model.IRTSPActionNotify;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPPacketizerItem;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerRFC3984H264;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLiveTest;
import com.lanteza.wms.stream.rtp.MediaStreamRTPPlay;
import com.lanteza.wms.util.RTCPUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import com.lanteza.wms.util.RTCPUtils;
import org.junit.Before;
import org.junit.Test;

/**
 * After ANNOUNCE, SETUP (interleaved) and RECORD, the publisher's interleaved RTCP and RTP (H.264) read by
 * RTSPRequestAdapter reach the track's depacketizer, which writes the codec config and the frames, timed by the
 * sender report, to the stream. A player's DESCRIBE, SETUP (interleaved) and PLAY get the live stream as interleaved
 * RTP on the idle turns of its connection; after PAUSE none goes out, after the next PLAY it goes on.
 */
public class RTSPInterleavedPublishTest
{
	public static class SeenStream extends MediaStreamLive
	{
		static final List<String> tags = new ArrayList<String>();
		static final List<String> data = new ArrayList<String>();
		private long time = -1;

		public void setVideoTC(long videoTC, boolean absolute)
		{
			super.setVideoTC(videoTC, absolute);
			time = videoTC;
		}

		public void startVideoPacket()
		{
			super.startVideoPacket();
			tags.add(time + " ");
		}

		public void addVideoData(byte[] buffer, int offset, int size)
		{
			super.addVideoData(buffer, offset, size);
			tags.set(tags.size() - 1, tags.get(tags.size() - 1) + BufferUtils.encodeHexString(buffer, offset, size));
		}

		public void addDataData(byte[] buffer, int offset, int size)
		{
			data.add(BufferUtils.encodeHexString(buffer, offset, size));
		}
	}

	private static void interleave(ByteArrayOutputStream out, int channel, int... bytes)
	{
		out.write(0x24);
		out.write(channel);
		out.write(bytes.length >> 8);
		out.write(bytes.length);
		for (int b : bytes)
			out.write(b);
	}

	// a sender report as the RTSP worker makes one from a PLAY answer's RTP-Info, for a track that has the SSRC its
	// packets carry: NTP time 100 s is RTP time 900000
	private static void senderReport(ByteArrayOutputStream out, int channel, RTPTrack track)
	{
		track.setSSRC(0x11223344L);
		byte[] report = RTCPUtils.createSenderReport(track, 100L << 32, 900000, 1, 1);
		int[] bytes = new int[report.length];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = report[i] & 0xff;
		interleave(out, channel, bytes);
	}

	private static int[] rtp(int seq, int ts, boolean marker, int... payload)
	{
		int[] p = Arrays.copyOf(new int[] {0x80, marker ? 0xE0 : 0x60, 0, seq, ts >>> 24, ts >> 16 & 0xff, ts >> 8 & 0xff, ts & 0xff, 0x11, 0x22, 0x33, 0x44}, 12 + payload.length);
		System.arraycopy(payload, 0, p, 12, payload.length);
		return p;
	}

	// what RTSPRequestAdapter.getSession and RTSPCore.createRTPStream make of a request for live/_definst_/cam
	private static RTPStream stream(ApplicationInstance appInstance, int mode)
	{
		RTPContext rtpContext = appInstance.getVHost().getRTPContext();
		RTPSession session = new RTPSession(rtpContext.getSessions().getNextSessionId());
		session.setAppInstance(appInstance);
		rtpContext.getSessions().addSession(session);
		RTPStream stream = new RTPStream(rtpContext, "live/_definst_/cam");
		stream.setRTSP(true);
		stream.setMode(mode);
		session.addRTSPStream(stream);
		stream.setAppName("live");
		stream.setAppInstanceName("_definst_");
		stream.setStreamName("cam");
		stream.setLive(true); // as the application's live stream type sets it (the property's name is hidden)
		assertTrue(stream.createStream(new RTPRequestStatus()));
		return stream;
	}

	// depacketizers of the RTP configuration, loaded as RTPUtils loads them and put as RTPContext puts its own
	private static void dePacketizers(RTPContext rtpContext, Class<?>... classes)
	{
		for (Class<?> c : classes)
		{
			RTPDePacketizerItem item = new RTPDePacketizerItem(c.getName(), c.getName());
			item.setInstance(RTPDePacketizerFactory.createInstance(rtpContext, item));
			rtpContext.getDePacketizerList().put(c.getName(), item);
		}
	}

	// a track that ANNOUNCE describes; with no depacketizer named, announce chooses the first that can handle it
	private static RTPTrack track(RTPStream stream, String id, int type, int channel, String dePacketizerName)
	{
		RTPTrack track = new RTPTrack(id);
		stream.addTrack(track);
		track.setTrackType(type);
		track.setTimescale(90000);
		track.setRTPDePacketizerName(dePacketizerName);
		track.announce(new RTPRequestStatus());
		setup(track, channel);
		return track;
	}

	// SETUP with Transport: RTP/AVP/TCP;interleaved=channel-(channel+1), as RTSPCore.setup does it (the header's parsing rests on hidden names)
	private static void setup(RTPTrack track, int channel)
	{
		RTPRequestStatus status = new RTPRequestStatus();
		track.setInterleaved(true);
		track.setRTPOutPortNum(channel);
		track.setRTCPOutPortNum(channel + 1);
		track.setup(status, null);
		if (track.getRTPStream().isModePublish())
			track.record(status, false);
		else
			track.play(status, false);
		assertTrue(status.isGood());
	}

	private static void read(RtmpSessionInfo info, byte[] bytes, int from, int to)
	{
		RtmpRequestMessage request = new RtmpRequestMessage(info, "_defaultVHost_", 0, false);
		request.setBody(ByteBuffer.wrap(Arrays.copyOfRange(bytes, from, to)));
		RTSPRequestAdapter.decodeMessage(null, request, null);
	}

	// an idle turn of the player's connection as ServerHandler hands it to RTSPRequestAdapter; returns the RTP packets written on channel 0
	private static int idle(IVHost vhost, RtmpSessionInfo info)
	{
		RtmpRequestMessage request = new RtmpRequestMessage(info, vhost.getName(), 0, false);
		request.setType(3);
		request.setVHost(vhost);
		RtmpResponseMessage response = new RtmpResponseMessage(vhost.getName());
		RTSPRequestAdapter.handleIdle(null, request, response);
		byte[] bytes = RTMPSessionTest.bytes(response);
		int packets = 0;
		for (int i = 0; i < bytes.length; i += 4 + ((bytes[i + 2] & 0xff) << 8 | (bytes[i + 3] & 0xff)))
		{
			assertEquals(0x24, bytes[i]);
			if (bytes[i + 1] == 0)
				packets++;
		}
		return packets;
	}

	// RECORD on an RTSP session; the live stream's licence check refuses without a licence, so the test goes on from
	// the state an accepted check leaves
	private static RtmpSessionInfo record(RTPStream stream)
	{
		stream.record(new RTPRequestStatus());
		RtmpSessionInfo info = new RtmpSessionInfo(false, "127.0.0.1");
		stream.attachToWMSSession(info);
		MediaStreamLiveTest.acceptLicense(stream.getStream());
		return info;
	}

	// the live application, whose streams are SeenStreams
	private static ApplicationInstance seenApplication()
	{
		ApplicationInstance appInstance = RTMPSessionTest.application();
		appInstance.getVHost().getStreamTypes().addStreamDef(new StreamItem("seen", SeenStream.class.getName(), null));
		appInstance.setStreamType("seen");
		return appInstance;
	}

	@Before
	public void clearTags()
	{
		SeenStream.tags.clear();
	}

	@Test
	public void interleavedRTPIsPublishedAndPlayedUntilPaused() throws Exception
	{
		Bootstrap.start(BootstrapTest.copyServerHome().getPath(), null);
		try
		{
			ApplicationInstance appInstance = seenApplication();
			IVHost vhost = appInstance.getVHost();

			// the depacketizers and the H.264 packetizer of the RTP configuration (their element and class names are
			// hidden)
			RTPContext rtpContext = vhost.getRTPContext();
			dePacketizers(rtpContext, RTPDePacketizerRFC3984H264.class, RTPDePacketizerMPEG4AAC.class);
			rtpContext.putVideoPacketizerItem(7, new RTPPacketizerItem(9, 7, RTPPacketizerRFC3984H264.class.getName()));

			RTPStream stream = stream(appInstance, RTPStream.MODE_PUBLISH);
			RTPTrack video = track(stream, "trackID=1", 9, 0, null);
			track(stream, "trackID=2", 8, 2, null);
			RtmpSessionInfo info = record(stream);

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			senderReport(out, 1, video);
			// STAP-A: SPS and PPS, then an IDR slice, then P slices 100 ms apart
			interleave(out, 0, rtp(1, 909000, false, 24, 0, 4, 0x67, 0x42, 0xC0, 0x1E, 0, 4, 0x68, 0xCE, 0x3C, 0x80));
			interleave(out, 0, rtp(2, 909000, true, 0x65, 0x88, 0x84, 0x21));
			interleave(out, 0, rtp(3, 918000, true, 0x41, 0x9A, 0x02, 0x04));
			interleave(out, 0, rtp(4, 927000, true, 0x41, 0x9A, 0x04, 0x08));
			interleave(out, 0, rtp(5, 936000, true, 0x41, 0x9A, 0x06, 0x0C));
			byte[] bytes = out.toByteArray();
			read(info, bytes, 0, 50);	// a read that ends within a frame
			read(info, bytes, 50, bytes.length);

			// the AVC sequence header and the key frame at 100.1 s, a P frame at 100.2 s; the last frame is held back for B-frame reordering
			assertEquals(Arrays.asList("100100 17000000000142c01effe100046742c01e01000468ce3c80",
					"100100 1701000000000000046742c01e0000000468ce3c800000000465888421",
					"100200 270100000000000004419a0204"), SeenStream.tags);

			// a player's DESCRIBE, SETUP and PLAY; the stream type that RTPStream asks for players (its name is hidden)
			// as the vhost's stream types define it
			vhost.getStreamTypes().addStreamDef(new StreamItem("", MediaStreamLive.class.getName(), MediaStreamRTPPlay.class.getName()));
			RTPStream play = stream(appInstance, RTPStream.MODE_PLAY);
			assertNotNull(play.describe(play.getSession(), new RTPRequestStatus()));
			setup(play.getVideoTrack(), 0);
			play.play(new RTPRequestStatus());
			RtmpSessionInfo playerInfo = new RtmpSessionInfo(false, "127.0.0.1");
			playerInfo.setRTSPSessionId(play.getSession().getSessionId());
			play.attachToWMSSession(playerInfo);
			assertTrue(idle(vhost, playerInfo) > 0);

			// PAUSE: the frames published meanwhile do not go out until the next PLAY
			play.pause(new RTPRequestStatus());
			out.reset();
			interleave(out, 0, rtp(6, 945000, true, 0x65, 0x88, 0x84, 0x22));
			interleave(out, 0, rtp(7, 954000, true, 0x41, 0x9A, 0x08, 0x10));
			read(info, out.toByteArray(), 0, out.size());
			assertEquals(0, idle(vhost, playerInfo));
			play.play(new RTPRequestStatus());
			assertTrue(idle(vhost, playerInfo) > 0);
		}
		finally
		{
			Bootstrap.stop();
		}
	}

	/**
	 * After a sender report and one RTP packet on each track, each depacketizer, as the timecode provider that it
	 * gives its RTCP event listeners, answers the stream time of that packet.
	 */
	@Test
	public void depacketizersProvideTheTimecodeOfTheLastPacket() throws Exception
	{
		Bootstrap.start(BootstrapTest.copyServerHome().getPath(), null);
		try
		{
			ApplicationInstance appInstance = RTMPSessionTest.application();
			Class<?>[] classes = {RTPDePacketizerADPCM.class, RTPDePacketizerG711ALaw.class, RTPDePacketizerSpeex.class, RTPDePacketizerRFC2250MP3.class,
					RTPDePacketizerRFC2190H263.class, RTPDePacketizerRFC3106MPEG4.class, RTPDePacketizerRFC2250MPEG2.class, RTPDePacketizerScreenCodec.class, RTPDePacketizerMPEGTS.class};
			// an ordinary first payload of each format: DVI4, A-law silence, Speex, an MPEG audio frame header, an H.263
			// picture start, an MPEG-4 visual object sequence start, an MPEG-2 I picture start, a screen video key frame, a transport stream null packet
			int[][] payloads = {{0, 0, 0, 0, 0x77, 0x77}, {0xD5, 0xD5, 0xD5, 0xD5}, {0x1E, 0x9D, 0x2A, 0x5B}, {0, 0, 0, 0, 0xFF, 0xFB, 0x90, 0x64},
					{0x04, 0, 0x80, 0x02, 0x08, 0}, {0, 0, 1, 0xB0, 1}, {0, 0, 0x19, 0, 0, 0, 1, 0}, {0x68, 0, 0xB1}, new int[188]};
			System.arraycopy(new int[] {0x47, 0x1F, 0xFF, 0x10}, 0, payloads[8], 0, 4);
			dePacketizers(appInstance.getVHost().getRTPContext(), classes);
			RTPStream stream = stream(appInstance, RTPStream.MODE_PUBLISH);
			// each track names its depacketizer as the SDP's sample type would choose it (the names that it is matched to are hidden)
			RTPTrack[] tracks = new RTPTrack[classes.length];
			for (int i = 0; i < classes.length; i++)
				tracks[i] = track(stream, "trackID=" + (i + 1), i < 4 ? 8 : 9, 2 * i, classes[i].getName());
			RtmpSessionInfo info = record(stream);

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int i = 0; i < classes.length; i++)
			{
				senderReport(out, 2 * i + 1, tracks[i]);
				interleave(out, 2 * i, rtp(1, 909000, true, payloads[i]));
			}
			read(info, out.toByteArray(), 0, out.size());

			for (int i = 0; i < classes.length; i++)
				assertEquals(classes[i].getSimpleName(), 100100, ((IRTPTimecodeProvider)tracks[i].getRTPDePacketizer()).getAdjTimecode(tracks[i]));
		}
		finally
		{
			Bootstrap.stop();
		}
	}

	@Test
	public void screenVideoFrameAfterALostPacketLeavesOutThePartialFrame() throws Exception
	{
		Bootstrap.start(BootstrapTest.copyServerHome().getPath(), null);
		try
		{
			ApplicationInstance appInstance = seenApplication();
			dePacketizers(appInstance.getVHost().getRTPContext(), RTPDePacketizerScreenCodec.class);

			RTPStream stream = stream(appInstance, RTPStream.MODE_PUBLISH);
			track(stream, "trackID=1", 9, 0, RTPDePacketizerScreenCodec.class.getName());
			RtmpSessionInfo info = record(stream);

			// a stream of one track is timed by the system clock (RTPStream.startPlayback sets it), so no sender report
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// a key frame's first packet (start bit); its second packet (seq 2, end bit) is lost
			interleave(out, 0, rtp(1, 909000, false, 0x48, 0, 0xA1, 0xA2));
			// the next key frame in one packet (start and end bits)
			interleave(out, 0, rtp(3, 918000, true, 0x68, 0, 0xB1, 0xB2));
			read(info, out.toByteArray(), 0, out.size());

			// the second frame alone, without the first frame's partial data
			assertEquals(1, SeenStream.tags.size());
			assertTrue(SeenStream.tags.get(0), SeenStream.tags.get(0).endsWith(" 13b1b2"));
		}
		finally
		{
			Bootstrap.stop();
		}
	}

	@Test
	public void dataPacketIsWrittenWithItsPayload() throws Exception
	{
		Bootstrap.start(BootstrapTest.copyServerHome().getPath(), null);
		try
		{
			ApplicationInstance appInstance = seenApplication();
			RTPTrack track = new RTPTrack("trackID=3");
			stream(appInstance, RTPStream.MODE_PUBLISH).addTrack(track);

			// an AMF0 data message: the string "text"
			RTPPacket packet = new RTPPacket();
			packet.setType(18);
			packet.addFragment(new PacketFragment(new byte[] {2, 0, 4, 't', 'e', 'x', 't'}, 0, 7));
			SeenStream.data.clear();
			packet.write(track, 1000);
			// after the metadata that the track sends first
			assertEquals("02000474657874", SeenStream.data.get(SeenStream.data.size() - 1));
		}
		finally
		{
			Bootstrap.stop();
		}
	}

	// a describe hook that redirects the session, as a module's RTSP action listener does
	static class Redirector implements IRTSPActionNotify
	{
		public void onDescribe(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages res)
		{
			rtpSession.redirectSession("rtsp://127.0.0.2/live/cam", 302);
		}

		public void onAnnounce(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages res) {}
		public void onGetParameter(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages res) {}
		public void onSetParameter(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages res) {}
		public void onOptions(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages res) {}
		public void onPause(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages res) {}
		public void onPlay(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages res) {}
		public void onRecord(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages res) {}
		public void onRedirect(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages res) {}
		public void onSetup(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages res) {}
		public void onTeardown(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages res) {}
	}

	@Test
	public void describeRedirectedByItsHookGetsOneReply() throws Exception
	{
		Bootstrap.start(BootstrapTest.copyServerHome().getPath(), null);
		try
		{
			ApplicationInstance appInstance = RTMPSessionTest.application();
			IVHost vhost = appInstance.getVHost();
			vhost.getStreamTypes().addStreamDef(new StreamItem("", MediaStreamLive.class.getName(), MediaStreamRTPPlay.class.getName()));
			RTPSession session = stream(appInstance, RTPStream.MODE_PLAY).getSession();
			session.addActionListener(new Redirector());

			byte[] bytes = "DESCRIBE rtsp://127.0.0.1/live/cam RTSP/1.0\r\nCSeq: 2\r\n\r\n".getBytes();
			RtmpRequestMessage request = new RtmpRequestMessage(new RtmpSessionInfo(false, "127.0.0.1"), vhost.getName(), 0, false);
			request.setVHost(vhost);
			RTSPResponseMessages replies = new RTSPResponseMessages(new RtmpResponseMessage(vhost.getName()));
			RTSPCore.describe(session, new RTSPRequestMessage(request, bytes, 0, bytes.length), replies);
			assertEquals(1, replies.getMessageCount());
		}
		finally
		{
			Bootstrap.stop();
		}
	}
}
