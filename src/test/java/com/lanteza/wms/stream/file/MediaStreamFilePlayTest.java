package com.lanteza.wms.stream.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.io.FileRandomAccessReader;
import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.bootstrap.BootstrapTest;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.request.RTMPSessionTest;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;
import org.junit.Test;

// An MP3 file played to a connected RTMP client by the file play stream that the application instance's stream
// map creates for it: its frames in order, from a seek position, none while paused
public class MediaStreamFilePlayTest
{
	// MPEG-1 layer III, 128 kbit/s, 44.1 kHz, joint stereo: 417 bytes and 1152 samples (26.1 ms) a frame
	private static final byte[] HEADER = {(byte)0xFF, (byte)0xFB, (byte)0x90, 0x64};

	// the client's playing streams write what is due, as RTMPRequestAdapter has them do; returns the numbers of the
	// MP3 frames in the bytes sent (each frame's data begins with 'F' and its number)
	private static List<Integer> send(Client client)
	{
		FasterByteArrayOutputStream out = new FasterByteArrayOutputStream();
		client.getPlayResponse();
		client.getRespStreams().output(out, client);
		byte[] b = out.toByteArray();
		List<Integer> frames = new ArrayList<Integer>();
		for (int i = 0; i + 7 < b.length; i++)
		{
			if (b[i] == HEADER[0] && b[i + 1] == HEADER[1] && b[i + 2] == HEADER[2] && b[i + 3] == HEADER[3] && b[i + 4] == 'F')
				frames.add(Integer.valueOf(((b[i + 5] & 0xff) << 8) | (b[i + 6] & 0xff)));
		}
		return frames;
	}

	// plays "mp3:song", an MP3 file of the given number of frames, to a connected RTMP client on the started server
	private static IMediaStream playSong(int frames) throws Exception
	{
		ApplicationInstance appInstance = RTMPSessionTest.application();
		IVHost vhost = appInstance.getVHost();
		// the vhost's media readers and stream types and the application's stream type, as their config files fill
		// them (the element names are hidden); the reader opens the file through the random access reader class
		// that its properties name (the property key is hidden: "")
		MediaReaderItem mp3 = new MediaReaderItem("mp3", MediaReaderMP3.class.getName());
		mp3.setFileExtension("mp3");
		mp3.getProperties().setProperty("", FileRandomAccessReader.class.getName());
		vhost.getMediaReaders().getMediaReaderDefs().put("mp3", mp3);
		vhost.getStreamTypes().addStreamDef(new StreamItem("default", MediaStreamLive.class.getName(), MediaStreamFilePlay.class.getName()));
		appInstance.setStreamType("default");

		FileOutputStream file = new FileOutputStream(new File(appInstance.getStreamStoragePath(), "song.mp3"));
		for (int f = 0; f < frames; f++)
		{
			byte[] frame = new byte[417];
			System.arraycopy(HEADER, 0, frame, 0, 4);
			frame[4] = 'F';
			frame[5] = (byte)(f >> 8);
			frame[6] = (byte)f;
			file.write(frame);
		}
		file.close();

		IoSession session = RTMPSessionTest.open(vhost);
		RTMPSessionTest.read(session, RTMPSessionTest.handshake());
		Client client = RTMPSessionTest.connect(session, appInstance);
		IMediaStream stream = appInstance.getStreams().getStream(client, 1, true); // as ModuleCore.createStream
		IMediaStreamPlay player = stream.getPlayer();
		assertTrue(player instanceof MediaStreamFilePlay);

		// play "mp3:song" as ModuleCore.playStream does
		stream.setOpen(true);
		stream.setPlay(true);
		stream.setName("song", null, "mp3", "", -2, -1, 1);
		Playlist playlist = ((MediaStreamFilePlay)player).getPlaylist();
		assertEquals(0, playlist.size());
		// setName stops at new URL(): the file URL prefix of URLUtils.pathToFileURL is hidden; the node it would add
		PlaylistNode node = new PlaylistNode();
		node.setName("song");
		node.setStreamExt("mp3");
		playlist.add(node);
		client.addPlayStreams(stream);
		player.reset(true);
		player.interruptPlay();
		player.startPlay();
		return stream;
	}

