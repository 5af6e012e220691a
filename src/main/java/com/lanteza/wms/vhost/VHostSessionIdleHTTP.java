/*
 * Raises a BOTH_IDLE event on an HTTP session once it has gone the virtual host's keep-alive
 * timeout without activity. The idle workers call onIdle with the current time on each tick. Quiet
 * time is measured from the later of the last I/O and the last BOTH_IDLE event.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleHTTP extends VHostSessionIdleBase implements IIdleNotify
{

	public VHostSessionIdleHTTP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long now)
	{
		try
		{
			

			long idleTimeout = sessionHolder.vhost.getKeepAliveTimeout();
			
			long lastIo = Math.max(sessionHolder.session.getLastIoTime(),sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			
			// A timeout of zero or less turns the check off. Example: timeout 15000, lastIo 100000
			// and now 115000 give 15000 >= 15000, so the event fires.
			if ((idleTimeout > 0) && (lastIo != 0) && (now - lastIo) >= idleTimeout)
			{
				sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
				sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
			}
			
			return;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleHTTP.class).error(Base64.subSequence(1125 / 165, "") + e.toString());
		}

	}

}
