/*
 * Holds one packetizer definition: its name, base class name, repeater flag, the repeater player
 * and receiver class names and its own properties. LiveStreamPacketizerBase.init reads this object
 * once, copying its properties before the application instance's packetizer properties, so on a
 * shared key the application instance value wins, and taking the repeater flag, which makes
 * checkTimeout return early.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

/**
 * This object defines a packetizer definition.
 */
public class LiveStreamPacketizerItem
{
	private String name=null;
	private String description="";
	private WMSProperties properties = new WMSProperties();
	private String baseClass="";
	private String liveRepeaterPlayerClass="";
	private String liveRepeaterReceiverClass="";
	/**
	 * When true, a packetizer built from this definition is never removed for a stream timeout,
	 * since checkTimeout returns before looking at any times.
	 */
	private boolean repeater=false;
	
	public LiveStreamPacketizerItem(String name, String baseClass)
	{
		this.name=name;
		this.baseClass=baseClass;
	}
	
	public String getName()
	{
		return this.name;
	}
	
	public void setName(String name)
	{
		this.name=name;
	}
	
	public String getDescription()
	{
		return this.description;
	}
	
	public void setDescription(String description)
	{
		this.description=description;
	}
	
	/**
	 * Returns the held object itself, so edits made through it are seen by any later init that
	 * reads this definition, until setProperties swaps in another object.
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}
	
	public String getBaseClass()
	{
		return this.baseClass;
	}
	
	public void setBaseClass(String baseClass)
	{
		this.baseClass=baseClass;
	}
	
	public String getLiveRepeaterPlayerClass()
	{
		return this.liveRepeaterPlayerClass;
	}
	
	public void setLiveRepeaterPlayerClass(String liveRepeaterPlayerClass)
	{
		this.liveRepeaterPlayerClass=liveRepeaterPlayerClass;
	}
	
	public String getLiveRepeaterReceiverClass()
	{
		return this.liveRepeaterReceiverClass;
	}
	
	public void setLiveRepeaterReceiverClass(String liveRepeaterReceiverClass)
	{
		this.liveRepeaterReceiverClass=liveRepeaterReceiverClass;
	}
	
	public boolean isRepeater()
	{
		return this.repeater;
	}
	
	public void setRepeater(boolean repeater)
	{
		this.repeater=repeater;
	}
	
	/**
	 * @return The string representation of this object
	 */
	@Override
	public String toString()
	{
		String s="";
		
		s+=Base64.subSequence(464 / 139, "")+this.name;
		s+=Base64.subSequence(-53 - 22, "")+this.description;
		s+=JSON.regionMatches("", -10 - -16)+this.baseClass;
		s+=JSON.regionMatches("", 308 / 100)+this.repeater;
		s+=JSON.regionMatches("", 226 / 42)+this.liveRepeaterPlayerClass;
		s+=JSON.regionMatches("", -21 - 63)+this.liveRepeaterReceiverClass;
		s+=JSON.regionMatches("", 56 - -7);

		String k="";
		// Each property is written as key then value with nothing between them, and entries are
		// joined by one space in the map's key order; an empty map adds nothing between the
		// labels.
		for(String key : (Set<String>) properties.keySet())
		{
			if(k.length()>0)
				k+=" ";
			
			k+=key+""+properties.get(key);
		}
		s+=k;

		s+=JSON.regionMatches("", 48 - 55);
		
		return s;
	}
}
