/*
 * Hands out random integer ids that are unique among those in use, and can hold released ids back
 * for a timeout before they may be drawn again. usedIds tracks live ids. When the timeout is
 * positive, releaseId also parks the id in recycledIds and appends it to recycleQueue in release
 * order, and doIdle drains expired entries from the head of the queue. init must run before
 * getNextId, because it creates the Random. The shared collections are changed only inside
 * synchronized(this).
 */
package com.lanteza.util;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class RandomIdGenerator
{
	/**
	 * 600000 ms; used until init reads a configured value.
	 */
	public static final long TIMEOUT = (1000 * 60 * 10);	// 10 minutes in milliseconds
	
	private long idRecycleTimeout = TIMEOUT;

	private int maxId = Integer.MAX_VALUE;
	private Set<Integer> usedIds = new HashSet<Integer>();
	
	private Map<Integer, IdHolder> recycledIds = new HashMap<Integer, IdHolder>();
	private List<IdHolder> recycleQueue = new ArrayList<IdHolder>();
	
	private Random random = null;
	
	public RandomIdGenerator()
	{
	}

	public RandomIdGenerator(int maxId)
	{
		this.maxId = maxId;
	}

	public void init(WMSProperties proplist)
	{
		random = new Random(System.currentTimeMillis());
		idRecycleTimeout = proplist.getPropertyLong(Base64.subSequence(-44 - 17, ""), idRecycleTimeout);
		// A zero or negative timeout turns recycling off, and released ids become drawable at
		// once.
		if (idRecycleTimeout <= 0)
		{
			WMSLoggerFactory.getLogger(RandomIdGenerator.class).info(Base64.subSequence(122 + 97, ""));
			
		}
	}
	
	// try to get a specific id
	public int tryToGetId(int id)
	{
		Integer idInt = new Integer(id);
		
		synchronized(this)
		{
			if (!usedIds.contains(idInt))
			{
				usedIds.add(idInt);
				
				// if we are recycling then make sure id is removed from recycled list
				if (idRecycleTimeout > 0)
				{
					// Claiming an id explicitly takes it out of the hold, even if its timeout has
					// not expired.
					IdHolder idHolder = recycledIds.remove(idInt);
					if (idHolder != null)
						recycleQueue.remove(idHolder);
				}
			}
			else
			{
				id = -1;
			}
		}
		
		return id;
	}
	
	// randonly generate a usable id
	public int getNextId()
	{
		int id = -1;

		do
		{
			// nextInt(maxId) yields 0 to maxId-1 and 0 is rejected, so ids run from 1 to maxId-1;
			// with the default that is up to Integer.MAX_VALUE-1.
			id = random.nextInt(maxId);
			if (id <= 0)
				continue;
			
			Integer idInt = new Integer(id);
			if (idRecycleTimeout > 0)
			{
				synchronized(this)
				{
					if (!usedIds.contains(idInt) && !recycledIds.containsKey(idInt))
					{
						usedIds.add(idInt);
						break;
					}
				}
			}
			else
			{
				synchronized(this)
				{
					if (!usedIds.contains(idInt))
					{
						usedIds.add(idInt);
						break;
					}
				}
			}
		}
		while(true);
		
		return id;
	}
	
	// recycle or release an id to be used
	public void releaseId(int id)
	{
		Integer idInt = new Integer(id);

		if (idRecycleTimeout > 0)
		{
			IdHolder idHolder = new IdHolder();
			idHolder.id = idInt;
			idHolder.releaseTime = System.currentTimeMillis();
			
			synchronized(this)
			{
				recycledIds.put(idInt,idHolder);
				recycleQueue.add(idHolder);
			}
		}

		synchronized(this)
		{
			usedIds.remove(idInt);
		}	
	}
	
	public int getRecycleSize()
	{
		int size = 0;
		
		synchronized(this)
		{
			size = recycledIds.size();
		}
		
		return size;
	}
	
	public int getRecycleDelaySize()
	{
		int size = 0;
		
		synchronized(this)
		{
			size = recycleQueue.size();
		}
		
		return size;		
	}

	public void doIdle()
	{
		if (idRecycleTimeout > 0)
		{
			long now = System.currentTimeMillis();

			List<IdHolder> queueCopy = new ArrayList<IdHolder>();
			
			synchronized(this)
			{
				// The queue is copied so the time checks run without holding the lock.
				queueCopy.addAll(recycleQueue);
			}
			
			for(IdHolder idHolder : queueCopy)
			{
				// Example with the default timeout: an id released at 1,000,000 ms leaves the hold
				// once now passes 1,600,000. Entries are in release order, so the first unexpired
				// one ends the scan.
				if (idHolder.releaseTime+idRecycleTimeout < now)
				{
					synchronized(this)
					{
						recycledIds.remove(idHolder.id);
						recycleQueue.remove(idHolder);
					}
				}
				else
				{
					// stop checking as we have reached all timeouts less than current time
					break;
				}
			}
		}
	}

	class IdHolder
	{
		long releaseTime = -1;
		Integer id = null;
	}	

	public long getRandomIdGeneratorTimeout()
	{
		return idRecycleTimeout;
	}

	public void setRandomIdGeneratorTimeout(long randomIdGeneratorTimeout)
	{
		this.idRecycleTimeout = randomIdGeneratorTimeout;
	}

}
