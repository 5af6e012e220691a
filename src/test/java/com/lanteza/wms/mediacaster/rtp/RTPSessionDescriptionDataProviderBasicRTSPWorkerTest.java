package com.lanteza.wms.mediacaster.rtp;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.bootstrap.BootstrapTest;
import com.lanteza.wms.request.RTMPSessionTest;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

/**
 * The RTSP worker of an RTSP media caster decodes what its connection reads, one read after another, on one
 * thread at a time.
 */
public class RTPSessionDescriptionDataProviderBasicRTSPWorkerTest
{
	private static ByteBuffer read(String text)
	{
		ByteBuffer buffer = ByteBuffer.allocate(text.length());
		buffer.put(text.getBytes());
		buffer.flip();
		return buffer;
	}

	@Test
	public void aReadWhileAnotherIsDecodedWaitsItsTurn() throws Exception
	{
		Bootstrap.start(BootstrapTest.copyServerHome().getPath(), null);
		try
		{
			final RTPSessionDescriptionDataProviderBasicRTSPWorker worker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(new RTPSessionDescriptionDataProviderBasic(), RTMPSessionTest.application(), null);
			worker.setRTPRequestTransportMode(2);

			// two reads of the start of an answer, the second arriving while the first waits to be decoded
			final ByteBuffer first = read("RTSP/1.0 200 OK\r\n");
			ByteBuffer second = read("CSeq: 1\r\n");
			Thread reader = new Thread()
			{
				public void run()
				{
					worker.onMessage(null, first);
				}
			};
			synchronized (worker)
			{
				reader.start();
				while (reader.getState() != Thread.State.BLOCKED)
					Thread.sleep(1);
				worker.onMessage(null, second);
				assertEquals(17, first.remaining());
				assertEquals(9, second.remaining()); // queued for the first reader, not decoded ahead of the first read
			}
			reader.join();
			assertEquals(0, first.remaining());
			assertEquals(0, second.remaining());
		}
		finally
		{
			Bootstrap.stop();
		}
	}
}
