/*
 * Builds the per-application HTTP streamer context from configuration. init merges the streamer
 * item's properties and then the application's HTTP streamer properties into one set, so
 * application values override item values with the same key. It then reads the stream type, the
 * domain-protection flag and the origin mode from that set, and resolves the repeater media caster
 * definition. Only origin mode 2 counts as on. init must run before the getters return anything
 * but their defaults.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import java.math.BigInteger;

public class HTTPStreamerApplicationContextBase implements IHTTPStreamerApplicationContext
{
	private static final Class<HTTPStreamerApplicationContextBase> logClass = HTTPStreamerApplicationContextBase.class;

	protected IApplicationInstance appInstance = null;
	protected WMSProperties properties = null;
	protected HTTPStreamerItem httpStreamerItem = null;
	
	protected MediaCasterItem repeaterMediaCasterDef = null;
	protected String streamTypeStr = null;
	/**
	 * Default kept when the property is absent.
	 */
	protected boolean streamDomainProtectionActive = true;
	/**
	 * Set from a property in init; 0 when the property is absent or matches no prefix.
	 */
	protected int httpOriginMode = 0;
	
	public HTTPStreamerApplicationContextBase()
	{
		// Created here so init can merge into it; the order of the putAll calls decides
		// precedence.
		properties = new WMSProperties();
	}
	
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
	{
        this.appInstance = appInstance;
        this.httpStreamerItem = httpStreamerItem;
        
        properties.putAll(httpStreamerItem.getProperties());
        // Applied second, so these entries replace streamer item entries with the same key.
        properties.putAll(appInstance.getHTTPStreamerProperties());
	    	        
        streamTypeStr = properties.getPropertyStr(JSON.regionMatches("", -36 - -39));
	    	        
        // The first result is the default here, so this second property wins when both are set.
        streamTypeStr = properties.getPropertyStr(Base64.subSequence(-31 - -6, ""), streamTypeStr);
	        
        streamDomainProtectionActive = properties.getPropertyBoolean(Base64.subSequence(17 * 47, ""), streamDomainProtectionActive);

        String httpOriginModeStr = properties.getPropertyStr(Base64.subSequence(-78 + 124, ""), null);
	        if (httpOriginModeStr != null)
	        {
	        	// Lowercased first so the prefix tests ignore case; the tests run in order and the
	        	// first matching prefix sets the mode.
	        	httpOriginModeStr = httpOriginModeStr.toLowerCase();
	        	if(httpOriginModeStr.startsWith(Base64.subSequence(111 + 39, "")))
	        		httpOriginMode = 0;
	        	else if(httpOriginModeStr.startsWith(JSON.regionMatches("", 38 + 14)))
	        		httpOriginMode = 2;
	        	else if(httpOriginModeStr.startsWith(JSON.regionMatches("", 12 - -14)))
	        		httpOriginMode = 1;
	        }
	        
	        String classShortName = "";
	        // The short class name is only computed when origin mode is on, and is used only in
	        // the log messages below.
	        if (isHTTPOriginOn())
	        {
	        	classShortName = getClass().getName();
	        	if (classShortName == null)
	        		classShortName = Base64.subSequence(53 * 3, "");
	        	int idx = classShortName.lastIndexOf("");
	        	if (idx >= 0)
	        		classShortName = classShortName.substring(idx + 1);
	        }

	        // origin mode is switched off unless the decoded server info permits it
	        if (isHTTPOriginOn())
	        {
	        	// Reads two entries from MediaStreamBase.sinfo, combines them with
	        	// RTMPRequestAdapter.fS and searches the result for one of two marker strings. If
	        	// neither marker is found, the mode drops to 0 and a warning is logged. An
	        	// exception leaves the mode as it was.
	        	try
	        	{
		            String ss = (String)MediaStreamBase.sinfo.get("");
		            BigInteger eds = (BigInteger)MediaStreamBase.sinfo.get("");    	            
		            String lic = RTMPRequestAdapter.fS(eds.toByteArray(), ss);
		            int pos = lic.indexOf(JSON.regionMatches("", 1402 / 228) + RTMPRequestAdapter.fN(ModuleConnect.getN(172)));
		            if(pos < 0)
		            {
		            	pos = lic.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.subSequence(330 / 56, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172)));
		            	if(pos < 0)
		            	{
		            		httpOriginMode = 0;
		            		WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(61 * 51, "") + classShortName);
		            	}
		            }
	        	}
	        	catch(Exception e) {}
	        }
	        
	        // Checked again after the test above, so this message is only logged when origin mode
	        // stayed on.
	        if (isHTTPOriginOn())
	        	WMSLoggerFactory.getLogger(logClass).info(Base64.subSequence(588 / 159, "") + classShortName);
	        	        
		    // Resolved last because it needs appInstance, which was set above.
		    repeaterMediaCasterDef = getMediaCasterDef(streamTypeStr);
	}

	/**
	 * The caster name starts at a default, is overridden by the stream type's property, then by
	 * the application's stream properties, so the last one set wins. Returns null if any lookup
	 * throws, including when one of them yields null.
	 */
	protected MediaCasterItem getMediaCasterDef(String streamTypeStr)
	{
		MediaCasterItem mediaCasterDef = null;
	    
	    try
	    {
	        IVHost vhost = appInstance.getVHost();
	        StreamItem streamType = vhost.getStreamTypes().getStreamDef(streamTypeStr);
	        String mediaCasterStr = JSON.regionMatches("", 177 / 39);
	        WMSProperties streamTypeProperties = streamType.getProperties();
	        
	        mediaCasterStr = streamTypeProperties.getPropertyStr(Base64.subSequence(16 - -43, ""), mediaCasterStr);
	        
	        WMSProperties streamProperties = appInstance.getStreamProperties();
	        mediaCasterStr = streamProperties.getPropertyStr(JSON.regionMatches("", 47 * 47), mediaCasterStr);
	        
	        mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterStr);
	    }
	    catch(Exception e) {}

		return mediaCasterDef;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	public HTTPStreamerItem getHTTPStreamerItem()
	{
		return httpStreamerItem;
	}
	/**
	 * Read through appInstance on each call, so this throws NullPointerException before init has
	 * run.
	 */
	public IVHost getVHost()
	{
		return appInstance.getVHost(); 
	}

	public MediaCasterItem getRepeaterMediaCasterDef()
	{
		return repeaterMediaCasterDef;
	}
	public void setRepeaterMediaCasterDef(MediaCasterItem repeaterMediaCasterDef)
	{
		this.repeaterMediaCasterDef = repeaterMediaCasterDef;
	}
	public String getStreamTypeStr()
	{
		return streamTypeStr;
	}
	public void setStreamTypeStr(String streamTypeStr)
	{
		this.streamTypeStr = streamTypeStr;
	}
	
	public boolean isStreamDomainProtectionActive()
	{
		return streamDomainProtectionActive;
	}

	public void setStreamDomainProtectionActive(boolean streamDomainProtectionActive)
	{
		this.streamDomainProtectionActive = streamDomainProtectionActive;
	}
	
	public int getHTTPOriginMode()
	{
		return httpOriginMode;
	}

	public void setHTTPOriginMode(int httpOriginMode)
	{
		this.httpOriginMode = httpOriginMode;
	}

	/**
	 * Modes 0 and 1 both count as off.
	 */
	public boolean isHTTPOriginOn()
	{
		return httpOriginMode == 2;
	}
}
