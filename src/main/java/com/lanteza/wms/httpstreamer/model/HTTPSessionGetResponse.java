/*
 * The session found or made, and whether this call created it.
 */
package com.lanteza.wms.httpstreamer.model;

public class HTTPSessionGetResponse
{
	public IHTTPStreamerSession httpStreamerSession = null;
	public boolean didCreate = false;
}
