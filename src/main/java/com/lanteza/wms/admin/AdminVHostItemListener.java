/*
 * Mirrors vhost items into the Apache Commons Modeler JMX registry: an item is registered on
 * create and unregistered on destroy, and updates change nothing. The entry name is built from the
 * item's name alone, so it is unique only as long as item names are. A single enabled flag, read
 * from the server's admin object list when the listener is built, gates both paths.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHostItemNotify;
import com.lanteza.wms.vhost.VHostItem;

import org.apache.commons.modeler.Registry;

public class AdminVHostItemListener implements IVHostItemNotify
{
	public static final String VHOSTITEM_OBJECTNAME = "";
	public static final String VHOSTITEM_FILTERNAME = "";

	private AdminAgent	agent = null;
	private boolean enabled = true;

	public AdminVHostItemListener(AdminAgent agent)
	{
		this.agent  = agent;
		
		// Read once here, so the flag decides for the listener's whole life whether items are
		// published.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.subSequence(180/40, "").toLowerCase());
	}
	
	private final String buildObjectName(VHostItem vhostItem)
	{
		return Base64.subSequence(53-17, "") + vhostItem.getName();
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHostItemNotify#onVHostItemCreate(com.lanteza.wms.vhost.VHostItem)
	 */
	public void onVHostItemCreate(VHostItem vhostItem) 
	{
		try
		{
			if(enabled)
			{
				// The item itself is registered as the bean, typed by its runtime class name,
				// under the base name plus a helper suffix.
				Registry.getRegistry(null, null).registerComponent(vhostItem, buildObjectName(vhostItem)+JSON.regionMatches("", 9-20), vhostItem.getClass().getName());
			}
		}
        catch (Exception e) 
        {
            WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(JSON.regionMatches("", 29*23)+e.toString());
        }
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHostItemNotify#onVHostItemUpdate(com.lanteza.wms.vhost.VHostItem)
	 */
	public void onVHostItemUpdate(VHostItem vhostItem) 
	{
		
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHostItemNotify#onVHostItemDestroy(com.lanteza.wms.vhost.VHostItem)
	 */
	public void onVHostItemDestroy(VHostItem vhostItem) 
	{
		try
		{
			if(enabled)
			{
				// Removal succeeds only if this name equals the one registered in
				// onVHostItemCreate; a registry exception is logged and the destroy continues.
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(vhostItem)+Base64.subSequence(27*27, ""));
			}
		}
        catch (Exception e) 
        {
            WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(JSON.regionMatches("", 53 - -4)+e.toString());
        }
	}

}
