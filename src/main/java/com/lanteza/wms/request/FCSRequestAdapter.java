/*
 * Answers every identification request the same way: it logs the command at debug level, sets the
 * status to not found and writes a single zero byte as the body.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

/**
 * The RTMPT identification request (/fcs/ident...) that a player may send before it opens a session:
 * no identification service is offered, so it is answered "not found" (with a one byte body) and the
 * player goes on to open.
 */
public class FCSRequestAdapter
{
	public static void service(RtmpRequestMessage request, RtmpResponseMessage response)
	{
		WMSLoggerFactory.getLogger(FCSRequestAdapter.class).debug("FCSRequestAdapter.service: " + request.getFcsCommand());
		response.setResponseCode(RtmpResponseMessage.HTTP_STATUS_NOT_FOUND);
		try
		{
			// a response goes out only with a body
			response.getOutputStream().write(0);
		}
		catch (Exception e)
		{
			// A failed write is only logged, and the status set above stays.
			WMSLoggerFactory.getLogger(FCSRequestAdapter.class).error("FCSRequestAdapter.service: " + e.toString());
		}
	}
}
