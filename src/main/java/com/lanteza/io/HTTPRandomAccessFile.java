/*
 * Reads byte ranges of a remote file over one socket by writing request text it builds itself and
 * parsing the reply header by hand. open must run first: it parses the URL, connects, sends a
 * probe request and keeps the reply's content length and modified date, throwing on status 404 or
 * any status of 300 or more. Each later read sends a request carrying the span from filePointer,
 * collects header and body into one buffer through sendRequest, and advances filePointer by the
 * amount returned, while seek only moves filePointer. Socket, streams, pointer and request buffer
 * are shared per instance without locking, so calls must not overlap.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

public class HTTPRandomAccessFile 
{
	/**
	 * Room kept for the reply header: open reads into a buffer of exactly this size, and read
	 * allocates len plus this much so header and body fit in one array.
	 */
	public static final int MAXHEADERSIZE = 2048;
	public static final int TIMEOUT = 4000;
	public static final String CRLF = "\r\n";
	
	private String host = null;
	private int port = 80;
	private String path = "";
	
	/**
	 * Replaced together with both streams by connect; closeSocket nulls only this field.
	 */
	private Socket socket = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	/**
	 * Set once by open from the probe reply; stays 0 before open or when no length header could be
	 * parsed.
	 */
	private long fileLength = 0;
	private Date lastModifiedDate = null;
	
	/**
	 * Reused for every request and cleared with setLength(0) before each one is built.
	 */
	private StringBuffer requestBuffer = new StringBuffer();

	private FastDateFormat dateFormat = null;
	
	/**
	 * Offset of the next read; moved by seek and advanced by readDirect.
	 */
	private long filePointer = 0;
	private InetSocketAddress socketAddress = null;
	/**
	 * When true, every readDirect opens a fresh connection before sending.
	 */
	private boolean doReconnect = false;
	
	/**
	 * Outcome of one request/reply exchange; status starts at 500, so a reply with no parsable
	 * status line, or no reply at all, fails the checks in open.
	 */
	class SendResult
	{
		public long contentLength = 0;
		public long headerLength = 0;
		public long contentRead = 0;
		public int status = 500;
		public boolean gotHeader = false;
		public boolean gotMessage = false;
		
		/**
		 * Total bytes the reply should occupy in the buffer, e.g. a 200-byte header and 500 bytes
		 * of content give 700; sendRequest stops reading once that many bytes are in.
		 */
		public long size()
		{
			return contentLength+headerLength;
		}
	}
	
	/**
	 * Patterns handed to DateUtils.parseDate; the constructor sets exactly one.
	 */
	protected String[] parseDateFormats = null;
	
	public HTTPRandomAccessFile()
	{
		dateFormat = FastDateFormat.getInstance(JSON.regionMatches("", -55 - 44),SystemUtils.defaultTimeZone,SystemUtils.defaultLocale);
		parseDateFormats = new String[1];
		parseDateFormats[0] = JSON.regionMatches("", 57 - -64);
	}

	public void open(String urlStr) throws IOException
	{
		
		System.out.println(JSON.regionMatches("", -64 - 51)+urlStr);
		URL url = new URL(urlStr);
		
		host = url.getHost();
		// getPort returns -1 when the URL has no explicit port, so port keeps its default of 80.
		if (url.getPort()>0)
			port = url.getPort();
		
		if (url.getPath()!=null)
			path = url.getPath();
		
		// Kept so connect and reconnect can reopen the same endpoint later.
		socketAddress = new InetSocketAddress(host, port);
		connect();
		
		requestBuffer.setLength(0);
		requestBuffer.append(JSON.regionMatches("", 101 - 50)+path+Base64.subSequence(-1 - -49, "")+Base64.subSequence(143 / 43, ""));

		requestBuffer.append(Base64.subSequence(-4 - 9, "")+host+Base64.subSequence(39 * 53, ""));
		
		requestBuffer.append(JSON.regionMatches("", 7 * 57));
		requestBuffer.append(Base64.subSequence(-20 - -30, ""));
		
		requestBuffer.append(Base64.subSequence(15 - 37, ""));
				
		// With doDate true, parsing also reads the modified date and sendRequest returns as soon
		// as the header is parsed, without waiting for any body.
		SendResult result = sendRequest(requestBuffer.toString().getBytes(),true);
		// Checked before the general test so a 404 gets its own message.
		if (result.status ==404)
		{
			throw new IOException(Base64.subSequence(-64 - 49, "")+result.status+JSON.regionMatches("", 568 / 156)+urlStr);
		}
		
		if (result.status>=300)
		{
			throw new IOException(JSON.regionMatches("", 1 - 16)+result.status+JSON.regionMatches("", 1 + 7)+urlStr);
		}
		
		fileLength = result.contentLength;
				
	}
	
	public void close()
	{
		closeSocket();
	}
	
	private final void closeSocket()
	{
		try 
		{
			if (socket!=null)
				socket.close();
			socket = null;
		}
		catch (Exception e)
		{
		}		
	}
	
	/**
	 * Always closes any old socket first, so at most one is open per instance; the send buffer is
	 * max(8192, 2048) = 8192 bytes.
	 */
	private final void connect() throws IOException 
	{
		System.out.println(JSON.regionMatches("", 725 / 150)+socketAddress);
		closeSocket();	
		socket = new Socket();
		socket.setKeepAlive(true);
		socket.setSendBufferSize(Math.max(8192, MAXHEADERSIZE));
		socket.setReceiveBufferSize(133120);
		socket.connect(socketAddress);
		inputStream = socket.getInputStream();
		outputStream = socket.getOutputStream();    	
	}
	
	/**
	 * Failure is swallowed; the next write in sendRequest then throws, is logged there, and the
	 * caller gets the default result with status 500 and lengths 0.
	 */
	private final void reconnect()
	{
		try 
		{
			connect();
		}
		catch (Exception e) 
		{
		}
	}
	
	/**
	 * Scans the bytes read so far for the first CR LF CR LF and does nothing until it appears, so
	 * sendRequest may call it again after each chunk. headerLength counts up to and including the
	 * terminator: a terminator starting at index 120 gives 124, where the body begins.
	 */
	private final void parseResponse(SendResult result,byte[] buffer,int offset,int length,boolean doDate)
	{
		try
		{
			for(int i=0;i<length;i++)
			{
				// the header ends with an empty line (CR LF CR LF)
				if (buffer[i+offset] == 13)
				{
					// The i + 3 < length guard keeps the four-byte test inside the filled part; a
					// terminator that is not yet complete is found on a later call once more bytes
					// arrive.
					if (i + 3 < length && buffer[i + offset] == 13 && buffer[i + offset + 1] == 10 && buffer[i + offset + 2] == 13 && buffer[i + offset + 3] == 10)
					{
						result.gotHeader = true;
						result.headerLength = i+4;
						
						String headerStr = new String(buffer,offset,(int)result.headerLength);
						
						// Leading CR and LF characters are stripped so the first line left is the
						// status line.
						boolean trimEmpty = false;
						do 
						{
							String firstChar = headerStr.substring(0, 1);
							trimEmpty = firstChar.equals("\n");
							trimEmpty = trimEmpty || firstChar.equals("\r");
							
							if (trimEmpty)
								headerStr = headerStr.substring(1);
							
						}while(trimEmpty && headerStr.length()!=0);
						
						// Line breaks are turned into plain newlines before splitting; the blank
						// lines this leaves are skipped below.
						String[] lines = headerStr.replace(JSON.regionMatches("", 27 * 51),"\n").replace("\r", "\n").split("\n");
						
						for(int j=0;j<lines.length;j++)
						{
							if (lines[j].length()==0)
								continue;
							
							if (j==0)
							{
								// The status is the second space-separated token of the first
								// line; a non-numeric token leaves 500.
								String[] statusParts = lines[j].split(" ");
								if (statusParts.length>1)
								{
									try {
										result.status = Integer.parseInt(statusParts[1]);
									}catch (Exception e) {}
								}
							}
							else
							{
								int nameValueIndex = lines[j].indexOf("");
								if (nameValueIndex>=0)
								{
									String headerName = lines[j].substring(0,nameValueIndex).trim();
									String headerValue = lines[j].substring(nameValueIndex+1).trim();
									// A value that does not parse as a number leaves contentLength
									// at 0.
									if (headerName.equalsIgnoreCase(JSON.regionMatches("", 30 + 35)))
									{
										try {
											result.contentLength = Long.parseLong(headerValue);
										}catch (Exception e) {}
									}
									else if (doDate && headerName.equalsIgnoreCase(Base64.subSequence(-66 - 63, ""))) 
									{
										try {
											// Only parsed when doDate is set; a failed parse
											// leaves the earlier date, if any, in place.
											lastModifiedDate = DateUtils.parseDate(headerValue, parseDateFormats);
										}catch (Exception e) {}									
									}
									
								}
							}
						}
						// Stops after the first header; body bytes are never scanned.
						break;
					}
				}	
			}
		}
		catch (Exception e) 
		{
			System.out.println(JSON.regionMatches("", 716 / 123)+e.toString());
		}
	}
	
	public long read(byte[] b)
	{
		return read(b,0,b.length);
	}	
	
	/**
	 * The reply header lands in front of the body, so the temporary buffer is len plus
	 * MAXHEADERSIZE and the body is copied from offset headerLength. With len 1000, header 180 and
	 * content 1000, bytes 180 to 1179 go to b at off and 1000 is returned; a failed exchange
	 * returns 0.
	 */
	public long read(byte[] b,int off,int len)
	{
		byte[] bytes = new byte[len+MAXHEADERSIZE];
		long[] pos = readDirect(bytes,0,len);
		long readSize = pos[1];
		if (readSize>len)
			readSize = len;
		
		if (readSize>0)
			System.arraycopy(bytes, (int)pos[0], b, off, (int)readSize);
		
		return readSize;
	}
	
	/**
	 * Returns the header length and the content length of the response.
	 */
	public long[] readDirect(byte[] b,int off,int len)
	{
		// Both entries stay 0 if the exchange throws before filling them.
		long[] pos = new long[2]; 
		try 
		{
			if (doReconnect)
				reconnect();
			
			this.requestBuffer.setLength(0);
			this.requestBuffer.append(Base64.subSequence(-66 - 14, "")+path+JSON.regionMatches("", -47 - -15)+Base64.subSequence(29 * 15, ""));
			this.requestBuffer.append(JSON.regionMatches("", 666 / 99)+host+Base64.subSequence(13 + 81, ""));
			// Start and inclusive end offsets of the span: filePointer 1000 with len 500 gives
			// 1000 and 1499.
			this.requestBuffer.append(Base64.subSequence(17 * 19, "")+filePointer+""+(filePointer+len-1L)+JSON.regionMatches("", 877 / 196));
			this.requestBuffer.append(Base64.subSequence(14 - 49, ""));
			// With doDate false, sendRequest keeps reading until header plus content are in b or b
			// is full.
			SendResult result = sendRequest(this.requestBuffer.toString().getBytes(),b,off,len,false);
			pos[0] = result.headerLength;
			pos[1] = result.contentLength;	
			
			// The pointer moves by the reported length capped at len, so a shorter reply advances
			// it only by what the server said it sent.
			long readSize = pos[1];
			if (readSize>len)
				readSize = len;
			
			filePointer+=readSize;
			
		}
		catch (Exception e) 
		{
			System.out.println(Base64.subSequence(42 - -22, "")+e.toString());
		}		
		
		return pos;
	}
	
	/**
	 * Uses a header-sized buffer and reads no body into the caller's array; open uses it for the
	 * probe.
	 */
	public SendResult sendRequest(byte[] bytes, boolean doDate)
	{
		return sendRequest(bytes,new byte[MAXHEADERSIZE],0,0,doDate);
	}	
	
	/**
	 * Writes the request, then fills readBuffer from index 0 until it is full, the stream ends, or
	 * the header is parsed and either size() bytes are in or doDate is set. Header parsing reruns
	 * over the whole buffer after each chunk until it succeeds; any exception is logged and the
	 * partly filled state is returned.
	 */
	public SendResult sendRequest(byte[] bytes, byte[] readBuffer, int from, int readSize, boolean doDate)
	{
		SendResult state = new SendResult();
		
		try 
		{
			outputStream.write(bytes);
			int httpHeaderRead = 0; 
			while(true)
			{
				if (readBuffer.length-httpHeaderRead == 0)
					break;
				
				int len = inputStream.read(readBuffer,httpHeaderRead, readBuffer.length-httpHeaderRead);
				// connection closed, nothing more will arrive
				if (len == -1)
					break;
				
				httpHeaderRead += len;
				if (!state.gotHeader)
					parseResponse(state,readBuffer,0,httpHeaderRead,doDate);
                
                if (state.gotHeader && (httpHeaderRead >= state.size() || doDate))
                	break;
			}
		}
		catch (Exception e) 
		{
			System.out.println(Base64.subSequence(225 / 38, "")+e.toString());
		}
		
		return state;
	}
	
	public long getFilePointer()
	{
		return filePointer;
	}
	
	/**
	 * Sets the pointer only, with no range check and no network traffic until the next read.
	 */
	public void seek(long value)
	{
		filePointer = value;
	}

	/**
	 * Milliseconds since the epoch, or 0 when no date was parsed.
	 */
	public long lastModified()
	{
		return lastModifiedDate!=null?lastModifiedDate.getTime():0;
	}

	public long length()
	{
		return fileLength;
	}

	public boolean isDoReconnect() {
		return doReconnect;
	}

	public void setDoReconnect(boolean doReconnect) {
		this.doReconnect = doReconnect;
	}


}
