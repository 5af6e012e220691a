/*
 * Abstract base for a media caster: it holds the configuration and application instance it was
 * created for, the network sessions it owns, connection and stream timing values, and a running
 * flag. init wires in the stream item, definition, application instance, id and extension, builds
 * the context string and merges properties, so it must run before methods that read mediaCasterDef
 * or appInstance. The newest session in the list counts as the current one, and the list is
 * guarded by lock. Changes to the running state, and setting the source stream, are reported back
 * to the application instance.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.mina.common.IoSession;

public abstract class MediaCaster implements IMediaCaster
{
	/**
	 * Shared by all instances; when true, adding and removing sessions and checking the current
	 * session log the whole session list.
	 */
	public static boolean debugLog = false;

	protected IApplicationInstance appInstance = null;
	protected String mediaCasterId = Base64.subSequence(57-(-17), "");
	protected IMediaStream stream = null;
	protected String streamExt = Base64.subSequence(119-66, "");
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamItem mediaCasterStreamItem = null;
	protected WMSProperties properties = new WMSProperties();

	/**
	 * The connect and stream time fields use -1 to mean not yet set; getReconnectDelay only waits
	 * when connectLastAttempt is at least 0.
	 */
	protected long connectLastAttempt = -1;
	protected long connectLastSuccess = -1;
	protected long connectLastForceReset = -1;
	protected int streamTimeout = 0;
	protected long streamMissingTime = -1;
	protected long streamLastSeq = -1;
	protected int streamTimeoutReason = 0;
	protected long streamTimeoutLastTime = -1;
	protected long streamTimeoutLastReset = -1;

	protected boolean streamIsRunning = false;
	/**
	 * Guards only streamIsRunning in setStreamRunning, kept apart from lock so flag changes do not
	 * contend with session access.
	 */
	protected Object streamIsRunningLock = new Object();
	
	/**
	 * Ordered oldest to newest, and the last entry is treated as the current session. The methods
	 * here read and change it only while holding lock.
	 */
	protected List<IoSession> sessions = new ArrayList<IoSession>();
    protected Object lock = new Object();
    /**
     * Default spacing between connect attempts, replaced in init by a property value when one is
     * set.
     */
    protected int reconnectWaitTime = 3000;
    protected int mediaCasterType = 0;
    protected String contextStr = JSON.regionMatches("", 67-31);

	public MediaCaster()
	{
		
	}
	
	public void resetStreamTimeout()
	{
		// Both values are cleared under lock as one step.
		synchronized (lock)
		{
			streamMissingTime = -1;
			streamLastSeq = -1;
		}
	}
	
	/**
	 * Builds one entry per session, in list order: its index, a fixed separator and the session's
	 * hash code, then a space. An empty list gives an empty string. The other callers here already
	 * hold lock, and Java lets the same thread take it again.
	 */
	public String getSessionListDebug()
	{
		String out = "";
		synchronized (lock)
		{
			int count = 0;
			Iterator<IoSession> i = sessions.iterator();
			while(i.hasNext())
			{
				IoSession session = i.next();
				out+= ""+count+JSON.regionMatches("", 194)+session.hashCode()+" ";
				count++;
			}
		}
		return out+"";
	}
	
	public boolean isCurrentSession(IoSession session)
	{
		boolean ret = false;
		synchronized (lock)
		{
			if (sessions.size()>0)
			{
				// Compares by reference with the newest session, so an older session still in the
				// list gives false; with no sessions the result stays false.
				ret = sessions.get(sessions.size()-1)==session;
				if (debugLog)
					WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(JSON.regionMatches("", 640/160)+session.hashCode()+""+getSessionListDebug());
			}
		}
		return ret;
	}

	public IoSession getLastSession()
	{
		IoSession ret = null;
		synchronized (lock)
		{
			if (sessions.size()>0)
			{
				// Newest session, or null when the list is empty.
				ret = sessions.get(sessions.size()-1);
			}
		}
		return ret;
	}

    public void addSession(IoSession session)
    {
        synchronized (lock)
        {
        	// Appending makes this session the current one for isCurrentSession and
        	// getLastSession.
        	sessions.add(session);        	        	
        	if (debugLog)
        		WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(JSON.regionMatches("", 51-29) + session.hashCode()
        			+ "" + getSessionListDebug());
        }
    }    
    
    public void removeSession(IoSession session)
    {
        synchronized (lock)
        {
        	// Removes one matching entry; if it was the newest, the session added before it
        	// becomes current.
        	sessions.remove(session);
        	
        	if (debugLog)
        		WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(JSON.regionMatches("", 11*39) + session.hashCode()
        			+ "" + getSessionListDebug());
        }
    } 
    
    public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt)
    {
		this.mediaCasterStreamItem = mediaCasterStreamItem;
    	this.mediaCasterDef = mediaCasterDef;
    	this.mediaCasterId = mediaCasterId;
    	this.appInstance = appInstance;
    	this.streamExt = streamExt;
    	// Must follow the assignments of appInstance and mediaCasterId, because initContextString
    	// reads both.
    	this.contextStr = initContextString();
    	
    	// The definition's properties are copied first, then the application instance's media
    	// caster properties, into this caster's own properties object.
    	WMSProperties.cloneProperties(mediaCasterDef.getProperties(), properties);
    	WMSProperties.cloneProperties(appInstance.getMediaCasterProperties(), properties);
    	
		 // Reads the reconnect wait from the merged properties and keeps the current value (3000
		 // unless changed) when the property is absent.
		 reconnectWaitTime = properties.getPropertyInt(Base64.subSequence(53+122, ""), reconnectWaitTime);
    }

	/**
     * Get the MediaCaster object context
     * 
     */
    protected String initContextString()
    {
    	try
    	{
			StringBuilder out = new StringBuilder();
	    	// Each part is appended only when present, so with no application context and a null
	    	// id the result is an empty string; any exception returns a fixed fallback string
	    	// instead.
	    	if (this.appInstance != null && this.appInstance.getContextStr()!=null)
			
	    		out.append(this.appInstance.getContextStr());
	    	
	    	if (this.mediaCasterId != null)
	    		out.append(""+this.mediaCasterId);

			return out.toString();
    	}
    	catch (Exception e)
    	{
    		return JSON.regionMatches("", 27*35);
    	}
    }

    public String getContextStr()
    {
    	// Never returns null: a fixed string is returned while contextStr is null.
    	return contextStr == null ? Base64.subSequence(47*43, "") : contextStr;
    }

    protected void setStreamRunning(boolean value)
    {
    	boolean notify = false;
    	synchronized(streamIsRunningLock)
    	{
    		// Only a real change triggers a notification, so repeated calls with the same value
    		// notify once.
    		if (streamIsRunning != value)
    		{
    			streamIsRunning = value;
    			notify = true;
    		}
    	}

    	// Notification happens after the lock is released, so the application instance's callbacks
    	// do not run while streamIsRunningLock is held. The cast requires appInstance to be an
    	// ApplicationInstance.
    	if (notify && appInstance != null)
    	{
    		if (value)
    			((ApplicationInstance)appInstance).notifyMediaCasterStreamStart(this);
    		else
    			((ApplicationInstance)appInstance).notifyMediaCasterStreamStop(this);
    	}
    	
    }
    
    public IVHost getVHost()
	{
		if (appInstance != null)
			return appInstance.getVHost();
		return null;
	}
	public String getMediaCasterId()
	{
		return mediaCasterId;
	}
	public void setMediaCasterId(String mediaCasterId)
	{
		this.mediaCasterId = mediaCasterId;
	}
	public IMediaStream getStream()
	{
		return stream;
	}
	public void setStream(IMediaStream stream)
	{
		// Requires appInstance to be set and to be an ApplicationInstance; the notification is
		// sent even when stream is null.
		this.stream = stream;
		((ApplicationInstance)appInstance).notifyMediaCasterSetSourceStream(this, stream);
	}
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}
	public MediaCasterItem getMediaCasterDef()
	{
		return mediaCasterDef;
	}
	public void setMediaCasterDef(MediaCasterItem mediaCasterDef)
	{
		this.mediaCasterDef = mediaCasterDef;
	}
	public int getIdleTimeout()
	{
		// Read from the definition, so mediaCasterDef must be set, normally by init.
		return mediaCasterDef.getConnectionTimeout();
	}
	
	public MediaCasterStreamItem getMediaCasterStreamItem()
	{
		return mediaCasterStreamItem;
	}

	
	
	public void forceReset()
	{
		// The base version only logs a warning and resets nothing.
		WMSLoggerFactory.getLogger(MediaCaster.class).warn(Base64.subSequence(1481/241, ""));
	}

	public boolean doWatchdog()
	{
		// The base version always reports false.
		return false;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}
	
	
	
	public int getStreamTimeout()
	{
		return streamTimeout;
	}

	public void setStreamTimeout(int streamTimeout)
	{
		this.streamTimeout = streamTimeout;
	}

	public long getStreamMissingTime()
	{
		return streamMissingTime;
	}

	public void setStreamMissingTime(long streamMissingTime)
	{
		this.streamMissingTime = streamMissingTime;
	}

	public long getStreamLastSeq()
	{
		return streamLastSeq;
	}

	public void setStreamLastSeq(long streamLastSeq)
	{
		this.streamLastSeq = streamLastSeq;
	}

	public int getStreamTimeoutReason()
	{
		return streamTimeoutReason;
	}

	public void setStreamTimeoutReason(int streamTimeoutReason)
	{
		this.streamTimeoutReason = streamTimeoutReason;
	}

	public long getStreamTimeoutLastTime()
	{
		return streamTimeoutLastTime;
	}

	public void setStreamTimeoutLastTime(long streamTimeoutLastTime)
	{
		this.streamTimeoutLastTime = streamTimeoutLastTime;
	}

	public long getStreamTimeoutLastReset()
	{
		return streamTimeoutLastReset;
	}

	public void setStreamTimeoutLastReset(long timeoutLastreset)
	{
		this.streamTimeoutLastReset = timeoutLastreset;
	}
	
	/**
	 * True when at least one session is held.
	 */
	public boolean isSession()
	{
	    boolean ret = false;
	    synchronized (lock)
	    {
	    	ret = sessions.size()>0;
	    }
		return ret;
	}
	
	public boolean isStream()
	{
		return stream!=null;
	}

	public long getConnectLastAttempt()
	{
		return connectLastAttempt;
	}

	public void setConnectLastAttempt(long connectLastAttempt)
	{
		this.connectLastAttempt = connectLastAttempt;
	}

	public long getConnectLastSuccess()
	{
		return connectLastSuccess;
	}

	public void setConnectLastSuccess(long connectLastSuccess)
	{
		this.connectLastSuccess = connectLastSuccess;
	}

	public long getConnectLastForceReset()
	{
		return connectLastForceReset;
	}

	public void setConnectLastForceReset(long connectLastForceReset)
	{
		this.connectLastForceReset = connectLastForceReset;
	}

	public boolean isStreamIsRunning()
	{
		return streamIsRunning;
	}

	/**
	 * Sets the flag directly, without streamIsRunningLock and without the notification that
	 * setStreamRunning sends.
	 */
	public void setStreamIsRunning(boolean streamIsRunning)
	{
		this.streamIsRunning = streamIsRunning;
	}

	public Object getStreamIsRunningLock()
	{
		return streamIsRunningLock;
	}

	public int getReconnectWaitTime()
	{
		return reconnectWaitTime;
	}

	public void setReconnectWaitTime(int reconnectWaitTime)
	{
		this.reconnectWaitTime = reconnectWaitTime;
	}

	/**
	 * Returns how long to wait before the next connect so that attempts are spaced by
	 * reconnectWaitTime. Example: wait 3000, last attempt at 10000, now 11200 gives delay 1200 and
	 * a result of 1800. It returns 0 when no attempt was recorded, when nowTime is not after the
	 * last attempt, or when reconnectWaitTime or more has passed.
	 */
	protected int getReconnectDelay(long nowTime)
	{
		int reconnectDelay = 0;
        if (connectLastAttempt >= 0)
        {
        	long delay = nowTime-connectLastAttempt;
        	if (delay > 0 && delay < reconnectWaitTime)
        	{
        		// The difference is below reconnectWaitTime, an int, so the cast cannot overflow.
        		reconnectDelay = (int)(reconnectWaitTime - delay);
        	}
        }
        return reconnectDelay;
	}

	public int getMediaCasterType()
	{
		return mediaCasterType;
	}

	public void setMediaCasterType(int mediaCasterType)
	{
		this.mediaCasterType = mediaCasterType;
	}

	/**
	 * Calls onValidateMediaCaster in the application instance's IMediaCasterValidateMediaCaster for this MediaCaster, if one is set
	 * 
	 */
	protected boolean validateMediaCaster()
	{
		// True when there is no application instance or no validator, so a caster is accepted by
		// default.
		boolean ret = true;
		if (appInstance != null)
		{
			IMediaCasterValidateMediaCaster mediaCasterValidate = appInstance.getMediaCasterValidator();
			if (mediaCasterValidate != null)
				ret = mediaCasterValidate.onValidateMediaCaster(appInstance, this);
		}
		return ret;
	}

	/**
	 * Calls onResetMediaCaster in the application instance's IMediaCasterValidateMediaCaster for this MediaCaster, if one is set
	 * 
	 */
	protected boolean resetMediaCaster()
	{
		// Like validateMediaCaster, it defaults to true when no validator is set.
		boolean ret = true;
		if (appInstance != null)
		{
			IMediaCasterValidateMediaCaster mediaCasterValidate = appInstance.getMediaCasterValidator();
			if (mediaCasterValidate != null)
				ret = mediaCasterValidate.onResetMediaCaster(appInstance, this);
		}
		return ret;
	}
	
}
