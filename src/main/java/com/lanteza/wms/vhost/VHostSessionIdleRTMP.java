/*
 * Calls the RTMP client's own doIdle once the session has been quiet for the client's idle
 * frequency, instead of firing a filter-chain event.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleRTMP extends VHostSessionIdleBase implements IIdleNotify
{

	public VHostSessionIdleRTMP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long now)
	{
		try
		{
			long idleFrequency = sessionHolder.client.getIdleFrequency();
			
			long lastIo = Math.max(sessionHolder.session.getLastIoTime(),sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			
			// A frequency of zero or less turns this off, and a lastIo of zero skips it. Example:
			// frequency 5000 and lastIo 20000 call doIdle from now 25000.
			if (idleFrequency > 0 && lastIo != 0 && now - lastIo >= idleFrequency)
			{
				sessionHolder.client.doIdle();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTMP.class).error(Base64.subSequence(277 / 61, "") + e.toString());
		}

	}

}
