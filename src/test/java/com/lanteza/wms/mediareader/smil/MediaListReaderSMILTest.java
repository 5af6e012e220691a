/*
 * Tests that the SMIL media list reader, given an application of a started server, opens a SMIL
 * file written to the application's content folder. It then reports the file open, with its full
 * path and a media list named smil. The server runs from a copied home and is stopped in finally,
 * so a failing assertion still shuts it down.
 */
package com.lanteza.wms.mediareader.smil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.io.FileRandomAccessReader;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.bootstrap.BootstrapTest;
import com.lanteza.wms.request.RTMPSessionTest;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The SMIL reader opens a SMIL file of the application's content folder and reads it. Its XPath expressions are
 * hidden (an empty expression does not compile), so it stops at the first one: the media list holds no renditions.
 */
public class MediaListReaderSMILTest
{
	@Test
	public void smilFileIsOpenedAndReadUpToItsHiddenXPath() throws Exception
	{
		Bootstrap.start(BootstrapTest.copyServerHome().getPath(), null);
		try
		{
			ApplicationInstance appInstance = RTMPSessionTest.application();
			// The file goes to the stream storage path because init and open are given that
			// folder.
			String folder = appInstance.getStreamStoragePath();
			File file = new File(folder, "show.smil");
			Files.write(file.toPath(), "<smil><body><switch><video src=\"mp4:show_360p.mp4\" system-bitrate=\"800000\"/></switch></body></smil>".getBytes());

			// as MediaListUtils makes the reader that the vhost's media readers name for "smil", with the random access
			// reader class that the reader's definition names (MediaReaders.xml, hidden property key: "")
			WMSProperties properties = new WMSProperties();
			properties.setProperty("", FileRandomAccessReader.class.getName());
			MediaListReaderSMIL reader = new MediaListReaderSMIL();
			reader.setProperties(properties);
			// init and open get the folder and base name. getPath shows the reader joins them with
			// the smil extension into the file's path.
			reader.init(appInstance, null, folder, "show", "smil", null);
			reader.open(folder, "show");

			assertTrue(reader.isOpen());
			assertEquals(file.getPath(), reader.getPath());
			assertEquals("smil", reader.getMediaList().getName());
			// No segment was built from the file.
			assertNull(reader.getMediaList().getFirstSegment());
			reader.close();
		}
		finally
		{
			Bootstrap.stop();
		}
	}
}
