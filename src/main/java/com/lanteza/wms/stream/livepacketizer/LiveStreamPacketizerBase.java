package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * This object is the base packetizer for packetizers object that take live AMF
 * packets and repackage them for delivery through a specific transport.
 * Packetizers will be called with the appropriate AMF packets that normally
 * flow through the streaming engine.
 */
public abstract class LiveStreamPacketizerBase implements ILiveStreamPacketizer, IIdleNotify, Runnable
{
	public static final int EVENT_PACKET = 0; // the packet event id
	public static final int EVENT_STARTSTREAM = 1; // the start stream event id
	public static final int EVENT_RESETSTREAM = 2; // the reset stream event id

	public static final int MAXEVENTSPERRUN = 20; // the maximum events to
													// process per run()

	protected LiveStreamPacketizerItem liveStreamPacketizerItem = null; // the
																		// packetizer
																		// definition
	protected IApplicationInstance appInstance = null; // the application
														// instance object
	protected int streamTimeout = 12000; // the stream timeout
	protected int streamStartupTimeout = streamTimeout << 1; // the startup
																// stream
																// timeout
	protected int maxEventsPerRun = MAXEVENTSPERRUN;
	protected long lastStreamUpdate = -1; // the last timecode that a packet
											// was sent
	protected long lastStreamStartTime = -1; // the last timecode that the
												// stream was started
	protected long lastCheckTime = -1; // the last check time
	protected int checkTimeoutInterval = 250; // the interval at which checks
												// for timeouts occur
	protected Object timeoutLock = new Object(); // a timeout lock
	protected String streamName = null; // the stream name
	protected String packetizerName = null; // the packetizer name
	protected boolean isActive = true; // a valid packetizer
	protected WMSProperties properties = new WMSProperties(); // any properties
																// specific to
																// this stream
																// packetizer
	protected boolean isRepeater = false; // Used in the Repeater edge. Normal
											// packetizers should always set
											// this to false
	protected boolean isRepeaterEdge = false; // Used in the Repeater edge.
												// Normal packetizers should
												// always set this to false

	protected List<PacketizerEventHolder> events = new ArrayList<PacketizerEventHolder>();
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();
	protected int id = -1;
	protected boolean packetizeAudio = true;
	protected boolean packetizeVideo = true;
	protected boolean packetizeData = true;
	protected int maxEventCount = 10000;
	protected int maxEventCountErrors = 0;
	protected long lastEventProcessTC = -1;
	protected long eventProcessCount = 0;
	protected boolean inProcessEvent = false;
	protected AtomicReference<IMediaStream> startStream = new AtomicReference<IMediaStream>(null);

	class PacketizerEventHolder
	{
		int eventType = LiveStreamPacketizerBase.EVENT_PACKET;
		IMediaStream stream = null;
		AMFPacket packet = null;

		public PacketizerEventHolder(int eventType, IMediaStream stream, AMFPacket packet)
		{
			this.eventType = eventType;
			this.stream = stream;
			this.packet = packet;
		}

		public PacketizerEventHolder(int eventType, IMediaStream stream)
		{
			this.eventType = eventType;
			this.stream = stream;
		}

	}

