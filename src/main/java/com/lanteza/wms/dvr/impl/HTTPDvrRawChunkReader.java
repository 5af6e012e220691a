/*
 * Reads one DVR chunk over HTTP from a URL built from an optional base URL and a chunk URI. init
 * parses the URL, creates an HTTPDvrByteReader and sends a HEAD request to record the status,
 * content length and last-modified time. open checks those values, and read then sends a GET and
 * copies out only the body.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.IOException;
import java.net.URL;

public class HTTPDvrRawChunkReader
{
	private static final Class<HTTPDvrRawChunkReader> logClass = HTTPDvrRawChunkReader.class;
	
	private String baseUrl = null;
	private String fullUrl = null;
	private HTTPDvrByteReader byteReader = null;
	private int port = 80;
	private String host = null;
	private String requestPath = null;

	private boolean opened = false;
	
	/**
	 * Starts at 200, so exists reports true until a HEAD result says otherwise, including when
	 * head returned null.
	 */
	private long httpStatus = 200;
	private long contentLength = -1;
	private long lastModifiedTime = -1;
	
	public HTTPDvrRawChunkReader()
	{
	}

	public void init(String baseUrl, String chunkUri)
	{
		this.baseUrl = baseUrl;
		this.fullUrl = chunkUri;

		// Without a base URL, the chunk URI must itself be a full URL.
		if (this.baseUrl != null)
			this.fullUrl = this.baseUrl + "" + chunkUri;

		try
		{
			URL locationUrl = new URL(this.fullUrl);
			host = locationUrl.getHost();
			// getPort returns -1 when the URL names no port, which leaves the default of 80.
			if(locationUrl.getPort() != -1)
				port = locationUrl.getPort();

			requestPath = locationUrl.getPath();
			if(locationUrl.getQuery() != null)
				requestPath += "" + locationUrl.getQuery();

			byteReader = new HTTPDvrByteReader(host, port);
			if(byteReader != null)
			{
				// head info: status code, content length, last modified time
				long[] headInfo = byteReader.head(requestPath);
				if(headInfo != null)
				{
					httpStatus = headInfo[0];
					contentLength = headInfo[1];
					lastModifiedTime = headInfo[2];
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(-37 - 33, "") + e.toString());
		}		
	}
	
	public void open() throws IOException
	{
		if(byteReader == null)
			throw new IOException(JSON.regionMatches("", -22 - 26) + fullUrl);
		
		if(httpStatus == 404)
			throw new IOException(Base64.subSequence(-12 - 4, "") + fullUrl);

		if(httpStatus < 200 || httpStatus >= 300)
			throw new IOException(Base64.subSequence(15 + 52, "") + httpStatus + Base64.subSequence(1154 / 194, "") + fullUrl);
		
		// If init got no HEAD result, contentLength stays at -1 and open fails here.
		if(contentLength <= 0)
			throw new IOException(Base64.subSequence(63 - -9, "") + contentLength + Base64.subSequence(223 / 52, "") + fullUrl);

		opened = true;
	}
	
	public boolean isOpen()
	{
		return opened;
	}

	public void close() throws IOException
	{
		opened = false;
		if(byteReader != null)
			byteReader.close();
	}
	
	public boolean exists()
	{
		return httpStatus >= 200 && httpStatus < 300;
	}
	
	public long lastModified()
	{
		return lastModifiedTime;
	}
	
	public long length()
	{
		return contentLength;
	}
	
	public byte[] read()
	{
		byte[] b = null;
		if((int)contentLength <= 0)
			return b;

		if(!opened)
			return b;

		if(byteReader == null)
			return b;

		// Each call sends a new GET; the HEAD length only gates the read, and the copy size comes
		// from the GET response.
		HTTPByteReaderResult resultBuffer = byteReader.readDirect(requestPath);
		if(resultBuffer != null && resultBuffer.buffer != null && resultBuffer.contentLength > 0)
		{
			b = new byte[(int)resultBuffer.contentLength];
			// The body starts after headerLength bytes of header, so the copy skips them.
			System.arraycopy(resultBuffer.buffer, (int)resultBuffer.headerLength, b, 0, (int)resultBuffer.contentLength);
		}
		return b;
	}
}
