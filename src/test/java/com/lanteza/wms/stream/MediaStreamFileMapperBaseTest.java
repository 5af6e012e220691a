/*
 * Starts a server from a copied server home and takes a clientless stream of the default type from
 * the application instance. Its file mapper is asked for read and write files, and the answers are
 * compared with paths under the canonical storage folder.
 */
package com.lanteza.wms.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.bootstrap.BootstrapTest;
import com.lanteza.wms.request.RTMPSessionTest;

import java.io.File;

import org.junit.Test;

// A stream's file, through the application instance's file mapper, is its name with the extension under the
// application's storage directory, never outside it
public class MediaStreamFileMapperBaseTest
{
	@Test
	public void streamNameMapsUnderTheStorageDirectory() throws Exception
	{
		Bootstrap.start(BootstrapTest.copyServerHome().getPath(), null);
		try
		{
			ApplicationInstance appInstance = RTMPSessionTest.application();
			IMediaStream stream = appInstance.getStreams().getStreamClientless(1, MediaStreamFactory.DEFAULT_STREAM_TYPE);
			// The path is made canonical so that the expected Files compare equal to what the
			// mapper returns.
			File storage = new File(appInstance.getStreamStoragePath()).getCanonicalFile();

			assertEquals(new File(new File(storage, "shows"), "sample.mp4"), stream.getStreamFileForRead("shows/sample", "mp4", null));
			// The name already ends in .flv, and the extension is not added a second time.
			assertEquals(new File(storage, "sample.flv"), stream.getStreamFileForWrite("sample.flv", "flv", null));
			// The two parent steps lead out of the storage folder, so null comes back instead of a
			// file.
			assertNull(stream.getStreamFileForRead("../../etc/passwd", "flv", null));
		}
		finally
		{
			Bootstrap.stop();
		}
	}
}