	@SuppressWarnings("unused")
	public LiveStreamPacketizerBase()
	{}

	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem)
	{
		this.streamName = streamName;
		this.packetizerName = packetizerName;
		this.appInstance = appInstance;
		this.liveStreamPacketizerItem = liveStreamPacketizerItem;

		isRepeater = liveStreamPacketizerItem.isRepeater();

		properties.putAll(liveStreamPacketizerItem.getProperties()); // put the
																		// loaded
																		// definition
																		// properties
																		// into
																		// this
																		// packetizer
																		// properties
		properties.putAll(appInstance.getLiveStreamPacketizerProperties()); // put
																			// the
																			// application
																			// instance
																			// packetizer
																			// properties
																			// into
																			// this
																			// packetizer
																			// properties

		streamTimeout = properties.getPropertyInt(Base64.subSequence(-24 - -36, ""), streamTimeout);
		streamStartupTimeout = properties.getPropertyInt(JSON.regionMatches("", -1 - -27), streamStartupTimeout);
		checkTimeoutInterval = properties.getPropertyInt(Base64.subSequence(59 * 3, ""), checkTimeoutInterval);
		maxEventsPerRun = properties.getPropertyInt(Base64.subSequence(58 - 37, ""), maxEventsPerRun);
		this.maxEventCount = properties.getPropertyInt(Base64.subSequence(-65 - 16, ""), this.maxEventCount);

		appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}

	public void run()
	{
		PacketizerEventHolder event = null;
		boolean doContinue = true;
		boolean runAgain = false;
		int eventsPerRun = 0;

		while (doContinue)
		{
			if (event != null)
			{
				inProcessEvent = true;
				eventProcessCount ++;
				try
				{
					switch (event.eventType)
					{
						case EVENT_PACKET:
							this.internalHandlePacket(event.stream, event.packet);
							break;
						case EVENT_STARTSTREAM:
							this.internalStartStream(event.stream);
							break;
						case EVENT_RESETSTREAM:
							this.internalResetStream(event.stream);
							break;
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).error(Base64.subSequence(85 - 17, "") + e.toString());
				}
				inProcessEvent = false;
				eventsPerRun++;
			}
			long currentTimeomE = System.currentTimeMillis();
			synchronized (runnerLock)
			{
				if (events.size() > 0 && eventsPerRun <= maxEventsPerRun)
				{
					lastEventProcessTC = currentTimeomE;
					event = events.remove(0);
				}
				else
				{
					doContinue = false;
					// too many events this run: hand the rest to a new run
					if (events.size() > 0)
						runAgain = true;
					else
						isRunning = false;
				}
			}

		}

		if (runAgain)
		{
			appInstance.getVHost().getHandlerThreadPool().execute(this);
		}
	}

	protected void addPacketizerEvent(PacketizerEventHolder event)
	{
		boolean runIt = false;
		boolean toManyWaitingEvents = false;
		int queueSize = 0;
		synchronized (runnerLock)
		{
			queueSize = events.size();
			if (this.maxEventCount>0 && queueSize > this.maxEventCount)
			{
				toManyWaitingEvents = true;
			}
			else
			{
				this.events.add(event);
				this.maxEventCountErrors = 0;
			}
			if (!isRunning)
			{
				isRunning = true;
				runIt = true;
			}
		}

		if(runIt)
			appInstance.getVHost().getHandlerThreadPool().execute(this);

		if(toManyWaitingEvents)
		{
			if(maxEventCountErrors%250==0)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).warn(Base64.subSequence(949 / 141, "")+maxEventCountErrors+Base64.subSequence(125 - 68, "")+queueSize+Base64.subSequence(280 / 45, "")+lastEventProcessTC+Base64.subSequence(80 - 48, "")+this.eventProcessCount+JSON.regionMatches("", 29 * 41)+this.inProcessEvent);
			maxEventCountErrors++;
		}

	}

	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		addPacketizerEvent(new PacketizerEventHolder(EVENT_PACKET, stream, packet));
	}

	public IMediaStream getAndSetStartStream(IMediaStream stream)
	{
		return this.startStream.getAndSet(stream);
	}

	public void startStream(IMediaStream stream)
	{
		addPacketizerEvent(new PacketizerEventHolder(EVENT_STARTSTREAM, stream));
	}

	public void resetStream(IMediaStream stream)
	{
		addPacketizerEvent(new PacketizerEventHolder(EVENT_RESETSTREAM, stream));
	}

	/**
	 * @return The application instance associated with this stream
	 */
	public IApplicationInstance getApplicationInstance()
	{
		return appInstance;
	}

	public String getContextStr()
	{
		String contextStr = streamName == null ? "" : streamName;
		if (appInstance != null)
			contextStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;

		return contextStr;
	}

	public abstract void internalHandlePacket(IMediaStream stream, AMFPacket packet);

	public abstract void internalStartStream(IMediaStream stream);

	public abstract void internalResetStream(IMediaStream stream);

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void onIdle(long timeoutAtUTC)
	{
		if (lastCheckTime == -1 || timeoutAtUTC - lastCheckTime >= checkTimeoutInterval)
		{
			lastCheckTime = timeoutAtUTC;
			checkTimeout(timeoutAtUTC);
		}
	}

	public void shutdown()
	{
		synchronized (timeoutLock)
		{
			isActive = false;
		}
		appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}

	public boolean isActive()
	{
		boolean _isActive = true;
		synchronized (timeoutLock)
		{
			_isActive = isActive;
		}
		return _isActive;
	}

	/**
	 * This function should get called any time a live packet arrives. If the
	 * stream times-out then the packetizer will be removed.
	 * 
	 * @param atPTS
	 *            The PTS in MS when the last packet was received.
	 */
	public void touch(long atPTS)
	{
		synchronized (timeoutLock)
		{
			lastStreamUpdate = atPTS;
		}
	}

	protected void checkTimeout(long atUTC)
	{
		boolean removePacketizer = false;

		if (isRepeater)
			return;
		if (isRepeaterEdge)
			return;

		synchronized (timeoutLock)
		{
			if (lastStreamUpdate == -1)
			{
				if (lastStreamStartTime == -1)
				{
					lastStreamStartTime = atUTC;
				}
				else if ((atUTC - lastStreamStartTime) > streamStartupTimeout)
				{
					removePacketizer = true;
				}
			}
			else if ((atUTC - lastStreamUpdate) > streamTimeout)
			{
				removePacketizer = true;
			}
		}
		if (removePacketizer)
		{
			appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		}
	}

	/**
	 * @return The value of streamTimeout
	 */
	public int getStreamTimeout()
	{
		int _streamTimeout;

		synchronized (timeoutLock)
		{
			_streamTimeout = streamTimeout;
		}
		return _streamTimeout;
	}

	/**
	 * @param streamTimeout
	 *            The new value to use as the stream timeout
	 */
	public void setStreamTimeout(int streamTimeout)
	{
		synchronized (timeoutLock)
		{
			this.streamTimeout = streamTimeout;
		}
	}

	/**
	 * @return The value of streamStartupTimeout
	 */
	public int getStreamStartupTimeout()
	{
		int _streamStartupTimeout;

		synchronized (timeoutLock)
		{
			_streamStartupTimeout = streamStartupTimeout;
		}
		return _streamStartupTimeout;
	}

	/**
	 * @param streamStartupTimeout
	 *            The new value to use as the stream startup timeout
	 */
	public void setStreamStartupTimeout(int streamStartupTimeout)
	{
		synchronized (timeoutLock)
		{
			this.streamStartupTimeout = streamStartupTimeout;
		}
	}

	public void getRepeaterItems(List<CupertinoRepeaterHolder> itemList, long lastPTS)
	{
	}

	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> itemList, long lastPTS)
	{
	}

	public long getRepeaterLastSeqence()
	{
		return -1;
	}

	public int getLiveStreamPacketizerId()
	{
		return id;
	}

	public void setLiveStreamPacketizerId(int id)
	{
		this.id = id;
	}

	public boolean isRepeaterEdge()
	{
		return this.isRepeaterEdge;
	}

	public void setRepeaterEdge(boolean isRepeaterEdge)
	{
		this.isRepeaterEdge = isRepeaterEdge;
	}

	public boolean isPacketizeAudio()
	{
		return packetizeAudio;
	}

	public void setPacketizeAudio(boolean value)
	{
		this.packetizeAudio = value;
	}

	public boolean isPacketizeVideo()
	{
		return packetizeVideo;
	}

	public void setPacketizeVideo(boolean value)
	{
		this.packetizeVideo = value;
	}

	public boolean isPacketizeData()
	{
		return packetizeData;
	}

	public void setPacketizeData(boolean value)
	{
		this.packetizeData = value;
	}

	public int getMaxEventCount()
	{
		return maxEventCount;
	}

	public void setMaxEventCount(int value)
	{
		this.maxEventCount = value;
	}
}
