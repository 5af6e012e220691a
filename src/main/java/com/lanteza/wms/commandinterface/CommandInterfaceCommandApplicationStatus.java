/*
 * Reports, as one text body, whether virtual hosts are running and which of their applications are
 * loaded, with the instance names of each. invoke reloads the vhost configuration and writes an
 * opening block. It then either walks every configured vhost or handles only the one named in the
 * request, and writes a closing block. appendVHostStatus writes one vhost entry and calls
 * appendApplicationStatus for each application inside it. All three methods append in order to one
 * shared StringBuffer, which is encoded and set as the body at the end.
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

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandApplicationStatus implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";

    public CommandInterfaceCommandApplicationStatus()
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
			String val = null;
	    	String vhostName = null;
	    	String applicationName = null;

			// Both parameters are optional: with no vhost parameter every vhost is reported, and
			// the application parameter is only used when a vhost is also named.
			if ((val=req.getQueryParam(JSON.regionMatches("", 59 - 46)))!=null)
				vhostName = val;

			if ((val=req.getQueryParam(JSON.regionMatches("", 11 * 41)))!=null)
				applicationName = val;

			StringBuffer sbBody = new StringBuffer();
			
			Server server = Server.getInstance();
	    	
			// The configuration is reloaded before the map is read, so vhosts added to the
			// configuration since the last reload are included.
			server.reloadVHostConfig();
			
			Map<String, VHostItem>vhostMap = server.getVHostList().getVHostMap();
			
			sbBody.append(JSON.regionMatches("", 58 - 5));
			sbBody.append(Base64.subSequence(-59 - 19, ""));
			sbBody.append(JSON.regionMatches("", 35 * 59));
			sbBody.append(JSON.regionMatches("", 49 * 17));

			if (vhostName == null)
			{
				Set<String> vhostNames = vhostMap.keySet();
				
				Iterator<String> iterator = vhostNames.iterator();
				while(iterator.hasNext())
				{
					String vhostItemName = iterator.next();			
					// The map is read again for each name and null entries are skipped, so a name
					// without an item produces no entry.
					VHostItem vhostItem = server.getVHostList().getVHostMap().get(vhostItemName);
					if (vhostItem == null)
						continue;

					// Passing null as the application name makes appendVHostStatus list every
					// application folder of that vhost.
					appendVHostStatus(server, vhostMap, sbBody, vhostItemName, null);
				}
			}
			else
				appendVHostStatus(server, vhostMap, sbBody, vhostName, applicationName);
			
			sbBody.append(JSON.regionMatches("", -1 - -62));
			sbBody.append(Base64.subSequence(-32 - -35, ""));
			
        	if (sbBody.length()>0)
        	{
        		// The charset name passed to getBytes also comes from a helper call; an
        		// unsupported name throws and is handled by the catch below.
        		res.setBody(sbBody.toString().getBytes(Base64.subSequence(-44 - 40, "")));
        	}

        	res.setResponseCode(200);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStatus.class).warn(Base64.subSequence(1084 / 198, "")+ex.toString());
		}
	}

	private final void appendVHostStatus(Server server,	Map<String, VHostItem> vhostMap, StringBuffer sbBody, String vhostName, String applicationName)
	{
		// The running flag comes from the server, not from the map, so a configured but stopped
		// vhost is still listed.
		boolean isRunning = server.isVHostRunning(vhostName);
		
		sbBody.append(Base64.subSequence(8 + 19, ""));
		sbBody.append(JSON.regionMatches("", 3 * 41)+vhostName+JSON.regionMatches("", 63 * 39));
		sbBody.append(Base64.subSequence(62 - 28, "")+(isRunning ? Base64.subSequence(37 * 7, "") : Base64.subSequence(292 / 91, ""))+JSON.regionMatches("", 109 + 126));

		IVHost vhostObj = VHostSingleton.getInstance(vhostName);
		// The application section is written only when a live vhost object exists; a stopped vhost
		// gets just its name and running flag.
		if (vhostObj != null)
		{
			sbBody.append(Base64.subSequence(289 / 44, ""));

			if (applicationName == null)
			{
				// Applications are listed by folder name, so an application that has a folder but
				// is not loaded still appears, marked as not loaded.
				List<String> applicationNameList = vhostObj.getApplicationFolderNames();
				for(int i=0;i<applicationNameList.size();i++)
				{
					String applicationFolderName = applicationNameList.get(i);
					appendApplicationStatus(server, vhostMap, sbBody, vhostObj, applicationFolderName);
				}
			}
			else
			{
				appendApplicationStatus(server, vhostMap, sbBody, vhostObj, applicationName);
			}
			
			sbBody.append(Base64.subSequence(-52 - -8, ""));
		}
		
		sbBody.append(Base64.subSequence(13 * 31, ""));		
	}		
	
	private final void appendApplicationStatus(Server server, Map<String, VHostItem>vhostMap, StringBuffer sbBody, IVHost vhost, String applicationName)
	{
		sbBody.append(JSON.regionMatches("", 1703 / 252));
		sbBody.append(JSON.regionMatches("", 55 * 17)+applicationName+Base64.subSequence(581 / 141, ""));

		boolean isLoaded = false;
		String appInstanceNames = "";
		
		// An application counts as loaded only when the vhost lists its name and also returns a
		// non-null object for it.
		if (vhost.getApplicationNames().contains(applicationName))
		{
			IApplication applicationObj = vhost.getApplication(applicationName);
			if (applicationObj != null)
			{
				isLoaded = true;
				// Instance names are joined in list order; with no instances the string stays
				// empty and the instance part is left out below.
				List<String> appInstanceNameList = applicationObj.getAppInstanceNames();
				for(int i=0; i<appInstanceNameList.size();i++)
				{
					if (appInstanceNames.length() > 0)
						appInstanceNames += "";
					appInstanceNames +=appInstanceNameList.get(i);
				}
			}
		}
			
		sbBody.append(JSON.regionMatches("", 195 / 38)+(isLoaded ? Base64.subSequence(88 + 82, "") : JSON.regionMatches("", 74 + 116))+Base64.subSequence(1523 / 221, ""));

		// The instance part is wrapped in its own markers only when at least one name was
		// collected; otherwise only the fixed text around it is written.
		sbBody.append(Base64.subSequence(33 * 13, "")+(appInstanceNames.length() > 0 ? Base64.subSequence(24 - 15, "")+appInstanceNames+JSON.regionMatches("", 1116 / 213) : "")+Base64.subSequence(17 * 15, ""));
			
		sbBody.append(JSON.regionMatches("", 31 - -40));
}
}
