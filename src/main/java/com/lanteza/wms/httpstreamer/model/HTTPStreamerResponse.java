/*
 * Adapts a response message to IHTTPResponse, with every method forwarding to the wrapped message.
 * Header lookups go straight to the message's header map with no case change, unlike request
 * header lookups. The constructor calls initHeadersMinimal on the message before any setter can
 * run.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.util.Map;

public class HTTPStreamerResponse implements IHTTPResponse
{
	private RtmpResponseMessage rtmpResponse = null;

	public HTTPStreamerResponse(RtmpResponseMessage rtmpResponse)
	{
		this.rtmpResponse = rtmpResponse;
		rtmpResponse.initHeadersMinimal();
	}

	public OutputStream getOutputStream()
	{
		return rtmpResponse.getOutputStream();
	}

	public boolean containsHeader(String headerName)
	{
		return rtmpResponse.getHeaders().containsKey(headerName);
	}

	public void setHeader(String headerName, String value)
	{
		rtmpResponse.setHeader(headerName, value);
	}
	
	public void removeHeader(String headerName)
	{
		rtmpResponse.removeHeader(headerName);
	}
	
	/**
	 * Stored as a decimal string, which getIntHeader parses back.
	 */
	public void setIntHeader(String headerName, int value)
	{
		rtmpResponse.setHeader(headerName, "" + value);
	}

	public Map<String, String> getHeaders()
	{
		return rtmpResponse.getHeaders();
	}

	public String getHeader(String headerName)
	{
		return rtmpResponse.getHeaders().get(headerName);
	}

	public void setResponseCode(int responseCode)
	{
		rtmpResponse.setResponseCode(responseCode);
	}

	/**
	 * Returns 0 both for a missing header and for one that is not a decimal int.
	 */
	public int getIntHeader(String headerName)
	{
		try
		{
			String header = rtmpResponse.getHeaders().get(headerName);
			if (header == null)
				return 0;
			
			return Integer.parseInt(header);
		}
		catch(Exception e)
		{
			return 0;
		}
	}

	public int getHeaderSize()
	{
		return rtmpResponse.getHeaderSize();
	}
	
	/**
	 * Sets the same forced length as setForcedContentLength, but takes a long instead of an int.
	 */
	public void setContentLength(long contentLength)
	{
		rtmpResponse.setForcedContentLength(contentLength);
	}
	
	public void setProtocolStr(String protocolStr)
	{
		rtmpResponse.setProtocolStr(protocolStr);
	}
	
	public void setSendHeader(boolean sendHeader)
	{
		rtmpResponse.setSendHeader(sendHeader);
	}
	
	public boolean isSendHeader()
	{
		return rtmpResponse.isSendHeader();
	}
	
	public void setSendBody(boolean sendBody)
	{
		rtmpResponse.setSendBody(sendBody);
	}

	public boolean isSendBody()
	{
		return rtmpResponse.isSendBody();
	}
	
	public void setForcedContentLength(int forcedContentLength)
	{
		rtmpResponse.setForcedContentLength(forcedContentLength);
	}
	
	public long getForcedContentLength()
	{
		return rtmpResponse.getForcedContentLength();
	}
	
}
