/*
 * Keeps a transcoder's name groups keyed by name and decides when each group is sent. init
 * initializes and checks every group, and sends groups with members that are already ready at
 * once. The others go to a daemon DelayStart thread that polls them until each is ready, until a
 * timeout after the session has processed enough packets, or until it is stopped. shutdown stops
 * that thread and shuts down every group. One lock guards the map and is handed to each added
 * group.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderStreamNameGroups
{
	protected Object lock = new Object();		
	protected Map<String, TranscoderStreamNameGroup> members = new HashMap<String, TranscoderStreamNameGroup>();
	/**
	 * Set only while a delay thread exists; cleared by shutdown and by the thread itself when it
	 * exits.
	 */
	protected DelayStart delayStart = null; 			

	/**
	 * Polls the pending groups every pollIntervalMillis. ready records when the session first
	 * shows enough processed packets. After timeoutMillis past that moment, a group whose bitrate
	 * is known may be sent incomplete; any groups still left are logged with their rediness and
	 * dropped.
	 */
	class DelayStart extends Thread
	{
		List<TranscoderStreamNameGroup> groups  = null;
		int pollIntervalMillis = 75;
		long timeoutMillis = 5000;
		LiveStreamTranscoder transcoder = null;
		boolean running = true;
		
        public void run()
		{
    		long ready=-1;
    		
    		do
    		{
    			long time = System.currentTimeMillis();

    			if (ready < 0)
    			{
	    			TranscoderSession sess = transcoder.getTranscodingSession();
	    			if (sess != null)
	    			{
	    				// The clock starts at more than 2 audio and more than 2 video packets, or
	    				// more than 15 of either alone: 3 and 3 start it, as does 16 video with no
	    				// audio, but 2 audio and 15 video do not.
	    				if (sess.getMediaPacketsAudioProcessed() > 2 && sess.getMediaPacketsVideoProcessed() > 2)
	    					ready = time;
	    				else
	    				{
	        				if (sess.getMediaPacketsAudioProcessed() > 15 || sess.getMediaPacketsVideoProcessed() > 15)
	        					ready = time;
	    				}
	    			}
    			}
    				
    			// Iterating a copy lets sent groups be removed from groups inside the loop.
    			List<TranscoderStreamNameGroup> allGroups = new ArrayList<TranscoderStreamNameGroup>();
    			allGroups.addAll(groups);
    			
    			for(TranscoderStreamNameGroup nameGroup : allGroups)
    			{
		    		TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
		    		nameGroup.checkRediness(rediness);
		    		
		    		if (rediness.isReady())
		    		{
		    			nameGroup.send(transcoder);
		    			groups.remove(nameGroup);
		    		}
		    		else if (ready >= 0 && time - ready > timeoutMillis)
		    		{
		    			if (rediness.isBitrateReady())
		    			{
			    			nameGroup.send(transcoder);
			    			groups.remove(nameGroup);
		    			}
		    		}

		    		if (!running)
		    			break;
    			}
    			
    			// Once the timeout has passed, the thread ends after this sweep; groups still
    			// waiting are only logged, never sent.
    			if (ready >= 0 && time - ready > timeoutMillis)
    			{
    	    		for(TranscoderStreamNameGroup nameGroup : groups)
    				{
			    		TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
			    		nameGroup.checkRediness(rediness);
			    		WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(JSON.regionMatches("", 599 / 87) + transcoder.getContextStr() + Base64.subSequence(59 * 59, "") + nameGroup.getName() + Base64.subSequence(668 / 96, "") + rediness + "");
    				}
    	    		break;
    			}
    			
    			if (groups.size() <= 0 || !running)
    				break;

    			try
    			{
    				Thread.sleep(pollIntervalMillis);
    			}
    			catch(Exception e){}
    		}
    		while(running);

    		delayStart = null;
		}		
	}		
	
    public void init(LiveStreamTranscoder transcoder, TranscoderStream stream)
	{
		List<TranscoderStreamNameGroup> allGroups = new ArrayList<TranscoderStreamNameGroup>();
		synchronized(lock)
		{
			allGroups.addAll(members.values());
		}
		
		List<TranscoderStreamNameGroup> delayStartGroups = new ArrayList<TranscoderStreamNameGroup>();
		
		for(TranscoderStreamNameGroup nameGroup : allGroups)
		{
			nameGroup.init(transcoder, stream);
    		TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();

    		nameGroup.checkRediness(rediness);
    		// Groups with no members are neither sent nor handed to the delay thread.
    		if (nameGroup.getMemberCount() > 0)
    		{
        		if(rediness.isReady())
        			nameGroup.send(transcoder);
        		else
        		{
        			delayStartGroups.add(nameGroup);
        		}
    		}
		}
			
		if (delayStartGroups.size() > 0)
		{
			delayStart = new DelayStart();
			delayStart.setName(JSON.regionMatches("", 120 - 38) + transcoder.getContextStr() + "");
			delayStart.setDaemon(true);
			delayStart.groups = delayStartGroups;
			// The transcoder's configured timeout replaces the 5000 ms default.
			delayStart.timeoutMillis = transcoder.getStreamNameGroupDelayStartTimeout();
			delayStart.transcoder = transcoder;
			delayStart.start();				
			
		}
	}

    public void shutdown(LiveStreamTranscoder transcoder)
    {
        // This only signals the thread; it notices at its next check of running, which can be
        // after a sleep of up to pollIntervalMillis.
        if (delayStart != null)
			delayStart.running = false;
        delayStart = null;
        List<TranscoderStreamNameGroup> allGroups = new ArrayList<TranscoderStreamNameGroup>();
		synchronized(lock)
		{
			allGroups.addAll(members.values());
		}
		
		for(TranscoderStreamNameGroup nameGroup : allGroups)
		{
			nameGroup.shutdown(transcoder);
		}
    }

    
    public void addNameGroup(TranscoderStreamNameGroup nameGroup)
	{
		synchronized(lock)
		{
			// A group with a name already present replaces the earlier entry; the lock is then
			// handed to the group through setLock.
			members.put(nameGroup.getName(), nameGroup);
			nameGroup.setLock(lock);
		}
	}

	public TranscoderStreamNameGroup removeNameGroup(TranscoderStreamNameGroup nameGroup)
	{
		TranscoderStreamNameGroup ret = null; 
		synchronized(lock)
		{
			return members.remove(nameGroup.getName());
		}
	}

	public TranscoderStreamNameGroup removeNameGroup(String name)
	{
		TranscoderStreamNameGroup ret = null; 
		synchronized(lock)
		{
			return members.remove(name);
		}
	}


	public TranscoderStreamNameGroup getNameGroup(String name)
	{
		synchronized(lock)
		{
			return members.get(name);
		}
	}

	/**
	 * Both getters return copies, so callers can iterate without holding the lock.
	 */
	public Set<String> getNameGroupNames()
	{
		Set<String> ret = new HashSet<String>();
		synchronized(lock)
		{
			ret.addAll(members.keySet());
		}
		return ret;
	}
	
	public List<TranscoderStreamNameGroup> getNameGroups()
	{
		List<TranscoderStreamNameGroup> ret = new ArrayList<TranscoderStreamNameGroup>();
		synchronized(lock)
		{
			ret.addAll(members.values());
		}
		return ret;
	}	
}
