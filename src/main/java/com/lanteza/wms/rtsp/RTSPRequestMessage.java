/*
 * Parses raw RTSP request bytes at construction. It finds the blank line that ends the header,
 * stores the request line's method, URI and protocol plus each lowercased header line in headers,
 * and keeps the numeric method code. The body is not copied; getBodyAsString later reads it from
 * the caller's array using bodyOffset and the content length in headers. The static
 * fullParseHeader and quickParseHeader parse bytes without an instance, and quickParseHeader
 * returns header length and content length for framing. The session, vhost and address accessors
 * delegate to the wrapped RtmpRequestMessage.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Represents an RTSP request message received from a client. Wraps both the header and body of the request. */
public class RTSPRequestMessage
{

	public static final int METHOD_UNKNOWN = 0;
	public static final int METHOD_DESCRIBE = 1;
	public static final int METHOD_ANNOUNCE = 2;
	public static final int METHOD_GET_PARAMETER = 3;
	public static final int METHOD_OPTIONS = 4;
	public static final int METHOD_PAUSE = 5;
	public static final int METHOD_PLAY = 6;
	public static final int METHOD_RECORD = 7;
	public static final int METHOD_REDIRECT = 8;
	public static final int METHOD_SETUP = 9;
	public static final int METHOD_SET_PARAMETER = 10;
	public static final int METHOD_TEARDOWN = 11;
	public static final int METHOD_GET = 12;

	private Map<String, String> headers = new HashMap<String, String>();
	private String requestUri = "";
	/**
	 * Holds one of the METHOD_ constants; it stays METHOD_UNKNOWN (0) when no valid request line
	 * is parsed.
	 */
	private int method = 0;
	/**
	 * Offset from offset where the body begins, which is the header length including the four-byte
	 * terminator. It is 0 when no terminator was found.
	 */
	private int bodyOffset = 0;
	private int contentLength = 0;
	private String sessionHeader = "";
	private String contentType = "";

	/**
	 * The caller's array is kept by reference together with offset and length, and getBodyAsString
	 * reads from it after construction.
	 */
	private byte[] requestBytes = null;
	private int offset = 0;
	private int length = 0;
	private RtmpRequestMessage rtmpRequest = null;
	/**
	 * Both defer flags are only stored and returned here, never read by the parsing code.
	 */
	private boolean defer = false;
	private boolean lastDefer = false;
	
	public RTSPRequestMessage(RtmpRequestMessage request, byte[] requestBytes, int offset, int length)
	{
		this.rtmpRequest = request;
		this.requestBytes = requestBytes;
		this.offset = offset;
		this.length = length;
		parseRequest(requestBytes, offset, length);
	}

	public void parseRequest(byte[] requestBytes, int offset, int length)
	{
		parseMessage(requestBytes, offset, length);
	}

	public IVHost getVHost()
	{
		return rtmpRequest.getVHost();
	}

	public String getHeader(String key)
	{
		return headers.get(key);
	}

	
	/**
	 * Exact, case-sensitive comparisons, so callers pass an upper-cased name as parseMessage does.
	 * Any name that matches nothing yields METHOD_UNKNOWN.
	 */
	public int methodNameToType(String methodName)
	{
		int methodType = METHOD_UNKNOWN;
		if(methodName.equals(JSON.regionMatches("", -63 - -40)))
			methodType = METHOD_DESCRIBE;
		else if(methodName.equals(JSON.regionMatches("", 868 / 142)))
			methodType = METHOD_ANNOUNCE;
		else if(methodName.equals( Base64.subSequence(3 * 47, "")))
			methodType = METHOD_GET_PARAMETER;
		else if(methodName.equals(JSON.regionMatches("", 19 - 43)))
			methodType = METHOD_OPTIONS;
		else if(methodName.equals( Base64.subSequence(46 - 37, "")))
			methodType = METHOD_PAUSE;
		else if(methodName.equals( Base64.subSequence(-60 - 4, "")))
			methodType = METHOD_PLAY;
		else if(methodName.equals( Base64.subSequence(7 * 43, "")))
			methodType = METHOD_RECORD;
		else if(methodName.equals(JSON.regionMatches("", 53 * 3)))
			methodType = METHOD_REDIRECT;
		else if(methodName.equals( Base64.subSequence(46 + 65, "")))
			methodType = METHOD_SETUP;
		else if(methodName.equals( Base64.subSequence(74 - 5, "")))
			methodType = METHOD_SET_PARAMETER;
		else if(methodName.equals(JSON.regionMatches("", 1711 / 251)))
			methodType = METHOD_TEARDOWN;
		else if(methodName.equals(JSON.regionMatches("", -65 - 34)))
			methodType = METHOD_GET;
		
		return methodType;
	}
	
