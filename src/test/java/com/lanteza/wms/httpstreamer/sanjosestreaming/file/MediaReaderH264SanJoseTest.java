/*
 * Checks that the San Jose reader merges TTML captions into a fragment's packet list at their
 * timecodes. The test starts a server from a copied home and writes a TTML file with one cue. It
 * indexes that file with a TTML caption provider, then puts the captions delegate, provider and
 * language id into the reader's private fields by reflection. insertCaptions then runs over a list
 * of video packets, and the order and types of the result are checked.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import static org.junit.Assert.assertEquals;

import com.lanteza.io.FileRandomAccessReader;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.bootstrap.BootstrapTest;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.request.RTMPSessionTest;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODCaptionProviderTTML;
import com.lanteza.wms.timedtext.vod.model.VODCaptionProviderTTMLTest;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateFactory;
import com.lanteza.wms.timedtext.vod.sanjose.VODTimedTextDelegateSanJose;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MediaReaderH264SanJoseTest
{
	/**
	 * getDeclaredField finds only fields that owner itself declares, so the declaring class must
	 * be passed, e.g. MediaReaderH264 for captionsDelegate. Access checks are turned off before
	 * the write.
	 */
	private static void set(Object target, Class<?> owner, String name, Object value) throws Exception
	{
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	// captions of a TTML file go into a fragment's packets at their own times, between the media packets around them
	@Test
	public void captionsGoBetweenThePacketsAroundTheirTimes() throws Exception
	{
		// The server is stopped in the finally block, so a failed assertion still shuts it down.
		Bootstrap.start(BootstrapTest.copyServerHome().getPath(), null);
		try
		{
			ApplicationInstance appInstance = RTMPSessionTest.application();
			String folder = appInstance.getStreamStoragePath();
			// the San Jose MP4 reader and TTML caption files
			VODCaptionProviderTTMLTest.mediaReaders(appInstance, MediaReaderH264SanJose.class, "ttml");
			Files.write(Paths.get(folder, "sample.ttml"), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tt xmlns=\"http://www.w3.org/ns/ttml\" xml:lang=\"en\"><body><div>\n"
					+ "<p begin=\"00:00:01.000\" end=\"00:00:02.000\">one</p>\n</div></body></tt>").getBytes("UTF-8"));

			MediaReaderH264SanJose reader = (MediaReaderH264SanJose)MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), "mp4");
			VODCaptionProviderTTML provider = VODCaptionProviderTTMLTest.captionProvider(appInstance, reader, "sample.ttml", "ttml");
			// Indexing comes first, because the language list read below must hold at least one
			// entry for get(0).
			provider.indexTimedText();
			TimedTextMediaReaderContext ctx = new TimedTextMediaReaderContext(reader, FileRandomAccessReader.class.getName(), appInstance, folder, "sample.mp4", "mp4", null, null);
			// what initTimedTextDelegates keeps from the delegate that the timed text properties name (the provider list's separator is hidden)
			set(reader, MediaReaderH264.class, "captionsDelegate", VODTimedTextDelegateFactory.createInstance(reader, ctx, VODTimedTextDelegateSanJose.class.getName()));
			set(reader, MediaReaderH264SanJose.class, "amfCaptionProvider", provider);
			set(reader, MediaReaderH264SanJose.class, "captionLanguageId", provider.getSupportedLanguageIDs().get(0));

			// a 3 s fragment of video packets 400 ms apart
			MediaReaderH264Chunk chunk = new MediaReaderH264Chunk();
			// The 3000 ms duration sets the fragment's time span.
			chunk.timecodeDuration = 3000;
			List<MediaReaderH264Packet> packets = new ArrayList<MediaReaderH264Packet>();
			// Eight video packets at 0, 400, ... 2800 ms, each with its 90 kHz timestamp t * 90.
			for (int t = 0; t < 3000; t += 400)
			{
				AMFPacket packet = new AMFPacket(9, 0, 2);
				packet.setAbsTimecode(t);
				packets.add(new MediaReaderH264Packet(packet, t * 90L, 7, 0, false));
			}
			// Captions are inserted into the given list in place.
			reader.insertCaptions(packets, chunk);

			// the caption at 1000 ms and its end at 2000 ms: after the packets at 800 and 1600, before those at 1200 and 2000
			long[] times = {0, 400, 800, 1000, 1200, 1600, 2000, 2000, 2400, 2800};
			// Eight video packets plus two caption packets (type 18) make ten. The end at 2000 ms
			// comes before the video packet of the same timecode, so on a tie the caption goes
			// first.
			int[] types = {9, 9, 9, 18, 9, 9, 18, 9, 9, 9};
			assertEquals(times.length, packets.size());
			for (int i = 0; i < times.length; i++)
			{
				assertEquals(times[i], packets.get(i).getTimecode());
				assertEquals(types[i], packets.get(i).getPacketType());
			}
		}
		finally
		{
			Bootstrap.stop();
		}
	}
}
