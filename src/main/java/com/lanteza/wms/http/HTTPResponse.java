/*
 * Passes each header, status and body call straight to one response message and keeps no state of
 * its own.
 */
package com.lanteza.wms.http;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;

// the response an HTTP provider writes: headers and body go to the connection's response message
public class HTTPResponse implements IHTTPResponse
{
	/**
	 * Set once by the constructor, which calls into it at once, so a null message fails at
	 * construction.
	 */
	private RtmpResponseMessage response = null;

	public HTTPResponse(RtmpResponseMessage response)
	{
		this.response = response;
		// HTTP header setup runs once, here, before any setter can reach the headers.
		response.initHeadersHTTP();
	}

	public OutputStream getOutputStream()
	{
		return response.getOutputStream();
	}

	public void setHeader(String headerName, String value)
	{
		response.setHeader(headerName, value);
	}

	public void removeHeader(String headerName)
	{
		response.removeHeader(headerName);
	}

	public void setResponseCode(int responseCode)
	{
		response.setResponseCode(responseCode);
	}

	public int getHeaderSize()
	{
		return response.getHeaderSize();
	}
}
