/*
 * Raises a BOTH_IDLE event on a media caster session once it has been quiet for the idle timeout
 * of the IMediaCaster kept as a session attribute.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleMediaCaster extends VHostSessionIdleBase implements IIdleNotify
{

	public VHostSessionIdleMediaCaster(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long now)
	{
		try
		{
			IMediaCaster mediaCaster = (IMediaCaster) sessionHolder.session.getAttribute(JSON.regionMatches("", 781 / 149));
			long idleTimeout = mediaCaster.getIdleTimeout();

			long lastIo = Math.max(sessionHolder.session.getLastIoTime(),sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			// The event fires when three things hold: the timeout is positive, some time is
			// recorded, and now minus the later of the last I/O and the last idle event reaches
			// the timeout. Example: timeout 30000 and lastIo 10000 fire from now 40000 onward.
			if ((idleTimeout > 0) && (lastIo != 0) && (now - lastIo) >= idleTimeout)
			{
				sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
				sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
			}

			return;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleMediaCaster.class).error(Base64.subSequence(61 + 118, "") + e.toString());
		}

	}

}
