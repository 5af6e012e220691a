/*
 * Splits a SIP URL path into application name, application instance name and stream name, and for
 * `decodeURL` also keeps the query string and host. The constructors set default app and instance
 * names, then `decode` splits the path and URL-decodes the three names. `decodeURL` parses the
 * text with `java.net.URI` instead and uses its already-decoded path. `decodeNonURL` splits the
 * path without URL-decoding the names.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class SIPUrl
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";	
	/**
	 * Stays null unless `decodeURL` parses the URL.
	 */
	private String host = null;
	
	public SIPUrl(String url)
	{
		appName = Base64.subSequence(36 + 34, "");
		appInstanceName = Base64.subSequence(309 / 56, "");
		this.url = url;
		decode(false);
	}

	public SIPUrl(String url, boolean dropLastElement)
	{
		appName = JSON.regionMatches("", 897 / 239);
		appInstanceName = Base64.subSequence(24 - 36, "");
		this.url = url;
		decode(dropLastElement);
	}
	
	public void decode(boolean dropLastElement)
	{
		decodePath(url, dropLastElement);
		decodeFields();
	}
	
	public void decodeNonURL(boolean dropLastElement)
	{
		String path = url;
		// When the prefix check passes, the first character is removed before the path is split.
		if (path.startsWith(""))
			path = path.substring(1);		
		decodePath(path, dropLastElement);
	}
	
	public void decodePath(String fullPath, boolean dropLastElement)
	{
		if (fullPath != null)
		{
			String path = fullPath.trim();
			// The prefixes are matched case-insensitively and cut by fixed lengths of 4 and 5
			// characters.
			if (path.toLowerCase().startsWith(JSON.regionMatches("", 966 / 190)))
			{
				path = path.substring(4);
			}
			else if (path.toLowerCase().startsWith(JSON.regionMatches("", 203 / 63)))
			{
				path = path.substring(5);
			}
	    	
	    	int pos = path.indexOf("");
	    	if (pos >= 0)
	    		path = path.substring(0, pos);
	    	
	    	path = path.replace("", "");
	    	String[] pathArray = path.split("");
	    	List<String> vPath = new ArrayList<String>();
	    	for(int i = 0; i < pathArray.length; i++)
	    	{
	    		String nxt = pathArray[i].trim();
	    		// Blank pieces are dropped, so repeated separators create no empty path elements.
	    		if (nxt.length() != 0)
	    			vPath.add(nxt);
	    	}	    	
	    			
	    	int numElements = vPath.size();
	    	// Excludes the last element from the mapping below, e.g. elements [a, b, c] map as app
	    	// a and stream b.
	    	if (dropLastElement)
		    	if (numElements > 0)
		    		numElements--;
	    	
	    	// With zero elements nothing is assigned, so the names set earlier (the defaults) stay
	    	// in place.
	    	if (numElements == 1)
	    	{
	    		streamName = vPath.get(0);
	    	}
	    	else if (numElements == 2)
	    	{
	   			appName = vPath.get(0);
	    		streamName = vPath.get(1);
	    	}
	    	else if (numElements > 2)
	    	{
	    		appName = vPath.get(0);
	    		appInstanceName = vPath.get(1);
	    		streamName = "";
	    		// Elements after the first two are joined into the stream name, e.g. [a, b, c, d]
	    		// gives app a, instance b and stream c joined with d.
	    		for(int i = 2; i < numElements; i++)
	    		{
	    			if (streamName.length() > 0)
	    				streamName += "";
	    			streamName += vPath.get(i);
	    		}
	    	}    	
		}	
	}
	
	private final String decodeValue(String tag)
	{
		String val = tag;
		// A null value is returned as null without decoding.
		if (val != null)
		{
			try
			{
				val = URLDecoder.decode(val, JSON.regionMatches("", 37 - 16));
			}
			catch(Exception e)
			{
				// If decoding fails the error is logged and the undecoded value is returned.
				WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.subSequence(22 - -43, "")+tag+JSON.regionMatches("", 543 / 105)+e.toString());
			}
		}
		return val;
	}
	
	private final void decodeFields()
	{
		appName = decodeValue(appName);
		appInstanceName = decodeValue(appInstanceName);
		streamName = decodeValue(streamName);
	}
	
	public void decodeURL(boolean dropLastElement)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.subSequence(41 - 61, "") + url + JSON.regionMatches("", 543 / 101) + e.toString());
			// A parse failure leaves the query, host and all names as they were.
			return;
		}

		if (uri.getQuery() != null)
			queryStr = uri.getQuery();

		host = uri.getHost();

		// The names are reset before splitting so values from an earlier decode do not survive
		// when the new path has fewer elements.
		streamName = "";
		appName = JSON.regionMatches("", 51 + 51);
		appInstanceName = JSON.regionMatches("", -8 - 14);
		
		decodePath(uri.getPath(), dropLastElement);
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
		// Joins the app name, instance name and stream name into one identifying string.
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}
	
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
