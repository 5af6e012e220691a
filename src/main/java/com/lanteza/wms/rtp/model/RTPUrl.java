/*
 * The constructor parses the URL once and the getters only read the result. java.net.URI is tried
 * first for host, raw path and raw query, and a hand split is used when it rejects the string. The
 * path is then cut into non-empty trimmed elements, the track element is left out, and each kept
 * element is URL-decoded as UTF-8.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * An RTSP request URL: rtsp://host[:port]/application[/instance]/stream[?query].
 * With one path element it is the stream name, with two the application and stream, with more the
 * application, the instance and a stream name made of the rest. A SETUP URL names the track in its
 * last element, which dropLastElement leaves out (also where a client puts it after the query).
 * An empty instance name stands for the application's default instance.
 */
public class RTPUrl
{
	private String url = null;
	private String host = null;
	private String appName = "";
	private String appInstanceName = "";
	private String streamName = "";
	private String queryStr = "";

	public RTPUrl(String url, boolean dropLastElement)
	{
		this.url = url;
		decode(dropLastElement);
	}

	private final void decode(boolean dropLastElement)
	{
		// A null url leaves the host null and the names and query empty.
		if (url == null)
			return;

		String path = url.trim();
		try
		{
			URI uri = new URI(path);
			host = uri.getHost();
			// An opaque URI has no raw path, so the whole trimmed string is split as the path.
			if (uri.getRawPath() != null)
				path = uri.getRawPath();
			// The query stays percent-encoded; only path elements are decoded.
			if (uri.getRawQuery() != null)
				queryStr = uri.getRawQuery();
		}
		catch (Exception e)
		{
			// not a URI java can parse: split it by hand
			int schemePos = path.indexOf("://");
			// Without "://" the whole string is treated as a path and the host stays null.
			if (schemePos >= 0)
			{
				path = path.substring(schemePos + 3);
				int slashPos = path.indexOf('/');
				String authority = slashPos >= 0 ? path.substring(0, slashPos) : path;
				path = slashPos >= 0 ? path.substring(slashPos) : "";
				// User info up to the last '@' is dropped.
				int atPos = authority.lastIndexOf('@');
				if (atPos >= 0)
					authority = authority.substring(atPos + 1);
				// Text after the last ':' is the port and is not kept.
				int colonPos = authority.lastIndexOf(':');
				host = colonPos >= 0 ? authority.substring(0, colonPos) : authority;
			}
			int queryPos = path.indexOf('?');
			if (queryPos >= 0)
			{
				queryStr = path.substring(queryPos + 1);
				path = path.substring(0, queryPos);
			}
			// Logged only at debug level, so a URL that URI rejects, such as one with a space in
			// its path, is still decoded.
			WMSLoggerFactory.getLogger(RTPUrl.class).debug("RTPUrl.decode: " + url + ": " + e.toString());
		}

		List<String> elements = new ArrayList<String>();
		// Leading, trailing and doubled slashes give empty elements, which are skipped, so
		// /app//stream/ gives app and stream.
		for (String element : path.split("/"))
		{
			if (element.trim().length() > 0)
				elements.add(element.trim());
		}

		int count = elements.size();
		if (dropLastElement)
		{
			// a client that appends the track to a URL with a query puts it after the query
			int trackPos = queryStr.lastIndexOf('/');
			if (trackPos >= 0 && queryStr.indexOf('&', trackPos) < 0)
				queryStr = queryStr.substring(0, trackPos);
			else if (count > 0)
				count--;
		}

		// Example: /live/cam1 gives app live and stream cam1 with an empty instance.
		// /live/inst/a/b gives instance inst and stream a/b. With no elements, all names stay
		// empty.
		if (count == 1)
			streamName = decodeValue(elements.get(0));
		else if (count == 2)
		{
			appName = decodeValue(elements.get(0));
			streamName = decodeValue(elements.get(1));
		}
		else if (count > 2)
		{
			appName = decodeValue(elements.get(0));
			appInstanceName = decodeValue(elements.get(1));
			// Each element is decoded before the join, so a %2F inside an element also becomes a
			// '/'.
			StringBuilder sb = new StringBuilder();
			for (int i = 2; i < count; i++)
			{
				if (sb.length() > 0)
					sb.append('/');
				sb.append(decodeValue(elements.get(i)));
			}
			streamName = sb.toString();
		}
	}

	private static String decodeValue(String value)
	{
		try
		{
			// URLDecoder also turns '+' into a space. A malformed escape such as a lone '%'
			// throws, and the raw element is returned.
			return URLDecoder.decode(value, "UTF-8");
		}
		catch (Exception e)
		{
			return value;
		}
	}

	public String getUrl()
	{
		return url;
	}

	public String getHost()
	{
		return host;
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

	/**
	 * The key of the stream the URL names (the same for the DESCRIBE/ANNOUNCE URL and its SETUP URLs).
	 */
	public String getUrlId()
	{
		// Example: app live, an empty instance and stream cam1 give live//cam1. The host and query
		// are not part of the key.
		return appName + "/" + appInstanceName + "/" + streamName;
	}
}
