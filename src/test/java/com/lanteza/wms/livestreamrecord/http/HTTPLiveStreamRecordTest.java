package com.lanteza.wms.livestreamrecord.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.bootstrap.BootstrapTest;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderFLV;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderMediaWriter;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderMP4;
import com.lanteza.wms.mediawriter.h264.MediaWriterH264;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.livestreamrecord.streamnamerecorder.LiveStreamRecordStreamNameRecorder;
import com.lanteza.wms.request.RTMPSessionTest;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.live.MediaStreamLiveTest;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * A stream name that the record HTTP provider registers is recorded when a live stream of that name is published:
 * to an FLV file from its first key frame, with timecodes from there, until the stream is unpublished.
 */
public class HTTPLiveStreamRecordTest
{
	// an audio (8) or video (9) packet at that timecode, of that size and first byte, published on the stream as a publisher does
	public static void publish(IMediaStream stream, int type, long tc, int first, int size)
	{
		byte[] data = new byte[size];
		data[0] = (byte)first;
		data[1] = (byte)(tc / 10);
		if (type == 9)
		{
			stream.setVideoTC(tc, true);
			stream.setVideoSize(size);
			stream.startVideoPacket();
			stream.addVideoData(data, 0, size);
		}
		else
		{
			stream.setAudioTC(tc, true);
			stream.setAudioSize(size);
			stream.startAudioPacket();
			stream.addAudioData(data, 0, size);
		}
	}

	// a live stream published as the server-side publishers publish it, its live licence check made and accepted
	private static IMediaStream publishedStream(ApplicationInstance appInstance, int streamId, String name)
	{
		IMediaStream stream = appInstance.getStreams().getStreamClientless(streamId, "live");
		stream.setName(name);
		stream.notifyActionPublish(name, false, false);
		MediaStreamLiveTest.acceptLicense(stream);
		return stream;
	}

	// the live application with the simple file version naming: its properties (Application.xml, hidden names: "")
	// select it with true (the default naming's date pattern is hidden)
	private static ApplicationInstance recordingApplication()
	{
		ApplicationInstance appInstance = RTMPSessionTest.application();
		appInstance.getProperties().setProperty("", "true");
		return appInstance;
	}

	// an H.264 frame (AVC NALU packet, no composition offset)
	private static void publishH264(IMediaStream stream, long tc, boolean keyFrame)
	{
		byte[] data = new byte[20];
		data[0] = (byte)(keyFrame ? 0x17 : 0x27);
		data[1] = 1;
		stream.setVideoTC(tc, true);
		stream.setVideoSize(data.length);
		stream.startVideoPacket();
		stream.addVideoData(data, 0, data.length);
	}

	@Test
	public void publishedStreamIsRecordedToFLV() throws Exception
	{
		File home = BootstrapTest.copyServerHome();
		Bootstrap.start(home.getPath(), null);
		try
		{
			ApplicationInstance appInstance = recordingApplication();

			// the provider's start action (its parameter names are hidden, so a request carries none) registers the
			// stream name with these record parameters on the stream name recorder that onBind binds to the provider
			HTTPLiveStreamRecord provider = new HTTPLiveStreamRecord();
			LiveStreamRecordStreamNameRecorder names = new LiveStreamRecordStreamNameRecorder();
			names.init(appInstance.getVHost(), provider);
			HTTPRecorder r = new HTTPRecorder();
			r.recordParams.appInstance = appInstance;
			r.recordParams.format = HTTPLiveStreamRecord.FORMAT_FLV;
			r.recordParams.outputPath = home.getPath();
			r.recordParams.outputFile = "cam.flv";
			names.registerStreamName(appInstance, "cam", r);

			// a live stream published as the server-side publishers publish it: the name's recording starts
			IMediaStream stream = appInstance.getStreams().getStreamClientless(1, "live");
			stream.setName("cam");
			stream.notifyActionPublish("cam", false, false);
			LiveStreamRecorderBase recorder = (LiveStreamRecorderBase)r.getStreamRecorder();

			// the live licence check that the stream's first packet makes refuses; made here first, then left as accepted
			MediaStreamLiveTest.acceptLicense(stream);

			// a video frame before the key frame is not recorded; then Sorenson video with a key frame at 1000 ms and MP3 audio
			publish(stream, 9, 960, 0x22, 20);
			for (int i = 0; i < 25; i++)
			{
				publish(stream, 9, 1000 + i * 40, i == 0 ? 0x12 : 0x22, 20);
				publish(stream, 8, 1000 + i * 40, 0x2F, 10);
			}
			stream.flush();
			// the recorder's worker writes what the stream holds every 125 ms: wait for the last packet (960 ms in)
			for (int i = 0; i < 100 && recorder.getCurrentDuration() < 960; i++)
				Thread.sleep(50);
			stream.notifyActionUnPublish("cam", false, false);
			assertNull(r.getStreamRecorder());

			InputStream in = new BufferedInputStream(new FileInputStream(new File(home, "cam.flv")));
			assertTrue(FLVUtils.readHeader(in));
			assertEquals(18, FLVUtils.readChunk(in).getType());
			List<AMFPacket> packets = new ArrayList<AMFPacket>();
			AMFPacket packet;
			while ((packet = FLVUtils.readChunk(in)) != null)
				packets.add(packet);
			in.close();

			assertEquals(50, packets.size());
			for (int i = 0; i < 50; i++)
			{
				packet = packets.get(i);
				assertEquals(i % 2 == 0 ? 9 : 8, packet.getType());
				assertEquals(i / 2 * 40, packet.getTimecode());
				assertEquals(i % 2 == 0 ? 20 : 10, packet.getSize());
				assertEquals((1000 + i / 2 * 40) / 10, packet.getSecondByte());
			}
			assertTrue(FLVUtils.isVideoKeyFrame(packets.get(0)));
		}
		finally
		{
			Bootstrap.stop();
		}
	}

