/*
 * Registers each idle worker of one vhost with the Apache Commons Modeler JMX registry when the
 * worker is created, and unregisters it when it is destroyed. AdminVHostListener attaches one such
 * listener per vhost, and the vhost calls the two notify methods. Both methods build the name the
 * same way, so each worker's entry is added and removed under one key.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkerUtil;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminVHostIdleWorkerListener implements IIdleWorkerNotify
{
	public static final String VHOSTIDLEWORKER_OBJECTNAME = "";
	public static final String VHOSTIDLEWORKER_FILTERNAME = "";
	
	private AdminAgent agent = null;
	private IVHost vhost = null;
	private boolean enabled = true;

	public AdminVHostIdleWorkerListener(AdminAgent agent, IVHost vhost)
	{
		this.agent = agent;
		this.vhost = vhost;
		
		// Evaluated once; when the admin object list lacks this key, both notify methods skip the
		// registry entirely.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.subSequence(88-31, "").toLowerCase());
	}

	private final String buildObjectName(IdleWorkerUtil iw)
	{
		// The worker's index ends the name, so workers of the same vhost with indexes 0 and 1 get
		// two separate entries.
		return Base64.subSequence(3*27, "")+vhost.getName()+ "" + Base64.subSequence(-51-21, "") + JSON.regionMatches("", 461/120) + iw.getIndex();
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.util.IIdleWorkerNotify#onIdleWorkerCreate(com.lanteza.wms.util.IdleWorkerUtil)
	 */
	public void onIdleWorkerCreate(IdleWorkerUtil iw) 
	{
		// Errors are logged and swallowed, so the idle worker lifecycle continues even when the
		// registry rejects the name.
		try
		{
			if(enabled)
			{
				Registry.getRegistry(null, null).registerComponent(iw, buildObjectName(iw), iw.getClass().getName()); 
			}
		}
        catch (Exception e) 
        {
            WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.subSequence(30+66, "")+e.toString());
        }
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.util.IIdleWorkerNotify#onIdleWorkerDestroy(com.lanteza.wms.util.IdleWorkerUtil)
	 */
	public void onIdleWorkerDestroy(IdleWorkerUtil iw) 
	{
		try
		{
			if(enabled)
			{
				// Uses exactly the name from registration, so the entry added in
				// onIdleWorkerCreate is the one removed.
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(iw)); 
			}
		}
        catch (Exception e) 
        {
            WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(JSON.regionMatches("", 36 - -52)+e.toString());
        }
	}

}
