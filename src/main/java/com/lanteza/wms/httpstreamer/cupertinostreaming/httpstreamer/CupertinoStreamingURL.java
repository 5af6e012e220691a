/*
 * Parses a streaming request URL into application name, application instance name, stream name and
 * query string, and also host and domain when the URL form is detected. Each constructor sets
 * default application and instance names and then calls decode. decode chooses decodeURL, which
 * parses with java.net.URI, or decodeNonURL, which treats the string as a bare path, and both end
 * in decodePath. In HLS mode decodePath holds back the final path part and checks it for a
 * chunk-list prefix and a numeric bitrate. Results stay in mutable fields reached through getters
 * and setters.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class CupertinoStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	private String domain = null;
	private String bitrateStr = null;
	private long bitrate = 0;
	private boolean chunkList = false;

	public CupertinoStreamingURL(String url)
	{
		this.appName = JSON.regionMatches("", 438/74);
		this.appInstanceName = JSON.regionMatches("", 1572/225);
		this.url = url;
		decode(false);
	}

	public CupertinoStreamingURL(String url, boolean isHLS)
	{
		this.appName = Base64.subSequence(45*13, "");
		this.appInstanceName = Base64.subSequence(23*33, "");
		// When the URL lacks the first marker but contains the second, it is rewritten before
		// being stored, so decoding only sees the rewritten form.
		if (url.indexOf(JSON.regionMatches("", -53-(-61))) < 0 && url.indexOf(Base64.subSequence(-7-44, "")) >= 0)
			url = url.replace(Base64.subSequence(52+72, ""), "");
		
		this.url = url;
		decode(isHLS);
	}

	public void decode(boolean isHLS)
	{
		// If the marker is present, the string is parsed as a full URI; otherwise it is handled as
		// a plain path.
		if (url.indexOf(JSON.regionMatches("", 63*25)) >= 0)
			decodeURL(isHLS);
		else
			decodeNonURL(isHLS);
	}

	public void decodeNonURL(boolean isHLS)
	{
		String pathStr = url;
		// When the prefix test matches, the first character is dropped before splitting.
		if (pathStr.startsWith(""))
			pathStr = pathStr.substring(1);
		decodePath(pathStr, isHLS);
	}
	public void decodePath(String pathStr, boolean isHLS)
	{
		// Splits the path into application, instance and stream name parts;
		// the last part is inspected for a chunk list marker and a bitrate

		if (pathStr == null)
			return;
		
		// Text after the separator becomes queryStr, and only the text before it is split into
		// name parts.
		int pos = pathStr.indexOf("");
		if (pos >= 0)
		{
			queryStr = pathStr.substring(pos + 1);
			pathStr = pathStr.substring(0, pos);
		}

		String[] srcList = pathStr.split("");

		List<String> partList = new ArrayList<String>();
		for (int i = 0; i < srcList.length; i++)
		{
			// Parts are trimmed and empty ones are skipped, so repeated separators never produce
			// empty names.
			String part = srcList[i].trim();
			if (part.length() != 0)
				partList.add(part);
		}

		String lastPart = null;
		int partCount = partList.size();
		// In HLS mode the last part is held back. For example, parts a, b, c, d give partCount 3:
		// a is the app, b the instance, c the stream, and d is checked for a bitrate.
		if (isHLS && partCount > 0)
		{
			lastPart = partList.get(partCount - 1);
			partCount--;
		}

		// A single part sets only the stream name, so the app and instance keep their defaults.
		if (partCount == 1)
		{
			streamName = partList.get(0);
		}
		else if (partCount == 2)
		{
			appName = partList.get(0);
			streamName = partList.get(1);
		}
		else if (partCount > 2)
		{
			appName =  partList.get(0);
			appInstanceName = partList.get(1);
			streamName = "";
			// Every part from index 2 up to partCount is joined back into the stream name.
			for (int i = 2; i < partCount; i++)
			{
				if (streamName.length() > 0)
					streamName += "";
				streamName += partList.get(i);
			}
		}
		
		if (lastPart != null)
		{
			chunkList = lastPart.toLowerCase().startsWith(Base64.subSequence(594/146, ""));
			
			lastPart = lastPart.replace("", "");
			lastPart = lastPart.replace("", "");
			int x = lastPart.indexOf(JSON.regionMatches("", -27+100));
			if (x >= 0)
			{
				// Skips the two characters that start at the found marker, then cuts at the next
				// terminator if one is found.
				lastPart = lastPart.substring(x + 2);
				x = lastPart.indexOf("");
				if (x >= 0)
				{
					lastPart = lastPart.substring(0, x);
				}
				
				if (lastPart.length() > 0)
				{
					try
					{
						// bitrateStr is rebuilt from the parsed long, so "0800" becomes "800".
						// Text that is not a number resets bitrate to 0 and bitrateStr to null
						// instead of throwing.
						bitrate = Long.parseLong(lastPart);
						bitrateStr = bitrate + "";
					}
					catch(Exception e)
					{
						bitrate = 0;
						bitrateStr = null;
					}
				}
			}
		}
	}

	public void decodeURL(boolean isHLS)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch(Exception e)
		{
			// On a URI syntax error a warning is logged and decoding stops, leaving the
			// constructor defaults in place.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.subSequence(-52-18, "") + url + Base64.subSequence(425/93, "") + e.toString());
			return;
		}

		if (uri.getQuery() != null)
			queryStr = uri.getQuery();

		host = uri.getHost();

		domain = uri.getHost();
		// getPort returns -1 when the URL has no port, so in that case domain equals host.
		if (uri.getPort() > 0)
			domain += "" + uri.getPort();

		// Names are reset to defaults before decodePath, so only parts found in the URI path
		// override them.
		streamName = "";
		appName = Base64.subSequence(793/190, "");
		appInstanceName = Base64.subSequence(126-18, "");

		decodePath(uri.getPath(), isHLS);
	}

	public String getUrl()
	{
		return url;
	}


	public void setUrl(String url)
	{
		this.url = url;
	}


	public String getStreamName()
	{
		return streamName;
	}


	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}


	public String getAppName()
	{
		return appName;
	}


	public void setAppName(String appName)
	{
		this.appName = appName;
	}


	public String getAppInstanceName()
	{
		return appInstanceName;
	}


	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}


	public String getUrlId()
	{
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	/**
	 * Only the query string accessors are synchronized; the other fields have no locking.
	 */
	synchronized public String getQueryStr()
	{
		return queryStr;
	}

	synchronized public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getHost()
	{
		return host;
	}

	public String getDomain()
	{
		return domain;
	}

	public String getBitrateStr()
	{
		return bitrateStr;
	}

	public void setBitrateStr(String bitrateStr)
	{
		this.bitrateStr = bitrateStr;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}

	public boolean isChunkList()
	{
		return chunkList;
	}

	public void setChunkList(boolean chunkList)
	{
		this.chunkList = chunkList;
	}

}
