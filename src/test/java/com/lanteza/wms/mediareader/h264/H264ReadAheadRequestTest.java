/*
 * Checks that a read-ahead request reads its block while holding the lock of a file reader it
 * shares with another thread, so that a seek and read by that thread cannot move the position in
 * the middle of the read.
 */
package com.lanteza.wms.mediareader.h264;

import static org.junit.Assert.assertArrayEquals;

import com.lanteza.io.FileRandomAccessReader;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class H264ReadAheadRequestTest
{
	// the reader is shared: another read-ahead seeks and reads it (holding its lock, as MediaReaderH264 does) just as this request reads its last block
	@Test
	public void lastBlockIsReadWhileHoldingTheSharedReader() throws Exception
	{
		File file = File.createTempFile("readahead", ".mp4");
		file.deleteOnExit();
		byte[] data = new byte[64];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte)i;
		Files.write(file.toPath(), data);
		final Thread[] other = new Thread[1];
		FileRandomAccessReader reader = new FileRandomAccessReader()
		{
			public void seek(long pos)
			{
				super.seek(pos);
				// The other thread's own seek comes back here, and the set field keeps it from
				// starting yet another thread.
				if (other[0] != null)
					return;
				final FileRandomAccessReader shared = this;
				other[0] = new Thread()
				{
					public void run()
					{
						synchronized (shared)
						{
							shared.seek(40);
							shared.read(new byte[8], 0, 8);
						}
					}
				};
				other[0].start();
				try
				{
					// While the request holds the lock, the other thread blocks and this wait ends
					// after 200 ms; otherwise that thread runs now and leaves the position at 48.
					other[0].join(200);
				}
				catch (InterruptedException e)
				{
				}
			}
		};
		reader.init(null, null, file.getParent(), file.getName(), null);
		reader.open();

		H264ReadAheadRequest request = new H264ReadAheadRequest();
		request.setFileStream(reader);
		request.addPacket(8, 0, 8, 16, 0);
		request.run();
		other[0].join();
		reader.close();
		assertArrayEquals(Arrays.copyOfRange(data, 8, 24), Arrays.copyOfRange(request.getBuffer(), 0, 16));
	}
}
