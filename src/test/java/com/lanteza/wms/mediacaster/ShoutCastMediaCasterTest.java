package com.lanteza.wms.mediacaster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.bootstrap.BootstrapTest;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastReceiver;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

/**
 * The media caster stream manager starts a SHOUTcast caster, which publishes its stream; the MP3 stream it
 * receives becomes the stream's audio packets, four frames each, timed by their samples; stopping the stream shuts
 * the caster down and unpublishes it. Seen at the stream: the live stream itself refuses unlicensed packets.
 */
public class ShoutCastMediaCasterTest
{
	public static class SeenStream extends MediaStreamLive
	{
		static final List<Long> times = new ArrayList<Long>();
		static final List<Integer> sizes = new ArrayList<Integer>();
		static final ByteArrayOutputStream data = new ByteArrayOutputStream();

		public void setAudioTC(long audioTC, boolean absolute)
		{
			times.add(absolute ? audioTC : times.get(times.size() - 1) + audioTC);
		}

		public void setAudioSize(int audioSize)
		{
			sizes.add(audioSize);
		}

		public void addAudioData(byte[] buffer, int offset, int size)
		{
			data.write(buffer, offset, size);
		}

		public void trim()
		{
		}
	}

	/** The application instance of the started server, whose vhost knows the stream type "seen" and the media caster "shoutcast". */
	private static IApplicationInstance liveWithShoutCast()
	{
		IVHost vhost = VHostSingleton.getInstance("_defaultVHost_");
		new File(vhost.getHomePath() + "live").mkdir(); // the application's folder as VHost.applicationExists looks for it (the folder between is hidden)
		vhost.getStreamTypes().addStreamDef(new StreamItem("seen", SeenStream.class.getName(), null));
		// a media caster of the vhost's list, as MediaCasterUtils loads it (the list file's element names are hidden)
		vhost.getMediaCasterList().getMediaCasterDefs().put("shoutcast", new MediaCasterItem("shoutcast", "seen", ShoutCastReceiver.class.getName()));
		SeenStream.times.clear();
		SeenStream.sizes.clear();
		SeenStream.data.reset();
		return vhost.getApplication("live").getAppInstance("_definst_");
	}

	/** The server's answer and that many MPEG-1 layer III frames: 128 kbit/s, 44.1 kHz, joint stereo, 417 bytes. */
	private static byte[] answerAndFrames(int count) throws Exception
	{
		ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
		mp3.write("ICY 200 OK\r\n\r\n".getBytes());
		for (int i = 0; i < count; i++)
		{
			byte[] frame = new byte[417];
			frame[0] = (byte)0xFF;
			frame[1] = (byte)0xFB;
			frame[2] = (byte)0x90;
			frame[3] = 0x44;
			mp3.write(frame);
		}
		return mp3.toByteArray();
	}

	@Test
	public void streamManagerStartsAShoutCastCaster() throws Exception
	{
		Bootstrap.start(BootstrapTest.copyServerHome().getPath(), null);
		try
		{
			IApplicationInstance appInstance = liveWithShoutCast();

			MediaCasterStreamManager manager = appInstance.getMediaCasterStreams().getStreamManager();
			assertTrue(manager.startStream("radio", "shoutcast"));
			assertTrue(manager.streamExists("radio"));
			IMediaCaster caster = appInstance.getMediaCasterStreams().getMediaCaster("radio").getMediaCaster();
			assertTrue(caster instanceof ShoutCastReceiver);
			assertSame(caster.getStream(), appInstance.getStreams().getStream("radio"));

			// as MediaCasterSessionHandler hands on what the connection reads
			byte[] bytes = answerAndFrames(40);
			((IMediaCasterDataReceiver)caster).onData(ByteBuffer.wrap(Arrays.copyOfRange(bytes, 0, 5000)));
			((IMediaCasterDataReceiver)caster).onData(ByteBuffer.wrap(Arrays.copyOfRange(bytes, 5000, bytes.length)));

			// 39 frames are complete (the last waits for the next frame's sync): 9 packets of 4608 samples, 104.5 ms
			assertEquals(Arrays.asList(0L, 104L, 208L, 313L, 417L, 522L, 626L, 731L, 835L), SeenStream.times);
			assertEquals(Arrays.asList(1669, 1669, 1669, 1669, 1669, 1669, 1669, 1669, 1669), SeenStream.sizes);
			assertArrayEquals(new byte[] {0x2F, (byte)0xFF, (byte)0xFB, (byte)0x90, 0x44}, Arrays.copyOf(SeenStream.data.toByteArray(), 5));

			assertTrue(manager.stopStream("radio"));
			assertFalse(manager.streamExists("radio"));
			assertNull(appInstance.getStreams().getStream("radio"));
		}
		finally
		{
			Bootstrap.stop();
		}
	}

