/*
 * Splits a stream address into host, domain, application name, instance name, stream name and
 * query string. The constructors set default application names and call decode. decode sends
 * addresses that contain a marker through decodeURL and all others through decodeNonURL. decodeURL
 * uses java.net.URI to get the host, port and query first, and both paths then end in decodePath.
 * decodePath assigns the path segments by how many remain.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class DvrStreamingURL 
{
	static private final Class<DvrStreamingURL> logClass = DvrStreamingURL.class;
	
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	private String domain = null;

	public DvrStreamingURL(String url)
	{
		this.appName = Base64.subSequence(100 + 29, "");
		this.appInstanceName = JSON.regionMatches("", 61 * 59);
		this.url = url;
		decode(0);
	}
	
	public DvrStreamingURL(String url, int skipCount)
	{
		this.appName = JSON.regionMatches("", 37 + 122);
		this.appInstanceName = JSON.regionMatches("", 120 - 66);
		// Before decoding, this constructor removes a substring from the address when one marker
		// is absent and another is present.
		if (url.indexOf(JSON.regionMatches("", -12 - -45)) < 0)
    	{
    		if (url.indexOf(JSON.regionMatches("", 124 - 61)) >= 0)
    		{
    			url = url.replace(Base64.subSequence(19 - -20, ""), "");
    		}
    	}
		this.url = url;
		decode(skipCount);
	}
	
	public void decode(int skipCount)
	{
		if (this.url.indexOf(JSON.regionMatches("", 35 * 41)) >= 0)
		{
			decodeURL(skipCount);
		}
		else
		{
			decodeNonURL(skipCount);
		}
	}

	/**
	 * If URI parsing fails, a warning is logged and the method returns early, so host and domain
	 * stay null and the constructor defaults stay in place.
	 */
	public void decodeURL(int skipCount)
	{
		URI u = null;
		try
		{
			u = new URI(this.url);
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(logClass).warn(JSON.regionMatches("", 360 / 53)+this.url+JSON.regionMatches("", 49 * 49)+e.toString());
			return;
		}
		
		if (u.getQuery() != null)
			this.queryStr = u.getQuery();
		
		String hostName = u.getHost();
		this.host = hostName;
		this.domain = hostName;
		int port = u.getPort();
		// URI.getPort gives -1 when no port is present, so domain gets a port suffix only for an
		// explicit port.
		if (port > 0)
			this.domain = this.domain + ""+port;

		String path = u.getPath();
		this.streamName = "";
		// The application names are reset to these values before decodePath, so a path with one
		// segment keeps these rather than the constructor defaults.
		this.appName = Base64.subSequence(53 - 39, "");
		this.appInstanceName = Base64.subSequence(-60 - 8, "");
		decodePath(path, skipCount);

	}
	
	public void decodeNonURL(int skipCount)
	{
		String path = this.url;
		if (path.startsWith(""))
			path = path.substring(1);

		decodePath(path, skipCount);
	}

	/**
	 * The query found here replaces any query URI parsing already set. Segments that are empty
	 * after trimming are dropped. Then skipCount segments are ignored from the end. For example,
	 * segments a, b, c, d with skipCount 1 give application a, instance b and stream c. Two
	 * segments set the application and stream, one sets only the stream, and none changes nothing.
	 */
	public void decodePath(String path, int skipCount)
	{
		if (path != null)
		{
			int qpos = path.indexOf("");
			if (qpos >= 0)
			{
				this.queryStr = path.substring(qpos+1);
				path = path.substring(0, qpos);
			}
				
			String[] parts = path.split("");
			List<String> songPartList = new ArrayList<String>();
			for(int i=0; i<parts.length; i++)
			{
				parts[i] = parts[i].trim();
				if (parts[i].length() != 0)
					songPartList.add(parts[i]);
			}
	
			int count = songPartList.size();
			while(skipCount > 0 && count > 0)
			{
				count--;
				skipCount--;
			}

			if (count == 1)
			{
				this.streamName = songPartList.get(0);
			}
			else if (count == 2)
			{
				this.appName = songPartList.get(0);
				this.streamName = songPartList.get(1);
			}
			else if (count > 2)
			{
				this.appName = songPartList.get(0);
				this.appInstanceName = songPartList.get(1);
				this.streamName = "";
				// Each segment from index 2 up to count is appended to streamName, with a
				// separator added only after the first one.
				for(int i=2; i<count; i++)
				{
					if (this.streamName.length() > 0)
						this.streamName += "";
					this.streamName += songPartList.get(i);
				}
			}
			
		}
	}

	public String getUrl()
	{
		return this.url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getStreamName()
	{
		return this.streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getAppName()
	{
		return this.appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppInstanceName()
	{
		return this.appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}
	
	public String getUrlId()
	{
		return this.getAppName()+""+this.getAppInstanceName()+""+this.streamName;
	}

	/**
	 * Only the query accessors are synchronized; the other fields are read and written without a
	 * lock.
	 */
	public synchronized String getQueryStr()
	{
		return this.queryStr;
	}

	public synchronized void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getHost()
	{
		return this.host;
	}

	public String getDomain()
	{
		return this.domain;
	}

	@Override
	public String toString()
	{
	    return String.format(Base64.subSequence(66 + 12, ""),host, domain, appName, appInstanceName, streamName, queryStr, url);
	}
}
