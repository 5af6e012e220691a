/*
 * Session type for DVR chunk streaming that sets a fixed connection type, session protocol and
 * timeout of 20000 when built. It adds one global logging value after the base ones. shutdown and
 * clearLoggingValues only call the base class.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class HTTPStreamerSessionDvrChunk extends HTTPStreamerSessionBase
{
	static private final Class<HTTPStreamerSessionDvrChunk> logClass = HTTPStreamerSessionDvrChunk.class;

	public HTTPStreamerSessionDvrChunk() 
	{
		super();
		this.connectionHolder.setConnectionType(7);
		this.setSessionProtocol(5);
		this.setSessionTimeout(20000);
	}

	@Override
	public void shutdown()
	{
		super.shutdown();
	}
	
	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// This runs after the base update, so the entry is added on top of the values the base
		// class puts in place.
		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 35 - -36), "");
	}
	
	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}
}