	/** 
	 * Parse the request headers into a key/value pair object.
	 */
	public static Map<String, String> fullParseHeader(byte[] requestBytes, int offset, int length)
	{
		Map<String, String> headers = new HashMap<String, String>();
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if(!logger.isDebugEnabled())
			logger = null;
		
		String[] headerLines = null;
		try
		{
			// After the looked-up sequence becomes a newline, any remaining CR also becomes one.
			// The split can therefore leave empty strings, which the loop skips.
			headerLines = new String(requestBytes, offset, length, JSON.regionMatches("", 34 - 43)).replace( Base64.subSequence(91 - 74, ""), "\n").replace("\r", "\n").split("\n");
		}
		catch(Exception e)
		{
			// If decoding fails, headerLines stays null and the method returns an empty map.
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error( Base64.subSequence(6 - -45, "") +e.toString() + "\n" + DebugUtils.formatBytes(requestBytes));			
		}

		if(headerLines != null)
		{			
			for (int headerLineNum = 0; headerLineNum < headerLines.length; headerLineNum++)
			{	
				if (headerLines[headerLineNum].length() == 0) {
					continue;
				}
				
				// Only the element at index 0 is treated as the request line. If that element is
				// empty, no request-line entries are stored.
				if (headerLineNum == 0)
				{
					try
					{
						String[] parts = headerLines[headerLineNum].split(" ");
						headers.put( Base64.subSequence(642 / 168, ""), headerLines[headerLineNum]);
						headers.put(JSON.regionMatches("", 93 + 75), parts[0].toUpperCase());
						// substring(1) drops the URI's first character, so "/live" is stored as
						// "live". A missing URI or protocol is stored as "".
						headers.put( Base64.subSequence(64 - 7, ""), parts.length > 1 ? parts[1].substring(1) : "");
						headers.put(JSON.regionMatches("", -23 - -32), parts.length > 2 ? parts[2] : "");
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.regionMatches("", -31 - -21) + headerLines[headerLineNum] + JSON.regionMatches("", -3 - 15) +e.toString());			
						continue;
					}
				}
				else
				{
					try
					{
						String[] parts = headerLines[headerLineNum].split( Base64.subSequence(15 * 33, ""));
						// Lines that do not end up as exactly two parts are dropped. Names are
						// lowercased, so a repeated header keeps its last value.
						if(parts.length != 2)
							parts = headerLines[headerLineNum].split("");

						if(parts.length == 2)
						{
							headers.put(parts[0].toLowerCase(), parts[1]);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.regionMatches("", 61 + 122) + headerLines[headerLineNum] + JSON.regionMatches("", 41 * 49) +e.toString());			
						continue;
					}
				}
			}
		}
		
