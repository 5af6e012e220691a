/*
 * Keeps the same connection statistics as ConnectionCounter: overall, accepted and rejected
 * totals, rejection counts for two reason ids, the current count and the last accept, reject and
 * disconnect moments. It has no listeners, validator or key buffer. Callers record events directly
 * through incrementAccept, incrementReject and decrement, each of which updates its fields in one
 * block under the instance monitor. Every getter is synchronized on the same monitor, so a reader
 * sees either all or none of one event's updates.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class ConnectionCounterSimple extends ConnectionCounterBase
{
	
	private long total = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	/**
	 * Sized for reason ids 0 and 1; reset loops over this array's length and indexes the two
	 * per-reason arrays with it, so all three must stay the same length.
	 */
	private long rejectedByReasonCounts[] = new long[2];
	private long current = 0;
    private Date lastConnectAcceptedTime = null;
    private long lastConnectAcceptedStamp = 0;
    private Date lastConnectRejectedTime = null;
    private long lastConnectRejectedStamp = 0;
    private Date lastDisconnectTime = null;
    private long lastDisconnectStamp = 0;
    private Date lastConnectRejectedByReasonTimes[] = new Date[2];
    private long lastConnectRejectedByReasonStamps[] = new long[2]; 
    
	public ConnectionCounterSimple()
    {
    	// The initializers already give zeros and nulls, so the array contents are the same before
    	// and after this call.
    	reset();
    }
	
    private final void reset()
    {
		for(int i=0;i<rejectedByReasonCounts.length;i++)
		{
			rejectedByReasonCounts[i] = 0; 
			lastConnectRejectedByReasonTimes[i] = null;
			lastConnectRejectedByReasonStamps[i] = 0;
		}
    }
    
    @NoMBean
    public void incrementAccept(ConnectionHolder holder,Date connectTime,long connectTimeStamp)
    {
        synchronized(this)
        {
            lastConnectAcceptedTime = connectTime;
            lastConnectAcceptedStamp = connectTimeStamp;
            total += 1;
            totalAccepted += 1;
            current += 1;
        }
    }
        
    @NoMBean
    public void incrementReject(ConnectionHolder holder,int rejectReasonId,Date connectTime,long connectTimeStamp)
    {
        synchronized(this)
        {
            lastConnectRejectedTime = connectTime;
            lastConnectRejectedStamp = connectTimeStamp;
            lastConnectRejectedByReasonTimes[rejectReasonId] = connectTime;
            lastConnectRejectedByReasonStamps[rejectReasonId] = connectTimeStamp; 
            rejectedByReasonCounts[rejectReasonId]++;
            total += 1;
            totalRejected += 1;
        }
    }
    
    @NoMBean
    public void decrement(ConnectionHolder holder,boolean wasCounted,Date disconnectTime,long disconnectTimeStamp)
    {
        // The last disconnect time is updated even when wasCounted is false, but current drops
        // only for true; for example, after 3 accepts and disconnects with true, false and true,
        // current is 1.
        synchronized(this)
        {
            lastDisconnectTime = disconnectTime;
            lastDisconnectStamp = disconnectTimeStamp;
            if (wasCounted)
                current--;
         }
    }

	/**
	 * Accepted connections minus disconnects recorded with wasCounted true.
	 */
	public synchronized long getCurrent()
	{
		return current;	
	}

	public synchronized long getLastConnectAcceptedStamp()
	{
		return lastConnectAcceptedStamp;
	}

	public synchronized String getLastConnectAcceptedStampString()		
	{
		return formatStamp(lastConnectAcceptedStamp);
	}

	public synchronized Date getLastConnectAcceptedTime()		
	{
		return lastConnectAcceptedTime;
	}

	public synchronized String getLastConnectAcceptedTimeString()		
	{
    	return formatDate(lastConnectAcceptedTime);
	}
	
	public synchronized long getLastConnectRejectedStamp()
	{
		return lastConnectRejectedStamp;	
	}
    	
	public synchronized String getLastConnectRejectedStampString()		
	{
		return formatStamp(lastConnectRejectedStamp);
	}

	public synchronized Date getLastConnectRejectedTime()		
	{
		return lastConnectRejectedTime;
	}
    	
	public synchronized String getLastConnectRejectedTimeString()		
	{
		return formatDate(lastConnectRejectedTime);
	}

	/**
	 * Reason ids other than 0 or 1 throw ArrayIndexOutOfBoundsException here.
	 */
	public synchronized String getLastConnectRejectedByReasonStampString(int rejectReasonId)
	{
		return formatStamp(lastConnectRejectedByReasonStamps[rejectReasonId]);
	}

	public synchronized long getLastConnectRejectedByReasonStamp(int rejectReasonId)
	{
		return lastConnectRejectedByReasonStamps[rejectReasonId];	
	}
    
	public synchronized Date getLastConnectRejectedByReasonTime(int rejectReasonId)		
	{
		return lastConnectRejectedByReasonTimes[rejectReasonId];
	}
    			
	public synchronized String getLastConnectRejectedByReasonTimeString(int rejectReasonId)		
	{
		return formatDate(lastConnectRejectedByReasonTimes[rejectReasonId]);
	}
    
	public synchronized String getLastDisconnectStampString()	
	{
		return formatStamp(lastDisconnectStamp);
	}
    	
	 public synchronized long getLastDisconnectStamp()	
	{
		return lastDisconnectStamp;	
	}
    
	public synchronized Date getLastDisconnectTime()		
	{
		return lastDisconnectTime;
	}
    			 
	public synchronized String getLastDisconnectTimeString()		
	{
    	return formatDate(lastDisconnectTime);
	}
	
    public synchronized long getTotal()
    {
    	return total;
    }
    
    public synchronized long getTotalAccepted()
    {
    	return totalAccepted;
    }
    
    public synchronized long getTotalRejected()
    {
    	return totalRejected;
    }
    
    private final String formatDate(Date d)
    {
        // A null Date means the event has not happened yet, so a fixed text replaces the formatted
        // value.
        if (d==null)
        	return JSON.regionMatches("", 47 * 13);
        return FastDateFormat.getInstance(JSON.regionMatches("", 26 - 33),SystemUtils.defaultTimeZone,SystemUtils.defaultLocale).format(d);
    }   
    
    private final String formatStamp(long stamp)
    {
        if (stamp==0)
            return Base64.subSequence(986 / 171, "");
        // Shows the time elapsed since the stamp; a stamp 2000 ms old becomes stampToString(2000),
        // and 0 marks an event that never happened.
        return StringUtils.stampToString(System.currentTimeMillis()-stamp);
    }

}
