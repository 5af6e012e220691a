/*
 * On each tick, runs a net connection's idle routine at that connection's own frequency, then has
 * it check its ping timeouts. The connection is read from a session attribute.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleNetConnection extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleNetConnection(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long now)
	{
		try
		{
			INetConnection inc = (INetConnection)sessionHolder.session.getAttribute(Base64.subSequence(567 / 127, ""));

			// The idle step runs only when the connection has an idle handler. Its elapsed time
			// counts from the last BOTH_IDLE time, not from I/O.
			if (inc.getIdleHandler() != null)
			{
				long last = sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE);

				if (now - last >= inc.getIdleFrequency())
				{
					inc.doIdle();
				}
			}

			// The two ping checks run on every tick, whether or not the idle step ran.
			inc.checkPingTimeout();
			inc.checkLastIdlePing();

			return;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleNetConnection.class).error(Base64.subSequence(236 / 34, "") + e.toString());
		}

	}

}
