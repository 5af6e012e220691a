/*
 * Raises a BOTH_IDLE event on an HTTP streaming session at the period set by its streamer adapter,
 * which is reached through the RtmpSessionInfo stored on the session. The period is counted from
 * the last BOTH_IDLE event alone, not from I/O, so events keep coming at that rate even while data
 * flows.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleHTTPStreamer extends VHostSessionIdleBase implements IIdleNotify
{

	public VHostSessionIdleHTTPStreamer(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long now)
	{
		try
		{
			// A null at any link (vhost, session, session info or adapter) skips this tick without
			// logging.
			if (sessionHolder.vhost != null && sessionHolder.session != null)
			{
				RtmpSessionInfo rtspInfo = (RtmpSessionInfo) sessionHolder.session.getAttribute(JSON.regionMatches("", 107 + 40));
				if (rtspInfo != null)
				{
					IHTTPStreamerAdapter httpStreamerAdapter = rtspInfo.getHTTPStreamerAdapter();
					if (httpStreamerAdapter != null)
					{
						long idleTimeout = httpStreamerAdapter.getIdleFrequency();

						long lastIo = Math.max(sessionHolder.session.getLastIoTime(),sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
						long lastIdle = sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE);

						// lastIo only has to be non-zero here; the elapsed time uses lastIdle.
						// Example: period 1000, lastIdle 50000 and now 51000 fire the event, and a
						// lastIdle of 0 fires it on the first tick.
						if ((idleTimeout > 0) && (lastIo != 0) && (now - lastIdle) >= idleTimeout)
						{
							sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
							sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
						}

					}
				}
			}

			return;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(JSON.regionMatches("", 43 * 33) + e.toString());
		}

	}

}