	@Test
	public void requestTextInPageMessagesIsHTMLEncoded()
	{
		// the info and error messages that the next page shows carry the request's stream name
		HTTPLiveStreamRecord.NextLoadMessages msgs = new HTTPLiveStreamRecord().new NextLoadMessages();
		msgs.appendInfo("stop live/_definst_/news & sport <2>");
		msgs.appendError("\"rock & roll\"");
		assertEquals("stop live/_definst_/news &amp; sport &lt;2&gt;", msgs.infoMessage);
		assertEquals("&quot;rock &amp; roll&quot;", msgs.errorMessage);
	}

	@Test
	public void mp4SegmentStartsAtItsSplitKeyFrame() throws Exception
	{
		File home = BootstrapTest.copyServerHome();
		Bootstrap.start(home.getPath(), null);
		try
		{
			ApplicationInstance appInstance = recordingApplication();
			IMediaStream stream = publishedStream(appInstance, 1, "cam");

			// an MP4 recording in 400 ms segments that leaves the first video frame at its own time
			LiveStreamRecorderMP4 recorder = new LiveStreamRecorderMP4();
			recorder.init(appInstance);
			recorder.setMoveFirstVideoFrameToZero(false);
			recorder.startRecordingSegmentByDuration(stream, new File(home, "cam.mp4").getPath(), null, 400);
			// the written file rests on hidden box types and temp file name, so the segment's video track is read
			Field videoTrack = LiveStreamRecorderMP4.class.getDeclaredField("videoTrack");
			videoTrack.setAccessible(true);
			try
			{
				// H.264 frames 40 ms apart from 1000 ms, a key frame every 400 ms; the second key frame starts segment 1
				for (int i = 0; i <= 10; i++)
				{
					publishH264(stream, 1000 + i * 40, i % 10 == 0);
					recorder.work();
				}
				assertEquals(1, recorder.getSegmentNumber());
				assertEquals(0, ((QTWriterContextTrack)videoTrack.get(recorder)).getDuration());

				// the frames that follow the split key frame go into the new segment
				for (int i = 11; i < 15; i++)
				{
					publishH264(stream, 1000 + i * 40, false);
					recorder.work();
				}
				assertEquals(160, recorder.getCurrentDuration());
				assertEquals(5, ((QTWriterContextTrack)videoTrack.get(recorder)).getSampleCount());
			}
			finally
			{
				recorder.stopRecording();
			}
		}
		finally
		{
			Bootstrap.stop();
		}
	}

	@Test
	public void flvSegmentStartsAtItsSplitFrame() throws Exception
	{
		File home = BootstrapTest.copyServerHome();
		Bootstrap.start(home.getPath(), null);
		try
		{
			ApplicationInstance appInstance = recordingApplication();

			// FLV recordings in 400 ms segments of frames 40 ms apart from 1000 ms: a stream of Sorenson video with a key
			// frame every 400 ms, and one of MP3 audio alone (recorded from its first frame)
			for (int type = 9; type >= 8; type--)
			{
				IMediaStream stream = publishedStream(appInstance, type, "cam" + type);
				LiveStreamRecorderFLV recorder = new LiveStreamRecorderFLV();
				recorder.init(appInstance);
				recorder.setStartOnKeyFrame(type == 9);
				recorder.startRecordingSegmentByDuration(stream, new File(home, "cam" + type + ".flv").getPath(), null, 400);
				for (int i = 0; i < 15; i++)
				{
					publish(stream, type, 1000 + i * 40, type == 8 ? 0x2F : i % 10 == 0 ? 0x12 : 0x22, 20);
					stream.flush();
					recorder.work();
				}
				recorder.stopRecording();
				assertEquals(1, recorder.getSegmentNumber());

				// segment 1 starts at its split frame: 0, 40, 80, 120, 160
				InputStream in = new BufferedInputStream(new FileInputStream(recorder.getCurrentFile()));
				assertTrue(FLVUtils.readHeader(in));
				assertEquals(18, FLVUtils.readChunk(in).getType());
				for (int i = 0; i < 5; i++)
					assertEquals(i * 40, FLVUtils.readChunk(in).getTimecode());
				assertNull(FLVUtils.readChunk(in));
				in.close();
			}
		}
		finally
		{
			Bootstrap.stop();
		}
	}

