/*
 * Gives read access to one request: headers as raw bytes, a map or single values; parameters as
 * value lists per name; and the body bytes, method, query string, peer address and server port.
 */
package com.lanteza.wms.http;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IHTTPRequest
{
	public int getContentLength();
	public String getHeader(String name);
	public byte[] getHeaderBytes();
	public Map<String, String> getHeaderMap();
	public Set<String> getHeaderNames();
	public String getMethod();
	public byte[] getMsgBytes();
	public String getParameter(String name);
	public Map<String, List<String>> getParameterMap();
	public Set<String> getParameterNames();
	public String[] getParameterValues(String name);
	public String getQueryString();
	public String getRemoteAddr();
	public int getServerPort();
	public void parseBodyForParams(boolean urlDecodeParams);
}
