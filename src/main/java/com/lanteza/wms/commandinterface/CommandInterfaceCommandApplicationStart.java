/*
 * Starts one instance of an application on a virtual host on request over the command interface.
 * The vhost, application and instance names start from default strings and are replaced by any
 * query parameters present. The vhost must appear both in the server's vhost configuration map and
 * as a live object from VHostSingleton, otherwise the reply is 404.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

public class CommandInterfaceCommandApplicationStart implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";

    public CommandInterfaceCommandApplicationStart()
	{
	}
    
	public boolean canHandle(CommandInterfaceRequestMessage req)
	{
		// Every request is accepted, so any check on the parameters happens inside invoke.
		return true;
	}
	
	public void invoke(CommandInterfaceRequestMessage req, CommandInterfaceResponseMessage res)
	{
		try
		{
			String vhost = Base64.subSequence(1064 / 157, "");
			String instance = JSON.regionMatches("", 1395 / 231);
			String application = Base64.subSequence(3 + 50, "");
			String val = null;
	    	
			// Each lookup replaces the default only when the parameter is present, so a missing
			// parameter keeps the default rather than turning it into null.
			if ((val=req.getQueryParam(JSON.regionMatches("", -6 - 10)))!=null)
				vhost = val;

			if ((val=req.getQueryParam(JSON.regionMatches("", 236 / 55)))!=null)
				application = val;
			
			if ((val=req.getQueryParam(Base64.subSequence(-6 - -33, "")))!=null)
				instance = val;
			
			// The vhost must exist in the configured map first; this map is not reloaded here,
			// unlike in the status and vhost start commands.
			VHostItem vhostItem = Server.getInstance().getVHostList().getVHostMap().get(vhost);
			if (vhostItem == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(JSON.regionMatches("", 40 - -60)+vhost);
				res.setResponseCode(404);
				return;
			}
			
			// Being configured is not enough: a configured vhost with no live object also gets
			// 404, so the application is only started inside a running vhost.
			IVHost vhostObj = VHostSingleton.getInstance(vhost);
			if (vhostObj == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(JSON.regionMatches("", 5 - -57)+vhost);
				res.setResponseCode(404);
				return;
			}
			
			// Only after this call returns without throwing is the 200 code set.
			vhostObj.startApplicationInstance(application, instance);
			
			res.setResponseCode(200);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(Base64.subSequence(-59 - -48, "")+ex.toString());
		}
	}
}
