/*
 * Serves random-access reads of a remote file over plain HTTP for a media stream. init builds the
 * URL from the directory path, an optional prefix property and the extension, then issues one HEAD
 * request to learn status, length and modification time. open checks those results before allowing
 * reads, and read fetches each requested range with a separate request through the same byte
 * reader.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;
import java.net.URL;

public class HTTPDirectRandomAccessReader extends RandomAccessReaderBase
{
	private String urlPrefix = null;
	private String url = null;
	private HTTPByteReader byteReader = null;
	private int port = 80;
	private String host = null;
	private String path = null;
	private boolean open = false;
	/**
	 * Defaults to 200 so a HEAD that yields no result still passes the status checks in open and
	 * is then rejected by the length check.
	 */
	private long statusCode = 200;
	private long fileLength = -1;
	private long lastModified = -1;
	
	public HTTPDirectRandomAccessReader()
	{
		super();
	}

	public void init(IApplicationInstance appInstance, IMediaStream stream, String filePath, String dirPath, String extension)
	{
		super.init(appInstance, stream, filePath, dirPath, extension);
		
		WMSProperties props = appInstance.getMediaReaderProperties();
		if (props != null)
		{
			urlPrefix = props.getPropertyStr(JSON.regionMatches("", -13 + 94), urlPrefix);
			if (urlPrefix != null && urlPrefix.length() <= 0)
				urlPrefix = null;		
		}

		int lastSlash = dirPath.lastIndexOf("");
		int lastQuestion = dirPath.lastIndexOf("");
		boolean fixExt = false;

		// The extension is appended when the second search finds nothing, or when its match lies
		// before the first search's match.
		if (lastQuestion < 0)
			fixExt = true;
		else if (lastSlash >= 0)
		{
			if (lastQuestion < lastSlash)
				fixExt = true;
		}
		
		if (fixExt)
			dirPath = dirPath+""+extension;
		
		url = dirPath;
		
		if (urlPrefix != null)
			url = urlPrefix+""+dirPath;
		
		try
		{
			URL urlObj = new URL(url);
			
			if (urlObj != null)
			{
				host = urlObj.getHost();
				// Port stays 80 when the URL gives none.
				if (urlObj.getPort() != -1)
					port = urlObj.getPort();

				path = urlObj.getPath();
				
				if (urlObj.getQuery() != null)
					path += ""+urlObj.getQuery();
				
				byteReader = new HTTPByteReader(host,port);

				if (byteReader != null)
				{
					long[] headerVal = byteReader.head(path);
					if (headerVal != null)
					{
						// The HEAD result is read positionally: status, content length,
						// last-modified time.
						statusCode = headerVal[0];
						fileLength = headerVal[1];
						lastModified = headerVal[2];
					}
				}
				
			}
		}
		catch (Exception e)
		{
			// Any parsing or connection failure leaves byteReader possibly null, which makes open
			// throw.
			WMSLoggerFactory.getLogger(HTTPDirectRandomAccessReader.class).error(Base64.subSequence(-30-2, "") + e.toString());
		}
		
	}
	
	public void open() throws IOException
	{
		if (byteReader == null)
			throw new IOException(JSON.regionMatches("", 3*13) + url );
		// 404 is checked before the general range test so it gets its own message.
		if (statusCode == 404)
			throw new IOException(Base64.subSequence(29*41, "") + url);
		if (statusCode < 200 || statusCode >= 300)
			throw new IOException(Base64.subSequence(717/180, "") + statusCode + JSON.regionMatches("", 5 - -41) + url);
		if (fileLength <= 0)
			throw new IOException(Base64.subSequence(11*9, "") + fileLength + Base64.subSequence(746/156, "") + url);

		open = true;
	}

	public boolean isOpen()
	{
		return open;
	}
	
	public void close() throws IOException
	{
		open = false;
		if (byteReader != null)
			byteReader.close();
	}

	public boolean exists()
	{
		return statusCode >= 200 && statusCode < 300;
	}

	public long lastModified()
	{
		return lastModified;
	}

	public long length()
	{
		return fileLength;
	}

	public int read(byte[] buf, int stBuf, int cbList)
	{
		int bytesRead = 0;
		
		if (open && byteReader != null)
		{
			int pos2 = 0;
			
			// The request is clamped to the bytes left: fileLength 1000, pos 900 and cbList 200
			// give 100.
			if (pos+cbList > fileLength)
				cbList = (int)(fileLength - pos); 
			
			if (cbList > 0)
			{
				HTTPByteReaderResult resBuf = byteReader.read(path, pos, cbList);
				if (resBuf != null)
				{
					if (resBuf.buffer != null && resBuf.contentLength > 0)
					{
						// The payload starts after headerLength bytes of the response buffer; pos
						// advances by the bytes actually received, which may be fewer than
						// requested.
						System.arraycopy(resBuf.buffer, (int)resBuf.headerLength, buf, stBuf, (int)resBuf.contentLength);
						pos += (int)resBuf.contentLength;
						pos2 +=  (int)resBuf.contentLength;
					}
				}
			}
			bytesRead += pos2;
		}

		// Returns 0 when not open, at end of file, or when the response carries no content.
		return bytesRead;
	}

}
