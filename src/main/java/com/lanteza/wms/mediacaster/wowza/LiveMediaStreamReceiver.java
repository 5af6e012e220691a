/*
 * Pulls a live stream from a remote origin server over an AMF-based connection and republishes it
 * into a local clientless stream. init creates that stream and calls connect, which resolves an
 * alias, sometimes a JSON context carrying settings, into candidate URLs and queues one
 * Reconnector on the vhost thread pool. The Reconnector opens a session; then HandshakeResult
 * sends connect, ConnectResult creates a remote stream and StreamCreateResult starts play, while
 * StreamOnStatus tracks publish events. IdleHandler pings, and doWatchdog resets the connection to
 * the next URL when packets stall; `lock` guards the URL state, `lockReconnector` the reconnector
 * flags.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterNetConnection;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallResult;
import com.lanteza.wms.netconnection.INetConnectionIdle;
import com.lanteza.wms.netconnection.INetConnectionPingResult;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.MinaAdditions;

public class LiveMediaStreamReceiver extends MediaCaster implements IMediaCasterNetConnection {
	
	public static final String CLASSNAME = "";
	public static final Class<LiveMediaStreamReceiver> CLASS = LiveMediaStreamReceiver.class;
	
	//**************************************************************************
	// Data 
	//

	protected boolean tryConnect = false;
	/**
	 * Index the next Reconnector run starts from; connect sets it to 0, resetConnection and
	 * advanceUrlIndex move it, and the Reconnector reduces it modulo the URL count before use.
	 */
	protected int tryConnectStart = 0;
	/**
	 * True from the moment startReconnector queues a Reconnector until that task exits by success,
	 * give-up or exception; read and written only under lockReconnector.
	 */
	protected boolean isReconnectorRunning = false;
	/**
	 * Set while doWatchdog is running; the Reconnector loop skips its connect attempt while it is
	 * set, and doWatchdog does nothing while isReconnectorRunning is set, so the two do not act on
	 * the connection at the same time.
	 */
	protected boolean isReconnectorWatchdog = false;
	protected Object lockReconnector = new Object();
	/**
	 * Candidate origin URLs decoded from the alias; null after disconnect or a failed decode,
	 * which makes the Reconnector give up at its next check and the watchdog report its "no URL"
	 * reason.
	 */
	protected LiveMediaStreamURL[] liveMediaStreamURL = null;
	/**
	 * Index of the URL in current use; openSession, HandshakeResult and StreamCreateResult all
	 * read this same entry under lock, so it must stay unchanged during one connect sequence.
	 */
	protected int liveMediaStreamURLIndex = 0;
	protected NetConnection netConnection = null;
	/**
	 * Installed on every NetConnection the Reconnector creates.
	 */
	protected HandshakeResult handshakeResult = new HandshakeResult(this);
	/**
	 * Attached to the NetConnection by HandshakeResult; it drives the ping-based link validation.
	 */
	protected IdleHandler idleHandler = new IdleHandler(this);
	/**
	 * Offset parsed from the publish status message; resetStream sets it back to 0.
	 */
	protected long streamTimecodeOffset = 0;
	/**
	 * True once notifyPlayPublish has been sent and no matching unpublish has followed, so the
	 * unpublish notice goes out at most once per publish, from whichever path sees it first.
	 */
	protected boolean notifyUnpublish = false;
	protected String setStreamType = null;
	protected boolean callFCSubscribe = false;
	protected boolean removeDefaultAppInstance = false;
	/**
	 * Label used in log messages; the Reconnector rewrites it from the application, instance and
	 * stream name of the URL it is trying.
	 */
	protected String contextStr = JSON.regionMatches("",84);
	/**
	 * When true, a stream-not-found status from the origin moves the connection on to the next
	 * URL.
	 */
	protected boolean resetOnStreamNotFound = false;
	/**
	 * Key handed to TEA.decrypt for a secure token in the connect reply; while null, a token is
	 * only logged and never answered.
	 */
	protected String originSharedSecret = null;

	//**************************************************************************
	// Constructor
	//
	
	public LiveMediaStreamReceiver()
	{
		mediaCasterType = 1;
		
		WMSLoggerFactory.getLogger(CLASS).debug(Base64.subSequence(4,""));
	}
	
	/**
	 * Sets up the local stream and starts connecting: base init, settings taken from the
	 * properties, a new clientless stream that is open but neither playing nor recording, a
	 * publish notice, and finally connect with the alias derived from idString.
	 */
	@Override
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String idString, String configurationString)
	{
		super.init(mediaCasterStreamItem, mediaCasterDef, appInstance, idString, configurationString);
		
		LiveMediaStreamContext context = new LiveMediaStreamContext();
		context.loadSettings(getProperties());

		applyContext(context);

		MediaStreamMap streams = appInstance.getStreams();
		// The stream gets the next free index in the application's map and the stream type from
		// the media caster definition.
		IMediaStream stream = streams.getStreamClientless(streams.getNextStreamIndex(), mediaCasterDef.getStreamType());
		WMSLoggerFactory.getLogger(null).info(null, stream, Base64.subSequence(5,""), "", 200, null);

		boolean play = false;
		boolean record = false;
		// The append flag is taken over from the new stream as it is, so only open, play and
		// record are forced here.
		boolean append = stream.isAppend();
		
		stream.setOpen(true);
		stream.setPlay(play);
		stream.setRecord(record);
		stream.setAppend(append);
		stream.setName(idString);
		stream.setExt(configurationString);
		stream.setQueryStr("");
		// The same packetizer and repeater names are later sent to the origin by
		// StreamCreateResult, and doWatchdog uses them to find the packetizer whose sequence
		// numbers it watches.
		stream.initLiveStreamRepeating(mediaCasterStreamItem.getLiveStreamPacketizer(), mediaCasterStreamItem.getLiveStreamRepeater());
		
		setStream(stream);
		
		WMSLoggerFactory.getLogger(CLASS).debug(JSON.regionMatches("",-35)+idString+Base64.subSequence(34,"")+stream.getName());
		
		String connectNameLC = idString.toLowerCase();
		// idString is compared in lower case against four prefixes; any match only produces a
		// warning and initialisation carries on.
		if (connectNameLC.startsWith(Base64.subSequence(37,"")) || connectNameLC.startsWith(JSON.regionMatches("",47)) || connectNameLC.startsWith(Base64.subSequence(-37,"")) || connectNameLC.startsWith(Base64.subSequence(32,"")))
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence(4,"")+idString+JSON.regionMatches("",-26));

		// Listeners learn of the publish before any connection exists; media only arrives after
		// the Reconnector and the handshake chain have finished.
		stream.notifyActionPublish(idString, record, append);

		String aliasStr = MediaCasterItem.parseIdString(mediaCasterDef.idStringToName(idString)).getName();
		
		connect(aliasStr);

	}
		
	/**
	 * Copies settings from a context into this caster, passing each field's current value to the
	 * context's getter; init calls it with property-based settings and connect may call it again
	 * with settings from a JSON alias. A null context changes nothing.
	 */
	private final void applyContext(LiveMediaStreamContext context) {
		if (context == null)
			return;
		
		setStreamTimeout(context.streamTimeout.get(getStreamTimeout()).intValue());
		setReconnectWaitTime(context.reconectWaitTime.get(getReconnectWaitTime()).intValue());
		setStreamType = context.setStreamType.get(setStreamType);
		callFCSubscribe = context.callFCSubscribe.get(callFCSubscribe);
		removeDefaultAppInstance = context.removeDefaultAppInstance.get(removeDefaultAppInstance);
		resetOnStreamNotFound = context.resetOnStreamNotFound.get(resetOnStreamNotFound);
		originSharedSecret = context.secureTokenOriginSharedSecret.get(originSharedSecret);
	}
	
	/**
	 * Points the next Reconnector run at the URL after the current one, wrapping around: with 3
	 * URLs and current index 2 the next start is 0. The current index itself is left alone; the
	 * Reconnector copies the start value when it runs.
	 */
	private final void advanceUrlIndex() {
		synchronized (lock) {
			tryConnectStart = (liveMediaStreamURLIndex + 1) % liveMediaStreamURL.length;
		}		
	}
	
	
	//**************************************************************************
	// Management
	//
	
	public boolean connect(String urlStr)
	{
		// Turns an alias into the URL array and starts the Reconnector. The resolved text may be a
		// JSON context whose URI becomes the URL string and whose settings are applied; a JSON
		// error leaves urlStr null. Returns true only when decodeURL produced an array.
		boolean ok = false;
		urlStr = ((ApplicationInstance)appInstance).internalResolveStreamAlias(urlStr, this);
		if (urlStr.trim().startsWith("")) {
			try {
				String json = urlStr;
				JSON jsonObj = new JSON(urlStr);
				urlStr = LiveMediaStreamContext.getURI(jsonObj);
				if (urlStr == null)
					WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.regionMatches("",1829),JSON.regionMatches("",31),contextStr,json));
				else {
					LiveMediaStreamContext context = new LiveMediaStreamContext();
					context.loadSettings(jsonObj);
					applyContext(context);
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.regionMatches("",247),Base64.subSequence(-20,""),contextStr,e.toString()));
				// A null urlStr goes on to decodeURL below, leading to the warn-and-stop branch
				// when no array comes back.
				urlStr = null;
			} 
		}
		synchronized (lock)
		{
			// Replaced under lock because the Reconnector and the connection callbacks index this
			// array on other threads.
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(urlStr);
			if (liveMediaStreamURL != null)
			{
				WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("",-41)+urlStr+""+liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());
				// Enabling tryConnect and starting again from the first URL lets sessionClosed and
				// resetConnection restart the Reconnector after a loss; if a Reconnector is
				// already running, startReconnector queues no second one.
				tryConnect = true;
				tryConnectStart = 0;
				ok = true;
				startReconnector();
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence(3,"")+urlStr);
				// With tryConnect false, a running Reconnector quits at its next check and no
				// callback starts a new one.
				tryConnect = false;
			}
		}
		return ok;
	}
	
	public void resolveURL() {
		
		// Re-resolves the alias for mediaCasterId and swaps in the new URL array only; JSON
		// settings are not applied here, and tryConnect, the index and the current session are
		// left unchanged.
		String aliasStr = MediaCasterItem.parseIdString(mediaCasterDef.idStringToName(mediaCasterId)).getName();
		
		String urlStr = ((ApplicationInstance)appInstance).internalResolveStreamAlias(aliasStr, this);
		if (urlStr.trim().startsWith("")) {
			try {
				JSON jsonObj = new JSON(urlStr);
				String json = urlStr;
				urlStr = LiveMediaStreamContext.getURI(jsonObj);
				if (urlStr == null)
					WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.subSequence(66,""),Base64.subSequence(73,""),contextStr,json));
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.regionMatches("",104),JSON.regionMatches("",-30),contextStr,e.toString()));
				urlStr = null;
			}
		}
		
		synchronized (lock)
		{
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(urlStr);
		}

	}
	
	/**
	 * Queues a Reconnector only if none is marked running. The test and the setting of the flag
	 * happen together under lockReconnector, so concurrent callers such as connect,
	 * resetConnection and sessionClosed create at most one task; the task clears the flag on each
	 * of its exit paths.
	 */
	private final void startReconnector()
	{
		boolean start = false;
		synchronized (lockReconnector)
		{
			if (!isReconnectorRunning)
			{
				start = true;
				isReconnectorRunning = true;
			}
		}
		
		if (start)
		{
			// Submitted after lockReconnector is released; callers may still hold lock, which the
			// task takes only once it runs.
			getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
		}
	}
	
	/**
	 * Called by the Reconnector while it holds lock. Connects the NetConnection to the current
	 * URL's domain and port, using the media caster's connection timeout, and returns the
	 * resulting session; any exception is logged and gives null, which the Reconnector counts as a
	 * failed attempt.
	 */
	private final IoSession openSession()
	{
		WMSLoggerFactory.getLogger(CLASS).debug(Base64.subSequence(5,"")+liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());
		if (liveMediaStreamURL == null)
			return null;
		
		int connectTimeout = getMediaCasterDef().getConnectionTimeout();
		IoSession session = null;
		
		String domain = null;
		int port = -1;
	    try
		{
			synchronized (lock)
			{
				domain = liveMediaStreamURL[liveMediaStreamURLIndex].getDomain();
			    port = liveMediaStreamURL[liveMediaStreamURLIndex].getPort();
				netConnection.connect(domain, port, connectTimeout, new HandshakeResult(this));
				session = netConnection.getSession();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence(150,"")+domain+""+port+Base64.subSequence(3111,"")+e.toString());
		}
		
		return session;
	}
	
	/**
	 * Drops the current session and restarts the connect cycle from index tryConnectStart. Used by
	 * the watchdog timeout, a failed ping, stream-not-found and forceReset. Timecodes are reset
	 * and a pending unpublish notice is sent before the restart.
	 */
	public void resetConnection(int tryConnectStart)
	{
		synchronized (lock)
		{
			this.tryConnectStart = tryConnectStart;
			
			IoSession session = getLastSession();
			
			WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(187,"")+session);
			
			if (session != null)
			{
				// The session is taken off this caster's list before it is closed; the Reconnector
				// is then started here only when tryConnect is still set.
				removeSession(session);
				session.close();
			}
			
			resetStreamTimecodes();
			
			MediaStreamMap streams = getAppInstance().getStreams();
			if (notifyUnpublish)
			{
				streams.notifyPlayUnpublish(getStream());
				notifyUnpublish = false;
			}
			
			if (tryConnect)
				startReconnector();
		}
	}
	
	/**
	 * Restarts from the first URL in the list.
	 */
	@Override
	public void forceReset()
	{
		resetConnection(0);
	}
	
	/**
	 * Only streams that implement IMediaStreamTimecodeControl can have their timecodes reset; for
	 * any other stream a warning is logged and nothing changes.
	 */
	public void resetStreamTimecodes()
	{
		IMediaStream stream = getStream();
		if (stream != null)
		{
			if (stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(CLASS).debug(JSON.regionMatches("",399));
				((IMediaStreamTimecodeControl)stream).resetTimecodes();
			}
			else
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence(-7,""));
		}
	}

	/**
	 * Run at the start of every Reconnector task. Clears the offset, any pending unpublish
	 * (without sending it) and the watchdog's stall state (-1 means no sample yet), then closes
	 * and reopens the local stream while holding its monitor.
	 */
	public void resetStream()
	{
		IMediaStream stream = getStream();

		streamTimecodeOffset = 0;
		notifyUnpublish = false;
		streamMissingTime = -1;
		streamLastSeq = -1;
		setStreamRunning(false);
		
		if (stream != null)
		{
			synchronized (stream)
			{
				stream.close();
				stream.setOpen(true);
				WMSLoggerFactory.getLogger(CLASS).debug(JSON.regionMatches("",141)+stream.getName());
			}
		}
	}
	
	/**
	 * Permanent stop: clearing the URL array and tryConnect makes the Reconnector give up and
	 * keeps the close callbacks from reconnecting. The local stream is closed, publish is ended
	 * and an unpublish action is sent; an error there is logged, but the stream is still removed
	 * from the map and the reference cleared.
	 */
	public void disconnect()
	{
		synchronized (lock)
		{
			IoSession session = getLastSession();
			
			WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(-95,"")+session);
			
			liveMediaStreamURL = null;
			tryConnect = false;
			
			if (session != null)
			{
				removeSession(session);
				session.close();
			}
			
			IMediaStream stream = getStream();
			if (stream != null)
			{
				MediaStreamMap streams = getAppInstance().getStreams();
				int streamid = getStream().getSrc();
				
				try
				{
					stream.close();
					stream.publish();
					stream.stopPublishing();
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.subSequence(1333,""),Base64.subSequence(273,""),contextStr,e.toString()));
				}
				streams.removeStream(streamid);
				setStream(null);
			}
		}
	}
	
	//**************************************************************************
	// Play Callbacks
	//
	
	public void registerPlayer(IMediaStreamPlay player)
	{
	}

	/**
	 * Players are not tracked by this caster, so both player callbacks are empty.
	 */
	public void unregisterPlayer(IMediaStreamPlay player)
	{
	}
	
	//**************************************************************************
	// IoSession Callbacks
	//
	
	public void sessionOpened(IoSession session)
	{
		// Only logs; the real work after connecting begins in HandshakeResult.
		WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("",225));
	}
	
	public void sessionClosed(IoSession session)
	{
		// Only the session this caster treats as current triggers a reconnect, and only while
		// tryConnect is set; a session that was already replaced or removed just leaves the list.
		WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("",12));
		synchronized (lock)
		{
			boolean isCurrentSession = isCurrentSession(session);
			
			removeSession(session);
			
			WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("",5)+isCurrentSession+JSON.regionMatches("",3)+tryConnect);

			if (isCurrentSession && tryConnect)
				startReconnector();
		}
	}

	//**************************************************************************
	// Shutdown Callbacks
	//

	public void shutdown(boolean immediate)
	{
		// Shutting down is handled the same way as an explicit disconnect.
		WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("",-24)+liveMediaStreamURL);

		this.disconnect();
	}
	
	//**************************************************************************
	// Public APIs
	//

	public long getStreamTimecodeOffset()
	{
		return streamTimecodeOffset;
	}
	
	public NetConnection getNetConnection()
	{
		NetConnection nc = null;
		// Read under lock because the Reconnector replaces this reference for every new run.
		synchronized (lock)
		{
			nc = netConnection;
		}
		return nc;
	}
	
	public boolean isTryConnect()
	{
		return tryConnect;
	}

	public void setTryConnect(boolean tryConnect)
	{
		this.tryConnect = tryConnect;
	}

	public int getTryConnectStart()
	{
		return tryConnectStart;
	}

	public void setTryConnectStart(int tryConnectStart)
	{
		this.tryConnectStart = tryConnectStart;
	}
	
	public boolean isReconnectorRunning()
	{
		synchronized (lockReconnector)
		{
			return isReconnectorRunning;
		}
	}

	public int getLiveMediaStreamURLIndex()
	{
		return liveMediaStreamURLIndex;
	}

	public void setLiveMediaStreamURLIndex(int liveMediaStreamURLIndex)
	{
		this.liveMediaStreamURLIndex = liveMediaStreamURLIndex;
	}

	public String getSetStreamType()
	{
		return setStreamType;
	}

	public void setSetStreamType(String setStreamType)
	{
		this.setStreamType = setStreamType;
	}

	@Override
	public boolean isStreamIsRunning()
	{
		return streamIsRunning;
	}

	@Override
	public void setStreamIsRunning(boolean streamIsRunning)
	{
		this.streamIsRunning = streamIsRunning;
	}

	public void setStreamTimecodeOffset(long streamTimecodeOffset)
	{
		this.streamTimecodeOffset = streamTimecodeOffset;
	}

	public long getNetConnectionLastValidateTime() {
		// The field is read once into a local, so the null check and the call use the same object
		// even if a Reconnector replaces it meanwhile; -2 means there is no connection.
		NetConnection nc = netConnection;
		if (nc != null)
			return nc.getLastValidateTime();
		return -2;
	}
	
	public long getNetConnectionLastIdlePingTime() {
		NetConnection nc = netConnection;
		if (nc != null)
			return nc.getLastIdlePingTime();
		return -2;
	}

	/**
	 * Runs a watchdog pass unless a Reconnector is active, in which case it returns false at once.
	 * While the pass runs, isReconnectorWatchdog keeps the Reconnector from attempting a
	 * connection. Exceptions are logged and the flag is cleared again either way.
	 */
	@Override
	public boolean doWatchdog() {
		synchronized (lockReconnector)
		{
			if (isReconnectorRunning)
				return false;
			isReconnectorWatchdog = true;
		}
		
		boolean result = false;
		
		try {
			result = doWatchdogInternal();
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.regionMatches("",3),Base64.subSequence(5,""),contextStr,e.toString()));
		}

		synchronized (lockReconnector)
		{
			isReconnectorWatchdog = false;
		}

		return result;
		
	}
	
	/**
	 * Adds the connection's I/O figures to the application counter, then sets a timeout reason
	 * code: 1 when timeouts are off, 3 without URLs, 2 without a session, 4 without a stream, 100
	 * when healthy and 101 when stalled. Returns false.
	 */
	public boolean doWatchdogInternal()
	{
		try {
			synchronized (lock)
			{
				IMediaStream stream = getStream();
				if (stream != null) {
					if (netConnection != null) {
						IApplicationInstance appInstance = getAppInstance();
						if (appInstance != null) {
							IOPerformanceCounter perfCounter = appInstance.getIOPerformanceCounter();
							netConnection.addIOPerformance(perfCounter);
						}
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.regionMatches("",5),JSON.regionMatches("",1),contextStr,e.toString()));
		}
		
		if (validateMediaCaster())
		{
			
			// check the cast for timeouts
			boolean timedOut = false;
			int streamTimeoutReason;
			long now = System.currentTimeMillis();
			// A streamTimeout of zero or less turns stall detection off.
			if (streamTimeout <= 0)
				streamTimeoutReason = 1;
			else
			{
				synchronized (lock)
				{
					if (liveMediaStreamURL == null)
						streamTimeoutReason = 3;
					else
					{
						IoSession session = getLastSession();
						if (session == null)
							streamTimeoutReason = 2;
						else
						{
							IMediaStream stream = getStream();
							if (stream == null)
								streamTimeoutReason = 4; 
							else
							{
								streamTimeoutReason = 100;
								boolean streamError = false;
								// In repeater mode progress is measured by the packetizer's last
								// sequence number; otherwise by the sequence number of the newest
								// play packet.
								if (stream.getLiveStreamRepeater() != null)
								{
									String repeaterAlias = stream.getLiveStreamPacketizer();
									if (repeaterAlias != null)
									{
										String streamName = stream.getName();
										if (streamName != null)
										{
											streamName = MediaCasterItem.parseIdString(streamName).getName();
											// When the name contains the marker substring,
											// decodeURLToStreamName may supply the stream name to
											// look the packetizer up by.
											if (streamName.indexOf(JSON.regionMatches("",69)) >= 0)
											{
												String targetStreamName = LiveMediaStreamURL.decodeURLToStreamName(streamName);
												if (targetStreamName != null)
													streamName = targetStreamName;
											}
											ILiveStreamPacketizer streamPacketizer = stream.getStreams().getLiveStreamPacketizer(streamName, repeaterAlias, false);
											if (streamPacketizer == null)
												streamError = true;
											else
											{
												long lastSeq = streamPacketizer.getRepeaterLastSeqence();
												// A stall is a sequence number unchanged since the
												// previous pass, or a missing packetizer.
												if (lastSeq != streamLastSeq)
													streamLastSeq = lastSeq;
												else
													streamError = true;
											}
										}
									}
								}
								else
								{
									List<AMFPacket> packets = stream.getPlayPackets();
									boolean checkPackets = true;
									// An empty packet list counts as a stall, and the sequence
									// comparison is skipped.
									if (packets.size() == 0)
									{
										streamError = true;
										checkPackets = false;
									}
										
									if (checkPackets)
									{
										long lastSeq = packets.get(packets.size()-1).getSeq();
										if (lastSeq != streamLastSeq)
											streamLastSeq = lastSeq;
										else
											streamError = true;
									}
								}
								
								if (streamError)
								{
									streamTimeoutReason = 101;
									// The first stalled pass records the time; a stall that lasts
									// longer than streamTimeout is a timeout. With a 12000 ms
									// timeout and stalled passes at 0, 5000 and 13000 ms, the
									// third finds 13000 - 0 > 12000. Any pass that sees progress
									// sets the time back to -1.
									if (streamMissingTime == -1)
										streamMissingTime = now;
									else if (now - streamMissingTime > streamTimeout)
										timedOut = true;
								}
								else
									streamMissingTime = -1;
								
								if (timedOut)
								{
									setStreamRunning(false);
									
									if (liveMediaStreamURL.length > 0)
									{
										// The reset only happens when resetMediaCaster agrees; it
										// then moves to the next URL, wrapping: with 3 URLs, index
										// 1 leads to 2 and index 2 to 0.
										if (resetMediaCaster())
										{
											setStreamTimeoutLastReset(now);

											int tryPlayStart = (liveMediaStreamURLIndex + 1) % liveMediaStreamURL.length;
											WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence(5,""));
											resetConnection(tryPlayStart);
										}
									}
								}
								else if (!streamError)
									setStreamRunning(true);
									
							}
						}
					}
				}
			}
			setStreamTimeoutReason(streamTimeoutReason);
			setStreamTimeoutLastTime(now);
		}
		return false;
	}
	
	//**************************************************************************
	// NetConnection Callbacks
	//

	class ConnectResult extends ModuleBase implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver owner = null;
		public ConnectResult(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}

		/**
		 * Handles the reply to the connect call; the response object is expected at parameter
		 * index 3. On the success code it may answer a secure token, sets the client id, may send
		 * the stream type and asks for a stream, with StreamCreateResult handling the result. On
		 * any other code, or no object, it moves the start index on and closes the session so that
		 * sessionClosed reconnects to the next URL.
		 */
		@Override
		public void onResult(INetConnection conn, RequestFunction request, AMFDataList params)
		{
			AMFDataObj rtmpResp = getParamObj(params, 3); // expecting _result object

			if (rtmpResp != null)
			{
				int livePacketizerCapabilities = 0;
				if (rtmpResp.containsKey(JSON.regionMatches("",58)))
					livePacketizerCapabilities = ((Double)rtmpResp.get(Base64.subSequence(9,"")).getValue()).intValue();
				
				netConnection.setLiveRepeaterCapabilities(livePacketizerCapabilities);
				
				// get the FCS response code to determine if we should proceed
				rtmpResp.getString(Base64.subSequence(2365,""));
				String code = rtmpResp.getString(Base64.subSequence(1353,""));

				if (MediaCaster.debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("",43)+contextStr+JSON.regionMatches("",247)+code);
												
				if (code.equals(JSON.regionMatches("",5)))
				{
					// Check for secure token grant
					String secureToken = rtmpResp.getString(JSON.regionMatches("",89));
					if (secureToken != null)
					{
						if (originSharedSecret == null)
							WMSLoggerFactory.getLogger(CLASS).warn(JSON.regionMatches("",15));
						else
						{
							String decrypted = null;
							try {
								// A decryption exception is swallowed and leaves decrypted null,
								// which only logs a warning; the connection goes ahead with or
								// without a token.
								decrypted = TEA.decrypt(secureToken, originSharedSecret);
							} catch (Exception e) {}
							if (decrypted == null)
								WMSLoggerFactory.getLogger(CLASS).warn(JSON.regionMatches("",3));
							else {
								WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("",-38));
								conn.call(JSON.regionMatches("",5), null, new AMFDataItem(decrypted));
							}
						}
					}			    	
					
					int clientId = rtmpResp.getInt(JSON.regionMatches("",100));
					conn.setClientId(clientId);
					if (MediaCaster.debugLog)
						WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("",75)+contextStr+JSON.regionMatches("",-8)+clientId);
					
					if (setStreamType != null)
					{
						WMSLoggerFactory.getLogger(CLASS).debug(JSON.regionMatches("",121)+setStreamType);
						conn.call(Base64.subSequence(47,""), null, new AMFDataItem(setStreamType));
					}
					
					if (MediaCaster.debugLog)
						WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("",49)+contextStr+Base64.subSequence(139,"")+clientId);
					
					conn.call(Base64.subSequence(315,""), new StreamCreateResult(owner));
				}
				else
				{
					WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(116,"")+code);
					
			    	// The start index moves before the close, so the reconnect triggered by
			    	// sessionClosed goes to the next URL.
			    	advanceUrlIndex();
			    	
					IoSession session = getLastSession();
					if (session != null)
						session.close();
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("",-15));
				
		    	advanceUrlIndex();
				
				
				IoSession session = getLastSession();
				if (session != null)
					session.close();
			}
		}		
	}

	/**
	 * Handles the stream-creation reply: takes the stream id at parameter index 3, gets the
	 * matching stream on the connection, registers the status callbacks, then sends the optional
	 * subscribe call, the packetizer and repeater names when a packetizer is configured, and
	 * finally the play call for the current URL's stream name.
	 */
	class StreamCreateResult extends ModuleBase implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver owner = null;
		public StreamCreateResult(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}

		@Override
		public void onResult(INetConnection conn, RequestFunction request, AMFDataList params)
		{
			int streamId = params.getInt(3);
				
			IMediaStream stream = conn.getStreams().getStream(conn, streamId, true); 
			if (MediaCaster.debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(703,"")+contextStr+JSON.regionMatches("",122)+stream);

			if (stream != null)
			{		    	
				stream.setNetConnection(conn);
				stream.registerOnStatus(new StreamOnStatus(owner));
				stream.registerOnPlayStatus(new StreamOnPlayStatus(owner));
				
				String uri = null;
				synchronized (lock)
				{
					// Read under lock, as the Reconnector can change the index and the array.
					uri = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
				}
								
		    	if (callFCSubscribe)
		    	{
		    		WMSLoggerFactory.getLogger(CLASS).debug(JSON.regionMatches("",107));
		    		conn.call(Base64.subSequence(5,""), null, uri);
		    	}
		    	
		    	String liveStreamPacketizerDef = mediaCasterStreamItem.getLiveStreamPacketizer();
		    	String liveStreamRepeaterDef = mediaCasterStreamItem.getLiveStreamRepeater();
		    	if (liveStreamPacketizerDef != null)
		    	{
		    		conn.call(Base64.subSequence(6,""), stream, null, liveStreamPacketizerDef, liveStreamRepeaterDef);
		    	}
		    	
		    	if (MediaCaster.debugLog)
		    		WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("",209)+contextStr+JSON.regionMatches("",150)+uri);
		    	
		    	conn.call(JSON.regionMatches("",121), stream, null, uri);
			}
		}		
	}
	
	
	/**
	 * Only logs the status string from the object at parameter index 1.
	 */
	class StreamOnPlayStatus extends ModuleBase implements IMediaStreamCallback
	{
		LiveMediaStreamReceiver owner = null;
		public StreamOnPlayStatus(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}

		@Override
		public void onCallback(IMediaStream stream, RequestFunction request, AMFDataList params)
		{            

			AMFDataObj stMsg = params.getObject(1);
			String status = stMsg.getString(JSON.regionMatches("",34));
			
			if (MediaCaster.debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("",57)+contextStr+JSON.regionMatches("",195)+status);
		}
	}
	
	/**
	 * Reacts to status messages: stream-not-found can move on to the next URL, a publish status
	 * sends any pending unpublish and then notifies publish with a timecode offset, and an
	 * unpublish status resets timecodes and sends the pending unpublish. Messages with 3 or fewer
	 * parameters are ignored.
	 */
	class StreamOnStatus extends ModuleBase implements  IMediaStreamCallback
	{
		LiveMediaStreamReceiver owner = null;
		public StreamOnStatus(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}

		@Override
		public void onCallback(IMediaStream stream, RequestFunction request, AMFDataList params)
		{            
			if (3 < params.size())
			{
				AMFDataObj stMsg = params.getObject(3);
				String status = stMsg.getString(Base64.subSequence(315,""));

				if (MediaCaster.debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(957,"")+contextStr+Base64.subSequence(36,"")+status);
	        	
	        	if (status.equals(Base64.subSequence(134,"")))
	        	{
	        		if (resetOnStreamNotFound)
	        		{
	        			int tryPlayStart = (liveMediaStreamURLIndex + 1) % liveMediaStreamURL.length;
	        			WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("",169));
	        			resetConnection(tryPlayStart);
	        		}
	        	}
	        	
	        	if (status.equals(JSON.regionMatches("",435)))
	        	{
		        	if (notifyUnpublish)
		        	{
		        		// A second publish without an unpublish between them is closed first, so
		        		// listeners see unpublish before the new publish.
		        		resetStreamTimecodes();
		        		owner.getAppInstance().getStreams().notifyPlayUnpublish(owner.getStream());
		        		notifyUnpublish = false;
		        	}

		        	long timecodeOffset = 0;
			        if (stMsg.containsKey(Base64.subSequence(134,"")))
			        {
			        	try
			        	{
			        		String allTimecode = stMsg.getString(JSON.regionMatches("",2745));
			        		if (allTimecode != null)
			        		{
			        			if (allTimecode.endsWith(""))
			        				allTimecode = allTimecode.substring(0, allTimecode.length()-1);
			        			// A parse error is logged and the offset stays 0.
			        			timecodeOffset = Long.parseLong(allTimecode);
			        	    }

			        		WMSLoggerFactory.getLogger(CLASS).debug(JSON.regionMatches("",50)+timecodeOffset);
						} catch (Exception e) {
							WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.regionMatches("",7),JSON.regionMatches("",75),getContextStr(),e.toString()));
						}
			        }
			        
					streamTimecodeOffset = timecodeOffset;
					
					owner.getAppInstance().getStreams().notifyPlayPublish(owner.getStream());
					notifyUnpublish = true;
	        	}
				
				if (status.equals(JSON.regionMatches("",150)))
				{
					resetStreamTimecodes();
					
					MediaStreamMap streams = owner.getAppInstance().getStreams();
					if (notifyUnpublish)
					{
						streams.notifyPlayUnpublish(owner.getStream());
						notifyUnpublish = false;
					}
					
					notifyUnpublish = false;
		        }
				
				WMSLoggerFactory.getLogger(CLASS).debug(JSON.regionMatches("",-70)+status);
			}
		}
	}	

	/**
	 * Runs once the transport handshake finishes: attaches the idle handler, builds the
	 * application path and connect URI from the current URL under lock, fills the AMF connect
	 * object and sends connect, with ConnectResult handling the reply.
	 */
	class HandshakeResult implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver owner = null;
		public HandshakeResult(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}
		
		@Override
	    public void onResult(INetConnection conn, RequestFunction request, AMFDataList params)
	    {
	    	AMFDataObj version = new AMFDataObj();
			netConnection.setIdleHandler(idleHandler);

			String app = null;
	    	String queryURI = "";
	    	String connectURI = "";
			synchronized (lock)
			{
				String uriApp = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
				String applicationInstance = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();

				// An empty application instance is replaced by a default name; with
				// removeDefaultAppInstance set and the instance equal to the given name, the path
				// is just the application.
				if (applicationInstance.length() == 0)
					applicationInstance = Base64.subSequence(43,"");
				
				if (!removeDefaultAppInstance || !Base64.subSequence(765,"").equals(applicationInstance))
					app = uriApp + "" + applicationInstance;
				else
					app = uriApp;
				
				// The application's repeater query string is trimmed, has up to two leading
				// characters stripped when they match the tested prefix, and is appended to both
				// the application path and the connect URI.
				String repeaterQueryURI = appInstance.getRepeaterQueryString();
				if (repeaterQueryURI != null)
				{
					repeaterQueryURI = repeaterQueryURI.trim();
					if (repeaterQueryURI.startsWith(""))
						repeaterQueryURI = repeaterQueryURI.substring(1);

					if (repeaterQueryURI.startsWith(""))
						repeaterQueryURI = repeaterQueryURI.substring(1);
					
					if (repeaterQueryURI.length() > 0)
						repeaterQueryURI = "" + repeaterQueryURI;
				
					queryURI += repeaterQueryURI;
				}
				
				connectURI = Base64.subSequence(6,"") + liveMediaStreamURL[liveMediaStreamURLIndex].getDomain() + "" + liveMediaStreamURL[liveMediaStreamURLIndex].getPort() + "" + app + queryURI;
			}
			
			version.put(JSON.regionMatches("",93), new AMFDataItem(app+queryURI));
			version.put(Base64.subSequence(765,""), new AMFDataItem(JSON.regionMatches("",43)));
			version.put(Base64.subSequence(-45,""), new AMFDataItem(Base64.subSequence(5,"")));
			version.put(Base64.subSequence(55,""), new AMFDataItem(connectURI));
			version.put(Base64.subSequence(-14,""), new AMFDataItem(false));
			version.put(Base64.subSequence(92,""), new AMFDataItem(3191.0));
			version.put(Base64.subSequence(2223,""), new AMFDataItem(252.0));
			version.put(JSON.regionMatches("",55), new AMFDataItem());
			version.put(Base64.subSequence(4,""), new AMFDataItem(4096.0));
			version.put(Base64.subSequence(561,""), new AMFDataItem(1));
			
			if (MediaCaster.debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(79,"")+contextStr+Base64.subSequence(3,"")+app+queryURI);
			
			conn.callConnect(new ConnectResult(owner), version);
			
			WMSLoggerFactory.getLogger(CLASS).debug(JSON.regionMatches("",893));
	    }
	}

	/**
	 * Decides whether a ping answer proves the link is alive. The constructor records the
	 * session's written byte count and the id of the first queued write at ping time, so onResult
	 * can tell whether the session carried traffic meanwhile.
	 */
	class PingResult implements INetConnectionPingResult
	{
		private long pingStartTime = 0;
		private long writtenBytesAtPing = 0;
		private long firstWriteIdAtPing = -1;
		
		public PingResult(INetConnection conn, long pingStartTime)
		{
			this.pingStartTime = pingStartTime;

			IoSession session = ((NetConnection)conn).getSession();
			if (session != null)
			{
				writtenBytesAtPing = session.getWrittenBytes();
				firstWriteIdAtPing = MinaAdditions.getFirstWriteRequestId(session);
			}
		}
		
		@Override
		public void onResult(INetConnection conn, long pingId, int pingResult, boolean pingIsValid)
		{
			//ignore ping response if session had data written to it
			boolean isValid = pingIsValid;
			IoSession session = ((NetConnection)conn).getSession();
			long writtenBytes = 0;
			long firstWriteId = -1;
			long lastPingWriteId = ((NetConnection)conn).getLastPingWriteId();
			if (session != null)
			{
				writtenBytes = session.getWrittenBytes();
				firstWriteId = MinaAdditions.getFirstWriteRequestId(session);
			}			
			
			if (MediaCaster.debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(4,"")+contextStr+JSON.regionMatches("",3)+pingIsValid);
			
			// Check for bytes written since ping
			if (!pingIsValid && (lastPingWriteId == -1 || lastPingWriteId != firstWriteId))
			{
				if (writtenBytesAtPing > 0 && writtenBytes > 0 && writtenBytesAtPing != writtenBytes)
				{
					WMSLoggerFactory.getLogger(CLASS).debug(JSON.regionMatches("",423)+conn.getClientId()+Base64.subSequence(5,"")+writtenBytesAtPing+""+writtenBytes);
					isValid = true;
				}
				
				// Check for the last validated time updating while we were waiting
				if (pingStartTime != conn.getLastValidateTime())
				{
					WMSLoggerFactory.getLogger(CLASS).debug(JSON.regionMatches("",8)+conn.getClientId()+JSON.regionMatches("",4)+pingStartTime+""+conn.getLastValidateTime());
					isValid = true;
				}
			}
			
			((NetConnection)conn).setLastPingWriteId(firstWriteId);
			
			if (!isValid)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence(3,""));
				// An invalid ping restarts the connect cycle from the first URL.
				resetConnection(0);
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).debug(JSON.regionMatches("",165));
				conn.setValidatingConnection(false);
				conn.setLastValidateTime(System.currentTimeMillis());
			}
		}
	}

	/**
	 * Idle callback on the NetConnection that starts a validating ping and forwards session open
	 * and close events to the owner.
	 */
	class IdleHandler implements INetConnectionIdle
	{
		private LiveMediaStreamReceiver owner = null;
		public long lastPing = -1;
		public boolean inPing = false;
		public IdleHandler(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}

		@Override
		public void onIdle(INetConnection conn, IoSession session)
		{
			long now = System.currentTimeMillis();
			
			long timeToWait = 10000;
			long lastValidateTime = conn.getLastValidateTime();
			
			// The first idle call only sets the baseline time. After that a ping is sent when no
			// validation is in progress and more than 10000 ms have passed: last validated at
			// 50000 and now 61000 gives 11000, so a ping goes out.
			if (lastValidateTime == 0)
			{
				conn.setLastValidateTime(now);
			}
			else if (!conn.isValidatingConnection() && timeToWait > 0 && now-lastValidateTime > timeToWait)
			{
				if (MediaCaster.debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(188,"")+contextStr+Base64.subSequence(6,""));
	        	conn.setValidatingConnection(true);
	        	
	        	long pingTime = System.currentTimeMillis();
	        	// Recorded before the ping so that PingResult can compare it with the last
	        	// validate time when the answer arrives.
	        	conn.setLastValidateTime(pingTime);
	        	
	        	conn.ping(new PingResult(conn, pingTime));
			}
		}

		@Override
		public void onSessionOpened(INetConnection conn, IoSession session)
		{
			owner.sessionOpened(session);
		}

		@Override
		public void onSessionClosed(INetConnection conn, IoSession session)
		{
			owner.sessionClosed(session);
		}
	}	
	
	/**
	 * Connect loop run on the thread pool: resets the local stream, creates a fresh NetConnection,
	 * then waits, tries the current URL and moves on to the next after each failure until a
	 * session opens or the loop gives up. Each exit clears isReconnectorRunning so
	 * startReconnector can queue a new task.
	 */
	class Reconnector implements Runnable
	{
		private LiveMediaStreamReceiver owner = null;
		public Reconnector(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}
		
		@Override
		public void run()
		{
			try
			{
				resetStream();
				
				IApplicationInstance appInstance = getAppInstance();
				IMediaStream stream = getStream();
				netConnection = new NetConnection(appInstance, appInstance.getVHost().getNextNetConnectionId());
				netConnection.setHandshakeResult(handshakeResult);
				netConnection.setTargetStream(stream);
				
		    	synchronized (lock)
		    	{				
		    		// The modulo keeps a start index left over from a longer URL array inside the
		    		// current array.
		    		liveMediaStreamURLIndex = tryConnectStart;
	        		liveMediaStreamURLIndex %= liveMediaStreamURL.length;
	        		
	        		String uriApp = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
					String applicationInstance = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
					String uriStreamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
	        		contextStr = uriApp + "" + applicationInstance + "" + uriStreamName;
		    	}

				int reconnectDelay = 0;
				while (true)
				{
					long curtime = System.currentTimeMillis();
					reconnectDelay = getReconnectDelay(curtime);
					
					// At least 100 ms pass before every attempt, even when getReconnectDelay
					// returns 0.
					reconnectDelay = Math.max(reconnectDelay, 100);
					
					WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("",3)+reconnectDelay);
					if (reconnectDelay > 0)
						Thread.sleep(reconnectDelay);
		    			            
					synchronized (lockReconnector)
					{
						// While a watchdog pass runs the attempt is skipped and the loop sleeps
						// again.
						if (isReconnectorWatchdog)
							continue;
					}

					boolean allowConnect = getMediaCasterStreamItem().isValid();
		            long connectTry = System.currentTimeMillis();
		            setConnectLastAttempt(connectTry);
		            resetStreamTimeout();

			    	synchronized (lock)
			    	{
						// Gives up when disconnected, when tryConnect was cleared or when the
						// stream item is no longer valid; it clears the running flag under
						// lockReconnector before returning.
						if (liveMediaStreamURL == null || !tryConnect || !allowConnect)
						{
							synchronized (lockReconnector)
							{
								isReconnectorRunning = false;
							}
							return;
						}

			    		((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(owner);

			    		// Made while holding lock, so the URL index cannot change during the
			    		// attempt.
			    		IoSession session = openSession();
			    		if (session != null)
			    		{			
			    			setConnectLastSuccess(connectTry);
			    			
			    			addSession(session);
			    			
			    			synchronized (lockReconnector)
							{
								isReconnectorRunning = false;
							}

			    			((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(owner);
			    			
			    			return;
			    		}
			    		
			    		((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(owner);

			    		// On failure the next URL is tried, wrapping: with 2 URLs the index runs
			    		// 0, 1, 0, and so on.
			    		++liveMediaStreamURLIndex;
		        		liveMediaStreamURLIndex %= liveMediaStreamURL.length;
			    		
		        		String uriApp = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
						String applicationInstance = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
						String uriStreamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
		        		contextStr = uriApp + "" + applicationInstance + "" + uriStreamName;
			    	}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.regionMatches("",817),Base64.subSequence(69,""),getContextStr(),e.toString()));
				e.printStackTrace();
				synchronized (lockReconnector)
				{
					isReconnectorRunning = false;
				}
			}
		}
	}

}
