/*
 * Publishes each shared object of one application instance to the Apache Commons Modeler JMX
 * registry when it is created, and removes it when it is destroyed; connect and disconnect events
 * do nothing. One listener is built per vhost, application and instance, and those three names go
 * into every object name it produces. Create and destroy both build their names through
 * buildObjectName. Both do nothing when the server's admin object list did not enable this kind of
 * object.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminSharedObjectListener implements ISharedObjectNotify
{
	public static final String SHAREDOBJECTSTORED_OBJECTNAME = "";
	public static final String SHAREDOBJECTTEMP_OBJECTNAME = "";
	public static final String SHAREDOBJECT_FILTERNAME = "";

	private AdminAgent	agent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	/**
	 * Fixed at construction time, so a later change to the server's admin object list does not
	 * reach a listener that already exists.
	 */
	private boolean enabled = true;

	public AdminSharedObjectListener(AdminAgent agent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.agent = agent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		
		// Registration is turned on only when the server's admin interface object list contains
		// the lower-cased key returned by the helper call.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.regionMatches("", 670/196).toLowerCase());		
	}
	
	private final String buildObjectName(ISharedObject sharedObject)
	{
		// The name joins the vhost name, the application and instance names passed through
		// URLUtils.encodeValue, and the shared object name. One of two helper segments is chosen
		// by isPersistent(), so a persistent and a non-persistent object with the same name get
		// different entries.
		return JSON.regionMatches("", 70+52)+vhost.getName()+ "" + Base64.subSequence(23*25, "") + URLUtils.encodeValue(application.getName()) + "" + Base64.subSequence(1094/188, "") + URLUtils.encodeValue(applicationInstance.getName()) + "" + (sharedObject.isPersistent() ? Base64.subSequence(815/165, "") : Base64.subSequence(-89+94, "")) + sharedObject.getName();
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjectNotify#onSharedObjectConnect(com.lanteza.wms.sharedobject.ISharedObject, com.lanteza.wms.client.IClient)
	 */
	public void onSharedObjectConnect(ISharedObject sharedObject, IClient client) 
	{
		
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjectNotify#onSharedObjectCreate(com.lanteza.wms.sharedobject.ISharedObject)
	 */
	public void onSharedObjectCreate(ISharedObject sharedObject) 
	{       
		// Any registry error is caught and logged, so a failed registration never stops the shared
		// object from being created.
		try
		{
			if(enabled)
			{
				Registry.getRegistry(null, null).registerComponent(sharedObject, buildObjectName(sharedObject)+JSON.regionMatches("", 107-4), sharedObject.getClass().getName());
			}
		}
        catch (Exception e) 
        {
        	WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(JSON.regionMatches("", 84+69)+e.toString());
        }
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjectNotify#onSharedObjectDestroy(com.lanteza.wms.sharedobject.ISharedObject)
	 */
	public void onSharedObjectDestroy(ISharedObject sharedObject) 
	{
		try
		{
			if(enabled)
			{
				// For the entry to be found, the name built here must equal the name used when the
				// object was registered in onSharedObjectCreate.
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(sharedObject)+Base64.subSequence(123+103, ""));
			}
		}
        catch (Exception e) 
        {
        	WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(Base64.subSequence(-64 - -47, "")+e.toString());
        }
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjectNotify#onSharedObjectDisconnect(com.lanteza.wms.sharedobject.ISharedObject, com.lanteza.wms.client.IClient)
	 */
	public void onSharedObjectDisconnect(ISharedObject sharedObject, IClient client)
	{
		
	}

}
