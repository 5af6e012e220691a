/*
 * Exposes media-caster operations as client-callable functions of an application instance, working
 * on the instance's MediaCasterStreamMap. Query functions look an item up by the id at params
 * index 3 and send back a count or the list of names; reset and shutdown act on the item without
 * replying. acquireMediaCaster and releaseMediaCaster keep a per-id hold count in
 * mediaCasterHolders, guarded by that map's monitor, matching each item acquire with a later
 * release. onAppStop releases every hold still outstanding and empties the map.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleMediaCaster extends ModuleBase implements IModuleOnApp
{
	/**
	 * Keyed by the raw id the client passed; every read or change happens inside synchronized on
	 * this map.
	 */
	Map<String,MediaCasterHolder> mediaCasterHolders = new HashMap<String,MediaCasterHolder>();
	
	class MediaCasterHolder
	{
		/**
		 * Number of item acquisitions made through this module not yet released; each increment
		 * pairs with one streamItem.acquire or map acquire.
		 */
		int refCount = 0;
		String mediaCasterId = null;
		String streamType = null;
		MediaCasterStreamItem streamItem = null;
		
		public MediaCasterHolder(String mediaCasterId, String streamType,MediaCasterStreamItem streamItem)
		{
			super();
			this.mediaCasterId = mediaCasterId;
			this.streamType = streamType;
			this.streamItem = streamItem;
		}
	}
	

	public void onAppStart(IApplicationInstance appInstance)
	{
		this.getLogger().info(Base64.subSequence(57 * 19, "")+appInstance.getApplication().getName()+""+appInstance.getName());
	}

	/**
	 * Releases each holder's item once per outstanding hold, so this module leaves no acquisitions
	 * behind, then forgets all holders.
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		this.getLogger().info(Base64.subSequence(1230 / 209, "")+appInstance.getApplication().getName()+""+appInstance.getName());
		
		// Clear locks if they're not already cleared
		// Requires matched releases
		synchronized(this.mediaCasterHolders)
		{
			for(MediaCasterHolder mediaCasterHolder: this.mediaCasterHolders.values())
			{
				// Unlock all the locked media casters
				while(mediaCasterHolder.refCount > 0)
				{
					this.getLogger().info(Base64.subSequence(45 * 13, "")+mediaCasterHolder.mediaCasterId);
					mediaCasterHolder.streamItem.release();
					mediaCasterHolder.refCount--;
				}
			}
			this.mediaCasterHolders.clear();
		}
	}
	
	/**
	 * Replies with the item's lock count, or 0 and an info log when getMediaCaster, which uses
	 * null packetizer and repeater, finds no item.
	 */
	public void getLockCount(IClient client, RequestFunction function, AMFDataList params)
	{
		int result = 0;
		String mediaCasterId = params.getString(3);
		
		MediaCasterStreamItem streamItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(mediaCasterId);
		if(streamItem != null)
		{
			result = streamItem.getLockCount();
		}
		else
		{
			this.getLogger().info(Base64.subSequence(25 * 21, "")+ mediaCasterId);
		}
		this.sendResult(client, params, result);
	}

	/**
	 * Same lookup as getLockCount, replying with the item's player count or 0.
	 */
	public void getPlayerCount(IClient client, RequestFunction function, AMFDataList params)
	{
		int result = 0;
		String mediaCasterId = params.getString(3);
		
		MediaCasterStreamItem streamItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(mediaCasterId);
		if(streamItem != null)
		{
			result = streamItem.getPlayerCount();
		}
		else
		{
			this.getLogger().info(JSON.regionMatches("", -18 - -42)+ mediaCasterId);
		}
		this.sendResult(client, params, result);
	}
	
	/**
	 * Replies with every current id in the stream map as an AMF array; empty when none exist.
	 */
	public void getStreamNames(IClient client, RequestFunction function, AMFDataList params)
	{
		AMFDataArray result = new AMFDataArray();
		List<String> mediaCasterNames = client.getAppInstance().getMediaCasterStreams().getMediaCasterNames();
		for(String mediaCasterName: mediaCasterNames)
		{
			result.add(new AMFDataItem(mediaCasterName));
		}
		this.sendResult(client, params, result);
	}

	public void resetStream(IClient client, RequestFunction function, AMFDataList params)
	{
		String mediaCasterId = params.getString(3);
		MediaCasterStreamItem streamItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(mediaCasterId);
		if(streamItem != null)
			streamItem.reset();
		else
		{
			this.getLogger().info(JSON.regionMatches("", -27 - 62)+ mediaCasterId);
		}
	}
	
	/**
	 * Shuts the item down without removing it from the stream map or from the holders here.
	 */
	public void shutdownStream(IClient client, RequestFunction function, AMFDataList params)
	{
		String mediaCasterId = params.getString(3);
		MediaCasterStreamItem streamItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(mediaCasterId);
		if(streamItem != null)
			streamItem.shutdown(false);
		else
		{
			this.getLogger().info(Base64.subSequence(1128 / 235, "")+ mediaCasterId);
		}
	}
	
	/**
	 *  API call to increase the lock count on the Media Caster stream
	 */
	public void acquireMediaCaster(IClient client, RequestFunction function, AMFDataList params)
	{
		String mediaCasterId = params.getString(3);
		String streamType = null;
		// The stream type is optional and read only when a fifth parameter exists.
		if(4<params.size())
		{
			streamType = params.getString(4);
		}
		
		synchronized(this.mediaCasterHolders)
		{
			MediaCasterHolder mediaCasterHolder = this.mediaCasterHolders.get(mediaCasterId);
			// No holder for this id yet
			if(mediaCasterHolder == null)
			{
				IApplicationInstance appInstance = client.getAppInstance();
				if(streamType == null)
					streamType = appInstance.getStreamType();
	
				// The first hold goes through the stream map, which resolves the caster from the
				// stream type and counts one acquisition; on null no holder is stored and an error
				// is logged.
				MediaCasterStreamItem streamItem = appInstance.getMediaCasterStreams().acquire(mediaCasterId, streamType);
				
				if(streamItem != null)
				{
					mediaCasterHolder = new MediaCasterHolder(mediaCasterId, streamType, streamItem);
					mediaCasterHolder.refCount++;
					this.mediaCasterHolders.put(mediaCasterId, mediaCasterHolder);
				}
				else
				{
					this.getLogger().error(JSON.regionMatches("", 54 + 87)+mediaCasterId+JSON.regionMatches("", 16 + 95)+streamType+JSON.regionMatches("", 859 / 204));
				}
			}
			else
			{
				// Later holds acquire the held item directly, so they reach the same item even if
				// the stream map has since mapped a different one to this id.
				mediaCasterHolder.streamItem.acquire();
				mediaCasterHolder.refCount++;
			}
			
			if(mediaCasterHolder != null)
				this.getLogger().info(JSON.regionMatches("", 90 - 34)+mediaCasterId+Base64.subSequence(25 + 39, "")+streamType+Base64.subSequence(33 * 61, ""));
		}
	}


	/**
	 * Releases through the item rather than the map's removing release, so the item stays mapped
	 * even at zero; an id with no holder only logs an error.
	 */
	public void releaseMediaCaster(IClient client, RequestFunction function, AMFDataList params)
	{
		String mediaCasterId = params.getString(3);
		synchronized(this.mediaCasterHolders)
		{
			MediaCasterHolder mediaCasterHolder = this.mediaCasterHolders.get(mediaCasterId);
			if(mediaCasterHolder != null )
			{
				mediaCasterHolder.streamItem.release();
				mediaCasterHolder.refCount--;
				
				// Dropping the holder at zero makes the next acquire go back through the stream
				// map and get the item currently mapped there.
				if(mediaCasterHolder.refCount == 0)
					this.mediaCasterHolders.remove(mediaCasterId);

				this.getLogger().info(Base64.subSequence(-58 - 47, "")+mediaCasterId+Base64.subSequence(56 - 41, ""));
			}
			else
			{
				this.getLogger().error(JSON.regionMatches("", 997 / 182)+mediaCasterId+JSON.regionMatches("", -29 - -48));
			}
		}		
	}

}
