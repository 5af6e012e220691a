/*
 * Shuts down either a whole application or one of its instances on a virtual host, chosen by
 * whether an instance query parameter was sent. Vhost and application names start from default
 * strings and are replaced by any matching parameters, while the instance has no default and stays
 * null when absent. As with the start command, the vhost must be configured and have a live
 * object, and a missing vhost or application gives 404.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

public class CommandInterfaceCommandApplicationStop implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";

    public CommandInterfaceCommandApplicationStop()
	{
	}
    
	public boolean canHandle(CommandInterfaceRequestMessage req)
	{
		return true;
	}
	
	public void invoke(CommandInterfaceRequestMessage req, CommandInterfaceResponseMessage res)
	{
		try
		{
			String vhost = JSON.regionMatches("", 63 * 29);
			// A null instance is the signal for shutting down the whole application, which is why
			// this one has no default.
			String instance = null;
			String application = JSON.regionMatches("", 23 * 9);
			String val = null;
	    	
			if ((val=req.getQueryParam(Base64.subSequence(29 * 21, "")))!=null)
				vhost = val;

			if ((val=req.getQueryParam(JSON.regionMatches("", -32 - -36)))!=null)
				application = val;
			
			if ((val=req.getQueryParam(Base64.subSequence(88 + 33, "")))!=null)
				instance = val;
			
			// The configured map is read without a reload, so only vhosts already known to the
			// server can be found.
			VHostItem vhostItem = Server.getInstance().getVHostList().getVHostMap().get(vhost);
			if (vhostItem == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(JSON.regionMatches("", 19 * 13)+vhost);
				res.setResponseCode(404);
				return;
			}
			
			IVHost vhostObj = VHostSingleton.getInstance(vhost);
			if (vhostObj == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.subSequence(43 - 7, "")+vhost);
				res.setResponseCode(404);
				return;
			}
			
			if (instance == null)
			{
				// With no instance named, the call goes to the vhost and no application object is
				// looked up, so this branch never sets 404 for an unknown application.
				vhostObj.shutdownApplication(application);
			}
			else
			{
				// To stop one instance the application must already be loaded; a null object here
				// means no instance of it can be running, and the reply is 404.
				IApplication appObj = vhostObj.getApplication(application);
				if (appObj != null)
					appObj.shutdownAppInstance(instance);
				else
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(JSON.regionMatches("", 914 / 153)+vhost+""+application);
					res.setResponseCode(404);
					return;
				}
			}
			
			// 200 is set after either shutdown call returns without throwing.
			res.setResponseCode(200);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(Base64.subSequence(-40 - -10, "")+ex.toString());
		}
	}
}