	@Test
	public void mediaWriterRecordingWritesANewFileAtTheFramesTimes() throws Exception
	{
		File home = BootstrapTest.copyServerHome();
		Bootstrap.start(home.getPath(), null);
		try
		{
			ApplicationInstance appInstance = recordingApplication();
			IMediaStream stream = publishedStream(appInstance, 1, "cam");
			// the vhost's media writer definitions come from its config (hidden names): the MP4 writer as that config defines it
			appInstance.getVHost().getMediaWriters().getMediaWriterDefs().put("mp4", new MediaWriterItem("mp4", MediaWriterH264.class.getName()));
			// a recording of the stream's name made before
			File file = stream.getStreamFileForWrite();
			file.getParentFile().mkdirs();
			FileOutputStream old = new FileOutputStream(file);
			old.write(new byte[] {'o', 'l', 'd'});
			old.close();

			LiveStreamRecorderMediaWriter recorder = new LiveStreamRecorderMediaWriter();
			recorder.init(appInstance);
			recorder.setMediaWriterType("mp4");
			recorder.startRecording(stream, false);
			try
			{
				// H.264 frames 40 ms apart from 1000 ms, the first a key frame
				for (int i = 0; i < 5; i++)
				{
					publishH264(stream, 1000 + i * 40, i == 0);
					recorder.work();
				}
				Field mediaWriter = LiveStreamRecorderMediaWriter.class.getDeclaredField("mediaWriter");
				mediaWriter.setAccessible(true);
				assertEquals(160, ((MediaWriterH264)mediaWriter.get(recorder)).getDuration());

				// the new recording's file replaces the old one: it starts with its own header, not the old bytes
				InputStream in = new FileInputStream(file);
				byte[] start = new byte[3];
				assertEquals(3, in.read(start));
				in.close();
				assertFalse(Arrays.equals(new byte[] {'o', 'l', 'd'}, start));
			}
			finally
			{
				recorder.stopRecording();
			}
		}
		finally
		{
			Bootstrap.stop();
		}
	}

	@Test
	public void mediaWriterWaitingForAKeyFrameSkipsTheAudioBeforeIt() throws Exception
	{
		File home = BootstrapTest.copyServerHome();
		Bootstrap.start(home.getPath(), null);
		try
		{
			IMediaStream stream = publishedStream(recordingApplication(), 1, "cam");
			stream.getStreamFileForWrite().getParentFile().mkdirs();
			MediaWriterH264 writer = new MediaWriterH264();
			writer.setParent(stream);
			writer.setWaitForVideoKeyFrame(true);

			// the first batch (timecodes as deltas): an H.264 inter frame at 1000 ms and the key frame at 1040 ms,
			// MP3 audio at 1000 and 1080 ms
			List<ByteBuffer> video = new ArrayList<ByteBuffer>();
			List<ByteBuffer> audio = new ArrayList<ByteBuffer>();
			video.add(ByteBuffer.wrap(new byte[] {0x27, 1, 0, 0, 0, 0, 0, 0, 0, 0}));
			video.add(ByteBuffer.wrap(new byte[] {0x17, 1, 0, 0, 0, 0, 0, 0, 0, 0}));
			audio.add(ByteBuffer.wrap(new byte[] {0x2F, 0, 0, 0, 0, 0, 0, 0, 0, 0}));
			audio.add(ByteBuffer.wrap(new byte[] {0x2F, 0, 0, 0, 0, 0, 0, 0, 0, 0}));
			writer.writePackets(audio, video, new ArrayList<ByteBuffer>(), new ArrayList<Long>(Arrays.asList(1000L, 80L)),
				new ArrayList<Long>(Arrays.asList(1000L, 40L)), new ArrayList<Long>(), null, true, false);

			// the recording starts at the key frame: the audio before it is left out
			Field audioTrack = MediaWriterH264.class.getDeclaredField("audioTrack");
			audioTrack.setAccessible(true);
			assertEquals(1, ((QTWriterContextTrack)audioTrack.get(writer)).getSampleCount());
		}
		finally
		{
			Bootstrap.stop();
		}
	}
}
