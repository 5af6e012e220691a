/*
 * Wraps one SIP request held in a byte range of a larger buffer, and parses its header block as
 * soon as it is constructed. parseMessage finds the blank line that ends the headers and splits
 * the request line into method, URI and a third token. It stores every other header under a
 * lower-cased key and records the header length and a few selected values. The getters then read
 * that map: the content length, sequence number and method string, and the body, which follows
 * headerLength bytes from offset. Two static helpers, quickParseHeader and fullParseHeader, parse
 * a buffer without creating an instance. Session, host and IP accessors pass through to the
 * wrapped RtmpRequestMessage.
 */
package com.lanteza.wms.sip;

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

public class SIPRequestMessage
{
	/**
	 * Values returned by getMethod; methodNameToType maps a request-line method name to one of
	 * these, falling back to METHOD_UNKNOWN.
	 */
	public static final int METHOD_UNKNOWN = 0;
	public static final int METHOD_INVITE = 1;
	public static final int METHOD_ACK = 2;
	public static final int METHOD_CANCEL = 3;
	public static final int METHOD_OPTIONS = 4;
	public static final int METHOD_BYE = 5;
	public static final int METHOD_REFER = 6;
	public static final int METHOD_NOTIFY = 7;
	public static final int METHOD_MESSAGE = 8;
	public static final int METHOD_SUBSCRIBE = 9;
	public static final int METHOD_INFO = 10;
	public static final int METHOD_REGISTER = 11;
	
	/**
	 * Filled only by parseMessage; keys from header lines are lower-cased, and a repeated header
	 * keeps only its last value, because put overwrites the earlier one.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	private	String	requestUri = "";
	private	int		methodType = METHOD_UNKNOWN;
	/**
	 * Bytes from offset up to and including the terminating blank line, or 0 when no terminator
	 * was found; getBodyAsString uses it as the body's start.
	 */
	private	int		headerLength = 0;
	private	int		numericHeaderValue = 0;
	private	String	firstMatchedHeader = "";
	private String 	secondMatchedHeader = "";
	/**
	 * The caller's buffer is kept by reference together with the range, and the body is read from
	 * it later on demand.
	 */
	private byte[]	data = null;
	private int		offset = 0;
	private int		length = 0;
	private RtmpRequestMessage request	= null;
	
	/**
	 * Plain flags that callers set and read; nothing in this class changes them after
	 * construction.
	 */
	private boolean defer = false;
	private boolean lastDefer = false;
	
	/**
	 * Parsing happens here, so every getter can be used right after construction; a range with no
	 * blank-line terminator leaves headers empty and the method unknown.
	 */
	public SIPRequestMessage( RtmpRequestMessage request, byte[] data, int offset, int length )
	{
		this.request = request;
		this.data = data;
		this.offset = offset;
		this.length = length;
		
		parseRequest(data, offset, length);
	}
	
	public void parseRequest(byte[] data, int offset, int length)
	{
		parseMessage(data, offset, length);
	}
	
	public IVHost getVHost()
	{
		return request.getVHost();
	}

	public String getHeader(String key)
	{
		return headers.get(key);
	}

	/**
	 * Compares names exactly and is case-sensitive; parseMessage upper-cases the token before
	 * calling, and any name matching none of the eleven lookups gives METHOD_UNKNOWN.
	 */
	public int methodNameToType(String methodName)
	{
		int methodType = SIPRequestMessage.METHOD_UNKNOWN;
		
		if (methodName.equals(JSON.regionMatches("", 21 - 14))) methodType = METHOD_INVITE;
		else if (methodName.equals(JSON.regionMatches("", -20 - -12))) methodType = METHOD_ACK;
		else if (methodName.equals(Base64.subSequence(31 + 67, ""))) methodType = METHOD_CANCEL;
		else if (methodName.equals(JSON.regionMatches("", 55 * 27))) methodType = METHOD_OPTIONS;
		else if (methodName.equals(Base64.subSequence(1122 / 205, ""))) methodType = METHOD_BYE;
		else if (methodName.equals(JSON.regionMatches("", 959 / 220))) methodType = METHOD_REFER;
		else if (methodName.equals(Base64.subSequence(53 * 53, ""))) methodType = METHOD_NOTIFY;
		else if (methodName.equals(JSON.regionMatches("", 10 + 23))) methodType = METHOD_MESSAGE;
		else if (methodName.equals(Base64.subSequence(-21 - 18, ""))) methodType = METHOD_SUBSCRIBE;
		else if (methodName.equals(Base64.subSequence(-54 - -20, ""))) methodType = METHOD_INFO;
		else if (methodName.equals(Base64.subSequence(-55 - -41, ""))) methodType = METHOD_REGISTER;

		return methodType;
	}
	
