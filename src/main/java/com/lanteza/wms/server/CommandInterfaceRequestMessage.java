/*
 * Parses a command interface request from its request line and header lines into method, path,
 * protocol, headers and query parameters. The codec then attaches the body, and the session can be
 * attached too. Headers are stored lowercased, so lookups ignore case.
 */
package com.lanteza.wms.server;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.IoSession;

/**
 * An HTTP request to the command interface: request line, headers, query parameters and body.
 */
public class CommandInterfaceRequestMessage
{
	private String method = "";
	private String path = "";
	private String protocolStr = "HTTP/1.0";
	private Map<String, String> headers = new HashMap<String, String>();
	private Map<String, String> queryParams = new HashMap<String, String>();
	private byte[] body = null;
	private IoSession ioSession = null;

	/**
	 * Reads the request line ("METHOD PATH HTTP/x.y") and the header lines; the query of the path
	 * gives the query parameters.
	 */
	public CommandInterfaceRequestMessage(String requestLine, String[] headerLines)
	{
		// Fields missing from a short request line keep their defaults: "" for method and path,
		// and "HTTP/1.0" for the protocol.
		String[] parts = requestLine.trim().split(" ");
		if (parts.length > 0)
			method = parts[0];
		if (parts.length > 1)
			path = parts[1];
		if (parts.length > 2)
			protocolStr = parts[2];

		// For example, "/cmd?action=stop&name=a%20b" gives the parameters action=stop and name="a
		// b".
		int query = path.indexOf('?');
		if (query >= 0)
			parseQuery(path.substring(query + 1));

		if (headerLines != null)
		{
			for (String line : headerLines)
			{
				int colon = line.indexOf(':');
				// Lines whose colon is missing or comes first are skipped. A repeated header keeps
				// only its last value.
				if (colon > 0)
					headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
			}
		}
	}

	private void parseQuery(String query)
	{
		String[] params = query.split("&");
		for (String param : params)
		{
			if (param.length() == 0)
				continue;
			int eq = param.indexOf('=');
			String name = eq >= 0 ? param.substring(0, eq) : param;
			// A parameter with no '=' gets the value "".
			String value = eq >= 0 ? param.substring(eq + 1) : "";
			try
			{
				name = URLDecoder.decode(name, "UTF-8");
				value = URLDecoder.decode(value, "UTF-8");
			}
			catch (Exception e)
			{
			}
			// A repeated parameter keeps only its last value.
			queryParams.put(name, value);
		}
	}

	public String getMethod()
	{
		return method;
	}

	/** The request target as sent, query included. */
	public String getPath()
	{
		return path;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	/** A header by name (any case), null when missing. */
	public String getHeader(String name)
	{
		return headers.get(name.toLowerCase());
	}

	/** A query parameter, null when missing. */
	public String getQueryParam(String name)
	{
		return queryParams.get(name);
	}

	/** The Content-Length the request declared. */
	public int getContentLength()
	{
		// A missing or non-numeric value gives 0.
		String value = getHeader("Content-Length");
		if (value == null)
			return 0;
		try
		{
			return Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	public byte[] getBody()
	{
		return body;
	}

	public void setBody(byte[] body)
	{
		this.body = body;
	}

	public IoSession getIoSession()
	{
		return ioSession;
	}

	public void setIoSession(IoSession ioSession)
	{
		this.ioSession = ioSession;
	}
}
