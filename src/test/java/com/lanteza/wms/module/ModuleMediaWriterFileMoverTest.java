/*
 * Starts a server from a copied home, sets the application's move pattern and starts the
 * file-mover module on the application. It then writes a small FLV file and reports it complete
 * for a named stream, and passes when the destination holds the same bytes.
 */
package com.lanteza.wms.module;

import static org.junit.Assert.assertArrayEquals;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.bootstrap.BootstrapTest;
import com.lanteza.wms.request.RTMPSessionTest;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

// A recording that the writer reports complete is copied by the file mover to the folder of its path pattern
public class ModuleMediaWriterFileMoverTest
{
	@Test
	public void finishedRecordingIsMoved() throws Exception
	{
		File home = BootstrapTest.copyServerHome();
		Bootstrap.start(home.getPath(), null);
		try
		{
			ApplicationInstance appInstance = RTMPSessionTest.application();
			// the module's properties (Application.xml, hidden names: ""); ${} of the pattern is the stream's name
			File destFolder = new File(home, "moved");
			// For the stream cam this gives <home>/moved/cam.flv. The moved folder is not created
			// by the test.
			appInstance.getProperties().setProperty("", destFolder.getPath() + File.separator + "${}.flv");
			// as the application's module list starts it (its module and event names are hidden)
			new ModuleMediaWriterFileMover().onAppStart(appInstance);

			IMediaStream stream = appInstance.getStreams().getStreamClientless(1, "live");
			stream.setName("cam");
			File recording = new File(home, "cam.flv");
			// An FLV file header: version 1, flags 5 for audio and video, header length 9.
			byte[] content = new byte[] {'F', 'L', 'V', 1, 5, 0, 0, 0, 9};
			Files.write(recording.toPath(), content);

			// as the FLV and MP4 recorders report a closed file
			appInstance.notifyMediaWriterOnWriteComplete(stream, recording);

			// Comparing content makes the check hold whether the file was moved or copied.
			assertArrayEquals(content, Files.readAllBytes(new File(destFolder, "cam.flv").toPath()));
		}
		finally
		{
			Bootstrap.stop();
		}
	}
}