	@Test
	public void mp3FramesArePlayedSoughtAndPaused() throws Exception
	{
		Bootstrap.start(BootstrapTest.copyServerHome().getPath(), null);
		try
		{
			IMediaStream stream = playSong(200);
			Client client = (Client)stream.getClient();
			IMediaStreamPlay player = stream.getPlayer();
			assertEquals(5.224, player.length(), 0.001);

			// the first send fills the buffer: 1 s from the start
			List<Integer> played = send(client);
			assertEquals(39, played.get(played.size() - 1).intValue());
			for (int i = 0; i < played.size(); i++)
				assertEquals(i, played.get(i).intValue());

			// a seek to 3 s starts at the first frame from there on (frame 115 starts at 3004 ms)
			player.seek(3000);
			played = send(client);
			played.addAll(send(client));
			assertEquals(115, played.get(0).intValue());
			assertEquals(116, played.get(1).intValue());

			// nothing is sent while paused; unpausing at 4 s goes on from frame 154 (4023 ms)
			player.pause(1, 3500);
			Thread.sleep(1200);
			assertTrue(send(client).isEmpty());
			player.pause(0, 4000);
			played = send(client);
			played.addAll(send(client));
			assertEquals(154, played.get(0).intValue());
			assertEquals(155, played.get(1).intValue());
		}
		finally
		{
			Bootstrap.stop();
		}
	}

	@Test
	public void unpausingLaterThanTheMaxLeadTimeFillsTheBufferFromThere() throws Exception
	{
		Bootstrap.start(BootstrapTest.copyServerHome().getPath(), null);
		try
		{
			IMediaStream stream = playSong(500);
			Client client = (Client)stream.getClient();
			send(client);

			// unpausing at 10 s, past the max lead time (8 s), fills the buffer from frame 383 (10004 ms)
			// to the first frame past 1 s on, 422 (11023 ms)
			stream.getPlayer().pause(1, 500);
			stream.getPlayer().pause(0, 10000);
			List<Integer> played = send(client);
			assertEquals(383, played.get(0).intValue());
			assertEquals(422, played.get(played.size() - 1).intValue());
		}
		finally
		{
			Bootstrap.stop();
		}
	}

	@Test
	public void aSeekAskedForWhileTheSeekerRunsIsTheOneDone() throws Exception
	{
		Bootstrap.start(BootstrapTest.copyServerHome().getPath(), null);
		try
		{
			IMediaStream stream = playSong(200);
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			final PlaylistSeeker[] seeker = new PlaylistSeeker[1];
			// the vhost's MP3 reader, which is asked for a seek to 3 s while it does the seek to 1 s
			MediaReaderMP3 reader = new MediaReaderMP3()
			{
				public PlaylistSeekResult seek(long timecode, int seekType)
				{
					if (timecode == 1000)
						seeker[0].seek(3000, PlaylistPlayer.SEEKTYPE_SEEK);
					return super.seek(timecode, seekType);
				}
			};
			MediaReaderItem item = appInstance.getVHost().getMediaReaders().getMediaReaderDef("mp3");
			reader.setMediaReaderItem(item);
			reader.setProperties(item.getProperties());
			reader.init(appInstance, stream, "mp3", appInstance.getStreamStoragePath(), "song");
			reader.open(appInstance.getStreamStoragePath(), "song");

			PlaylistCursor cursor = new PlaylistCursor();
			seeker[0] = new PlaylistSeeker(stream, reader, cursor);
			seeker[0].seek(1000, PlaylistPlayer.SEEKTYPE_SEEK);
			seeker[0].run();
			assertEquals(3000, cursor.getSeekReqLocation());
			assertEquals(3000, cursor.getSeekResLocation());
		}
		finally
		{
			Bootstrap.stop();
		}
	}
}
