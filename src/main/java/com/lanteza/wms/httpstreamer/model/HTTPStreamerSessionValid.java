/*
 * Whether a session is active and whether it is validated, returned together.
 */
package com.lanteza.wms.httpstreamer.model;

public class HTTPStreamerSessionValid
{
	public boolean isActive = false;
	public boolean isValidated = false;
}