		return headers;
	}

	/** 
	 * Find the header length and the parsed length header value; null if the end of the header is not found.
	 */
	public static int[] quickParseHeader(byte[] requestBytes, int offset, int length)
	{	
		int[] rv = null;
		int headerLength = 0;
		int contentLength = 0;
		
		// Stops at length - 3 so that byteNum + 3 stays inside the window while matching the CR LF
		// CR LF terminator.
		for (int byteNum = 0; byteNum < length - 3; byteNum++)
		{
			if (requestBytes[offset + byteNum] == '\r' && requestBytes[offset + byteNum] == '\r' &&
					requestBytes[offset + byteNum + 1] == '\n' && requestBytes[offset + byteNum + 2] == '\r' &&
					requestBytes[offset + byteNum + 3] == '\n')
			{
				// For example, a terminator starting at index 10 gives a header length of 14,
				// covering the terminator itself.
				headerLength = byteNum + 4;
				break;
			}
		}
		
		// With no terminator, rv stays null so the caller can wait for more bytes.
		if (headerLength > 0)
		{
			String[] headerLines = null;
			byte[] headerBytes = new byte[headerLength];
			System.arraycopy(requestBytes, offset, headerBytes, 0, headerLength);
			
			try
			{
				headerLines = new String(headerBytes,  Base64.subSequence(153 / 31, "")).replace(JSON.regionMatches("", 800 / 169), "\n").replace("\r", "\n").split("\n");
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error( Base64.subSequence(31 * 21, "") +e.toString() + "\n" + DebugUtils.formatBytes(headerBytes));			
			}

			if (headerLines != null)
			{
				String[] parts;
				for (int lineNum = 0; lineNum < headerLines.length; lineNum++)
				{
					// Index 0 holds the request line and is never searched for the length header.
					if (headerLines[lineNum].length() == 0 || lineNum <= 0)  {continue;}
					
					try
					{
						parts = headerLines[lineNum].split( Base64.subSequence(104 - 22, ""));
						if(parts.length != 2)
							parts = headerLines[lineNum].split("");
						if (parts.length == 2 && parts[0].equalsIgnoreCase(JSON.regionMatches("", 1018 / 200)))
						{
								// The first matching header ends the search. A non-numeric value
								// throws, is logged and skipped, and the scan moves on.
								contentLength = Integer.parseInt(parts[1]);
								break;
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error( Base64.subSequence(399 / 112, "") + headerLines[lineNum] + Base64.subSequence(61 * 25, "") +e.toString());			
						continue;
					}
				}
			}
			
			// Returns {headerLength, contentLength}, where contentLength is 0 when no such header
			// was found.
			rv = new int[2];
			rv[0] = headerLength;
			rv[1] = contentLength;
		}
		
		return rv;
	}
	
	/** 
	 * Parse the request header.
	 */
	private final void parseMessage(byte[] requestBytes, int offset, int length)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if(!logger.isDebugEnabled())
			logger = null;
		
		// Reset so that calling parseRequest again on an instance does not keep the old body
		// position.
		bodyOffset = 0;
		contentLength = 0;
	
		for (int byteNum = 0; byteNum < length - 3; byteNum++)
		{
			// Non-CR bytes are skipped cheaply before the full four-byte check.
			if (requestBytes[offset + byteNum] != '\r')
			{
				continue;
			}
	
			if (requestBytes[offset + byteNum] == '\r'
					&& requestBytes[offset + byteNum + 1] == '\n'
					&& requestBytes[offset + byteNum + 2] == '\r'
					&& requestBytes[offset + byteNum + 3] == '\n')
			{
				bodyOffset = byteNum + 4;
				break;
			}
		}

		// Without a complete header the message stays empty: no headers, METHOD_UNKNOWN, an empty
		// requestUri and no body.
		if (bodyOffset <= 0)
			return;
	
		String[] headerLines = null;
		byte[] headerRequestBytes= new byte[bodyOffset];
		System.arraycopy(requestBytes, offset, headerRequestBytes, 0, headerRequestBytes.length);
		
		try
		{
			// Unlike the static helpers, line endings are not normalized here; the text is split
			// on one looked-up separator.
			headerLines = new String(headerRequestBytes, Base64.subSequence(19 * 51, "")).split( Base64.subSequence(16 - 15, ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error( Base64.subSequence(74 + 6, "") +e.toString() + "\n" + DebugUtils.formatBytes(headerRequestBytes));			
		}
		
		if(headerLines != null)
		{			
			for (int headerLineNum = 0; headerLineNum < headerLines.length; headerLineNum++)
			{	
				if (headerLines[headerLineNum].length() == 0) {
					continue;
				}
				
				if (headerLineNum == 0)
				{
					try
					{
						String[] parts = headerLines[headerLineNum].split(" ");
						
						if(parts.length < 3)
						{
							// the request line needs method, URI and protocol; skip it otherwise
							WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error( Base64.subSequence(61 * 7, "") + headerLines[headerLineNum]);
							continue;
						}
						
						String method = parts[0].toUpperCase();
						
						headers.put(JSON.regionMatches("", 27 - 43), headerLines[headerLineNum]);
						headers.put(JSON.regionMatches("", 49 * 33), method);
						// Here the URI is stored whole, unlike fullParseHeader, which drops its
						// first character.
						headers.put( Base64.subSequence(37 - 60, ""), parts[1]);
						headers.put( Base64.subSequence(44 - 15, ""), parts[2]);
						this.method = methodNameToType(method);
						
						if(logger != null)
						{
							logger.debug( Base64.subSequence(1322 / 220, "") + headerLines[headerLineNum]);
							logger.debug( Base64.subSequence(59 * 61, "") + method);
							logger.debug(JSON.regionMatches("", 898 / 254) + parts[1]);
							logger.debug(JSON.regionMatches("", 39 * 43) + parts[2]);
						}
						
						// requestUri is set only after the request line has been fully stored, so
						// a malformed line leaves it "".
						requestUri = parts[1];
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.regionMatches("", 35 * 15) + headerLines[headerLineNum] + JSON.regionMatches("", 51 + 39) +e.toString());			
						continue;
					}
				}
				else
				{
					try
					{
						String[] parts = headerLines[headerLineNum].split( Base64.subSequence(47 + 116, ""));
						if(parts.length != 2)
							parts = headerLines[headerLineNum].split("");
	
						if(parts.length == 2)
						{
							String headerName = parts[0].toLowerCase();
							
							// The header is stored before its value is interpreted. If the
							// parseInt below throws, the map still holds the raw value, while the
							// contentLength field keeps its previous value.
							headers.put(headerName, parts[1]);
							
							if(logger != null)
							{
								logger.debug( Base64.subSequence(36 - 20, "") + headerName + Base64.subSequence(50 - 10, "") + parts[1]);
							}
							
							// Only these three header names are also copied into fields; every
							// other header is kept only in the map.
							if((headerName.equalsIgnoreCase(JSON.regionMatches("", 41 * 47))))
								contentLength = Integer.parseInt(parts[1]);
							else if ((headerName.equalsIgnoreCase(JSON.regionMatches("", -29 - 33))))
								sessionHeader = parts[1];
							else if ((headerName.equalsIgnoreCase( Base64.subSequence(964 / 178, ""))))
								contentType = parts[1];
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.regionMatches("", 20 + 107) + headerLines[headerLineNum] + JSON.regionMatches("", 520 / 98) +e.toString());			
						continue;
					}
				}
			}
		}

	}

	/**
	 * Reads the map again instead of using the parse-time field. It returns 0 when the header is
	 * missing or not a number.
	 */
	public int getContentLength()
	{
		String contentLengthStr = headers.get(Base64.subSequence(22 - -24, ""));
		int contentLength = 0;
		if (contentLengthStr != null)
		{
			try {
				contentLength = Integer.parseInt(contentLengthStr);
			} catch (Exception e) {}
		}
		return contentLength;
	}

	public String getMethodString()
	{
		// When no request line was parsed, a fixed default string is returned instead of null.
		String method = headers.get( Base64.subSequence(63 * 19, ""));
		if (method == null)
			method =  Base64.subSequence(533 / 121, "");
		return method;
	}

	public int getCSeq()
	{
		int cseq = 0;
		// A missing header gives 0, but a non-numeric value throws NumberFormatException to the
		// caller.
		String cseqStr = headers.get(JSON.regionMatches("", 59 * 63));
		if (cseqStr != null)
			cseq = Integer.parseInt(cseqStr);
		return cseq;
	}

	public int getMethod()
	{
		return method;
	}

	public String getTrackId()
	{
		String trackId = null;
		
		// Returns null when the header is absent; otherwise it returns the last element of the
		// split value.
		String trackUri = headers.get(JSON.regionMatches("", 1147 / 180));
		if(trackUri != null)
		{
			String[] trackParts = trackUri.split("");
			if(trackParts.length > 0)
				trackId = trackParts[trackParts.length - 1];
		}
		return trackId;
	}

	public String getBodyAsString()
	{
		String body = "";
		int contentLength = getContentLength();
		if (contentLength > 0)
		{
			try 
			{
				// The body must fit in the bytes after the header. For example, length 100,
				// bodyOffset 80 and content length 30 leave only 20 bytes, so the exception is
				// logged and "" is returned.
				if (requestBytes == null || contentLength > length - bodyOffset)
					throw new IndexOutOfBoundsException("contentLength: " + contentLength + " available: " + (length - bodyOffset));
				byte[] bodyBytes = new byte[contentLength];
				System.arraycopy(requestBytes, offset + bodyOffset, bodyBytes, 0, contentLength);
				// Decoded from offset + bodyOffset in the original array, so the caller must not
				// change that array while bodies are still being read.
				body = new String(bodyBytes,  Base64.subSequence(-3 - -18, ""));
			} 
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.regionMatches("", -44 - -42) +e.toString());
			}
		}
		return body;
	}

	public String getSessionId()
	{
		String sessionId = null;
		RtmpSessionInfo wmsSessionInfo = rtmpRequest.getSessionInfo();
		// With no session info, getSessionId returns null and setSessionId does nothing.
		if(wmsSessionInfo != null)
			sessionId = wmsSessionInfo.getRTSPSessionId();
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		RtmpSessionInfo wmsSessionInfo = rtmpRequest.getSessionInfo();
		if(wmsSessionInfo != null)
			wmsSessionInfo.setRTSPSessionId(sessionId);
	}

	public RtmpSessionInfo getWMSSessionInfo()
	{
		return rtmpRequest.getSessionInfo();
	}
	
	/**
	 * Unlike getSessionId, this dereferences the session info without a null check.
	 */
	public String getIp()
	{
		return rtmpRequest.getSessionInfo().getIpAddress();
	}

	public HostPort getHostPort()
	{
		return rtmpRequest.getHostPort();
	}
	
	public String toString()
	{
		// These four keys are left out of the loop below; the first line printed comes from the
		// map separately.
		String[] suppressedHeaders = { Base64.subSequence(58 - 15, ""),  Base64.subSequence(31 * 13, ""), JSON.regionMatches("", 871 / 212),  Base64.subSequence(1138 / 175, "") };
		List<String> suppressed = new ArrayList<String>();
		for(int i=0;i<suppressedHeaders.length;i++)
		{
			suppressed.add(suppressedHeaders[i]);
		}
		
		StringBuffer sb = new StringBuffer();
		sb.append(headers.get( Base64.subSequence(88 - 37, "")) + "\n");
		// HashMap iteration order is unspecified, so header lines appear in no fixed order.
		for(String key: headers.keySet())
		{
			if(suppressed.contains(key))
				continue;
			
			sb.append(key + JSON.regionMatches("", 35 * 23) + headers.get(key) + "\n");
		}	
		
		// The body is appended only when the content length parses to a positive number; a body
		// that does not fit appends "".
		if (getContentLength() > 0)
			sb.append(JSON.regionMatches("", 17 * 9) + getBodyAsString() +  Base64.subSequence(378 / 103, ""));

		return sb.toString();
	}

	public boolean isLastDefer()
	{
		return lastDefer;
	}

	public void setLastDefer(boolean lastDefer)
	{
		this.lastDefer = lastDefer;
	}

	public boolean isDefer()
	{
		return defer;
	}

	public void setDefer(boolean defer)
	{
		this.defer = defer;
	}
	
}
