/*
 * Splits a Smooth Streaming request into application name, application instance name, stream name,
 * query string and host. Both constructors set defaults and then call decode. decode picks the URI
 * parser or the raw-path parser depending on a marker in the URL. Both parsers end in decodePath,
 * which removes the query and breaks the rest into non-empty names. In playback mode it also drops
 * trailing fragment items. The number of names left decides which fields get set.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SmoothStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr;
	private String host;

	public SmoothStreamingURL(String url)
	{
		appName = JSON.regionMatches("", 31 - -3);
		appInstanceName = JSON.regionMatches("", -31 - 19);
		queryStr = "";
		host = null;
		this.url = url;
		decode(false);
	}

	public SmoothStreamingURL(String url,boolean forPlayback)
	{
		appName = JSON.regionMatches("", 45 * 47);
		appInstanceName = JSON.regionMatches("", 44 + 80);
		queryStr = "";
		host = null;
		// The playback constructor may rewrite the URL before it is stored and decoded.
		if (url.indexOf(JSON.regionMatches("", 86 - 9)) < 0 && url.indexOf(Base64.subSequence(868 / 214, "")) >= 0)
			url = url.replace(Base64.subSequence(-35 - 3, ""), "");
		this.url = url;
		decode(forPlayback);
	}
	
	public void decode(boolean forPlayback)
	{
		if (url.indexOf(JSON.regionMatches("", 125 + 109)) >= 0)
			decodeURL(forPlayback);
		else
			decodeNonURL(forPlayback);
	}
	
	public void decodeNonURL(boolean forPlayback)
	{
		String path = url;
		if (path.startsWith(""))
			path = path.substring(1);
		decodePath(path,forPlayback);
	}

	public void decodePath(String path,boolean forPlayback)
	{
		if (path == null)
			return;
		int idx = path.indexOf("");
		if (idx >= 0)
		{
			// The query string is taken only when the separator is found. Otherwise queryStr keeps
			// its current value.
			queryStr = path.substring(idx+1);
			path = path.substring(0, idx);
		}
		String pathSections[] = path.split("");
		List<String> names = new ArrayList<String>();
		for(int s=0;s<pathSections.length;s++)
		{
			String pathSection = pathSections[s].trim();
			if (pathSection.length() == 0)
				continue;
			names.add(pathSection);
		}
		int n = names.size();

		// Example: with five names where the last two are fragment items, n drops to 4. The loop
		// sees a fragment at index 3 and stops at index 2, so n becomes 3 and the names are read
		// as app, instance and stream.
		if (forPlayback)
		{
			if (n > 0)
				n--;

			int nFragment = 0;
			for(nFragment=n;nFragment>0;nFragment--)
			{
				String name = names.get(nFragment-1);
				if (!isPathItemFragment(name))
					break;
			}
			n = nFragment;
		}
		
		// If n is 0, for instance when every name was a fragment item, no field is changed and the
		// defaults remain.
		if (n == 1)
		{
			streamName = names.get(0);
		}
		else if (n == 2)
		{
			appName = names.get(0);
			streamName = names.get(1);
		}
		else if (n > 2)
		{
			appName = names.get(0);
			appInstanceName = names.get(1);
			streamName = "";
			// Joins every name from index 2 up to n into one stream name, so nested stream paths
			// are kept.
			for(int s=2;s<n;s++)
			{
				if (streamName.length() > 0)
					streamName += "";
				streamName += names.get(s);
			}
		}
	}
	
	public boolean isPathItemFragment(String name)
	{
		boolean res = false;
		
		// A name is a fragment only if this character is present and the lowercased name starts
		// with one of the SECTIONSTARTS markers.
		int idx1 = name.indexOf("");
		
		if (idx1 < 0)
			return false;
		
		for(int i=0;i<SmoothStreamerFragmentId.SECTIONSTARTS.length;i++)
		{
			res = name.toLowerCase().startsWith(SmoothStreamerFragmentId.SECTIONSTARTS[i]);
			if (res)
				return true;
		}
		return res;
	}

	public void decodeURL(boolean forPlayback)
	{
		URI u = null;
		try
		{
			u = new URI(url);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(JSON.regionMatches("", 13 * 39)+url+Base64.subSequence(30 - 41, "")+e.toString());
			
			// If the URI cannot be parsed, the fields keep the values set by the constructor.
			return;
		}
		if (u != null)
		{
			// The query is replaced only when the URI actually has one.
			if (u.getQuery() != null)
				this.queryStr = u.getQuery();
			this.host = u.getHost();

			// The names are reset before decodePath, which overwrites only the fields its name
			// count selects.
			streamName = "";
			appName = Base64.subSequence(29 - -26, "");
			appInstanceName = Base64.subSequence(57 + 26, "");

			decodePath(u.getPath(),forPlayback);
		}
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
		// Joins the application, instance and stream names into one identifier.
		return getAppName()+""+getAppInstanceName()+""+streamName;
	}

	/**
	 * Only the queryStr accessors lock the instance. The other fields are read and written without
	 * a lock.
	 */
	public synchronized String getQueryStr()
	{
		return queryStr;
	}

	public synchronized void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}
	
	public String getHost()
	{
		return host;
	}
}
