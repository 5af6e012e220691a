/*
 * Fetches a resource over a raw socket with a hand-built HTTP GET and reads the whole response
 * into one byte array. readDirect builds the request in the inherited msgBuf and tries up to
 * maxRetries times, reconnecting when the socket is closed. It keeps the first 2xx response that
 * has a buffer. sendRequest reads until the header is parsed, resizes the buffer from the content
 * length, then reads until the expected size is reached.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.HTTPByteReader;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;

public class HTTPDvrByteReader extends HTTPByteReader
{

	private static final Class<HTTPDvrByteReader> logClass = HTTPDvrByteReader.class;
	
	public HTTPDvrByteReader(String host, int port)
	{
		super(host, port);
	}

	protected void getGetCommand(String reqPath)
	{
		// Clearing msgBuf first keeps text from an earlier request out of this one.
		msgBuf.setLength(0);
		msgBuf.append(JSON.regionMatches("", 651 / 127) + getRequestPath(reqPath, host, port) + Base64.subSequence(12 - -44, "") + Base64.subSequence(62 + 87, ""));
		msgBuf.append(Base64.subSequence(22 - -25, "") + host + "" + port + JSON.regionMatches("", 125 - 36));
		if (userAgent != null)
		{
			msgBuf.append(Base64.subSequence(-30 + 109, "") + userAgent + JSON.regionMatches("", 66 + 107));
		}
		msgBuf.append(JSON.regionMatches("", 55 - 8));
		msgBuf.append(JSON.regionMatches("", 15 - 4));
		msgBuf.append(JSON.regionMatches("", 55 * 27));
	}

	public HTTPByteReaderResult readDirect(String reqPath)
	{
		HTTPByteReaderResult httpByteReaderResult = null;     		    	
		this.reqPath = reqPath;
		getGetCommand(reqPath);
		// getBytes without a charset encodes with the platform default.
		byte[] msgByteBuf = msgBuf.toString().getBytes();
		for(int tryResultCount = 0; tryResultCount < maxRetries; tryResultCount++)
		{
			if(!isOpen())
				reconnect();
			
			if(isOpen())
			{
				HTTPByteReader.SendResult sendResult = sendRequest(msgByteBuf, 0, false);
				if(sendResult != null && sendResult.buffer != null)
				{
					if(sendResult.status >= 200 && sendResult.status < 300)
					{
						httpByteReaderResult = new HTTPByteReaderResult();
						httpByteReaderResult.buffer = sendResult.buffer;
						httpByteReaderResult.contentLength = sendResult.contentLength;
						httpByteReaderResult.headerLength = sendResult.headerLength;
					}
				}
				
				// A failed or non-2xx attempt leaves the result null and the loop tries again;
				// after maxRetries failures, null is returned.
				if(httpByteReaderResult != null)
					break;
			}
		}
			
		// The connection is closed after every call, so the next readDirect reconnects.
		close();

		return httpByteReaderResult;
	}
	
	public HTTPByteReader.SendResult sendRequest(byte[] reqBuf, int l, boolean headOnly)
	{
		if (socket == null)
			return null;

		InputStream is = null;
		OutputStream os = null;

		try
		{
			os = socket.getOutputStream();
			is = socket.getInputStream();
		}
		catch (Exception e)
		{
			return null;
		}

		if (os == null || is == null)
			return null;

		HTTPByteReader.SendResult sendResult = this.new SendResult();
		// The parameter l only sets the starting capacity; it is then reused to hold each read
		// count.
		sendResult.buffer = new byte[l + 4096];

		try
		{
			os.write(reqBuf);

			int len = 0;
			int sz = 0;
			do
			{
				len = sendResult.buffer.length - sz;
				// When the buffer is full, it grows by 1024 bytes and keeps what has already been
				// read.
				if (len <= 0)
				{
					byte[] b = new byte[sendResult.buffer.length + 1024];
					System.arraycopy(sendResult.buffer, 0, b, 0, sendResult.buffer.length);
					sendResult.buffer = b;
					len = sendResult.buffer.length - sz;
				}
				
				l = is.read(sendResult.buffer, sz, len);
				// End of stream before the response is complete makes the whole request fail.
				if (l == -1)
				{
					sendResult = null;
					break;
				}
				
				sz += l;
				if (!sendResult.gotHeader)
				{
					parseHeader(sendResult, sendResult.buffer, 0, sz, headOnly);
					if (sendResult.gotHeader)
					{
						// A negative content length, or one that would push sz plus the body past
						// Integer.MAX_VALUE, fails the request. Example: 500 bytes read with a
						// content length of 10000 gives a 10500-byte buffer.
						if (sendResult.contentLength < 0 || sendResult.contentLength > (long) Integer.MAX_VALUE - sz)
						{
							sendResult = null;
							break;
						}
						byte[] newBuffer = new byte[sz + (int) sendResult.contentLength];
						System.arraycopy(sendResult.buffer, 0, newBuffer, 0, sz);
						sendResult.buffer = newBuffer;
						len = sendResult.buffer.length - sz;
					}
				}
			}
			while (!sendResult.gotHeader || (sz < sendResult.size() && !headOnly));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", 33) + getConextPath() +  Base64.subSequence(-58 - 59, "") + e.toString());
			sendResult = null;
		}

		// A failed send, or a response without keep-alive, closes the socket.
		if (sendResult == null)
			close();
		else if (sendResult.keepAlive == false)
			close();

		return sendResult;
	}
}