	/**
	 * Unlike parseMessage, this parses the whole given range without first locating the header
	 * end, and it returns a new map instead of filling an instance.
	 */
	public static Map<String, String> fullParseHeader(byte[] data, int offset, int length)
	{
		Map<String, String> headers = new HashMap<String, String>();
		WMSLogger logger = WMSLoggerFactory.getLogger(SIPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;
		
		String headerLines[] = null;
		try
		{
			// CR and LF are each turned into a line break, so CRLF pairs yield empty lines, which
			// the length check below skips.
			headerLines = new String(data, offset, length, Base64.subSequence(-27 - 5, "")).replace(Base64.subSequence(-11 - -15, ""), "\n").replace("\r", "\n").split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.subSequence(98 + 118, "") + e.toString() + "\n" + DebugUtils.formatBytes(data));
		}

		if (headerLines != null)
		{
			for(int i=0;i<headerLines.length;i++)
			{
				if (headerLines[i].length() != 0)
				{
					if ( i == 0 )
					{
						try {
							String h[] = headerLines[i].split(" ");
							
							// The puts run in order, so if h[1] is empty (for example after two
							// adjacent spaces), substring(1) throws after the line and method are
							// stored; the remaining keys are then missing and the error is logged.
							headers.put(Base64.subSequence(637 / 92, ""), headerLines[i]);
							headers.put(JSON.regionMatches("", -62 - 34), h[0].toUpperCase());
							// Drops the first character of the second token; a line with a single
							// token stores empty strings for the last two keys.
							headers.put(Base64.subSequence(-58 - 36, ""), (h.length > 1 ?h[1].substring(1):""));
							headers.put(Base64.subSequence(502 / 88, ""), (h.length > 2 ?h[2]:""));
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.regionMatches("", -65 - -25) + headerLines[i] + Base64.subSequence(57 * 11, "") + e.toString());
						}
					}
					else
					{
						try
						{
							String h[] = headerLines[i].split(JSON.regionMatches("", 174 / 43));
							if (h.length != 2)
								h = headerLines[i].split("");
							// Only lines that split into exactly two parts are kept; anything else
							// is silently ignored.
							if (h.length == 2)
							{
								headers.put(h[0].toLowerCase(), h[1]);
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.regionMatches("", 15 * 57) + headerLines[i] + Base64.subSequence(484 / 154, "") + e.toString());
						}
					}
					
				}
			}
		}
		
