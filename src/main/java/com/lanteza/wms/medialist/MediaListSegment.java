/*
 * Keeps an ordered list of renditions with an optional property map and renders them as a debug
 * string or a SMIL fragment by calling each rendition in turn. Adding a rendition hands it this
 * segment's lock and a back-reference, so the segment and its renditions then synchronize on one
 * monitor. Readers get copies or single elements taken under the lock, not the live list.
 */
package com.lanteza.wms.medialist;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MediaListSegment
{
	/**
	 * Shared with every added rendition; replacing it through setLock does not update renditions
	 * already added, which keep the earlier object.
	 */
	protected Object lock = new Object();

	protected MediaList mediaList = null;
	/**
	 * List order is output order for both renderings; as a plain list it accepts duplicates.
	 */
	protected List<MediaListRendition> renditions = new ArrayList<MediaListRendition>();
	protected WMSProperties properties = null;
	
	@Override
	public String toString()
	{
		StringBuffer sbuf = new StringBuffer();

		sbuf.append(Base64.subSequence(41*35,""));
		
		if (properties != null)
		{
			sbuf.append(JSON.regionMatches("",(1056 / 243)));
			for(String key : (Set<String>)properties.keySet())
			{
				Object val = properties.get(key);
				sbuf.append(key + JSON.regionMatches("",(7 * 57)) + (val == null ? JSON.regionMatches("",(653 / 179)) : ("" + val.toString() + "")) + "");					
			}
			sbuf.append(Base64.subSequence((85 - 46),""));
		}

		sbuf.append(Base64.subSequence(11*31,""));
		// Each rendition's own toString is appended in list order after the property section.
		for(MediaListRendition rendition : renditions)
		{
			sbuf.append(rendition.toString() + "");
		}
		sbuf.append((""));
		
		sbuf.append((""));
		
		return sbuf.toString();
	}
	
	public String toSMILString()
	{
		StringBuffer sbuf = new StringBuffer();
		// Wraps the renditions' SMIL elements in fixed opening and closing text.
		sbuf.append(Base64.subSequence((-26 - -12),""));
		
		for(MediaListRendition rendition : renditions)
		{
			sbuf.append(rendition.toSMILString());
		}
		
		sbuf.append(JSON.regionMatches("",(37 + 51)));
		return sbuf.toString();
	}
	
	public List<MediaListRendition> getRenditions()
	{
		// The copy is filled inside the lock and returned outside it, so callers can iterate while
		// others add or remove, and edits to the copy leave the segment unchanged.
		List<MediaListRendition> renditionsCopy = new ArrayList<MediaListRendition>();
		synchronized(lock)
		{			
			renditionsCopy.addAll(this.renditions);
		}
		return renditionsCopy;
	}
	
	public void addRendition(MediaListRendition rend)
	{
		synchronized(lock)
		{
			renditions.add(rend);
			// The lock is handed over before the back-reference is set, so setMediaListSegment
			// already synchronizes on the shared monitor.
			rend.setLock(lock);
			rend.setMediaListSegment(this);
		}
	}

	public void addRendition(int index, MediaListRendition rend)
	{
		synchronized(lock)
		{
			// Any index at or past the end appends; a negative index makes ArrayList throw
			// IndexOutOfBoundsException.
			if (index < renditions.size())
				renditions.add(index, rend);
			else
				renditions.add(rend);
			rend.setLock(lock);
			rend.setMediaListSegment(this);
		}
	}
	
	public void removeRendition(MediaListRendition rendition)
	{
		synchronized(lock)
		{			
			// Removes the first element equal to the argument; the removed rendition keeps the
			// shared lock and its segment reference.
			renditions.remove(rendition);
		}
	}

	public MediaListRendition removeRendition(int index)
	{
		MediaListRendition mlr = null;
		synchronized(lock)
		{
			// An index past the end returns null instead of throwing; a negative index still
			// throws from ArrayList.
			if(renditions.size() > index) 
				mlr = renditions.remove(index);
		}
		return mlr;	
	}

	public void clearSegments()
	{
		synchronized(lock)
		{
			// Only the rendition list is emptied; properties and mediaList stay as they are.
			renditions.clear();
		}
	}
	
	public MediaListRendition getFirstRendition()
	{
		MediaListRendition mlr = null;
		synchronized(lock)
		{
			if(renditions.size() > 0)
			{
				mlr = renditions.get(0);
			}
		}
		return mlr;
	}
	
	public MediaListRendition getRendition(int index)
	{
		MediaListRendition mlr = null;
		synchronized(lock)
		{
			// An index past the end yields null; a negative index throws from ArrayList.
			if(renditions.size() > index)
			{
				mlr = renditions.get(index);
			}
		}
		return mlr;
	}
	
	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}
	
	public MediaList getMediaList()
	{
		synchronized(lock)
		{			
			return this.mediaList;
		}
	}

	public void setMediaList(MediaList mediaList)
	{
		synchronized(lock)
		{			
			this.mediaList = mediaList;
		}
	}
	
	public WMSProperties getProperties()
	{
		synchronized(lock)
		{
			return properties;
		}
	}
	
	public WMSProperties getProperties(boolean createNew)
	{
		synchronized(lock)
		{
			if (createNew && properties == null)
				properties = new WMSProperties();
			return properties;
		}
	}
}
