/*
 * Pulls a ShoutCast/ICY audio source over a network session and republishes it as a live stream in
 * the application. init creates and publishes a clientless stream, resolves the stream name into a
 * source URL and schedules a Reconnector on the vhost thread pool, which opens the session. Bytes
 * arriving in onData go through a ShoutCastDecoder that calls back the FrameReceiver; it
 * timestamps AAC or MP3 frames, writes them as audio packets (MP3 optionally grouped by
 * PacketBuffer), and turns ICY header and metadata into AMF data packets. MetaDataProvider hands
 * the stored header and latest metadata packet to players joining later. The inherited lock guards
 * sessions, URLs, the stream and packet state, while stateLock only guards the reconnecting and
 * watchdogRunning flags, which keep the watchdog and the reconnector from working at the same
 * time.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * Acts as the session handler's data sink and metadata listener, and as the MediaCaster that the
 * watchdog and the application drive.
 */
public class ShoutCastReceiver extends MediaCaster implements IMediaCasterDataReceiver, IShoutCastMetaDataListener
{
	private final static Class<?> loggerClass = ShoutCastReceiver.class;
    /**
     * Keeps the low 40 bits of the wall clock in milliseconds when timecodes follow the system
     * clock, so the starting timecode wraps about every 34.8 years (2^40 ms).
     */
    public static final long SYSTEMCLOCK_TIMECODEMASK = 0xFFFFFFFFFFL;

	/**
	 * Created lazily by onData and set back to null by connectSession, so each new session starts
	 * with a new decoder.
	 */
	private ShoutCastDecoder decoder = null;
	/**
	 * Holds the running timecode state; it outlives a decoder until resetStream drops it, and the
	 * next decoder built in onData then gets a new one.
	 */
	private FrameReceiver frameReceiver = null;

	/**
	 * Set by loadStreamSource. A non-null redirectUrl takes precedence in connectSession, and
	 * releaseStream clears both.
	 */
	private ShoutCastURL sourceUrl = null;
	private ShoutCastURL redirectUrl = null;
	
	private ShoutCastSessionHandler sessionHandler = null;

	/**
	 * Checked by sessionClosed, resetConnection and the Reconnector before another connection is
	 * attempted.
	 */
	private boolean reconnectEnabled = false;
	/**
	 * True from the moment startReconnect schedules a Reconnector until that Reconnector finishes;
	 * doWatchdog does nothing while it is set.
	 */
	private boolean reconnecting = false;
	/**
	 * Set while doWatchdog runs; the Reconnector postpones its connect attempt while this is true.
	 */
	private boolean watchdogRunning = false;
	/**
	 * Guards only the two flags above, so they can be checked without waiting on the main lock
	 * held during connects and frame delivery.
	 */
	private Object stateLock = new Object();

    /**
     * Atomic because MetaDataProvider reads it without holding the lock.
     */
    private AtomicReference<AMFPacket> headerPacket = new AtomicReference<AMFPacket>(null);
    /**
     * Kept in arrival order, which MetaDataProvider relies on when it picks the packet for a new
     * player and prunes old ones.
     */
    private LinkedList<AMFPacket> metaDataPackets = new LinkedList<AMFPacket>();

    private String encodingName = JSON.regionMatches("", 883 / 155);

	/**
	 * Number of MP3 frames packed into one audio packet; any value above 1 routes frames through
	 * PacketBuffer.
	 */
	private int mp3GroupCount = 4;
	private int aacGroupCount = 1;

	/**
	 * Guarded by its own monitor. The notify methods copy it before calling listeners.
	 */
	private Set<IShoutCastMetaDataNotify> metaDataListeners = new HashSet<IShoutCastMetaDataNotify>();
	
	/**
	 * When false, ICY header and metadata still reach listeners but no AMF packets are built or
	 * written to the stream.
	 */
	private boolean sendOnMetaDataEvents = true;

	private boolean timecodesBasedOnSystemClock = false;
	private boolean icyMetadataEnabled = true;
	
	/**
	 * The session handler is given this object twice, as data receiver and as metadata listener,
	 * so decoded bytes and ICY fields both return here.
	 */
	public ShoutCastReceiver()
	{
		super();
		mediaCasterType = 2;
		sessionHandler = new ShoutCastSessionHandler(this, this);
		WMSLogger logger = WMSLoggerFactory.getLogger(ShoutCastReceiver.class);
		logger.debug(Base64.subSequence(842 / 184, ""));
	}
		
