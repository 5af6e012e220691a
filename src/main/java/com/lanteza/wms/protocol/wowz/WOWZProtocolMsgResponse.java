/*
 * Carries the outcome of a WOWZSession check back to the reader: one of the three action codes,
 * and a description that is empty for ACTION_OK.
 */
package com.lanteza.wms.protocol.wowz;

/**
 * What to do after a WOWZ message: go on (ACTION_OK), skip it (ACTION_IGNORE) or close the connection (ACTION_CLOSE).
 */
public class WOWZProtocolMsgResponse
{
	public static final int ACTION_OK = 0;
	public static final int ACTION_IGNORE = 1;
	public static final int ACTION_CLOSE = 2;

	public int action = ACTION_OK;
	public String description = "";

	public WOWZProtocolMsgResponse(int action, String description)
	{
		this.action = action;
		this.description = description;
	}
}
