/*
 * Splits an HDS request URL into application, application instance, stream name and query string,
 * decoding at construction. Any part not found in the URL keeps its default: _defapp_, _definst_,
 * an empty stream name and an empty query. Absolute URLs are parsed with java.net.URI; other URLs
 * are split at the first question mark.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * The parts of an HDS request URL: [scheme://host[:port]]/application[/appInstance]/streamName/file[?query],
 * where the last path part is the requested file (the manifest, or a fragment: Seg<n>-Frag<m>).
 */
public class SanJoseStreamingURL
{
	public static final String DEFAULT_APPNAME = "_defapp_";
	public static final String DEFAULT_APPINSTANCENAME = "_definst_";

	private String url = null;
	private String appName = DEFAULT_APPNAME;
	private String appInstanceName = DEFAULT_APPINSTANCENAME;
	private String streamName = "";
	private String queryStr = "";

	// requestType: 1 manifest, 2 fragment; both end in the requested file, so both decode alike
	public SanJoseStreamingURL(String url, int requestType)
	{
		this.url = url;
		decode();
	}

	private void decode()
	{
		if (url == null)
			return;

		String path = url;
		// The raw path and query keep their percent escapes undecoded. A parse failure is logged
		// and every default stays in place.
		if (url.indexOf("://") >= 0)
		{
			try
			{
				URI uri = new URI(url);
				path = uri.getRawPath();
				if (uri.getRawQuery() != null)
					queryStr = uri.getRawQuery();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SanJoseStreamingURL.class).warn("SanJoseStreamingURL.decode[" + url + "]: " + e.toString());
				return;
			}
		}
		else
		{
			int qloc = path.indexOf('?');
			if (qloc >= 0)
			{
				queryStr = path.substring(qloc + 1);
				path = path.substring(0, qloc);
			}
		}
		// An opaque URI has no path, so the defaults stay.
		if (path == null)
			return;

		// Empty parts from leading, trailing or doubled slashes are dropped, so
		// //live//s/manifest.f4m reads as live, s, manifest.f4m.
		List<String> parts = new ArrayList<String>();
		for (String part : path.split("/"))
		{
			part = part.trim();
			if (part.length() > 0)
				parts.add(part);
		}

		// the requested file (manifest or fragment) is not part of the stream name
		int count = parts.size();
		if (count > 0)
			count--;

		// /s/manifest.f4m gives stream s; /live/s/Seg1-Frag2 gives app live and stream s;
		// /live/inst/a/b/manifest.f4m gives stream a/b. A lone file leaves the stream name empty.
		if (count == 1)
			streamName = parts.get(0);
		else if (count == 2)
		{
			appName = parts.get(0);
			streamName = parts.get(1);
		}
		else if (count > 2)
		{
			appName = parts.get(0);
			appInstanceName = parts.get(1);
			StringBuffer name = new StringBuffer();
			for (int i = 2; i < count; i++)
			{
				if (name.length() > 0)
					name.append('/');
				name.append(parts.get(i));
			}
			streamName = name.toString();
		}
	}

	public String getAppName()
	{
		return appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public String getQueryStr()
	{
		return queryStr;
	}
}