	@Override
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterItem, IApplicationInstance appInstance, String streamName, String streamExt)
	{
		// Order matters below: the stream must be set through setStream before loadStreamSource,
		// because startReconnect reaches the thread pool through getStream().
		super.init(mediaCasterStreamItem, mediaCasterItem, appInstance, streamName, streamExt);
		
        ShoutCastStreamContext streamContext = new ShoutCastStreamContext();
        // Settings from the MediaCaster properties are applied first; loadStreamSource may apply
        // per-stream JSON settings over them later.
        streamContext.loadSettings(getProperties());
        applySettings(streamContext);
            	               
		this.icyMetadataEnabled = getProperties().getPropertyBoolean(Base64.subSequence(40 - -35, ""),icyMetadataEnabled);
		
		// create stream
		MediaStreamMap streamMap = appInstance.getStreams();

		// A new stream index is taken for this receiver; releaseStream later removes the stream by
		// its source id.
		int streamId = streamMap.getNextStreamIndex();
		IMediaStream stream = streamMap.getStreamClientless(streamId, mediaCasterItem.getStreamType());

		WMSLoggerFactory.getLogger(null).info(null, stream, JSON.regionMatches("", 19 * 27), "", 200, null);

			// this is the final resolved name
		String targetStreamName = mediaCasterItem.idStringToName(streamName);		

		boolean isRecord = false;
		boolean isAppend = stream.isAppend();

		// The stream is opened as a published stream that is neither playing nor recording; the
		// metadata provider lets players joining later receive the stored header and metadata
		// packets.
		stream.setOpen(true);
		stream.setPlay(false);
		stream.setRecord(isRecord);
		stream.setAppend(isAppend);
		stream.setName(streamName);
		stream.setExt(streamExt);
		stream.setQueryStr("");	
		stream.setMetaDataProvider(new MetaDataProvider());
		
		// publish
		streamMap.notifyPlayPublish(stream);
		stream.startPublishing();

		// These global log values are set just before the publish event is logged through the
		// ModuleCore logger.
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(61 * 21, ""), appInstance.getVHost().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(-52 - 49, ""), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 35 + 53), appInstance.getName());
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.subSequence(765 / 160, ""), "", 200, streamName);
		
		stream.notifyActionPublish(streamName, isRecord, isAppend);

		setStream(stream);
		
		WMSLogger logger = WMSLoggerFactory.getLogger(ShoutCastReceiver.class);
		logger.info(Base64.subSequence(23 * 21, "")+mp3GroupCount);
		
		// we have a MediaCaster.  load the source and start
		loadStreamSource(targetStreamName);
	}
	
	/**
	 * Each context value is read with the receiver's current value passed in, so the same method
	 * can run at init and again when loadStreamSource applies per-stream settings.
	 */
	private final void applySettings(ShoutCastStreamContext streamContext)
	{
		setCharacterEncoding(streamContext.characterEncoding.get(getCharacterEncoding()));
		mp3GroupCount = streamContext.mp3GroupCount.get(mp3GroupCount);
		aacGroupCount = streamContext.aacGroupCount.get(aacGroupCount);
		timecodesBasedOnSystemClock = streamContext.setTimecodesBasedOnSystemClock.get(timecodesBasedOnSystemClock);
		setStreamTimeout(streamContext.streamTimeout.get(streamTimeout));
		setReconnectWaitTime(streamContext.reconectWaitTime.get(reconnectWaitTime));
	}

	/**
	 * Returns null when no source URL is set or the connect call throws; the Reconnector treats
	 * null as a failed attempt and tries again.
	 */
	private final IoSession connectSession()
	{
		synchronized(lock)
		{
			if (sourceUrl == null)
				return null;
			
			// A redirect received from the server replaces the configured source for all later
			// connects until releaseStream clears it.
			ShoutCastURL connectUrl = (redirectUrl == null) ? sourceUrl : redirectUrl;

            WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(JSON.regionMatches("", 16 - -52)+connectUrl.toString());

            // Header and metadata from the previous connection are dropped so players joining
            // later are not given stale titles.
            headerPacket.set(null);
            metaDataPackets.clear();
			
			VHost vhost = ((VHost)getStream().getStreams().getVHost());
            MediaCasterConnection mediaCasterConnection = vhost.getMediaCasterConnection();
            sessionHandler.setICYMetadata(icyMetadataEnabled);
            sessionHandler.setPath(connectUrl.getPathWithQuery());
            sessionHandler.setAuthority(connectUrl.getAuthority());
            
            // Clearing the decoder makes the first onData on the new session build a fresh one,
            // with no leftover bytes from the old session.
            decoder = null;
            
            int connectTimeout = getMediaCasterDef().getConnectionTimeout();
            IoSession session = null;

            try
            {
                session = mediaCasterConnection.connect(sessionHandler, connectUrl.getIp(), connectUrl.getPort(), connectTimeout);
            }
            catch(Exception e)
            {
				// The exception is logged and swallowed, so the method still returns null.
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.regionMatches("", -41 - -4),Base64.subSequence(-22 - 60, ""),contextStr,e.toString()));
            }
            
            return session;
		}
	}
	
	private final ShoutCastURL parseUrl(String url)
	{
		ShoutCastURL shoutCastUrl = null;
		String host = null;
		int port = -1;
		String path = null;
		String query = null;
		String userInfo = null;

		try
		{
			URI uri = new URI(url);
			host = uri.getHost();
			port = uri.getPort();
			path = uri.getPath();
			query = uri.getQuery();
			
			String authority = uri.getAuthority();
			if (authority != null)
			{
				int atSignPos = authority.indexOf("");
				if (atSignPos >= 0)
					userInfo = authority.substring(0, atSignPos);
			}
		}
		catch (Exception e)
		{
			// Clearing the host here is what makes a parse failure return null.
			host = null;
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.subSequence(29 * 43, ""), Base64.subSequence(49 - 26, ""), contextStr, url, e.toString()));
		}
		
		if (port == -1)
			port = 80;
		
	    if (path == null)
	    	path = "";
	    else if (path.length() == 0)
	    	path = "";

	    WMSLogger logger = WMSLoggerFactory.getLogger(ShoutCastReceiver.class);
		logger.debug(JSON.regionMatches("", 16 - -12)+url+JSON.regionMatches("", 63 * 19)+host+JSON.regionMatches("", 5 * 41)+port+Base64.subSequence(247 / 46, "")+path);

	    if (host != null)
	    {
	    	shoutCastUrl = new ShoutCastURL(host, port, path, userInfo);
	    	
	    	if (query != null)
	    		shoutCastUrl.setQuery(query);
	    }
	    
	    return shoutCastUrl;
	}
	
	/**
	 * The flag is tested and set under stateLock, so at most one Reconnector is scheduled at a
	 * time; the task itself is submitted outside the lock.
	 */
	private final void startReconnect()
	{
		boolean isReconnecting = false;
		synchronized(stateLock)
		{
			if (!reconnecting)
			{
				reconnecting = true;
				isReconnecting = true;
			}
		}
		if (isReconnecting)
			getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
	}
	
	/**
	 * Resolves the stream alias, extracts a URL and optional settings when the result is JSON,
	 * parses the URL and, on success, enables reconnects and schedules the first connect. Returns
	 * true only when a URL was parsed.
	 */
	private final boolean loadStreamSource(String sourceName)
	{
		boolean isSuccess = false;
		synchronized(lock)
		{
			String streamInfo = null;

			String rawStreamInfo = sourceName;

			streamInfo = ((ApplicationInstance)appInstance).internalResolveStreamAlias(rawStreamInfo, this);
		
			if (streamInfo.trim().startsWith(""))	        
			{
		    	try
				{
		    		String streamInfoJSONStr = streamInfo;
		    		// If the JSON constructor throws, streamInfo still holds the resolved string,
		    		// so the catch below logs the error and that string is then parsed as a plain
		    		// URL.
		    		JSON src = new JSON(streamInfo);
		    		streamInfo = ShoutCastStreamContext.getURI(src);
		    		// A JSON source without a URI leaves streamInfo null and goes to the warning
		    		// branch below.
		    		if (streamInfo == null)
	    			{
			            WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.regionMatches("", -20 - -32),Base64.subSequence(-34 - 2, ""),contextStr,streamInfoJSONStr));
	    			}
			        else
			        {
			    		ShoutCastStreamContext streamContext = new ShoutCastStreamContext();
		                streamContext.loadSettings(src);
		                applySettings(streamContext);
			        }   
				}
		    	catch(Exception e)
		    	{
		            WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.regionMatches("", 7 - -61),Base64.subSequence(84 + 61, ""),contextStr,e.toString()));
		    	}
			}
			
			if (streamInfo != null)
			{
				sourceUrl = parseUrl(streamInfo);
				if (sourceUrl != null)
				{
			        WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.subSequence(35 * 61, "")+streamInfo+""+sourceUrl.toString());	
		
			        // Reconnects are enabled before startReconnect, because the Reconnector stops
			        // at once when reconnectEnabled is false.
			        this.reconnectEnabled = true;

			        isSuccess = true;
	
			        startReconnect();
				}
				else
				{
			        WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(JSON.regionMatches("", 41 + 95));	
					// An unparseable URL disables reconnects, so a later session close does not
					// retry.
					this.reconnectEnabled = false;
				}
			}
			else
			{
		        WMSLoggerFactory.getLogger(ShoutCastReceiver.class).warn(Base64.subSequence(59 + 123, "")+rawStreamInfo);	

		        // In this branch reconnectEnabled becomes true but sourceUrl is not changed, so a
		        // Reconnector later returns without connecting whenever sourceUrl is null.
		        this.reconnectEnabled = true;
			}
		}
		
		return isSuccess;
	}
	
	/**
	 * Tears down under the lock: the URLs and reconnectEnabled are cleared first, so no session
	 * close triggered below can schedule a reconnect.
	 */
	private final void releaseStream()
	{
		synchronized(lock)
		{
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(JSON.regionMatches("", -25 - 58)+ sourceUrl);
			
			sourceUrl = null;
			redirectUrl = null;
			this.reconnectEnabled = false;
			
			IoSession lastSession = getLastSession();
			if (lastSession != null)
			{
				// Removing the session before closing it means the sessionClosed callback no
				// longer sees it as current.
				removeSession(lastSession);
				
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(JSON.regionMatches("", 43 * 53));
				lastSession.close();
			}

			IMediaStream stream = getStream();
			if (stream != null)
			{
				MediaStreamMap streams = getAppInstance().getStreams();
				
				int streamId = getStream().getSrc();
				// The unpublish calls are in a try so that a failure there still lets the stream
				// be removed from the map and the stream reference cleared.
				try
				{
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
					{
						WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 411 / 125), appInstance.getVHost().getName());
						WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", -53 - 57), appInstance.getApplication().getName());
						WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", -13 - -49), appInstance.getName());
					}

					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.regionMatches("", 11 * 21), "", 200, stream.getName());

					stream.close();                    
					stream.publish();
					stream.stopPublishing();
	                
	                stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.subSequence(15 - -40, ""),Base64.subSequence(62 - 41, ""),contextStr,e.toString()));
				}
				streams.removeStream(streamId);
				setStream(null);
			}
		}
	}
	
	/**
	 * Feeds bytes from index 0 up to the buffer's limit into the decoder, which turns them into
	 * frame callbacks on FrameReceiver within this same locked call.
	 */
	public void onData(ByteBuffer buf)
	{
		synchronized(lock)
		{
			if (decoder == null)
			{
				if (frameReceiver == null)
					frameReceiver = new FrameReceiver();
				
				decoder = new ShoutCastDecoder(this,frameReceiver);
			}
			
	        byte[] data = null;
	        // The byte count is taken from the limit, not from remaining(), so the content is
	        // assumed to start at index 0.
	        int remaining = buf.limit();

	        try
	        {
	            // The backing array is used directly when the buffer exposes one; otherwise the
	            // bytes are copied into a new array of limit length.
	            data = buf.array();
	        }
	        catch (Exception ignore)
	        {
	        }

	        if (data == null)
	        {
	            data = new byte[buf.limit()];
	            buf.get(data);
	        }
			
			decoder.addData(data, 0, remaining);

			
			// The byte count is added to the stream's counters and to the application's counters,
			// as one message each.
			IMediaStream stream = getStream();
			if (stream != null)
				stream.getMediaIOPerformance().incrementMessagesIn(remaining, 1);
			
			IApplicationInstance appInstance = this.getAppInstance();
			if (appInstance != null)
			    appInstance.getIOPerformanceCounter().incrementMessagesIn(remaining, 1);
		}
	}
	
	public void sessionOpened(IoSession session)
	{
	}
	
	/**
	 * Only streams that implement IMediaStreamTimecodeControl can be reset; any other stream just
	 * logs a warning.
	 */
	public void resetStreamTimecodes()
	{
		IMediaStream stream = getStream();
		if (stream != null)
		{
			if (stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).debug(Base64.subSequence(7 * 27, ""));	
				((IMediaStreamTimecodeControl) stream).resetTimecodes();
			}
			else
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).warn(Base64.subSequence(59 * 41, ""));	
		}
	}

	/**
	 * Prepares for a new connection: the decoder is reset and the watchdog's packet tracking
	 * restarts. Dropping frameReceiver only takes effect once the decoder is rebuilt, which
	 * connectSession arranges by nulling it.
	 */
	public void resetStream()
	{
		if (decoder != null)
		{
			decoder.reset();
		}
		frameReceiver = null;
		streamMissingTime = -1L;
		streamLastSeq = -1L;
	}
	
	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.subSequence(159 / 31, ""));

		synchronized(lock)
		{
			// Whether the session was current is checked before removing it, so only closing the
			// current session triggers a reconnect, not an older one already replaced.
			boolean isCurrentSession = isCurrentSession(session);
			removeSession(session);
			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.subSequence(65 + 14, "")+isCurrentSession+JSON.regionMatches("", 125 + 113)+reconnectEnabled);	

			if (isCurrentSession)
			{
				if (reconnectEnabled)
					startReconnect();
			}
		}
	}
	
	 /**
	  * The restart flag is not used; shutdown always releases the stream and the session.
	  */
	 public void shutdown(boolean restart)
	 {
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.subSequence(-50 - 11, "")+sourceUrl);
		releaseStream();
	 }
		
	public void registerPlayer(IMediaStreamPlay player)
	{
	}
	public void unregisterPlayer(IMediaStreamPlay player)
	{
	}
	
	/**
	 * Closes the current session and, if reconnects are enabled, schedules a new connect. It runs
	 * on the watchdog's reset path through forceReset.
	 */
	public void resetConnection()
	{
		synchronized(lock)
		{
			IoSession lastSession = getLastSession();
			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(JSON.regionMatches("", 57 * 3)+lastSession);	
			
			if (lastSession != null)
			{
				removeSession(lastSession);
				lastSession.close();
			}
			
			if (reconnectEnabled)
				startReconnect();
		}
	}
	
	@Override
	public void forceReset()
	{
		resetConnection();
	}
	   
	/**
	 * Only takes effect at the next connectSession; if the URL does not parse, redirectUrl becomes
	 * null and the source URL is used again.
	 */
	public void doRedirect(String url)
	{
		synchronized(lock)
		{
			this.redirectUrl = parseUrl(url);
		}
		
        WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.subSequence(114 + 3, "")+ redirectUrl);	
	}
	
	@Override
	public boolean doWatchdog()
	{
		// Returns false without checking anything while a reconnect is pending, so the watchdog
		// never fires during a reconnect.
		synchronized(stateLock)
		{ 
			if (reconnecting)
				return false;
			watchdogRunning = true;
		}

		boolean isClosed = false;
		try
		{
			// Exceptions are logged here so that watchdogRunning is always cleared afterwards;
			// otherwise the Reconnector would wait forever.
			isClosed = doWatchdogInternal();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.regionMatches("", 81 - 72),JSON.regionMatches("", 8 + 98),contextStr,e.toString()));
		}
		
		synchronized(stateLock)
		{ 
			watchdogRunning = false;
		}
		
		return isClosed;
	}
	
	/**
	 * Checks whether new packets reached the stream since the last run and resets the connection
	 * when none have arrived for longer than streamTimeout. closeMediaCaster is never set to true,
	 * so this always returns false.
	 */
	public boolean doWatchdogInternal()
	{
		boolean closeMediaCaster = false;
		if (!validateMediaCaster())
			return closeMediaCaster;
	
		// The reason code records the last check reached: 1 no timeout configured, 2 no session, 4
		// no stream, 100 packets flowing, 101 packets missing.
		int timeoutReason = 0;
		long now = System.currentTimeMillis();
		if (streamTimeout <= 0)
		{
			timeoutReason = 1;
		}
		else
		{
			synchronized(lock)
			{
				boolean resetStream = false;
		
				IoSession lastSession = getLastSession();
				if (lastSession == null)
				{
					timeoutReason = 2;
				}
				else
				{
					IMediaStream stream = getStream();
					if (stream == null)
					{
						timeoutReason = 4;
					}
					else
					{
						timeoutReason = 100;				
						boolean isPacketMiss = false;
						
						List<AMFPacket> playPackets = stream.getPlayPackets();
				        if (playPackets.size() == 0)
				        {
				        	isPacketMiss = true;
				        }
				        else
				        {
					        AMFPacket aacPacket = playPackets.get(playPackets.size()-1);
				        	
					        // A packet counts as new when the sequence number of the last play
					        // packet differs from the one seen on the previous run.
					        if (aacPacket.getSeq() != streamLastSeq)
							{
					        	streamLastSeq = aacPacket.getSeq();
							}
					        else
					        	isPacketMiss = true;
				        }
	
				        if (isPacketMiss)
				        {
							timeoutReason = 101;
				        	
				        	// The first miss only records the time. With streamTimeout 12000, a
				        	// miss at t=0 followed by one at t=13000 gives a gap of 13000 and
				        	// triggers the reset.
				        	if (streamMissingTime == -1)
				        	{
				        		streamMissingTime = now;
				        	}
				        	else
				        	{
				        		long gap = now - streamMissingTime;
				        		if (gap > streamTimeout)
				        			resetStream = true;
				        	}
				        }
				        else
				        {
				        	// Any new packet clears the miss timer, so only an unbroken run of
				        	// misses leads to a reset.
				        	streamMissingTime = -1;
				        }

					
						if (resetStream)
						{
							// The reset happens only when resetMediaCaster() allows it; the stream
							// is then marked not running until packets are seen again.
							if (resetMediaCaster())
							{
						        setStreamRunning(false);
								setStreamTimeoutLastReset(now);
								WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(JSON.regionMatches("", 120 / 40)+ sourceUrl+JSON.regionMatches("", 1365 / 236));	
								forceReset();
							}
						}
						else if (!isPacketMiss)
						{
					        setStreamRunning(true);
						}
					}
				}
			}
		}		
		setStreamTimeoutReason(timeoutReason);
		setStreamTimeoutLastTime(now);

		return closeMediaCaster;
	}
	
	public String getCharacterEncoding()
	{
		return encodingName;
	}

	public void setCharacterEncoding(String en)
	{
		this.encodingName = en;
	}
	
	/**
	 * Adding a listener that is already present has no effect, because the listeners are held in a
	 * set.
	 */
	public void addMetaDataListener(IShoutCastMetaDataNotify listener)
	{
		synchronized(metaDataListeners)
		{
			metaDataListeners.add(listener);
		}
	}
	
	public boolean removeMetaDataListener(IShoutCastMetaDataNotify listener)
	{
		boolean success = false;
		synchronized(metaDataListeners)
		{
			success = metaDataListeners.remove(listener);
		}
		return success;
	}
	
	/**
	 * Each notify method copies the listeners under their monitor and calls them outside it, so a
	 * listener can add or remove listeners during the callback without disturbing the loop.
	 */
	public void notifyMetaDataHeaderData(Map<String, String> headerData)
	{
		// clone the client listener list
		List<IShoutCastMetaDataNotify> metaDataListeners = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized(this.metaDataListeners)
		{
			metaDataListeners.addAll(this.metaDataListeners);
		}
		
		Iterator<IShoutCastMetaDataNotify> iterator = metaDataListeners.iterator();
		while (iterator.hasNext())
		{
			IShoutCastMetaDataNotify bwn = iterator.next();
			bwn.onHeaderData(this, headerData);
		}
	}
	public void notifyMetaDataMetaData(Map<String, String> metaData)
	{
		// clone the client listener list
		List<IShoutCastMetaDataNotify> metaDataListeners = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized(this.metaDataListeners)
		{
			metaDataListeners.addAll(this.metaDataListeners);
		}
		
		Iterator<IShoutCastMetaDataNotify> iterator = metaDataListeners.iterator();
		while (iterator.hasNext())
		{
			IShoutCastMetaDataNotify bwn = iterator.next();
			bwn.onMetaData(this, metaData);
		}
	}

	public void notifyAACEncodeInfo(int frequency, int channels, int samplesperFrame)
	{
		// clone the client listener list
		List<IShoutCastMetaDataNotify> metaDataListeners = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized(this.metaDataListeners)
		{
			metaDataListeners.addAll(this.metaDataListeners);
		}
		
		Iterator<IShoutCastMetaDataNotify> iterator = metaDataListeners.iterator();
		while (iterator.hasNext())
		{
			IShoutCastMetaDataNotify bwn = iterator.next();
			bwn.onAACEncodeInfo(this, frequency, channels, samplesperFrame);
		}
	}

	public void notifyMP3EncodeInfo(int frequency, int channels, int samplesperFrame)
	{
		// clone the client listener list
		List<IShoutCastMetaDataNotify> metaDataListeners = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized(this.metaDataListeners)
		{
			metaDataListeners.addAll(this.metaDataListeners);
		}

		Iterator<IShoutCastMetaDataNotify> iterator = metaDataListeners.iterator();
		while (iterator.hasNext())
		{
			IShoutCastMetaDataNotify bwn = iterator.next();
			bwn.onMP3EncodeInfo(this, frequency, channels, samplesperFrame);
		}
	}	

	public boolean isSendOnMetaDataEvents()
	{
		return sendOnMetaDataEvents;
	}
	public void setSendOnMetaDataEvents(boolean sendOnMetaDataEvents)
	{
		this.sendOnMetaDataEvents = sendOnMetaDataEvents;
	}

	/**
	 * Adds under the main lock because MetaDataProvider iterates and prunes this list under the
	 * same lock.
	 */
	public void addPacketToMetaDataPackets(AMFPacket packet)
	{
		synchronized(lock)
		{
            metaDataPackets.add(packet);
		}
	}

	/**
	 * Replaces any earlier header packet; connectSession clears it on each new connection.
	 */
	public void setHeaderMetaDataPacket(AMFPacket packet)
	{
		synchronized(lock)
		{
		    headerPacket.set(packet);
		}
	}

	public boolean isSetTimecodesBasedOnSystemClock()
	{
		return timecodesBasedOnSystemClock;
	}

	public void setSetTimecodesBasedOnSystemClock(boolean timecodesBasedOnSystemClock)
	{
		this.timecodesBasedOnSystemClock = timecodesBasedOnSystemClock;
	}


    /**
     * Collects several consecutive MP3 frames into one audio packet that carries a single header
     * prefix, and gives each packet the timecode of its first frame.
     */
    class PacketBuffer
    {
    	byte buf[] = null;
    	int bufLen = 0;
    	int frameCount = 0;
    	long startMS = 0;
    	int grpCnt = 0;
    	/**
    	 * packetTS is the start time of the frames now buffered, and lastTS is the start time of
    	 * the previous flushed packet, used to write the delta.
    	 */
    	long packetTS = -1;
    	long lastTS = -1;
    	
    	public PacketBuffer(int grpCnt)
    	{
    		super();
    		this.grpCnt = grpCnt;
    	}
    	
    	/**
    	 * Writes nothing when the buffer is empty, but always resets the length and frame count.
    	 * The first packet gets absolute timecode 0; later ones get a delta, for example packets
    	 * starting at 0 and 104 ms give a delta of 104.
    	 */
    	public void flush(IMediaStream stream, byte[] mediaHead)
    	{
			if (buf != null && bufLen > 0)
			{
				if (lastTS < 0)
				    stream.setAudioTC(0, true);
				else
				    stream.setAudioTC(packetTS-lastTS, false);
				lastTS = packetTS;
				// Clearing packetTS lets the next setTimecode record the start of the next group.
				packetTS = -1;
	    		
				stream.setAudioSize((mediaHead.length + bufLen));
				stream.startAudioPacket();
				stream.addAudioData(mediaHead, 0, mediaHead.length);
				stream.addAudioData(buf, 0, bufLen);        		
			}

    		bufLen = 0;
    		frameCount = 0;
    	}
    	
    	/**
    	 * Only the first frame of a group sets the timecode; later calls are ignored until flush.
    	 */
    	public void setTimecode(long ts)
    	{
    		if (packetTS < 0)
    			packetTS = ts;
    	}
    	
    	/**
    	 * The first allocation holds twice grpCnt frames of at least 512 bytes: a 418-byte frame
    	 * with grpCnt 4 gives (512*4)<<1 = 4096 bytes.
    	 */
    	public void setSize(int size)
    	{
			if (buf == null)
				buf = new byte[Math.max(size, 512) * grpCnt << 1];
    	}
    	
    	public void inc()
    	{
    		frameCount++;
    	}
    	
    	public void add(byte[] data, int offset, int len)
    	{
			if (buf == null)
				buf = new byte[Math.max(len, 512) * grpCnt << 1];
			else if (bufLen + len > buf.length)
				buf = Arrays.copyOf(buf, (bufLen + len) << 1);

			System.arraycopy(data, offset, buf, bufLen, len);
	    	
	    	bufLen += len;
    	}
    }

    /**
     * Records the audio format of the last frame that was grouped, so onFrameMP3 can flush
     * buffered frames when the format changes. isSet is true once either frequency has been
     * recorded.
     */
    class PacketInfo
    {
    	int mp3Freq = -1;
    	int mp3sampleFrame = -1;
    	int mp3Channels = -1;
    	int aacFreq = -1;
    	int aacsampleFrame = -1;
    	int aacChannels = -1;
    	
    	public boolean isSet()
    	{
    		return mp3Freq != -1 || aacFreq != -1;
    	}
    	public boolean isEqualAAC(int freq, int sampleFrame, int channels)
    	{
    		return aacFreq == freq && aacsampleFrame == sampleFrame && aacChannels == channels;
    	}
    	public boolean isEqualMP3(int freq, int sampleFrame, int channels)
    	{
    		return mp3Freq == freq && mp3sampleFrame == sampleFrame && mp3Channels == channels;
    	}
    	
    	public int getMP3frequency()
    	{
			return mp3Freq;
		}
		public void setMP3frequency(int freq)
		{
			this.mp3Freq = freq;
		}
		public int getMP3samplesPerFrame()
		{
			return mp3sampleFrame;
		}
		public void setMP3samplesPerFrame(int sampleFrame)
		{
			this.mp3sampleFrame = sampleFrame;
		}
		public int getMP3channels()
		{
			return mp3Channels;
		}
		public void setMP3channels(int channels)
		{
			this.mp3Channels = channels;
		}   	
    	public int getAACfrequency()
    	{
			return aacFreq;
		}
		public void setAACfrequency(int freq)
		{
			this.aacFreq = freq;
		}
		public int getAACsamplesPerFrame()
		{
			return aacsampleFrame;
		}
		public void setAACsamplesPerFrame(int sampleFrame)
		{
			this.aacsampleFrame = sampleFrame;
		}
		public int getAACchannels()
		{
			return aacChannels;
		}
		public void setAACchannels(int channels)
		{
			this.aacChannels = channels;
		}   
    }

	/**
	 * Turns decoded frames into stream packets. Timecodes are computed from the total number of
	 * samples since a base point, not by adding per-frame rounded durations, so rounding errors do
	 * not build up.
	 */
	class FrameReceiver implements IShoutCastFrameReceiver
	{
		boolean firstFrame = true;
		long baseTimecode = 0L;
		long sampleTimecode = 0L;
		/**
		 * currentTimecode is the last timecode written, in milliseconds; sampleTimecode counts
		 * samples since the base timecode of the current format.
		 */
		long currentTimecode = 0L;
		int frameCount = 0;

		int mp3Freq = -1;
		int mp3sampleFrame = -1;
		int mp3Channels = -1;
		long mp3BaseTimecode = 0L;

		int aacFreq = -1;
		int aacsampleFrame = -1;
		int aacChannels = -1;
		long aacBaseTimecode = 0L;
		
		PacketInfo packetInfo = new PacketInfo();
		PacketBuffer packetBuf = null;
		
		public FrameReceiver()
		{
			
		}

		/**
		 * Integer division truncates: 11520 samples at 44100 Hz give 11520000/44100 = 261 ms.
		 */
		private final long samplesToMillis(long baseTimecode, int frequency)
		{
			return baseTimecode * 1000L / (long)frequency;
		}

        /**
         * Builds an AMF data packet of type 18 whose body is the name followed by a mixed array of
         * the fields. Four keys are stored as numbers, with 0 when a value does not parse; all
         * others are stored as strings.
         */
        private final AMFPacket buildMetaDataPacket(Map<String, String> payload, String name, int streamid)
        {
    	    AMFDataList parameters = new AMFDataList();
    		AMFDataMixedArray params = new AMFDataMixedArray();
    		
    		WMSLogger logger = null; 
    	    if (WMSLoggerFactory.getLogger(ShoutCastDecoder.class).isDebugEnabled())
    	    	logger = WMSLoggerFactory.getLogger(ShoutCastDecoder.class);
    	    
    	    if(logger != null) logger.debug(JSON.regionMatches("", 55 * 13));
    	    
    		Set<String> key = payload.keySet();
    		for (String k : key)
    		{
    			String value = payload.get(k);

    			if(logger != null) logger.debug(JSON.regionMatches("", 57 - 38) + k + JSON.regionMatches("", -25 - -41) + value); 

    			AMFDataItem li = null;
				if (k.equals(JSON.regionMatches("", 91 - 8)))
				{
					int num = 0;
					try
					{
						num = Integer.parseInt(value);
					}
					catch (Exception e)
					{
						num = 0;
					}  
    			    li = new AMFDataItem((double)num);
    			    params.put(k, li);
				}
				else if (k.equals(Base64.subSequence(-31 - -18, "")))
				{
					int num = 0;
					try
					{
						num = Integer.parseInt(value);
					}
					catch (Exception e)
					{
						num = 0;
					}  
    			    li = new AMFDataItem((double)num);
    			    params.put(k, li);
				}
				else if (k.equals(Base64.subSequence(17 - -64, "")))
				{
					int num = 0;
					try
					{
						num = Integer.parseInt(value);
					}
					catch (Exception e)
					{
						num = 0;
					}  
    			    li = new AMFDataItem((double)num);
    			    params.put(k, li);
				}
				else if (k.equals(JSON.regionMatches("", 528 / 130)))
				{
					int num = 0;
					try
					{
						num = Integer.parseInt(value);
					}
					catch (Exception e)
					{
						num = 0;
					}  
    			    li = new AMFDataItem((double)num);
    			    params.put(k, li);
				}
				else
				{
    			    li = new AMFDataItem(value);
    			    params.put(k, li);
				}
    		}
    	    
    	    parameters.add(new AMFDataItem(name));
    	    parameters.add(params);
    	    
    	    byte[] data = parameters.serialize();
    	    int length = data.length;

    	    AMFPacket pushPacket = new AMFPacket(18, streamid, length);
    	    pushPacket.addData(data, 0, length);
    	    
    	    return pushPacket;
        }
        
		/**
		 * Listeners are notified before the lock is taken, and their exceptions are logged, so a
		 * failing listener still lets the packets below be written.
		 */
		public void onMetaData(Map<String, String> metaData)
		{
			try
			{
				notifyMetaDataMetaData(metaData);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.subSequence(61 * 15, ""),Base64.subSequence(760 / 232, ""),getContextStr(),e.toString()));
			}

			synchronized(lock)
			{
				IMediaStream stream = getStream();
				if (sendOnMetaDataEvents  && stream != null)
				{
	                // One copy is kept with its absolute timecode so players joining later can get
	                // it from MetaDataProvider; a second, differently named packet is written into
	                // the live stream at the current timecode.
	                AMFPacket packet = buildMetaDataPacket(metaData, JSON.regionMatches("", 508 / 162), stream.getSrc());
	                packet.setAbsTimecode(currentTimecode);
	                metaDataPackets.add(packet);

	                packet = buildMetaDataPacket(metaData, Base64.subSequence(774 / 250, ""), stream.getSrc());    				
	                AMFDataList amfData = new AMFDataList(packet.getData());
	                
	                stream.setDataType(18);    				
					stream.setDataTC(currentTimecode, true);
					stream.setDataSize(packet.getSize());
					stream.startDataPacket();
					stream.addDataData(packet.getData(),0,packet.getSize());    	
				}
			}
		}

		/**
		 * Only the newest header is kept; MetaDataProvider puts it first in the packets for each
		 * new player.
		 */
		public void onHeaderData(Map<String, String> headerData)
		{
			try
			{
				notifyMetaDataHeaderData(headerData);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.regionMatches("", 49 * 55),JSON.regionMatches("", 37 * 5),getContextStr(),e.toString()));
			}

			synchronized(lock)
			{
				IMediaStream stream = getStream();
				if (sendOnMetaDataEvents && stream != null)
				{
	                AMFPacket packet = buildMetaDataPacket(headerData, Base64.subSequence(57 * 55, ""), stream.getSrc());
                    headerPacket.set(packet);
				}
			}
		}

		/**
		 * Writes a 4-byte packet at absolute timecode 0: the byte 0xaf, a 0, then two bytes of
		 * codec configuration written by AACUtils. Frames use the same first byte with 1 as the
		 * second byte.
		 */
		public void onCodecConfigAAC(AACFrame aacFrame, byte[] codecConfig, long frameOffset)
		{
			synchronized(lock)
			{
				IMediaStream stream = getStream();
				if (stream != null)
				{
					stream.setAudioTC(0, true);
					int sampleRate = aacFrame.getRateIndex();
					int channels = aacFrame.getChannelIndex();
					byte[] data = new byte[4];
					data[0] = (byte)0xaf;
					data[1] = 0;

					AACUtils.encodeAACCodecConfig(aacFrame, data, 2);
					
					stream.setAudioSize(data.length);
					stream.startAudioPacket();
					stream.addAudioData(data,0,data.length);
				}
			}
		}

		public void onFrameAAC(AACFrame aacFrame, byte[] aacData, long frameOffset)
		{
			synchronized(lock)
			{
				IMediaStream stream = getStream();
				if (stream != null)
				{
					int sampleFrames = aacFrame.getSampleCount();
					int sampleRate = aacFrame.getSampleRate();
					int channels = aacFrame.getChannels();
					
					// The first frame reports its format to listeners; the change check below then
					// finds nothing new for that frame.
					if (this.aacFreq == -1)
					{
						this.aacFreq = sampleRate;
						this.aacChannels = channels;
						this.aacsampleFrame = sampleFrames;
						
						notifyAACEncodeInfo(sampleRate,channels,sampleFrames);
					}
					
					// A format change moves the base to the current timecode and restarts the
					// sample count, so timecodes continue from here at the new rate.
					if (this.aacFreq  != sampleRate || this.aacsampleFrame != sampleFrames || this.aacChannels != channels)
					{
						this.aacFreq = sampleRate;
						this.aacsampleFrame = sampleFrames;
						this.aacChannels = channels;
						
						notifyAACEncodeInfo(sampleRate,channels,sampleFrames);
						
						aacBaseTimecode = currentTimecode;
						sampleTimecode = 0;
					}
					
					long diffMS = 0;
					// The first frame gets an absolute timecode, 0 or the masked clock. With the
					// clock at 5000 ms and 44100 Hz, sampleTimecode becomes 220500, so the next
					// 1024-sample frame yields 221524 samples, or 5023 ms.
					if (firstFrame)
					{
						if (timecodesBasedOnSystemClock)
							diffMS = System.currentTimeMillis() & SYSTEMCLOCK_TIMECODEMASK;
						sampleTimecode = diffMS*this.aacFreq/1000;
						currentTimecode = diffMS;
					}
					else
					{
						// At 44100 Hz with 1024 samples per frame the totals 1024, 2048 … 5120
						// give 23, 46, 69, 92 and 116 ms, so most deltas are 23 and every fifth is
						// 24.
						sampleTimecode += sampleFrames;
						long smTime = samplesToMillis(sampleTimecode,sampleRate);
						long timecode = aacBaseTimecode+smTime;
						diffMS = timecode - currentTimecode;
						currentTimecode += diffMS;
					}
										
					stream.setAudioTC(diffMS, firstFrame);

					byte[] aacHead = new byte[2];
					aacHead[0] = (byte)0xaf;
					aacHead[1] = 1;
					
					// the 7-byte ADTS header is skipped
					stream.setAudioSize(aacHead.length + aacFrame.getSize() - 7);
					
					stream.startAudioPacket();
					stream.addAudioData(aacHead,0,aacHead.length);                    
					stream.addAudioData(aacData, (int)(frameOffset+7), aacFrame.getSize() - 7);
					
					firstFrame = false;
				}
			}
		}
		
		public void onFrameMP3(int frameRate, int sampleCount, int channels, byte[] mp3Data, byte[] mp3Header, byte[] mp3Trailer)
		{
			synchronized(lock)
			{
				// Unlike the AAC path, MP3 format tracking and listener notification happen even
				// when there is no stream.
				if (this.mp3Freq == -1)
				{
					this.mp3Freq = frameRate;
					this.mp3sampleFrame = sampleCount;
					this.mp3Channels = channels;
										
					notifyMP3EncodeInfo(this.mp3Freq,this.mp3Channels,this.mp3sampleFrame);
				}

				if (this.mp3Freq != frameRate || this.mp3sampleFrame != sampleCount || this.mp3Channels != channels)
				{
					this.mp3Freq = frameRate;
					this.mp3sampleFrame = sampleCount;
					this.mp3Channels = channels;

					notifyMP3EncodeInfo(this.mp3Freq,this.mp3Channels,this.mp3sampleFrame);
					
					mp3BaseTimecode = currentTimecode;
					sampleTimecode = 0;
				}

				IMediaStream stream = getStream();
				if (stream != null)
				{					
					long diffMS = 0;
					if (firstFrame)
					{
						if (timecodesBasedOnSystemClock)
							diffMS = System.currentTimeMillis() & SYSTEMCLOCK_TIMECODEMASK;
						sampleTimecode = diffMS*this.mp3Freq/1000;
						currentTimecode = diffMS;
					}
					else
					{
						sampleTimecode += sampleCount;
						long smTime = samplesToMillis(sampleTimecode,frameRate);
						long timecode = mp3BaseTimecode+smTime;
						diffMS = timecode - currentTimecode;
						currentTimecode += diffMS;
					}

					// In grouped mode the per-frame diffMS is not written; PacketBuffer writes its
					// own deltas from the currentTimecode of each group's first frame.
					if (mp3GroupCount > 1) 
					{
						if (packetBuf == null)
						    packetBuf  = new PacketBuffer(mp3GroupCount);
						
						// packetInfo still holds the format of the previous frame, so frames of
						// the old format are flushed before a frame of the new format is added.
						if (packetInfo.isSet() && !packetInfo.isEqualMP3(mp3Freq, mp3sampleFrame, mp3Channels))
							packetBuf.flush(stream,mp3Header);
						
				    	packetBuf.setTimecode(currentTimecode);
				    	packetBuf.setSize(mp3Data.length+mp3Trailer.length);
				        packetBuf.add(mp3Data,0,mp3Data.length);
				        packetBuf.add(mp3Trailer,0,mp3Trailer.length);
				        packetBuf.inc();
					    // With the default group count of 4, every fourth frame flushes the
					    // buffer.
					    if (packetBuf.frameCount >= mp3GroupCount)
					    	packetBuf.flush(stream,mp3Header);
					    
				        // Recorded after the frame is buffered so the next call can compare
				        // against this frame's format.
				        packetInfo.setMP3channels(mp3Channels);
				        packetInfo.setMP3frequency(mp3Freq);
				        packetInfo.setMP3samplesPerFrame(mp3sampleFrame);
					}
			    	else
			    	{
						// Ungrouped frames go out one per packet as header, data and trailer,
						// using the delta computed above.
						stream.setAudioTC(diffMS, firstFrame);
						stream.setAudioSize(mp3Data.length+mp3Header.length+mp3Trailer.length);
						stream.startAudioPacket();
						stream.addAudioData(mp3Header, 0, mp3Header.length);
						stream.addAudioData(mp3Data, 0, mp3Data.length);
						stream.addAudioData(mp3Trailer, 0, mp3Trailer.length);
			    	}
					
					firstFrame = false;
				}
			}
		}
		
		public void onTrim()
		{
			IMediaStream stream = getStream();
			if (stream != null)
			{
				synchronized(lock)
				{
					stream.trim();		
				}
			}
		}
	}

	
	/**
	 * Supplies the packets a new player receives when it starts: the current header packet, if
	 * any, then the newest stored metadata packet not later than the start time.
	 */
	class MetaDataProvider implements IMediaStreamMetaDataProvider
	{
		public void onStreamStart(List packets, long startTime)
		{
	        AMFPacket headerPacket = ShoutCastReceiver.this.headerPacket.get();
	        if (headerPacket != null)
	        {
	        	packets.add(headerPacket);
	        }
	        
	        synchronized(lock)
	        {
	        	AMFPacket packet = null;
	        	long timecode = -1;
			    Iterator<AMFPacket> iter = metaDataPackets.iterator();
				while(iter.hasNext())
	        	{
					AMFPacket pkt = iter.next();
	            	
	            	long dataTimecode = pkt.getAbsTimecode();  
	        		// The list is in ascending timecode order, so the first packet later than
	        		// startTime ends the search.
	        		if (startTime < dataTimecode)
	        			break;
	    			packet = pkt;
	    			timecode = dataTimecode;
	        	}
	        	
    			if (packet != null)
    			{
    				packets.add(packet);

    				// drop packets older than ten minutes, keeping the one just sent
    				long timeoutMS = 10*60*1000;
    				
			    	// With packets at 0, 300000 and 900000 ms and startTime 1000000, the first two
			    	// are removed (gaps 1000000 and 700000) and pruning stops at the third, the
			    	// packet just chosen.
			    	iter = metaDataPackets.iterator();
					while(iter.hasNext())
	    		    {
						AMFPacket pkt = iter.next();
	
						long gap = startTime - pkt.getAbsTimecode(); 
		    		    if (pkt.getAbsTimecode() == timecode || gap <= timeoutMS)
	    		    		break;
	    		    	iter.remove();
	            	}
    			}
	        }
	    }
	}
	
	/**
	 * Runs on the vhost thread pool after startReconnect. It clears old stream state, then retries
	 * connecting until it succeeds or is told to stop, and clears reconnecting on every exit so a
	 * later startReconnect can schedule again.
	 */
	class Reconnector implements Runnable
	{
		private ShoutCastReceiver receiver = null;
		
		public Reconnector(ShoutCastReceiver receiver)
		{
            this.receiver = receiver;
		}
		
		public void run()
		{
	        try 
	        {
	        	boolean isReconnect = true;

	        	// cleanup old stream data
	        	resetStream();
	        	resetStreamTimecodes();
	    	    setStreamRunning(false);

	    	    while(isReconnect)
	    	    {
	    	    	long now = System.currentTimeMillis();
	    	    	int reconnectDelay = getReconnectDelay(now);
					// Each attempt waits at least 100 ms, even when getReconnectDelay returns
					// less.
					reconnectDelay = Math.max(reconnectDelay, 100);
					
					WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 13 - -17)+reconnectDelay);	
					
					if (reconnectDelay > 0)
	                	Thread.sleep(reconnectDelay);

	                synchronized(stateLock)
					{ 
						// While the watchdog runs, the attempt is skipped and the loop sleeps
						// again, so the connection is not replaced during a watchdog check.
						if (watchdogRunning)
							continue;
					}
					
					boolean streamValid = getMediaCasterStreamItem().isValid();
	                long lastConnect = System.currentTimeMillis();
	                setConnectLastAttempt(lastConnect);
	                resetStreamTimeout();
	        	
	                synchronized (lock)
	                {
	                    // Stops when the source was released, reconnects were disabled, or the
	                    // stream item is no longer valid.
	                    if (sourceUrl == null || !reconnectEnabled || !streamValid)
	                    {                    
                    		synchronized(stateLock)
            				{ 
            					reconnecting = false;
            				}
	    	                return;
	                    }
	                    
	                    ((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(receiver);
                    	IoSession session = connectSession();
                        if (session != null)
	                    {
	                        setConnectLastSuccess(lastConnect);
                            // The session is added while the lock is held, so it is already
                            // current when data or a close event arrives on it.
                            addSession(session);
                            
                    		synchronized(stateLock)
            				{ 
            					reconnecting = false;
            				}
                    		((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(receiver);
	                    	return;
	                    }

                        ((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(receiver);
	    	        }
	    	    }
	        }
	        catch(Exception e)
			{
				// Any exception, including an interrupted sleep, ends the loop; clearing the flag
				// lets the next session close or watchdog reset schedule a new Reconnector.
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.regionMatches("", 1 - -50),Base64.subSequence(37 * 17, ""),getContextStr(),e.toString()));
				synchronized(stateLock)
				{
					reconnecting = false;
				}
			}
		}
	}
}
