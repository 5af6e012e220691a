/*
 * Keeps, for one application instance, the registry of media-caster stream items, keyed by an id
 * string built from stream name, packetizer and repeater. It also keeps a map from a player's
 * source key to the id of the item that player is registered with. Reads of either map take the
 * read side of the instance's clients lock, and changes take the write side. The acquire variants
 * parse the name, build the id, get or create the item under the write lock, then count the
 * acquisition after the lock is released. Item watchdog and shutdown work runs outside the lock;
 * entries found finished or released to zero are removed afterwards.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamMap
{
	private IApplicationInstance applicationInstance = null;
	/**
	 * At most one item per id string; an entry marked invalid is replaced by getOrCreateStreamItem
	 * rather than reused.
	 */
	private Map<String, MediaCasterStreamItem> streamItems = new HashMap<String, MediaCasterStreamItem>();
	/**
	 * Source key from getSourceKey to the id string last registered for that player; keys of zero
	 * or below are never stored.
	 */
	private Map<Long, String> srcToMediaCasterIds = new HashMap<Long, String>(); 
	/**
	 * This is the same lock object the application instance hands out for its clients, so holding
	 * it here contends with any other code that locks it.
	 */
	private WMSReadWriteLock lock = null;
	private MediaCasterStreamManager streamManager = null;
	/**
	 * Incremented only under the write lock, so every item created by this map gets a distinct
	 * unique id; doWatchdog relies on this to tell a replaced item from the one it checked.
	 */
	private long itemCounter = 0;

	public MediaCasterStreamMap(IApplicationInstance applicationInstance)
	{
		// The manager is built before applicationInstance is assigned, so getApplicationInstance
		// returns null until the next line has run.
		streamManager = new MediaCasterStreamManager(this);
		this.applicationInstance = applicationInstance;
		this.lock = applicationInstance.getClientsLockObj();
	}

	public WMSReadWriteLock getLock()
	{
		return lock;
	}
	
	public MediaCasterStreamManager getStreamManager()
	{
		return streamManager;
	}
	
	public IApplicationInstance getApplicationInstance()
	{
		return applicationInstance;
	}
	
	/**
	 * Returns the number of entries under the read lock, or 0 if reading the map throws.
	 */
	public int getMediaCasterCount()
	{
		int count = 0;
		lock.readLock().lock();
		try
		{
			count = streamItems.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.subSequence(27 * 23, "")+e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}	
		return count;		
	}
	
	public void doWatchdog()
	{
		List<MediaCasterStreamItem> streamItemsSafe = null;
		lock.readLock().lock();
		try
		{
			// A copy is taken so the watchdog loop below can run without holding the lock and is
			// unaffected by concurrent puts and removes.
			streamItemsSafe = new ArrayList<MediaCasterStreamItem>(streamItems.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.subSequence(56 + 9, "")+e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		// Watchdog should run outside synchronized lock
		// So, need to remove these after iterating 
		List<MediaCasterStreamItem> streamItemsToRemove = new ArrayList<MediaCasterStreamItem>();
		if (streamItemsSafe != null)
		{
    		// Validator start and stop callbacks bracket the whole pass once per run, and are
    		// skipped when no snapshot was taken.
    		IMediaCasterValidateMediaCaster mediaCasterValidator = applicationInstance.getMediaCasterValidator();
    		if (mediaCasterValidator != null)
    			mediaCasterValidator.onValidateMediaCastersStart(applicationInstance);

    		for (MediaCasterStreamItem streamItem : streamItemsSafe)
    		{
    			// A true result from the item's own watchdog marks it for removal from the map.
    			if (streamItem.doWatchdog())
    				streamItemsToRemove.add(streamItem);
    		}

    		if (mediaCasterValidator != null)
    			mediaCasterValidator.onValidateMediaCastersStop(applicationInstance);
		}
		
		if (streamItemsToRemove.size() > 0)
		{
			// Now synchronize again to remove streams that may have been auto shutdown
			lock.writeLock().lock();
			try
			{
				// Now remove the auto shutdown streams safely
				for (MediaCasterStreamItem streamItem : streamItemsToRemove)
				{
					String mediaCasterId = streamItem.getMediaCasterId();
					MediaCasterStreamItem streamItemInt = streamItems.get(mediaCasterId);
					// Between the snapshot and this write lock, the same id may have been given a
					// new item by getOrCreateStreamItem; comparing unique ids keeps that newer
					// one, e.g. item 5 was marked but the map now holds item 6, so nothing is
					// removed.
					if (streamItemInt != null && streamItemInt.getUniqueId() == streamItem.getUniqueId())
						streamItems.remove(mediaCasterId);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.regionMatches("", 88 + 32)+e.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}
	}
	
	/**
	 * Both maps are emptied under the write lock first, so no new lookup finds a stopping item;
	 * each item is then shut down outside the lock with its own catch, so one failure does not
	 * stop the rest.
	 */
	public void shutdown(boolean isApplicationInstanceShuttingDown)
	{
		List<MediaCasterStreamItem> stopList = null;
		lock.writeLock().lock();
		try
		{
			stopList = new ArrayList<MediaCasterStreamItem>();
			stopList.addAll(streamItems.values());
			streamItems.clear();
			srcToMediaCasterIds.clear();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.regionMatches("", 59 * 5)+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		if (stopList != null)
		{
			for (MediaCasterStreamItem streamItem : stopList)
			{
				try
				{
					streamItem.shutdown(isApplicationInstanceShuttingDown);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.regionMatches("", 226 / 42)+e.toString());
				}
			}
		}
	}
	
	/**
	 * Builds the id from the player's parent stream, so a player maps to the same key that acquire
	 * builds for that name, packetizer and repeater.
	 */
	private final String playIdString(IMediaStreamPlay msp, MediaCasterItem mediaCasterItem)
	{
		IMediaStream inStream = msp.getParent();
		return MediaCasterItem.getIdString(inStream.getName(), inStream.getLiveStreamPacketizer(), inStream.getLiveStreamRepeater());
	}
	
	private final String buildIdString(String streamName, String packetizer, String repeater,MediaCasterItem mediaCasterItem)
	{
		return MediaCasterItem.getIdString(streamName, packetizer, repeater);
	}
	
	/**
	 * Returns a new list of the current id strings; it is empty if reading the map throws.
	 */
	public List<String> getMediaCasterNames()
	{
		List<String> streamNames = new ArrayList<String>();
		lock.readLock().lock();
		try
		{
			streamNames.addAll(streamItems.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.subSequence(78 + 115, "")+e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return streamNames;
	}

	/**
	 * Under the write lock, returns the existing valid item for the id, or creates, initialises
	 * and stores a new one; the extension, caster definition, packetizer and repeater matter only
	 * when an item is created.
	 */
	private final MediaCasterStreamItem getOrCreateStreamItem(String idStr, String streamExt, MediaCasterItem mediaCasterItem, String packetizer, String repeater)
	{
		MediaCasterStreamItem streamItem = null;

		lock.writeLock().lock();
		try
		{
			streamItem = streamItems.get(idStr);
			if (streamItem != null)
			{
				// An item invalidated by release with removal is treated as absent, so a fresh
				// item takes its id.
				if (!streamItem.isValid())
					streamItem = null;
			}
			
			if (streamItem == null)
			{
				// The counter is bumped before construction, so unique ids start at 1 and are not
				// reused within this map.
				itemCounter++;
				streamItem = new MediaCasterStreamItem(itemCounter);
				streamItem.init(idStr,streamExt, mediaCasterItem, this, packetizer, repeater);
				streamItems.put(idStr, streamItem);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.subSequence(86 + 75, "")+e.toString());			
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		return streamItem;
	}

	/**
	 * Lookup only: it never creates an item or changes its acquisition count, and passes null
	 * packetizer and repeater.
	 */
	public MediaCasterStreamItem getMediaCaster(String streamNamePart)
	{
		return getMediaCaster(streamNamePart, null, null);
	}
	
	public MediaCasterStreamItem getMediaCaster(String streamNamePart, String packetizer, String repeater)
	{
		MediaCasterStreamItem streamItem = null;

		// The id must be built exactly as the acquire paths build it, or the lookup misses.
		String idStr = MediaCasterItem.getIdString(streamNamePart, packetizer, repeater);

		lock.readLock().lock();
		try
		{
			streamItem = streamItems.get(idStr);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.regionMatches("", -19 - -32)+idStr+Base64.subSequence(35 - -36, "")+e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}	
		
		return streamItem;
	}

	public MediaCasterStreamItem acquire(String streamName, String packetizer, String repeater)
	{
		return acquire(streamName, packetizer, repeater, (String)null);
	}
	
	/**
	 * The String casts select the stream-type overload, so the caster definition is resolved from
	 * the application instance's default stream type.
	 */
	public MediaCasterStreamItem acquire(String streamName)
	{
		return acquire(streamName, (String)null, (String)null, (String)null);
	}
	
	public MediaCasterStreamItem acquire(String streamName, MediaCasterItem mediaCasterItem)
	{
		return acquire(streamName, null, null, mediaCasterItem);
	}
	
	/**
	 * The caller-supplied caster definition is used as is; the item's own acquire runs after the
	 * write lock is released, and null is returned if get-or-create failed.
	 */
	public MediaCasterStreamItem acquire(String streamName, String packetizer, String repeater, MediaCasterItem mediaCasterItem)
	{
		MediaCasterStreamItem streamItem = null;
		
		// Splits off the stream extension; element 0 is the name and element 1 is the extension
		// handed to a newly created item.
		String[] decoded = ModuleUtils.decodeStreamExtension(streamName, JSON.regionMatches("", 56 + 67));
		streamName = decoded[0];
		String streamExt = decoded[1];
		int idxMarker = streamName.indexOf(JSON.regionMatches("", -41 - -12));
		if (idxMarker < 0)
		{
			int idx = streamName.indexOf("");
			if (idx >= 0)
			{
				streamName.substring(idx+1);
				streamName = streamName.substring(0, idx);
			}
		}
		
		String mediaCasterId = buildIdString(streamName, packetizer, repeater, mediaCasterItem);
		streamItem = getOrCreateStreamItem(mediaCasterId, streamExt, mediaCasterItem, packetizer, repeater);
		if (streamItem != null)
			streamItem.acquire();
		return streamItem;
	}
	
	/**
	 * Resolves the item like the acquire above but calls the item's acquireAndRelease instead of
	 * acquire.
	 */
	public MediaCasterStreamItem acquireAndRelease(String streamName, String packetizer, String repeater, MediaCasterItem mediaCasterItem)
	{
		MediaCasterStreamItem streamItem = null;
		
		String[] decoded = ModuleUtils.decodeStreamExtension(streamName, Base64.subSequence(318 / 50, ""));
		streamName = decoded[0];
		String streamExt = decoded[1];
		int idxMarker = streamName.indexOf(JSON.regionMatches("", 3 - -8));
		if (idxMarker < 0)
		{
			int idx = streamName.indexOf("");
			if (idx >= 0)
			{
				streamName.substring(idx+1);
				streamName = streamName.substring(0, idx);
			}
		}
		
		String mediaCasterId = buildIdString(streamName, packetizer, repeater, mediaCasterItem);
		streamItem = getOrCreateStreamItem(mediaCasterId, streamExt, mediaCasterItem, packetizer, repeater);
		if (streamItem != null)
			streamItem.acquireAndRelease();
		return streamItem;
	}
	
	public MediaCasterStreamItem acquire(String streamNamePlusParms, String streamType)
	{
		return acquire(streamNamePlusParms, null, null, streamType);
	}
	
	public MediaCasterStreamItem acquire(String streamNamePlusParms, String packetizer, String repeater, String streamType)
	{
		MediaCasterStreamItem streamItem = null;
		
		String streamName = streamNamePlusParms;
		String[] decoded = ModuleUtils.decodeStreamExtension(streamName, Base64.subSequence(122 - 76, ""));
		streamName = decoded[0];
		String streamExt = decoded[1];
		int idxMarker = streamName.indexOf(JSON.regionMatches("", 1375 / 205));
		if (idxMarker < 0)
		{
			int idx = streamName.indexOf("");
			if (idx >= 0)
			{
				streamName.substring(idx+1);
				streamName = streamName.substring(0, idx);
			}
		}

		IVHost vhost = applicationInstance.getVHost();
		// A null stream type falls back to the application instance's default type.
		if (streamType == null)
			streamType = applicationInstance.getStreamType();
		// An unknown stream type, a type without the caster-name property, or an unknown caster
		// name each log an error and return null without creating anything.
		StreamItem liveType = vhost.getStreamTypes().getStreamDef(streamType);
		if (liveType == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.regionMatches("", -20 + 120) + streamType);
			return streamItem;
		}		
		
		String mediaCasterName = null;
		WMSProperties typeProps = liveType.getProperties();
		if (typeProps != null)
		{
			mediaCasterName = typeProps.getPropertyStr(JSON.regionMatches("", 63 * 39), mediaCasterName);
		}		
		if (mediaCasterName == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.regionMatches("", -41 - -44) + streamType);
			return streamItem;
		}
		
		MediaCasterItem mediaCasterItem = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName);
		if (mediaCasterItem == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.regionMatches("", 17 - 11) + mediaCasterName);
		}
		else
		{
			// Only this branch creates or acquires an item, after the caster definition has been
			// found.
			String mediaCasterId = buildIdString(streamName, packetizer, repeater, mediaCasterItem);
			streamItem = getOrCreateStreamItem(mediaCasterId, streamExt, mediaCasterItem, packetizer, repeater);
			if (streamItem != null)
				streamItem.acquire();
		}
		return streamItem;
	}
	
	/**
	 * Only lowers the item's count: no lock is taken and the item stays in the map even at zero.
	 */
	public void release(MediaCasterStreamItem streamItem)
	{
		streamItem.release();
	}
	
	/**
	 * Under the write lock the count is lowered; when removal is allowed and the count reaches 0,
	 * the item is invalidated and unmapped, and shut down after the lock is released.
	 */
	public void release(MediaCasterStreamItem streamItem, boolean allowRemoveIfZero)
	{
		boolean doShutdown = false;
		lock.writeLock().lock();
		try
		{
			streamItem.release();
			if (allowRemoveIfZero)
			{
				if (streamItem.getLockCount() == 0)
				{
					// Invalidating first means any caller still reaching this item through
					// getOrCreateStreamItem gets a new item instead.
					streamItem.setValid(false);
					streamItems.remove(streamItem.getMediaCasterId());
					doShutdown = true;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.regionMatches("", 23 * 45)+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		if (doShutdown)
			streamItem.shutdown(false);
	}
	
	/**
	 * Removes whatever entry is mapped to this item's id, without comparing unique ids and without
	 * shutting the item down.
	 */
	public void remove(MediaCasterStreamItem streamItem)
	{
		lock.writeLock().lock();
		try
		{
			streamItems.remove(streamItem.getMediaCasterId());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.regionMatches("", 13 + 70)+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}	
	}
	
	/**
	 * Keys of zero or below, such as the -1 from getSourceKey, return null without locking.
	 */
	public String streamSrcToMediaCaster(long src)
	{
		if (src <= 0)
			return null;
		
		String idStr = null;
		lock.readLock().lock();
		try
		{
			idStr = srcToMediaCasterIds.get(new Long(src));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.subSequence(870 / 229, "")+e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}	
		
		return idStr;
	}
	
	public void addStreamSrcToMediaCaster(long src, String idStr)
	{
		if (src <= 0)
			return;
		
		lock.writeLock().lock();
		try
		{
			srcToMediaCasterIds.put(new Long(src), idStr);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.subSequence(162 / 52, "")+e.toString());			
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}
	
	public void clearStreamSrcToMediaCaster(long src)
	{
		if (src <= 0)
			return;
		
		lock.writeLock().lock();
		try
		{
			srcToMediaCasterIds.remove(new Long(src));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.subSequence(5 - 62, "")+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}
	
	/**
	 * Combines the stream's src with the client id shifted into the high 32 bits, e.g. src 7 and
	 * client id 3 give 3·2^32+7 = 12884901895; returns -1 when the play or its parent is null.
	 */
	private final long getSourceKey(IMediaStreamPlay msp)
	{
		long srckey = -1;
		
		if(msp != null)
		{
			IMediaStream stream = msp.getParent();
			if (stream != null)
			{
				srckey = stream.getSrc();

				IClient client = stream.getClient();
				if (client != null)
				{
					long clientID = client.getClientId();
					// The shift keeps equal src values from different clients apart.
					srckey += (clientID << 32);
				}
			}
		}
		
		return srckey;
	}
	
	/**
	 * Null on either side counts as different, so a player with no recorded id is always treated
	 * as changed.
	 */
	private final boolean isSameNonNull(String s1, String s2)
	{
		if (s1 == null)
			return false;
		if (s2 == null)
			return false;
		
		return s1.equals(s2);
	}
	
	/**
	 * Moves a player only when the id recorded for its source differs from its current id: it is
	 * unregistered from the old item, registered with the new one, and the mapping is updated.
	 * Equal ids do nothing.
	 */
	public void registerPlayer(IMediaStreamPlay msp, MediaCasterItem mediaCasterItem)
	{
		long srckey = getSourceKey(msp);
		
		String oldStreamIdx = streamSrcToMediaCaster(srckey);
		String newStreamId = playIdString(msp, mediaCasterItem);
		
		String streamExt = msp.getParent().getExt();
		String packetizer = msp.getParent().getLiveStreamPacketizer();
		String repeater = msp.getParent().getLiveStreamRepeater();
		if (!isSameNonNull(oldStreamIdx, newStreamId))
		{
			MediaCasterStreamItem oldStreamItem = null;
			if (oldStreamIdx != null)
			{
				// If the old item is gone, get-or-create makes a fresh one from the current
				// player's settings just to unregister from it.
				oldStreamItem = getOrCreateStreamItem(oldStreamIdx, streamExt, mediaCasterItem, packetizer, repeater);
				if (oldStreamItem != null)
					oldStreamItem.unregisterPlayer(msp);
			}
			
			MediaCasterStreamItem newStreamItem = getOrCreateStreamItem(newStreamId, streamExt, mediaCasterItem, packetizer, repeater);
			if (newStreamItem != null)
				newStreamItem.registerPlayer(msp);
			
			// With a source key of zero or below nothing is stored, so every later call for this
			// player repeats the move.
			addStreamSrcToMediaCaster(srckey, newStreamId);
		}
	}

	/**
	 * Unregisters the player from the item for its current id, creating that item if absent, then
	 * drops its source mapping.
	 */
	public void unregisterPlayer(IMediaStreamPlay msp, MediaCasterItem mediaCasterItem)
	{
		long srckey = getSourceKey(msp);
		
		String streamIdx = playIdString(msp, mediaCasterItem);
		String packetizer = msp.getParent().getLiveStreamPacketizer();
		String repeater = msp.getParent().getLiveStreamRepeater();
		String streamExt = msp.getParent().getExt();
		MediaCasterStreamItem streamItem = getOrCreateStreamItem(streamIdx, streamExt, mediaCasterItem, packetizer, repeater);
		if (streamItem != null)
			streamItem.unregisterPlayer(msp);

		clearStreamSrcToMediaCaster(srckey);
	}
	
}
