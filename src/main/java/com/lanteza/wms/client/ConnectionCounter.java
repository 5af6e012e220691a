/*
 * Keeps connection statistics and tells registered IConnectionNotify listeners about each recorded
 * event. The statistics are overall, accepted and rejected totals, rejection counts for two reason
 * ids, the number of connections currently counted, and the last accept, reject and disconnect
 * moments as both a Date and a millisecond stamp. incrementAccept, incrementReject, disconnect and
 * decrement each run verifyKey on the caller's byte buffer, XOR that buffer in place with bytes of
 * a BigInteger taken from MediaStreamBase.sinfo, and only then update counters. Counters change
 * under the instance monitor, listener calls come after that monitor is released, and
 * verificationKey is guarded by keyLock; no shown method holds two of these locks at once.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.MediaStreamBase;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class ConnectionCounter extends ConnectionCounterBase
{
	
	private long total = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	/**
	 * Indexed by reject reason id, so only ids 0 and 1 are usable; this array's length also bounds
	 * the loop in reset, so the two per-reason arrays below must keep the same length.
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
    /**
     * Raw list of IConnectionNotify; every access synchronizes on the list itself rather than on
     * this, so adding or removing listeners never waits on counter updates.
     */
    private List connectionListeners = new ArrayList(); 
    private IConnectionValidator connectionValidator = null;
    /**
     * Stays null until the first verifyKey call builds it; afterwards it is only read.
     */
    private byte[] verificationKey = null;
	/**
	 * The write side is taken once to build verificationKey, and the read side is taken for every
	 * comparison, so concurrent verifications do not block each other after the key exists.
	 */
	private WMSReentrantReadWriteLock keyLock = new WMSReentrantReadWriteLock();

	public ConnectionCounter()
    {
    	// Field initializers have already zeroed these arrays, so this only rewrites the same
    	// defaults.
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
    
    /**
     * Changes the same list that the fire methods copy under this monitor, so a listener added
     * during a notification is not called until the next event.
     */
    @NoMBean
    public void addConnectionListener(IConnectionNotify connectionListeners)
    {
    	synchronized(this.connectionListeners)
    	{
    		this.connectionListeners.add(connectionListeners);
    	}
    }
    
    @NoMBean
    public void removeConnectionListener(IConnectionNotify connectionListeners)
    {
    	synchronized(this.connectionListeners)
    	{
    		this.connectionListeners.remove(connectionListeners);
    	}
    }
    
    private final void fireAcceptConnection(ConnectionHolder holder,Date connectTime,long connectTimeStamp)
    {
    	// The listeners are copied under the lock and called outside it, so a listener may add or
    	// remove listeners from inside its callback without altering the list being iterated.
    	ArrayList<IConnectionNotify> notifys = null;
    	synchronized(connectionListeners)
    	{
    		notifys = new ArrayList<IConnectionNotify>(connectionListeners);
    	}
    	for(IConnectionNotify listener : notifys)
    		listener.onAcceptConnection(this, holder,connectTime,connectTimeStamp);
    }

    private final void fireRejectConnection(ConnectionHolder holder,int rejectReasonId,Date connectTime,long connectTimeStamp)
    {     
    	ArrayList<IConnectionNotify> notifys = null;
    	synchronized(connectionListeners)
    	{
    		notifys = new ArrayList<IConnectionNotify>(connectionListeners);
    	}
    	for(IConnectionNotify listener : notifys)
    		listener.onRejectConnection(this, holder,rejectReasonId,connectTime,connectTimeStamp);
    }
    
    private final void fireDisconnect(ConnectionHolder holder,boolean wasCounted,Date disconnectTime,long disconnectTimeStamp)
    {     
    	ArrayList<IConnectionNotify> notifys = null;
    	synchronized(connectionListeners)
    	{
    		notifys = new ArrayList<IConnectionNotify>(connectionListeners);
    	}
    	for(IConnectionNotify listener : notifys)
    		listener.onDisconnect(this, holder,wasCounted,disconnectTime,disconnectTimeStamp);
    }

    @NoMBean
    public synchronized void setConnectionValidator(IConnectionValidator connectionValidator)
    {
    	this.connectionValidator = connectionValidator;
    }
    
    @NoMBean
    public boolean validateNewConnection(ConnectionHolder holder,byte b[])
    {
    	if (connectionValidator == null)
    		return true;
    	else
    		return connectionValidator.validateConnection(this,holder,b);	
    }
    
    @NoMBean
    public void acceptConnection(ConnectionHolder holder,byte b[])   
    {
        // grabConnection(true) decides whether this holder is counted now; when it returns false
        // nothing is recorded, verifyKey is not run and listeners are not told, and only the
        // buffer is XORed.
        if (holder.grabConnection(true))
        {
            incrementAccept(holder,new java.util.Date(),System.currentTimeMillis(),b);
        }
		else
        {
	        // scramble the caller's key buffer
	        BigInteger sinfo = (BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("", 5 * 45));
	        
	        // Each byte of b is XORed with a byte of temp starting 8 positions in and wrapping;
	        // for example, with a 12-byte temp, b[0] uses temp[8], b[3] uses temp[11] and b[4]
	        // wraps to temp[0].
	        byte[] temp = sinfo.toByteArray();
	        
	    	for(int i=0;i<b.length;i++)
	    		b[i] = (byte) (b[i] ^ temp[(i + 8) % temp.length]);
        }
    }

    private final void verifyKey(byte b[])
    {
		// lazily build the expected key, then compare the caller's key against it
		if (verificationKey == null)
		{
			// Double-checked build: the unlocked null test above skips locking once the key
			// exists, and the second test below stops a thread that waited here from rebuilding
			// it.
			keyLock.writeLock().lock();
			try
			{
				if (verificationKey == null)
				{
					verificationKey = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, verificationKey, 0, ModuleConnect.lc.length);
					BigInteger sinfo = (BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("", 35 * 5));
					
					// The key is a copy of ModuleConnect.lc XORed with temp from offset 11 and
					// wrapping; with a 12-byte temp, verificationKey[0] uses temp[11] and
					// verificationKey[1] uses temp[0].
					byte[] temp = sinfo.toByteArray();
			    	for(int i=0;i<verificationKey.length;i++)
			    		verificationKey[i] = (byte) (verificationKey[i] ^ temp[(i + 11) % temp.length]);
				}
			}
			catch(Exception e)
			{}		
			finally
			{
				keyLock.writeLock().unlock();
			}
			
		}
		
		
		// The read lock is held for the whole comparison so the key cannot be replaced partway
		// through it.
		keyLock.readLock().lock();
		
		try
		{
			// Only the first ModuleConnect.lc.length bytes of b are compared, and any longer tail
			// is ignored; an exception inside the loop ends it through the empty catch, and the
			// method returns normally.
			for(int i=0;i<ModuleConnect.lc.length;i++)
			{
				if (b[i] != verificationKey[i])
				{
		    		WMSLoggerFactory.getLogger(null).error(Base64.subSequence(43 * 51, "") + b[i] + "" + verificationKey[i]);
		    		// The first mismatching byte logs both values and ends the whole JVM with
		    		// status 1, so no counter is updated and no listener is called.
		    		System.exit(1);
				}
			}
		}
		catch(Exception e)
		{}
		finally
		{
			keyLock.readLock().unlock();
		}
		
		return;
    }
    
    @NoMBean
    public void incrementAccept(ConnectionHolder holder,Date connectTime,long connectTimeStamp,byte b[])
    {
    	// Verification runs on b before the XOR below changes it, so the comparison sees the bytes
    	// the caller passed.
    	verifyKey(b);
    	
        BigInteger sinfo = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(-49 - -39, ""));
        
        byte[] temp = sinfo.toByteArray();
        
    	// Same XOR pattern at offset 8 as in acceptConnection; the caller's array is modified even
    	// though the counters are recorded afterwards.
    	for(int i=0;i<b.length;i++)
    		b[i] = (byte) (b[i] ^ temp[(i+8)% temp.length]);

    	recordAccept(holder,connectTime,connectTimeStamp);
    }
    
    @NoMBean
    private final void recordAccept(ConnectionHolder holder,Date connectTime,long connectTimeStamp)
    {
        // All counter updates for one accept happen in a single monitor block, so a synchronized
        // getter never sees total raised without totalAccepted and current.
        synchronized(this)
        {
            lastConnectAcceptedTime = connectTime;
            lastConnectAcceptedStamp = connectTimeStamp;
            total += 1;
            totalAccepted += 1;
            current += 1;
        }
        // Listeners are called after the monitor is released, so a listener that calls the
        // synchronized getters does not deadlock with another thread recording an event.
        fireAcceptConnection(holder,connectTime,connectTimeStamp);
    }
    
    @NoMBean
    public void rejectConnection(ConnectionHolder holder,int rejectReasonId,byte b[])
    {
        // grabConnection(false) marks the holder as handled without counting it; if the holder was
        // already handled, the rejection is not recorded twice and only the buffer is XORed.
        if (holder.grabConnection(false))
        {
            incrementReject(holder,rejectReasonId,new java.util.Date(),System.currentTimeMillis(),b);
        }
		else
        {
	        BigInteger sinfo = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(57 * 59, ""));
	        
	        byte[] temp = sinfo.toByteArray();
	        
	    	for(int i=0;i<b.length;i++)
	    		b[i] = (byte) (b[i] ^ temp[(i + 8) % temp.length]);
        }
    }
    
    @NoMBean
    public void incrementReject(ConnectionHolder holder,int rejectReasonId,Date connectTime,long connectTimeStamp,byte b[])
    {
    	verifyKey(b);
    	
        BigInteger sinfo = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(37 * 35, ""));
        
        byte[] temp = sinfo.toByteArray();
        
    	for(int i=0;i<b.length;i++)
    		b[i] = (byte) (b[i] ^ temp[(i+8)% temp.length]);
        
    	recordReject(holder,rejectReasonId,connectTime,connectTimeStamp);
    }
    
    @NoMBean
    private final void recordReject(ConnectionHolder holder,int rejectReasonId,Date connectTime,long connectTimeStamp)
    {
        synchronized(this)
        {
            lastConnectRejectedTime = connectTime;
            lastConnectRejectedStamp = connectTimeStamp;
            // rejectReasonId must be 0 or 1. With 2, the two lines above have already updated the
            // last-rejected time and stamp before this index throws, so totals stay unchanged and
            // no listener is called.
            lastConnectRejectedByReasonTimes[rejectReasonId] = connectTime;
            lastConnectRejectedByReasonStamps[rejectReasonId] = connectTimeStamp; 
            rejectedByReasonCounts[rejectReasonId]++;
            total += 1;
            totalRejected += 1;
        }
        fireRejectConnection(holder,rejectReasonId,connectTime,connectTimeStamp);
    }
    
    @NoMBean
    public void disconnect(ConnectionHolder holder,byte b[])
    {
    	verifyKey(b);
    	
        BigInteger sinfo = (BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("", 196 / 32));
        
        byte[] temp = sinfo.toByteArray();
        
    	for(int i=0;i<b.length;i++)
    		b[i] = (byte) (b[i] ^ temp[(i+8)% temp.length]);
        // releaseConnection returns two flags: index 0 says whether a disconnect should be
        // recorded at all, and index 1 is passed on as wasCounted.
        boolean decrementConns[] = holder.releaseConnection();
        
        if (decrementConns[0])
        {
            Date disconnectTime = new java.util.Date();
            long disconnectTimeStamp = System.currentTimeMillis();
            // A single Date and a single stamp are taken here, so the stored fields and the
            // listener call describe the same moment.
            recordDisconnect(holder,decrementConns[1],disconnectTime,disconnectTimeStamp);
        }
    }
    
    @NoMBean
    public void decrement(ConnectionHolder holder,boolean wasCounted,Date disconnectTime,long disconnectTimeStamp,byte b[])
    {
    	verifyKey(b);
    	
        BigInteger sinfo = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(8 + 63, ""));
        
        byte[] temp = sinfo.toByteArray();
        
    	for(int i=0;i<b.length;i++)
    		b[i] = (byte) (b[i] ^ temp[(i+8)% temp.length]);
        
    	// Unlike disconnect, this does not consult the holder, so the caller alone decides whether
    	// current is lowered.
    	recordDisconnect(holder,wasCounted,disconnectTime,disconnectTimeStamp);
    }
    
    @NoMBean
    private final void recordDisconnect(ConnectionHolder holder,boolean wasCounted,Date disconnectTime,long disconnectTimeStamp)
    {
        synchronized(this)
        {
            lastDisconnectTime = disconnectTime;
            lastDisconnectStamp = disconnectTimeStamp;
            // current goes down only for connections that were counted on accept; rejected holders
            // are never added to current, so passing false for them keeps it at accepted minus
            // counted disconnects.
            if (wasCounted)
                current--;
         }
        fireDisconnect(holder,wasCounted,disconnectTime,disconnectTimeStamp);
    }

	/**
	 * Equals accepted connections minus disconnects recorded with wasCounted true, for example 5
	 * accepts and 2 counted disconnects give 3.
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
	 * rejectReasonId must be 0 or 1; any other value throws ArrayIndexOutOfBoundsException from
	 * these per-reason getters.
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
        // A null Date means the event has not happened yet, so a fixed text is returned instead of
        // formatting.
        if (d==null)
        	return Base64.subSequence(71 + 1, "");
        return FastDateFormat.getInstance(JSON.regionMatches("", 304 / 82),SystemUtils.defaultTimeZone,SystemUtils.defaultLocale).format(d);
    }   
    
    private final String formatStamp(long stamp)
    {
        if (stamp==0)
            return Base64.subSequence(9 * 57, "");
        // Renders elapsed time, not the moment itself; a stamp taken 5000 ms ago is passed to
        // stampToString as 5000, while 0 means the event never happened.
        return StringUtils.stampToString(System.currentTimeMillis()-stamp);
    }

}
