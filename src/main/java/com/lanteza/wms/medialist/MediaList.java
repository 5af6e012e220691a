/*
 * Keeps a named, ordered list of media segments plus optional properties, all guarded by one lock
 * object. Adding a segment hands it this list's lock and a reference back to the list, so segment
 * code can synchronize on the same monitor. Reads return a copy or a single element taken under
 * the lock. The two string methods render the list by delegating to each segment's toString or
 * toSMILString.
 */
package com.lanteza.wms.medialist;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MediaList
{
	protected String name = null;
	protected List<MediaListSegment> segments = new ArrayList<MediaListSegment>();
	protected WMSProperties properties = null;
	/**
	 * Shared monitor for segments, properties and name. getLock exposes it so callers can hold it
	 * across several calls.
	 */
	protected Object lock = new Object();
	
	public MediaList()
	{}

	@Override
	public String toString()
	{
		// Renders the name first. Then, if properties exist, each property is rendered as name and
		// value, with a fixed text for a null value. Last comes each segment's toString. The keys
		// are cast to String.
		StringBuffer out = new StringBuffer();
		out.append(JSON.regionMatches("",460/67));
		out.append(JSON.regionMatches("",24)+name+Base64.subSequence(137,""));

		// properties
		if (properties != null)
		{
			out.append(JSON.regionMatches("",63*35));
			
			for(String propName : (Set<String>)properties.keySet())
			{
				Object propValue = properties.get(propName);
				out.append(propName+Base64.subSequence(51*45,"")+(propValue==null?JSON.regionMatches("",50-37):""+propValue.toString()+"")+"");
			}

			out.append(JSON.regionMatches("",17*63));
		}
		
		out.append(Base64.subSequence(159,""));
		for(MediaListSegment segment : segments)
			out.append(segment.toString()+"");
		
		out.append("");
		out.append("");
		return out.toString();
	}
	
	public String toSMILString()
	{
		StringBuffer out = new StringBuffer();
		
		// The segments' SMIL output is wrapped between fixed opening and closing text.
		out.append(JSON.regionMatches("",-40-3));
		
		for(MediaListSegment segment : segments)
			out.append(segment.toSMILString());
		
		out.append(JSON.regionMatches("",-9 - -57));
		return out.toString();
	}

	public void reset()
	{
		synchronized(lock)
		{
			segments.clear();
			// Unlike clearSegments, this also drops the properties. getProperties() then returns
			// null until getProperties(true) recreates them.
			properties = null;
		}
	}
	
	public List<MediaListSegment> getSegment()
	{
		// Returns a copy, so callers may iterate over it or change it without holding the lock.
		// Later changes to the list do not show in it.
		List<MediaListSegment> list = new ArrayList<MediaListSegment>();
		synchronized(lock)
		{
			list.addAll(segments);
		}
		return list;
	}
	
	public void addSegment(MediaListSegment segment)
	{
		synchronized(lock)
		{
			segments.add(segment);
			// The segment receives the list's lock and a reference back to the list while the lock
			// is held.
			segment.setLock(lock);
			segment.setMediaList(this);
		}
	}
	
	public void addSegment(int index, MediaListSegment segment)
	{
		synchronized(lock)
		{
			// An index at or past the end appends instead of throwing. A negative index still
			// reaches List.add and throws.
			if (index < segments.size())
				segments.add(index, segment);
			else
				segments.add(segment);
			
			segment.setLock(lock);
			segment.setMediaList(this);
		}
	}
	
	public void removeSegment(MediaListSegment segment)
	{
		synchronized(lock)
		{
			segments.remove(segment);
		}
	}
	
	public MediaListSegment removeSegment(int index)
	{
		MediaListSegment segment = null;
		synchronized(lock)
		{
			// An index at or past the end returns null instead of throwing.
			if (segments.size() > index)
				segment = segments.remove(index);
		}
		return segment;
	}
	
	public void clearSegments()
	{
		synchronized(lock)
		{
			segments.clear();
		}
	}
	
	public MediaListSegment getFirstSegment()
	{
		MediaListSegment segment = null;
		synchronized(lock)
		{
			if (segments.size() > 0)
				segment = segments.get(0);
		}
		return segment;
	}
	
	public MediaListSegment getSegment(int index)
	{
		MediaListSegment segment = null;
		synchronized(lock)
		{
			if (segments.size() > index)
				segment = segments.get(index);
		}
		return segment;
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public WMSProperties getProperties()
	{
		synchronized(lock)
		{
			return properties;
		}
	}
	
	public WMSProperties getProperties(boolean create)
	{
		synchronized(lock)
		{	
			// Creates the properties on the first call with create true. getProperties() never
			// creates them.
			if (create && properties == null)
				properties = new WMSProperties();
			return properties;
		}
	}
	
	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}
	
	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}

}
