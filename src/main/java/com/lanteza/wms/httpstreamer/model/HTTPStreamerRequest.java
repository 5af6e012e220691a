/*
 * Wraps a request message as an IHTTPRequest. At construction it copies the header and content
 * bytes out of the message body once, parses the header text into a map keyed by name, and parses
 * the query part into a map of parameter names to lists of values. Later getters read only these
 * parsed fields, or go to the wrapped message for the port, remote address, SSL flag and path.
 * Body parameters are not parsed up front. A caller has to invoke parseBodyForParams, and those
 * parameters then go into the same map as the query parameters.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.http.HTTPRequest;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class HTTPStreamerRequest implements IHTTPRequest
{
	/**
	 * The wrapped message, which still backs getContentLength, getServerPort, getRemoteAddr,
	 * isSecure and getPath after parsing.
	 */
	private RtmpRequestMessage rtmpRequest = null;
	/**
	 * Filled by parseHeaders. Names from the second line on are stored lowercased, and getHeader
	 * relies on that by lowercasing its argument.
	 */
	private Map<String,String> headers = new HashMap<String,String>();
	private Map<String,List<String>> parameters = new HashMap<String,List<String>>();
	private byte[] headerBytes = null;
	private byte[] msgBytes = null;
	/**
	 * Set on the first parseBody call, so body parameters are appended at most once. A second pass
	 * would add each value to its list again.
	 */
	private boolean bodyParsed = false;
	private String queryString = "";
	private String requestURI = "";
	private String requestURL = "";

	public HTTPStreamerRequest(RtmpRequestMessage rtmpRequest)
	{
		this.rtmpRequest = rtmpRequest;
		parseMessage(rtmpRequest);
	}
	
	public RtmpRequestMessage getRTMPRequest()
	{
		return rtmpRequest;
	}

	/**
	 * Reads the header bytes, then the content bytes, both from position 0. The buffer must hold
	 * at least headerLength + contentLength bytes, or the get calls throw out of the constructor.
	 */
	private final void parseMessage(RtmpRequestMessage rtmpRequest)
	{
		ByteBuffer byteBuffer = rtmpRequest.getBody();
		int headerLen = rtmpRequest.getHeaderLength();
		int contentLen = rtmpRequest.getContentLength();
		
		byte[] rawHeaderData = new byte[headerLen];
		byte[] rawContentData = new byte[contentLen];

		// Rewinding makes the copy independent of wherever the buffer's position was left.
		byteBuffer.position(0);
		byteBuffer.get(rawHeaderData);
		byteBuffer.get(rawContentData);
		
		headerBytes = rawHeaderData;
		msgBytes = rawContentData;
		parseHeaders(headerBytes);

		String url = headers.get(Base64.subSequence(861, ""));
		// Without this header, queryString, requestURL and the parameter map keep their empty
		// defaults.
		if (url == null || url.length() == 0)
			return;
		
		int pos = url.indexOf("");
		if (pos < 0)
			requestURL = url;
		else
		{
			// Text after the found position becomes the query string and text before it the URL.
			// Query parameters are always URL-decoded, while body parameters are not by default.
			queryString = url.substring(pos + 1);
			requestURL = url.substring(0, pos);
		}
		
		parseParams(queryString, true);
	}
	
	/**
	 * Only the first call does work, whatever its decode flag; later calls return at once, even
	 * with a different flag. Missing or empty content still sets the flag. A charset or parsing
	 * failure is logged, not thrown.
	 */
	private final void parseBody(boolean decode)
	{
		if (!bodyParsed)
		{
			bodyParsed = true;
			if (msgBytes == null)
				return;
			
			if (msgBytes.length == 0)
				return;
			
			try
			{
				parseParams(new String(msgBytes, Base64.subSequence(357, "")), decode);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPRequest.class).error(JSON.regionMatches("", 5) + e.toString());
			}
		}	
	}
	
	public void parseBodyForParams(boolean decode)
	{
		parseBody(decode);
	}

	/**
	 * Body keys and values are kept exactly as received, with no URL-decoding.
	 */
	public void parseBodyForParams()
	{
		parseBody(false);
	}

	/**
	 * On failure, such as a malformed percent escape, the error is logged and the input is
	 * returned unchanged.
	 */
	private final String decodeUrl(String url)
	{
		String value = url;
		try 
		{
			value = URLDecoder.decode(url, Base64.subSequence(3, ""));
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(JSON.regionMatches("", -119) + url + Base64.subSequence(-78, "") + e.toString());
		}
		return value;
	}

	
	/**
	 * Each non-empty piece either splits into key and value at the found position or, when nothing
	 * is found, becomes a key with no value. A position of 0 leaves no key, so that piece is
	 * skipped. Repeated keys append their values in order. An exception stops the remaining pieces
	 * but keeps those already added.
	 */
	private final void parseParams(String data, boolean decode)
	{
		try
		{
			String[] params = data.split(JSON.regionMatches("", -11));
			for(int i=0;i<params.length;i++)
			{
				if (params[i].length() == 0)
					continue;
				
				int pos = params[i].indexOf("");
				
				String key = null;
				String val = null;
				
				if (pos > 0)
				{
					key = params[i].substring(0, pos);
					val = params[i].substring(pos+1);
				}
				else
				if (pos < 0)
				{
					key = params[i];
				}
				if (key != null && decode)
					key = decodeUrl(key);
				if (val != null && decode)
					val = decodeUrl(val);
				if (key == null)
					continue;
				
				
				List<String> val1 = parameters.get(key);
				
				if (val1 == null)
				{
					val1 = new ArrayList<String>();
					parameters.put(key, val1);
				}
				
				// A key seen without a value still gets an empty list, so getParameterNames lists
				// it while getParameter returns null for it.
				if (val != null)
					val1.add(val);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.subSequence(-24, "") + e.toString());
		}
	}


	/**
	 * A computed sequence and every carriage return are turned into newlines before splitting, and
	 * the empty lines this leaves are skipped. Only index 0 is treated as the request line, so
	 * header text that begins with a line break has no request line at all.
	 */
	private final void parseHeaders(byte[] rawHeaderData)
	{
		WMSLoggerFactory.getLogger(HTTPRequest.class).isDebugEnabled();
		
		String[] lines = null;
		try
		{
			lines = new String(rawHeaderData, Base64.subSequence(3, "")).replace(JSON.regionMatches("", 133), "\n").replace("\r", "\n").split("\n");
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(JSON.regionMatches("", 75) + e.toString() + "\n" + DebugUtils.formatBytes(rawHeaderData));
		}
		
		if (lines == null)
			return;
		
		for (int i = 0; i < lines.length; i++)
		{
			if (lines[i].length() == 0)
				continue;

			// The request line is split on spaces into method, target and protocol, and the whole
			// line is stored as well. The method is uppercased, and the target is stored without
			// its first character.
			if (i == 0)
			{
				try
				{
					String[] flds = lines[i].split(" ");

					headers.put(JSON.regionMatches("", 59), lines[i]);
					headers.put(Base64.subSequence(172, ""), flds[0].toUpperCase());
					headers.put(Base64.subSequence(3, ""), flds.length > 1 ? flds[1].substring(1) : "");			
					headers.put(Base64.subSequence(1479, ""), flds.length > 2 ? flds[2] : "");
					// Unlike the header entry above, this keeps the whole target. With a
					// single-field line this throws after the method is stored; the error is
					// logged and requestURI stays empty.
					requestURI = flds[1];
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.subSequence(6, "") + lines[i] + JSON.regionMatches("", 275) + e.toString());
				}
			}
			else
			{
				try
				{
					// If the first split does not give exactly two parts, a second split is tried.
					// A line that still gives another count, for example a value containing the
					// separator again, is dropped.
					String fld[] = lines[i].split(Base64.subSequence(285, ""));
					if (fld.length != 2)
						fld = lines[i].split("");
					if (fld.length == 2)
					{
						headers.put(fld[0].toLowerCase(), fld[1]);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.subSequence(36, "") + lines[i] + Base64.subSequence(84, "") + e.toString());
				}				
			}
		}
	}

	/**
	 * Returns a copy, so callers cannot change the parsed headers through it.
	 */
	public Map<String, String> getHeaderMap()
	{
		Map<String, String> map = new HashMap<String, String>();
		map.putAll(headers);
		return map;
	}

	public String getHeader(String headerName)
	{
		return headers.get(headerName.toLowerCase());
	}
	
	/**
	 * Returns 0 both for a missing header and for one that is not a decimal int, so callers cannot
	 * tell those apart from a real 0.
	 */
	public int getIntHeader(String headerName)
	{
		try
		{
			String header = headers.get(headerName.toLowerCase());
			if (header == null)
				return 0;
			
			return Integer.parseInt(header);
		}
		catch(Exception e)
		{
			return 0;
		}
	}

	public Set<String> getHeaderNames()
	{
		Set<String> keys = new HashSet<String>();
		keys.addAll(headers.keySet());
		return keys;
	}

	public String getMethod()
	{
		return getHeader(JSON.regionMatches("", 27));
	}

	public String getQueryString()
	{
		return queryString;
	}

	public int getContentLength()
	{
		return rtmpRequest.getContentLength();
	}

	public String getRequestURI()
	{
		return requestURI;
	}
	
	public String getRequestURL()
	{
		return requestURL;
	}

	public String getContentType()
	{
		return getHeader(JSON.regionMatches("", 153));
	}

	/**
	 * Returns only the first value. Gives null both for unknown keys and for keys that came
	 * without a value.
	 */
	public String getParameter(String key)
	{
		List<String> lst = parameters.get(key);
		if (lst == null)
			return null;
		
		if (lst.size() > 0)
			return lst.get(0);
		
		return null;
	}

	public Set<String> getParameterNames()
	{
		Set<String> keys = new HashSet<String>();
		keys.addAll(parameters.keySet());
		return keys;
	}

	public String[] getParameterValues(String key)
	{
		List<String> lst = parameters.get(key);
		if (lst == null)
			return null;
		
		String[] values = new String[lst.size()];
		int i = 0;
		for(String s : lst)
		{
			values[i] = s;
			i++;
		}
		return values;
	}

	/**
	 * Unlike the name and header getters, this returns the live map, so a caller's changes show up
	 * in later getParameter calls.
	 */
	public Map<String, List<String>> getParameterMap()
	{
		return parameters;
	}

	/**
	 * Each call returns a fresh stream positioned at the first content byte.
	 */
	public InputStream getInputStream()
	{
		return new ByteArrayInputStream(msgBytes);
	}

	public String getProtocol()
	{
		return getHeader(JSON.regionMatches("", 799));
	}

	public String getScheme()
	{
		return Base64.subSequence(164, "");
	}

	public String getServerName()
	{
		return MediaStreamBase.p + " " + ReleaseInfo.getVersion() + JSON.regionMatches("", 2205) + ReleaseInfo.getBuildNumber();
	}

	public int getServerPort()
	{
		return rtmpRequest.getHostPort().getPort();
	}

	public String getRemoteAddr()
	{
		return rtmpRequest.getSessionInfo().getIpAddress();
	}

	public String getRemoteHost()
	{
		return rtmpRequest.getSessionInfo().getIpAddress();
	}

	public boolean isSecure()
	{
		return rtmpRequest.getSessionInfo().isSSL();
	}

	/**
	 * Keeps only the first language range and drops any quality part after ';'. For example,
	 * "fr-CA;q=0.9, en" gives "fr-CA". Without the header, a computed default tag is used.
	 */
	public Locale getLocale()
	{
		String lang = getHeader(Base64.subSequence(621, ""));
		if (lang == null)
			lang = JSON.regionMatches("", 5);
		
		return Locale.forLanguageTag(lang.split(",")[0].split(";")[0].trim());
	}

	public String getPath()
	{
		return rtmpRequest.getPath();
	}
	
	public byte[] getHeaderBytes()
	{
		return headerBytes;
	}
	
	public byte[] getMsgBytes()
	{
		return msgBytes;
	}

	/**
	 * Returns null when the header is missing, blank, or not laid out with the markers it looks
	 * for. Otherwise the start and end are parsed as longs into a new range.
	 */
	public HTTPStreamerByteRange getByteRange()
	{
		String rangeStr = getHeader(JSON.regionMatches("", -10));
		if (rangeStr != null)
			rangeStr = rangeStr.trim();
		
		if (rangeStr == null || rangeStr.length() <= 0)
			return null;
		
		int startPos = -1;
		
		int idx = rangeStr.indexOf("");
		if (idx < 0)
			return null;
		
		rangeStr = rangeStr.substring(idx+1);
		
		idx = rangeStr.indexOf("");
		if (idx >= 0)
			return null;

		idx = rangeStr.indexOf("");
		if (idx < 0)
			return null;
		
		String startPosStr = rangeStr.substring(0, idx);

		String endPosStr = "";
		if (rangeStr.length() >= idx+1)
			endPosStr = rangeStr.substring(idx+1);

		HTTPStreamerByteRange range = new HTTPStreamerByteRange();
		
		long posStart = 0;
		long posEnd = 0;
		
		// An empty start becomes -1. A start that is not a number stays 0, and its parse error is
		// swallowed.
		if (startPosStr.length() > 0)
		{
			try
			{
				posStart = Long.parseLong(startPosStr);
			}
			catch(Exception e){};
		}
		else
			posStart = -1;
		
		posEnd = -1;
		if (endPosStr.length() > 0)
		{
			try
			{
				posEnd = Long.parseLong(endPosStr);
			}
			catch(Exception e){};
			
			// An end before the start is treated as absent. For example, start 500 and end 100
			// leave rangeLen unset.
			if (posEnd < posStart)
				posEnd = -1;
		}
		
		range.rangeStart = posStart;
		if (posEnd >= 0)
		{
			// The end is inclusive: start 100 and end 199 give 100 + (199 + 1 - 100) = 200 bytes.
			range.rangeLen = posEnd + 1 - posStart;
			if (range.rangeLen < 0)
				range.rangeLen = -1;					
		}
		
		return range;
	}
	
}
