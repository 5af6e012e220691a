/*
 * Maps stream names to Verimatrix resources read from a text file at mapPath, where each line
 * holds a stream name and a parameter string separated by delimiter. loadMapFile parses the whole
 * file into a new map, swaps it in under lock, and records the file's modification time and size.
 * streamToResource reloads the file whenever mapFileChanged sees that either stamp differs, then
 * builds a VerimatrixResourceToStream from the matching entry. init performs the first load, so
 * mapPath and delimiter must be set before it.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.plugin.multicastpublish.MulticastPublishAddressMapper;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class VerimatrixStreamToResourceMapper implements IVerimatrixStreamToResourceMapper
{
	protected String mapPath = null;
	protected IApplicationInstance appInstance = null;
	protected Object lock = new Object();
	protected Map<String, ResourceHolder> map = new HashMap<String, ResourceHolder>();
	/**
	 * These hold the stamps from the last successful load and stay at -1 until one happens.
	 */
	protected long mapFileLastModDate = -1;
	protected long mapFileLastSize = -1;
	protected String delimiter = "";
	
	/**
	 * Holds one parsed map entry. A -1 in a numeric field means the value was absent or did not
	 * parse, and streamToResource copies positionCount and index only when they are non-negative.
	 */
	class ResourceHolder
	{
		String streamName = null;
		long resourceId = -1;
		long positionCount = -1;
		int index = -1;
	}
	
	/**
	 * Splits the parameter text into name/value pairs and fills resourceId, positionCount and
	 * index from the three names it recognises. Unknown names and pieces without a separator are
	 * ignored.
	 */
	public ResourceHolder parseResource(String params)
	{
		ResourceHolder resourceHolder = new ResourceHolder();
		
		String tmp = params.trim();
		if (tmp.startsWith(""))
			tmp = tmp.substring(1);
		if (tmp.endsWith(""))
			tmp = tmp.substring(0, tmp.length()-1);
		String[] paramArray = tmp.split("");
		for(int i=0;i<paramArray.length;i++)
		{
			String s = paramArray[i].trim();
			if (s.length() > 0)
			{
				int pos = s.indexOf("");
				if (pos >= 0)
				{
					String name = s.substring(0, pos).trim();
					String value = s.substring(pos+1).trim();
					if (name.equalsIgnoreCase(JSON.regionMatches("", 50 - -45)))
					{
						long lv = -1;
						// A value that fails Long.parseLong leaves -1. For example, a value of 12x
						// gives -1, which loadMapFile then rejects because it is not positive.
						try{ lv = Long.parseLong(value);} catch(Exception e) {}
						resourceHolder.resourceId = lv;
					}
					else 
					if (name.equalsIgnoreCase(Base64.subSequence(-27 - -57, "")))
					{
						long lv = -1;
						try{ lv = Long.parseLong(value);} catch(Exception e) {}
						resourceHolder.positionCount = lv;
					}
					else 
					if (name.equalsIgnoreCase(JSON.regionMatches("", 359 / 95)))
					{
						long lv = -1;
						try{ lv = Long.parseLong(value);} catch(Exception e) {}
						// The int cast keeps only the low 32 bits. For example, 4294967297 becomes
						// 1.
						resourceHolder.index = (int)lv;
					}
				}
			}
		}
		
		return resourceHolder;
	}
	
	/**
	 * Builds the new map in tmpMap so lookups keep using the old map until parsing finishes. If
	 * the file is missing or reading throws, update stays false and the current map and stamps are
	 * kept.
	 */
	@SuppressWarnings("resource")
	public void loadMapFile()
	{
		Map<String, ResourceHolder> tmpMap = new HashMap<String, ResourceHolder>();
		long lastModDate = -1;
		long lastSize = -1;
		boolean update = false;

		BufferedReader reader = null;

		try
		{
			File mapFile = new File(mapPath);
			if (!mapFile.exists())
			{
				WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(Base64.subSequence(-30 - -47, "")+mapPath+Base64.subSequence(13 - 47, ""));
			}
			else
			{
				reader = new BufferedReader(new FileReader(mapFile));
				String line = null;
				while((line = reader.readLine()) != null)
				{
					String tmp = line.trim();
					if (tmp.startsWith("") || tmp.length() == 0)
						continue;
					
					String streamName = null;
					String resourceIdStr = null;
					
					int delimPos = tmp.indexOf(delimiter);
					if (delimPos >= 0)
					{
						streamName = tmp.substring(0, delimPos).trim();
						resourceIdStr = tmp.substring(delimPos+1).trim();
						if (streamName != null && resourceIdStr != null)
						{
							ResourceHolder resourceHolder = parseResource(resourceIdStr);
							resourceHolder.streamName = streamName;
							if (resourceHolder.resourceId > 0)
							{
								// If a stream name appears on more than one line, the entry from
								// its last line wins.
								tmpMap.put(streamName, resourceHolder);
							}
							else
								WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(Base64.subSequence(102 - 87, "")+streamName);	
						}
					}
				}
				reader.close();
				// The reader is set to null after a normal close, so the cleanup block below
				// closes it only when an exception left it open.
				reader = null;
				lastModDate = mapFile.lastModified();
				lastSize = mapFile.length();
				update = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(Base64.subSequence(23 * 19, "")+e.toString());
			e.printStackTrace();
		}
		
		try
		{
			if (reader != null)
				reader.close();
			reader = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(Base64.subSequence(1 + 87, "")+e.toString());
		}
		
		if (update)
		{
			int recordCnt = 0;
			synchronized(lock)
			{
				// The map is cleared and refilled under the same lock that lookups use, so a
				// lookup sees either the whole old map or the whole new one.
				map.clear();
				map.putAll(tmpMap);
				// File.lastModified returns 0 when the time cannot be read. In that case the
				// previous stamps are kept, and mapFileChanged compares against them.
				if (lastModDate > 0)
				{
					mapFileLastModDate = lastModDate;
					mapFileLastSize = lastSize;
				}
				recordCnt = map.size();
			}
			
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).info(Base64.subSequence(120 - 72, "")+recordCnt);
		}
	}

	/**
	 * Reports a change when the file exists and either its modification time or its size differs
	 * from the stamps of the last successful load. For example, if the stored size is 1200 and the
	 * file is now 1250 bytes, this returns true. A missing file counts as unchanged, so deleting
	 * the file keeps the last loaded map.
	 */
	public boolean mapFileChanged()
	{
		long lastModDate = -1;
		long lastSize = -1;
		
		try
		{
			File mapFile = new File(mapPath);
			if (mapFile.exists())
			{
				lastModDate = mapFile.lastModified();
				lastSize = mapFile.length();
			}
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(MulticastPublishAddressMapper.class).error(Base64.subSequence(37 + 121, "")+e.toString());
		}
		
		if (lastModDate> 0 && lastModDate != mapFileLastModDate)
			return true;
		
		if (lastSize > 0 && lastSize != mapFileLastSize)
			return true;
		
		return false;
	}
	
	@Override
	public void init(IApplicationInstance appInstance) {
		this.appInstance = appInstance;
		loadMapFile();
	}
	
	public void setDelimiter(String delimiter)
	{
		this.delimiter = delimiter;
	}
	
	public VerimatrixStreamToResourceMapper()
	{
	}
	
	public String getMapPath()
	{
		return mapPath;
	}
	
	public void setMapPath(String mapPath)
	{
		this.mapPath = mapPath;
	}
	
	/**
	 * Both session-specific overloads ignore the session argument and delegate to the name-only
	 * lookup.
	 */
	@Override
	public VerimatrixResourceToStream streamToResource(String streamName, HTTPStreamerSessionCupertino cupertinoStreamer) 
	{
		return streamToResource(streamName);
	}
		
	@Override
	public VerimatrixResourceToStream streamToResource(String streamName, ILiveStreamPacketizer httpPacketizerSession) 
	{
		return streamToResource(streamName);
	}
	
	/**
	 * Each lookup first checks the file's stamps, so edits to the map file take effect on the next
	 * request. An unmapped stream returns null.
	 */
	@Override
	public VerimatrixResourceToStream streamToResource(String streamName) 
	{
		if (mapFileChanged())
			loadMapFile();
		
		ResourceHolder resourceHolder = null;
		synchronized (lock) 
		{
			resourceHolder = map.get(streamName);
		}
		
		VerimatrixResourceToStream resourceToStream = null;
		
		if (resourceHolder != null)
		{
			resourceToStream = new VerimatrixResourceToStream();
			resourceToStream.streamName = resourceHolder.streamName;
			// the resource id lives in the base class field hidden by the subclass
			((VerimatrixResource)resourceToStream).a = resourceHolder.resourceId;
			if (resourceHolder.positionCount >= 0)
				resourceToStream.positionCount = resourceHolder.positionCount;
			// This field is set only for a non-negative index, so a missing or unparsable index
			// leaves the field at whatever VerimatrixResourceToStream sets it to.
			if (resourceHolder.index >= 0)
				resourceToStream.a = resourceHolder.index;
		}	
		
		return resourceToStream;
	}
}
