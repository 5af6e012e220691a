/*
 * Raises a BOTH_IDLE event on an RTSP session after a quiet period. It uses the RTP session's own
 * idle frequency when that is found and positive, and the virtual host's RTP idle frequency
 * otherwise. The session value is looked up on each tick until found, then kept in
 * sessionIdleTimeout.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleRTSP extends VHostSessionIdleBase implements IIdleNotify
{
	public long lastIdleTime = -1;
	/**
	 * A value of -1 means not yet found. Once set to zero or more, the lookup stops for good. A
	 * stored zero still falls back to the host value.
	 */
	public long sessionIdleTimeout = -1;
	
	public VHostSessionIdleRTSP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long now)
	{
		try
		{
			if (sessionHolder.vhost != null)
			{
				long idleTimeout = -1;
				
				// The lookup walks from session info to RTSP session id to RTP session. A null at
				// any step leaves the value unset, so the next tick tries again.
				if (sessionIdleTimeout < 0)
				{
					RtmpSessionInfo rtspInfo = (RtmpSessionInfo)sessionHolder.session.getAttribute(Base64.subSequence(824 / 180, ""));
					if (rtspInfo != null)
					{
						String rtspSessionId = rtspInfo.getRTSPSessionId();
						
						if (rtspSessionId != null)
						{
							RTPSession rtspSession = sessionHolder.vhost.getRTPContext().getSessions().getSession(rtspSessionId);
							if (rtspSession != null)
							{
								int idleFrequency = rtspSession.getIdleFrequency();
								if (idleFrequency >= 0)
									sessionIdleTimeout = idleFrequency;
							}
							
						}
					}
				}
				
				idleTimeout = sessionHolder.vhost.getRTPIdleFrequency();
				// Example: host frequency 60000 with a stored 30000 gives 30000, while a stored 0
				// keeps 60000.
				if (sessionIdleTimeout > 0)
					idleTimeout = sessionIdleTimeout;
				
				long lastIo = Math.max(sessionHolder.session.getLastIoTime(),sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));

				// Quiet time is measured from the later of the last I/O and the last idle event.
				// With timeout 30000 and lastIo 100000, the event fires from now 130000.
				if (idleTimeout > 0 && lastIo != 0 && (now - lastIo) >= idleTimeout)
				{
					sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
					sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(Base64.subSequence(17 * 41, "") + e.toString());
		}

	}

}
