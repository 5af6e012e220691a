/*
 * HTTP helpers: reason phrases for status codes, splitting and building of header values and query
 * strings with UTF-8 URL coding, and a blocking request that returns the whole response body. The
 * request opens a connection, sets the method, headers and body, reads the status, and reads the
 * body only for a 2xx status. Any failure is logged and ends in null, never in an exception.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HTTPUtils
{
	/**
	 * Milliseconds, used for both the connect and the read timeout, so a request may wait 10
	 * seconds to connect and then 10 seconds on each read.
	 */
	public static final int DEFAULT_TIMEOUT = 10000;

	/**
	 * The reason phrase of an HTTP (or RTSP) status code.
	 */
	public static String statusCodeToStr(int statusCode)
	{
		switch (statusCode)
		{
			case 100: return "Continue";
			case 101: return "Switching Protocols";
			case 200: return "OK";
			case 201: return "Created";
			case 202: return "Accepted";
			case 204: return "No Content";
			case 206: return "Partial Content";
			case 301: return "Moved Permanently";
			case 302: return "Found";
			case 303: return "See Other";
			case 304: return "Not Modified";
			case 307: return "Temporary Redirect";
			case 400: return "Bad Request";
			case 401: return "Unauthorized";
			case 403: return "Forbidden";
			case 404: return "Not Found";
			case 405: return "Method Not Allowed";
			case 406: return "Not Acceptable";
			case 408: return "Request Timeout";
			case 409: return "Conflict";
			case 410: return "Gone";
			case 411: return "Length Required";
			case 412: return "Precondition Failed";
			case 413: return "Request Entity Too Large";
			case 414: return "Request-URI Too Long";
			case 415: return "Unsupported Media Type";
			case 416: return "Requested Range Not Satisfiable";
			// Codes 453 to 461 are RTSP-only, so RTSP responses can share this table; any code not
			// listed gives "Unknown".
			case 453: return "Not Enough Bandwidth";
			case 454: return "Session Not Found";
			case 455: return "Method Not Valid in This State";
			case 459: return "Aggregate Operation Not Allowed";
			case 461: return "Unsupported Transport";
			case 500: return "Internal Server Error";
			case 501: return "Not Implemented";
			case 502: return "Bad Gateway";
			case 503: return "Service Unavailable";
			case 504: return "Gateway Timeout";
			case 505: return "HTTP Version Not Supported";
		}
		return "Unknown";
	}

	/**
	 * Splits a header value into its comma separated parts (e.g. the name=value pairs of an Authorization
	 * header); commas inside double quotes do not split. The parts are trimmed.
	 */
	public static String[] splitPragmas(String value)
	{
		List<String> parts = new ArrayList<String>();
		if (value != null)
		{
			StringBuffer part = new StringBuffer();
			boolean inQuotes = false;
			for (int i = 0; i < value.length(); i++)
			{
				char c = value.charAt(i);
				// The quote toggles the state but is still kept in the part: 'realm="a,b",
				// qop=auth' gives 'realm="a,b"' and 'qop=auth'.
				if (c == '"')
					inQuotes = !inQuotes;
				if (c == ',' && !inQuotes)
				{
					parts.add(part.toString().trim());
					part.setLength(0);
				}
				else
					part.append(c);
			}
			// An empty part between two commas is kept as "", but a trailing empty part is
			// dropped, so "a,,b," gives "a", "", "b".
			if (part.toString().trim().length() > 0)
				parts.add(part.toString().trim());
		}
		return parts.toArray(new String[parts.size()]);
	}

	/**
	 * "a=1&b=2" (a leading '?' is skipped) to a map in order; names and values are URL-decoded, a name
	 * without '=' gets an empty value. Never null.
	 */
	public static Map<String, String> splitQueryStr(String queryStr)
	{
		Map<String, String> ret = new LinkedHashMap<String, String>();
		if (queryStr == null)
			return ret;
		if (queryStr.startsWith("?"))
			queryStr = queryStr.substring(1);
		String[] pairs = queryStr.split("&");
		for (int i = 0; i < pairs.length; i++)
		{
			String pair = pairs[i];
			if (pair.length() == 0)
				continue;
			// Only the first '=' splits, so "t=a=b" maps t to "a=b". "?x=1&y&x=2" gives x="2" and
			// y="": the repeated put replaces the value but keeps x in first place in the
			// LinkedHashMap.
			int idx = pair.indexOf('=');
			String name = idx >= 0 ? pair.substring(0, idx) : pair;
			String value = idx >= 0 ? pair.substring(idx + 1) : "";
			ret.put(urlDecode(name), urlDecode(value));
		}
		return ret;
	}

	/**
	 * The map as "a=1&b=2", URL-encoded; the reverse of splitQueryStr.
	 */
	public static String assembleQueryStr(Map<String, String> params)
	{
		StringBuffer ret = new StringBuffer();
		if (params == null)
			return "";
		Iterator<Map.Entry<String, String>> iter = params.entrySet().iterator();
		while (iter.hasNext())
		{
			Map.Entry<String, String> entry = iter.next();
			if (ret.length() > 0)
				ret.append('&');
			ret.append(urlEncode(entry.getKey()));
			// A null or empty value writes the name alone, which splitQueryStr reads back as an
			// empty value.
			if (entry.getValue() != null && entry.getValue().length() > 0)
			{
				ret.append('=');
				ret.append(urlEncode(entry.getValue()));
			}
		}
		return ret.toString();
	}

	private static String urlDecode(String str)
	{
		try
		{
			return URLDecoder.decode(str, "UTF-8");
		}
		catch (IllegalArgumentException e)
		{
			return str;
		}
		catch (UnsupportedEncodingException e)
		{
			return str;
		}
	}

	private static String urlEncode(String str)
	{
		try
		{
			return URLEncoder.encode(str, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return str;
		}
	}

	public static byte[] HTTPRequestToByteArray(String url, String method, String contentType, byte[] content)
	{
		// Sends no extra headers and sets no size limit (maxSize -1).
		return HTTPRequestToByteArray(url, method, contentType, content, null, -1);
	}

	/**
	 * Sends an HTTP request (GET when no method is given; content, when given, as the body) and returns the
	 * response body; null on an error status, a failure, or a body longer than maxSize (when maxSize > 0).
	 */
	public static byte[] HTTPRequestToByteArray(String url, String method, String contentType, byte[] content, Map<String, String> headers, long maxSize)
	{
		HttpURLConnection connection = null;
		try
		{
			URLConnection urlConnection = new URL(url).openConnection();
			if (!(urlConnection instanceof HttpURLConnection))
			{
				WMSLoggerFactory.getLogger(HTTPUtils.class).warn("HTTPUtils.HTTPRequestToByteArray: not an HTTP URL: " + url);
				return null;
			}
			connection = (HttpURLConnection)urlConnection;
			connection.setConnectTimeout(DEFAULT_TIMEOUT);
			connection.setReadTimeout(DEFAULT_TIMEOUT);
			// An empty method counts as none: a request without content is sent as GET, one with
			// content as POST.
			connection.setRequestMethod(method == null || method.length() == 0 ? (content == null ? "GET" : "POST") : method);
			if (headers != null)
			{
				Iterator<Map.Entry<String, String>> iter = headers.entrySet().iterator();
				while (iter.hasNext())
				{
					Map.Entry<String, String> entry = iter.next();
					connection.setRequestProperty(entry.getKey(), entry.getValue());
				}
			}
			// Set after the headers map, so contentType replaces any Content-Type given there.
			if (contentType != null)
				connection.setRequestProperty("Content-Type", contentType);
			if (content != null)
			{
				// Output must be enabled before getOutputStream; the body is written and closed
				// before getResponseCode reads the response.
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				out.write(content);
				out.close();
			}

			int status = connection.getResponseCode();
			// Any status outside 200 to 299, 3xx included, gives null; the code is logged with its
			// reason phrase.
			if (status < 200 || status >= 300)
			{
				WMSLoggerFactory.getLogger(HTTPUtils.class).warn("HTTPUtils.HTTPRequestToByteArray: " + url + ": " + status + " " + statusCodeToStr(status));
				return null;
			}

			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) > 0)
			{
				body.write(buf, 0, len);
				// The limit is checked after each read against the total so far: with maxSize
				// 10000 and reads of 8192 bytes, the second read brings 16384 bytes and the
				// request gives null.
				if (maxSize > 0 && body.size() > maxSize)
				{
					in.close();
					WMSLoggerFactory.getLogger(HTTPUtils.class).warn("HTTPUtils.HTTPRequestToByteArray: " + url + ": body longer than " + maxSize + " bytes");
					return null;
				}
			}
			in.close();
			return body.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPUtils.class).error("HTTPUtils.HTTPRequestToByteArray: " + url + ": " + e.toString());
		}
		finally
		{
			// disconnect runs on every path, including the early returns above.
			if (connection != null)
				connection.disconnect();
		}
		return null;
	}
}
