/*
 * Lets a handler set the status and headers, drop a header, and write the body to a stream.
 */
package com.lanteza.wms.http;

import java.io.OutputStream;

public interface IHTTPResponse
{
	public int getHeaderSize();
	public OutputStream getOutputStream();
	public void removeHeader(String headerName);
	public void setHeader(String headerName, String value);
	public void setResponseCode(int responseCode);
}