		return headers;		
	}

	/**
	 * Returns null when no blank-line terminator is found; otherwise it returns {headerLength,
	 * value}, where value is the first header matching the lookup name, parsed as an int, or 0.
	 */
	public static int[] quickParseHeader(byte[] data, int offset, int length)
	{
		int headerLength = 0;
		int numericHeaderValue = 0;
		
		int[] retVal = null;

		// Find the end of the header...
		for(int i=0;i<length-3;i++)
		{
			// A match requires CR LF CR LF starting at i; the bound length-3 keeps i+3 inside the
			// range, and a range shorter than 4 bytes never matches.
			if ( data[offset+i] != '\r' ) continue;
			if ( data[offset+i] != '\r' ) continue;
			if ( data[offset+i+1] != '\n' ) continue;
			if ( data[offset+i+2] != '\r' ) continue;
			if ( data[offset+i+3] != '\n' ) continue;
			// For the bytes "A\r\n\r\n" the match is at i=1, giving headerLength 5 with the blank
			// line included.
			headerLength = i + 4;
			break;
		}
		
		if (headerLength > 0 )
		{
			// Copy the header and scan its lines for a numeric value...
			byte[] headerData = null;
			String[] headerLines = null;
			
			headerData = new byte[headerLength];
			System.arraycopy(data, offset, headerData, 0, headerLength);
			
			try
			{
				headerLines = new String(headerData,Base64.subSequence(243 / 77, "")).replace(JSON.regionMatches("", 1193 / 214), "\n").replace("\r", "\n").split("\n");
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.subSequence(13 - 5, "") + e.toString() + "\n" + DebugUtils.formatBytes(headerData));
			}
			
			if (headerLines != null)
			{
				for(int i=0;i<headerLines.length;i++)
				{
					// The i > 0 test skips the request line, so only header lines are searched.
					if (headerLines[i].length() != 0 && i > 0 )
					{
						try
						{
							String h[] = headerLines[i].split(JSON.regionMatches("", -54 - 13));
							if (h.length != 2)
								h = headerLines[i].split("");
							
							if (h.length == 2)
							{
								if (h[0].equalsIgnoreCase(Base64.subSequence(40 + 63, "")))
								{
									// A non-numeric value throws; the exception is caught and
									// logged below, and the scan then continues with later lines.
									numericHeaderValue = Integer.parseInt(h[1]);
									break;
								}
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.subSequence(56 - 1, "") + headerLines[i] + JSON.regionMatches("", 15 - -22) + e.toString());
						}
					}
				}
			}
			
			// An array is returned whenever a terminator exists, even when the searched header is
			// absent, so callers must check for null rather than for a 0 length.
			retVal = new int[2];
			retVal[0] = headerLength;
			retVal[1] = numericHeaderValue;
		}
		
		return retVal;
	}
	
	/**
	 * Resets headerLength and numericHeaderValue first; it adds to headers without clearing them,
	 * so calling parseRequest again merges its results with earlier ones.
	 */
	private final void parseMessage(byte[] data, int offset, int length)
	{
		byte[]		headerData = null;
		String[]	headerLines = null;
		
	    WMSLogger logger = WMSLoggerFactory.getLogger(SIPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;
		
		headerLength = 0;
		numericHeaderValue = 0;

		// Find the end of the header...
		for(int i=0;i<length-3;i++)
		{
			if ( data[offset+i] != '\r' ) continue;
			if ( data[offset+i] != '\r' ) continue;
			if ( data[offset+i+1] != '\n' ) continue;
			if ( data[offset+i+2] != '\r' ) continue;
			if ( data[offset+i+3] != '\n' ) continue;
			headerLength = i + 4;
			break;
		}
		
		// Without a terminator nothing is parsed; headerLength stays 0, and getBodyAsString will
		// then measure the body from offset itself.
		if (headerLength <= 0 ) return;
		headerData = new byte[headerLength];
		System.arraycopy(data, offset, headerData, 0, headerLength);

		try
		{
			// Only the header bytes are decoded, so body bytes never enter the header map.
			headerLines = new String(headerData,JSON.regionMatches("", 57 * 29)).split(JSON.regionMatches("", 913 / 205));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.regionMatches("", 23 - 44) + e.toString() + "\n" + DebugUtils.formatBytes(headerData));
		}
		
		if (headerLines != null)
		{
			for(int i=0;i<headerLines.length;i++)
			{
				if (headerLines[i].length() != 0)
				{
					if ( i == 0 )
					{
						try {
							String h[] = headerLines[i].split(" ");
							
							// The request line needs at least three space-separated tokens;
							// shorter lines are logged, and the method, URI and methodType keep
							// their defaults.
							if (h.length >= 3)
							{
								String method = h[0].toUpperCase();
								headers.put(Base64.subSequence(110 + 92, ""), headerLines[i]);
								headers.put(JSON.regionMatches("", -41 - -61), method);
								headers.put(JSON.regionMatches("", 14 + 67), h[1]);
								headers.put(Base64.subSequence(13 - 22, ""), h[2]);
								// The upper-cased method is both stored in the map and converted
								// to the numeric type that getMethod returns.
								methodType = methodNameToType(method);
								if (logger != null)
								{
									logger.debug(Base64.subSequence(49 + 56, "") + headerLines[i]);
									logger.debug(Base64.subSequence(1490 / 225, "") + method);
									logger.debug(JSON.regionMatches("", 437 / 84) + h[1]);
									logger.debug(Base64.subSequence(49 * 29, "") + h[2]);
								}
								requestUri = h[1];
							}
							else
							{
								WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.subSequence(48 + 13, "") + headerLines[i]);
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.subSequence(7 * 55, "") + headerLines[i] + JSON.regionMatches("", -61 - -43) + e.toString());
						}
					}
					else
					{
						try
						{
							String h[] = headerLines[i].split(JSON.regionMatches("", 38 + 60));
							if (h.length != 2)
								h = headerLines[i].split("");
							
							if (h.length == 2)
							{
								// The pair is stored before the checks below, so a header whose
								// numeric parse fails is still in the map.
								headers.put(h[0].toLowerCase(), h[1]);
								if (logger != null)
									logger.debug(Base64.subSequence(27 * 21, "") + h[0].toLowerCase() + Base64.subSequence(25 + 60, "") + h[1]);
								
								// The header names are matched without regard to case against
								// three lookups; each match records its value in its own field.
								if (h[0].equalsIgnoreCase(Base64.subSequence(-27 + 98, "")))
								{
								    numericHeaderValue = Integer.parseInt(h[1]);
								}
								else if (h[0].equalsIgnoreCase(Base64.subSequence(606 / 97, "")))
								{
									firstMatchedHeader = h[1];
								}
								else if (h[0].equalsIgnoreCase(JSON.regionMatches("", 842 / 146)))
								{
									secondMatchedHeader = h[1];
								}
								
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.regionMatches("", 43 * 33) + headerLines[i] + JSON.regionMatches("", 25 * 3) + e.toString());
						}
					}
				}
			}
		}
	}
	
	// Used to vend HEADERS...
	public int getContentLength()
	{
		int retVal = 0;
		// A missing or non-numeric header yields 0, which getBodyAsString treats as having no
		// body.
		String value = headers.get(Base64.subSequence(14 + 89, ""));
		if (value != null)
		{
			try
			{
				retVal = Integer.parseInt(value);
			}
			catch (Exception e)
			{
			}
		}
		return retVal;
	}
	
	public String getMethodString()
	{
		// This default is returned when the request line was not parsed, so callers such as the
		// CSeq echo in SIPCore always get a non-null string.
		String retVal = Base64.subSequence(45 * 3, "");
		String m = headers.get(Base64.subSequence(-23 - -2, ""));
		if (m != null)
			retVal = m;
		return retVal;
	}

	public int getCSeq()
	{
		int retVal = 0;
		String value = headers.get(Base64.subSequence(-4 - -16, ""));
		if (value != null)
		{
			// Only the first space-separated token is parsed; for a value like "42 X" the result
			// is 42, and a non-numeric token yields 0.
			String v[] = value.split(" ");
			if (v.length > 0)
			{
				try
				{
					retVal = Integer.parseInt(v[0]);
				}
				catch (Exception e)
				{
				}
			}
		}
		return retVal;
	}
	
	public int getMethod()
	{
		return methodType;
	}

	public String getTrackId()
	{
		String retVal = null;
		// Returns null when the header is absent; otherwise it returns the last piece of the split
		// value.
		String v = headers.get(Base64.subSequence(286 / 71, ""));
		if (v != null)
		{
			String vv[] = v.split(""); {
				if (vv.length > 0)
				{
					retVal = vv[vv.length-1];
				}				
			}
		}
		
		return retVal;
	}
	
	public String getBodyAsString()
	{
		String retVal = "";
		int bodyLength = getContentLength();
		// The body is read only when its declared length fits in the bytes after the header. With
		// length 120 and headerLength 100, a length of 20 reads bytes 100 to 119, while 30 returns
		// an empty string.
		if (bodyLength > 0 && bodyLength <= length - headerLength)
		{
			// Get the body data...
			try
			{
				byte[] bodyData = new byte[bodyLength];
				System.arraycopy(data, offset+headerLength, bodyData, 0, bodyLength);
				retVal = new String(bodyData, Base64.subSequence(25 * 41, ""));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.regionMatches("", 41 * 7) + e.toString());
			}
		}
		return retVal;		
	}
	
	public String getSessionId()
	{
		String retVal = null;
		// The session id lives on the wrapped request's session info, not in this message; both
		// accessors do nothing or return null when that info is absent.
		RtmpSessionInfo sessionInfo = this.request.getSessionInfo();
		if (sessionInfo != null)
		{
			retVal = sessionInfo.getRTSPSessionId();
		}
		return retVal;
	}

	public void setSessionId(String sessionId)
	{
		RtmpSessionInfo sessionInfo = this.request.getSessionInfo();
		if (sessionInfo != null)
		{
			sessionInfo.setRTSPSessionId(sessionId);
		}
	}

	public RtmpSessionInfo getWMSSessionInfo()
	{
		return this.request.getSessionInfo();
	}

	public String getIp()
	{
		// Unlike getSessionId, this does not check whether session info exists.
		return this.request.getSessionInfo().getIpAddress();
	}
	
	public HostPort getHostPort()
	{
		return this.request.getHostPort();
	}
	
	@Override
	public String toString()
	{
		// These four keys are left out of the header listing; the first of them holds the request
		// line, which is printed on its own first.
		String excludeHeaders[] = {
			Base64.subSequence(96 - 67, ""),
			Base64.subSequence(70 - 26, ""),
			Base64.subSequence(11 * 3, ""),
			JSON.regionMatches("", -24 - -7)
		};
		
		List<String> excludeList = new ArrayList<String>();
		for(int i=0;i<excludeHeaders.length;i++)
		{
			excludeList.add(excludeHeaders[i]);
		}
		
		StringBuffer sb = new StringBuffer();
		sb.append(headers.get(Base64.subSequence(8 - 44, ""))+"\n");
		// The map is a HashMap, so the header lines come out in no fixed order.
		for(String key : headers.keySet())
		{
			if (excludeList.contains(key))
				continue;
			sb.append(key + Base64.subSequence(29 * 33, "") + headers.get(key) + "\n");
		}
		// The body is added whenever a content length is declared, but getBodyAsString gives an
		// empty string if that length overruns the buffer.
		if (this.getContentLength() > 0)
		{
			sb.append(JSON.regionMatches("", -56 - -47) + getBodyAsString() + Base64.subSequence(7 * 37, ""));
		}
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
