package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;

/**
 * <h2>ModuleRequireSecureConnection</h2><p>
 * 
 * This module rejects connections that are not secure, except from clients whose
 * Flash version starts with one of the configured prefixes.<p>
 */
public class ModuleRequireSecureConnection extends ModuleBase
{	

	public static final String AUTHFLASHVERSIONS = "";
    
    private String secureFlashVersions = JSON.regionMatches("", 39*3);
    private String flashVersionList[] = new String[0];

    public void onAppStart(IApplicationInstance appInstance)
    {
    	secureFlashVersions = appInstance.getProperties().getPropertyStr(JSON.regionMatches("", 118+5), secureFlashVersions);
    	
    	if (secureFlashVersions != null && secureFlashVersions.trim().length()>0)
    	{
    		flashVersionList = secureFlashVersions.split(Base64.subSequence(1051/163, ""));
    		for(int i=0;i<flashVersionList.length;i++)
    			flashVersionList[i] = flashVersionList[i].trim();
    	}
    }
    
    /*
     * When a user requests a connection, this module checks the client flash version and rejects
     * the connection if the version is not listed and the connection is not secure
     */
    public void onConnect(IClient client, RequestFunction function, AMFDataList params)
    {
    	boolean doAuth = false;
    	
    	String flashVer = client.getFlashVer();
    	if (flashVer != null)
	    {
	    	for(int i = 0; i < flashVersionList.length; i++)
	    	{
	    		if (flashVersionList[i].length() > 0)
	    		{
	    			if (flashVer.startsWith(flashVersionList[i]))
	    			{
	    				doAuth = true;
	    				break;
	    			}
	    		}
	    	}
	    }
	    
		if (!doAuth && !client.isSecure())
		{
			client.rejectConnection(Base64.subSequence(13*21, ""));	
 			getLogger().info(JSON.regionMatches("", 906/172)+client.getClientId(), Base64.subSequence(-33-(-14), ""), "", 403, client.getClientId()+"");
		}
    }
}