	@Test
	public void aResetStreamReadsTheNextAnswerAfresh() throws Exception
	{
		Bootstrap.start(BootstrapTest.copyServerHome().getPath(), null);
		try
		{
			IApplicationInstance appInstance = liveWithShoutCast();
			assertTrue(appInstance.getMediaCasterStreams().getStreamManager().startStream("radio", "shoutcast"));
			ShoutCastReceiver caster = (ShoutCastReceiver)appInstance.getMediaCasterStreams().getMediaCaster("radio").getMediaCaster();
			caster.onData(ByteBuffer.wrap(answerAndFrames(40)));
			assertEquals(9, SeenStream.sizes.size());

			// the stream is reset for a new connection, which answers again
			caster.resetStream();
			byte[] bytes = answerAndFrames(40);
			caster.onData(ByteBuffer.wrap(Arrays.copyOfRange(bytes, 0, 5000)));
			// the decoder starts over as on the first connection: no frame goes out before a first chunk to sync on
			assertEquals(9, SeenStream.sizes.size());
			caster.onData(ByteBuffer.wrap(Arrays.copyOfRange(bytes, 5000, bytes.length)));
			assertEquals(19, SeenStream.sizes.size());
		}
		finally
		{
			Bootstrap.stop();
		}
	}

	@Test
	public void aReconnectThatFailsLetsTheNextResetReconnect() throws Exception
	{
		Bootstrap.start(BootstrapTest.copyServerHome().getPath(), null);
		try
		{
			IApplicationInstance appInstance = liveWithShoutCast();
			final AtomicInteger connectStarts = new AtomicInteger();
			appInstance.addMediaCasterListener(new IMediaCasterNotify2()
			{
				public void onConnectStart(IMediaCaster mediaCaster)
				{
					// the first connect fails on its way out
					if (connectStarts.incrementAndGet() == 1)
						throw new IllegalStateException("first connect fails");
				}

				public void onConnectSuccess(IMediaCaster mediaCaster) {}
				public void onConnectFailure(IMediaCaster mediaCaster) {}
				public void onStreamStart(IMediaCaster mediaCaster) {}
				public void onStreamStop(IMediaCaster mediaCaster) {}
				public void onMediaCasterCreate(IMediaCaster mediaCaster) {}
				public void onMediaCasterDestroy(IMediaCaster mediaCaster) {}
				public void onRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player) {}
				public void onUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player) {}
				public void onSetSourceStream(IMediaCaster mediaCaster, IMediaStream stream) {}
			});

			String url = "http://127.0.0.1:" + BootstrapTest.freePort() + "/";
			assertTrue(appInstance.getMediaCasterStreams().getStreamManager().startStream(url, "shoutcast"));
			ShoutCastReceiver caster = (ShoutCastReceiver)appInstance.getMediaCasterStreams().getMediaCaster(url).getMediaCaster();

			// the reset the watchdog makes on a dead stream starts a new reconnect once the failed one is over
			for (int i = 0; i < 50 && connectStarts.get() < 2; i++)
			{
				Thread.sleep(100);
				caster.resetConnection();
			}
			assertEquals(2, connectStarts.get());
			appInstance.getMediaCasterStreams().getStreamManager().stopStream(url);
		}
		finally
		{
			Bootstrap.stop();
		}
	}

	@Test
	public void framesThatGrowInBitrateStillGoOut() throws Exception
	{
		Bootstrap.start(BootstrapTest.copyServerHome().getPath(), null);
		try
		{
			IApplicationInstance appInstance = liveWithShoutCast();
			assertTrue(appInstance.getMediaCasterStreams().getStreamManager().startStream("radio", "shoutcast"));
			ShoutCastReceiver caster = (ShoutCastReceiver)appInstance.getMediaCasterStreams().getMediaCaster("radio").getMediaCaster();

			// a variable bitrate stream: 26 frames at 128 kbit/s, then nine at 320 kbit/s (1044 bytes)
			ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
			mp3.write(answerAndFrames(26));
			for (int i = 0; i < 9; i++)
			{
				byte[] frame = new byte[1044];
				frame[0] = (byte)0xFF;
				frame[1] = (byte)0xFB;
				frame[2] = (byte)0xE0;
				frame[3] = 0x44;
				mp3.write(frame);
			}
			caster.onData(ByteBuffer.wrap(mp3.toByteArray()));

			// 34 frames are complete: the eighth packet is the first of four 320 kbit/s frames
			assertEquals(8, SeenStream.sizes.size());
			assertEquals(Integer.valueOf(1 + 4 * 1044), SeenStream.sizes.get(7));
		}
		finally
		{
			Bootstrap.stop();
		}
	}
}
