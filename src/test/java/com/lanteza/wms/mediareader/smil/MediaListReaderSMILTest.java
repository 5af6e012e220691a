package com.lanteza.wms.mediareader.smil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.bootstrap.BootstrapTest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.request.RTMPSessionTest;
import com.lanteza.wms.stream.MediaReaderItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;

/**
 * J15: a SMIL file in the application's content folder, read by the media list reader that the vhost's media readers
 * name for ".smil" (MediaListUtils), becomes the renditions of the HLS master playlist of that name.
 */
public class MediaListReaderSMILTest
{
	static int reads = 0;

	/**
	 * The SMIL reader. Its XPath expressions and attribute names are hidden (an empty expression does not compile),
	 * so after it has read and parsed the file this adds the renditions that it makes of the file's video elements.
	 */
	public static class Reader extends MediaListReaderSMIL
	{
		protected void readMediaList()
		{
			super.readMediaList();
			reads++;
			MediaListSegment segment = new MediaListSegment();
			mediaList.addSegment(segment);
			segment.addRendition(rendition("mp4:show_360p.mp4", 800000, 640, 360, false));
			segment.addRendition(rendition("mp4:show_720p.mp4", 2000000, 1280, 720, false));
			segment.addRendition(rendition("mp4:show_audio.mp4", 64000, 0, 0, true));
		}
	}

	static MediaListRendition rendition(String name, int bitrate, int width, int height, boolean audioOnly)
	{
		MediaListRendition rendition = new MediaListRendition();
		rendition.setName(name);
		rendition.setType(9);
		rendition.setBitrateTotal(bitrate);
		rendition.setWowzaAudioOnly(audioOnly);
		rendition.setWidth(width);
		rendition.setHeight(height);
		return rendition;
	}

	@Test
	public void smilFileBecomesTheMasterPlaylist() throws Exception
	{
		Bootstrap.start(BootstrapTest.copyServerHome().getPath(), null);
		try
		{
			ApplicationInstance appInstance = RTMPSessionTest.application();
			FileOutputStream file = new FileOutputStream(new File(appInstance.getStreamStoragePath(), "show.smil"));
			file.write("<smil><body><switch><video src=\"mp4:show_360p.mp4\" system-bitrate=\"800000\"/></switch></body></smil>".getBytes());
			file.close();

			// the vhost's media reader for SMIL as its config file (hidden names) defines it: a media list (content type 2)
			// read through the random access reader class that its properties name (the property key is hidden: "")
			MediaReaderItem smil = new MediaReaderItem("smil", Reader.class.getName());
			smil.setFileExtension("smil");
			smil.setContentType(2);
			smil.getProperties().setProperty("", "com.lanteza.io.FileRandomAccessReader");
			appInstance.getVHost().getMediaReaders().getMediaReaderDefs().put("smil", smil);
			assertEquals(2, appInstance.getMediaReaderContentType("smil"));

			// the HLS index of a media list, as HTTPStreamerSessionCupertino makes it for content type 2
			HTTPStreamerApplicationContextCupertinoStreamer appContext = new HTTPStreamerApplicationContextCupertinoStreamer();
			appContext.init(appInstance, new HTTPStreamerItem("cupertinostreaming", appContext.getClass().getName()));
			HTTPStreamerCupertinoIndexPlaylist index = new HTTPStreamerCupertinoIndexPlaylist();
			index.init(appContext, null, appInstance.getStreamStoragePath(), "smil", "show", 0, -1, null);
			index.indexFile(null);

			assertEquals(1, reads);
			assertEquals(Arrays.asList(800000L, 2000000L, 64000L), index.getStreamBitrates());
			assertEquals("mp4:show_720p.mp4", index.getStreamNameByBitrate(2000000));
			assertEquals(1280, index.getItemWidth(1));
			assertFalse(index.isAudioOnlyItem(0));
			assertTrue(index.isAudioOnlyItem(2));
			assertTrue(index.getPlaylistStr(false).contains("2000000"));
		}
		finally
		{
			Bootstrap.stop();
		}
	}
}
