/*
 * Creates the RTCP sender for a session. A class named in an application RTP property is loaded by
 * reflection and built with its no-argument constructor; when the property is absent,
 * RTPPacketizerRTCPSender is used. A created sender gets init with the app instance, session and
 * video packetizer, and otherwise a warning is logged.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;

public class RTPPacketizerRTCPSenderFactory
{
	public static IRTPPacketizerRTCPSender getInstance(IApplicationInstance appInstance,RTPSession rtpSession, IRTPPacketizer videoPacketizer)
	{
		IRTPPacketizerRTCPSender ret = null;
		
		try
		{
			String className = appInstance.getRTPProperties().getPropertyStr(JSON.regionMatches("",23 - -22), null);
			if (className != null)
			{
				try
				{
					Class c = Class.forName(className);
					if (c != null)
						ret = (IRTPPacketizerRTCPSender)c.newInstance();
				}
				catch (Exception e)
				{
				}
			}
			else
				ret = new RTPPacketizerRTCPSender();
			
			if (ret != null)
				ret.init(appInstance,rtpSession,videoPacketizer);
			else
				WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).warn(Base64.subSequence(803 / 173,"") + className);
		}
		catch (Exception e)
		{
			// Any other failure, such as in reading properties or in init, is logged here.
			WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).error(Base64.subSequence(-24 - -17,"") + e.toString());
		}
		
		return ret;
	}

}
