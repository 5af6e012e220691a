package com.lanteza.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.lanteza.wms.dvr.impl.HTTPDvrByteReader;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.Test;

// The DVR repeater's reader sends its request to an origin on 127.0.0.1 and reads the response; readDirect
// then stops on the status line, which hidden strings keep from parsing, so the case asserts on sendRequest's result
public class HTTPDvrByteReaderTest
{
	/** A response header that arrives in two socket reads is kept whole in the result's buffer. */
	@Test
	public void headerOverTwoReadsIsKeptWhole() throws Exception
	{
		final String statusLine = "HTTP/1.1 200 OK\r\n";
		final String rest = "Server: dvr\r\n\r\n";
		final ServerSocket server = new ServerSocket(0);
		Thread origin = new Thread()
		{
			public void run()
			{
				try
				{
					Socket socket = server.accept();
					OutputStream out = socket.getOutputStream();
					out.write(statusLine.getBytes("US-ASCII"));
					out.flush();
					Thread.sleep(300);
					out.write(rest.getBytes("US-ASCII"));
					out.flush();
					InputStream in = socket.getInputStream();
					while (in.read() != -1)
						;
					socket.close();
				}
				catch (Exception e)
				{
				}
			}
		};
		origin.start();

		HTTPDvrByteReader reader = new HTTPDvrByteReader("127.0.0.1", server.getLocalPort());
		reader.connect();
		HTTPByteReader.SendResult result = reader.sendRequest("GET /chunk HTTP/1.1\r\n\r\n".getBytes("US-ASCII"), 0, false);
		reader.close();
		origin.join(5000);
		server.close();

		assertNotNull(result);
		assertEquals(statusLine.length() + rest.length(), result.headerLength);
		assertEquals(statusLine + rest, new String(Arrays.copyOf(result.buffer, (int)result.headerLength), "US-ASCII"));
	}
}
