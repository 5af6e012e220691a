/*
 * Answers an HTTP request by returning the contents of a caption file as the response body. After
 * authentication, a URL taken from a request header is decoded and parsed into a stream name and
 * an application/instance name, and both the application and its instance must exist on the vhost
 * before any file is read. The file path comes from the stream name and from the vhost saved in
 * onBind, so a provider that was never bound resolves an empty path. A missing, unreadable or
 * empty file gives a 404.
 */
package com.lanteza.wms.timedtext.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingURL;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class HTTPProviderCaptionFile extends HTTProvider2Base
{
	private static final Class<HTTPProviderCaptionFile> logClass = HTTPProviderCaptionFile.class;

	// VHost this provider is bound to
	private IVHost vhost = null;

	@Override
	public void onBind(IVHost vhost, HostPort hostPort)
	{
		super.onBind(vhost, hostPort);
		// Kept for resolveCaptionFile, which needs the vhost name and home path to expand the
		// caption path.
		this.vhost = vhost;
	}
	
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		String cacheControl = Base64.subSequence(859 / 162, "");

		// Requests without a query string are only logged; no response code or body is set.
		if (req.getQueryString() == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(JSON.regionMatches("", 999 / 190));
			return;
		}

		String streamName = null;
		String appInstanceName = null;
		String url = req.getHeader(Base64.subSequence(56 + 27, ""));

		if (url == null)
		{
			return;
		}

		int ix = url.indexOf("");
		if (ix >= 0)
		{
			url = url.substring(0, ix);
		}

		url = HTTPStreamerUtils.urlDecode(url);
		CupertinoStreamingURL cupertinoStreamingURL = new CupertinoStreamingURL(url, false);
		
		if (cupertinoStreamingURL != null)
		{
			streamName = cupertinoStreamingURL.getStreamName();
			appInstanceName = cupertinoStreamingURL.getAppName() + "" + cupertinoStreamingURL.getAppInstanceName();
		}

		if (streamName == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(JSON.regionMatches("", 70 + 60) + url);
			return;
		}

		// The combined name is split at the separator: text after it becomes the instance name and
		// text before it the application name; when the separator is not found past index 0, the
		// default instance name is kept.
		String appName = appInstanceName;
		String instanceName = Base64.subSequence(24 + 124, "");
		ix = appName.indexOf("");
		if (ix > 0)
		{
			instanceName = appName.substring(ix + 1);
			appName = appName.substring(0, ix);
		}
		
		IApplication app = vhost.getApplication(appName);
		if (app == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(JSON.regionMatches("", 59 * 51) + appName);
			return;
		}

		// Both checks must pass before the file system is touched, so unknown applications or
		// instances never cause a file read.
		if (app.getAppInstance(instanceName) == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(87 + 52, "") + appName + "" + instanceName);
			return;
		}

		String text = null;
		
		File file = resolveCaptionFile(streamName);
		if (file.exists())
		{
			BufferedReader br = null;

			try
			{
				StringBuffer sb = new StringBuffer();
				String line = null;
				br = new BufferedReader(new FileReader(file));

				// readLine strips line terminators and each line is re-appended with "\n", so a
				// file with CRLF endings is served with LF endings only.
				while ((line = br.readLine()) != null)
				{
					sb.append(line + "\n");
				}
				
				text = sb.toString();
			}
			catch (Exception e)
			{
				// unreadable file: text stays null and a 404 is sent
			}
			finally
			{
				if (br != null)
				{
					try
					{
						br.close();
					}
					catch (Exception e2)
					{
					}
				}
			}
		}

		try
		{
			// A null or empty text (no file, a read failure or a zero-length file) leads to a 404.
			if (!StringUtils.isEmpty(text))
			{
				resp.setHeader(Base64.subSequence(-21 - 63, ""), cacheControl);
				// getBytes uses the platform default charset, not the charset of the file.
				resp.getOutputStream().write(text.getBytes());
			}
			else
			{
				resp.setResponseCode(404);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(457 / 152, "") + e.toString());
		}
	}
	
	private final File resolveCaptionFile(String streamName)
	{
		String captionPath = "";
		
		// A stream name with a ".." segment keeps the empty path, so no file under the expanded
		// base path is read.
		if (vhost != null && !hasParentSegment(streamName))
		{
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put(JSON.regionMatches("", 1271 / 196), vhost.getName());
			parameters.put(JSON.regionMatches("", -3 - -17), vhost.getHomePath());
			captionPath = SystemUtils.expandEnvironmentVariables(Base64.subSequence(43 * 53, "") + streamName, parameters);
		}
		
		return new File(captionPath);
	}

	private static boolean hasParentSegment(String path)
	{
		// Splits on both slash and backslash and trims each segment, so "a/../b" and "a\ .. \b"
		// match, but "a..b" does not.
		for (String segment : path.split("[/\\\\]"))
		{
			if (segment.trim().equals(".."))
				return true;
		}
		return false;
	}

}
