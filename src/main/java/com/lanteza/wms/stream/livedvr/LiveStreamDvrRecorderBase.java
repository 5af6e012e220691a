/*
 * Base for live DVR recorders. init merges the recorder item's properties with the application's
 * DVR properties, reads timeouts and limits from them, can start recording, and registers for idle
 * callbacks. Packets, stream starts and stream resets are queued under runnerLock and drained by
 * run on the vhost handler thread pool, which passes each to a subclass's internal handler one at
 * a time in queue order. Recording itself is delegated to a DVR stream manager chosen from the
 * application's live stream packetizers. Idle callbacks check for inactivity and, on expiry,
 * remove this recorder from the stream map.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.util.IIdleNotify;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public abstract class LiveStreamDvrRecorderBase implements ILiveStreamDvrRecorder, IIdleNotify, Runnable
{
	/**
	 * Event codes stored in DvrRecorderEventHolder.type and dispatched by run.
	 */
	public static final int EVENT_PACKET = 0;
	public static final int EVENT_STARTSTREAM = 1;
	public static final int EVENT_RESETSTREAM = 2;
	/**
	 * Default cap per drain task; init can replace it with a property value.
	 */
	public static final int MAXEVENTSPERRUN = 20;
	private static final Class<LiveStreamDvrRecorderBase> loggerClass = LiveStreamDvrRecorderBase.class;

	protected DvrRecorderItem dvrRecorderItem = null;
	protected IApplicationInstance appInstance = null;
	/**
	 * Five minutes in milliseconds. Once touch has been called, checkTimeout expires the recorder
	 * when this much time passes without another touch.
	 */
	protected int streamTimeout = 5 * 60 * 1000;
	/**
	 * Used only while touch has never been called, measured from the first timeout check.
	 */
	protected int streamStartupTimeout = 60000;
	protected int maxEventsPerRun = MAXEVENTSPERRUN;
	/**
	 * -1 means touch has never been called, which makes checkTimeout use the startup timeout.
	 */
	protected long lastStreamUpdate = -1;
	protected long lastStreamStartTime = -1;
	protected long lastCheckTime = -1;
	/**
	 * Minimum number of milliseconds between two timeout checks made from onIdle.
	 */
	protected int checkTimeoutInterval = 250;
	/**
	 * Guards isActive, lastStreamUpdate, lastStreamStartTime and both timeout values.
	 */
	protected Object timeoutLock = new Object();
	protected String recordingStreamName = null;
	protected String streamName = null;
	protected String recorderName = null;
	protected boolean isActive = true;
	protected WMSProperties properties = new WMSProperties();
	/**
	 * FIFO queue shared by the producers and run. Entries are removed from index 0, and all access
	 * goes through runnerLock.
	 */
	protected List<DvrRecorderEventHolder> events = new ArrayList<DvrRecorderEventHolder>();
	/**
	 * True while a drain task is scheduled or running. It is read and written only under
	 * runnerLock, so at most one drain task takes events at a time.
	 */
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();
	protected int id = 0;
	protected boolean canRecordAudio = true;
	protected boolean canRecordVideo = true;
	protected boolean canRecordData = true;
	protected boolean shouldStartRecordingOnStartup = true;
	protected IMediaStream stream = null;
	protected IDvrStreamManager dvrManager;
	
	/**
	 * Serializes the packetizer scan in createDvrManager.
	 */
	protected Object lock = new Object();
	
	/**
	 * One queued unit of work. packet stays null for start and reset events.
	 */
	class DvrRecorderEventHolder
	{
   		int type = 0;
   		IMediaStream stream = null;
   		DvrAMFPacket packet = null;
   		
   		public DvrRecorderEventHolder(int type, IMediaStream stream, DvrAMFPacket packet)
   		{
   			this.type = type;
   			this.stream = stream;
   			this.packet = packet;
   		}
   		
   		public DvrRecorderEventHolder(int type, IMediaStream stream)
   		{
   			this.type = type;
	   		this.stream = stream;
   		}
	}
	
	// License check: any failure while verifying the server info rejects construction
	public LiveStreamDvrRecorderBase() throws LicensingException
	{
		try
		{
			String inKey = (String) MediaStreamBase.sinfo.get("");
			String quickCheckCode = RTMPRequestAdapter.decodeViaServer(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), inKey);
			
			if (quickCheckCode.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.subSequence(118, "")) + "" + RTMPRequestAdapter.unscrambleString(ModuleConnect.getN(135))) < 0)
				throw new LicensingException(RTMPRequestAdapter.unscrambleString(ModuleConnect.getN(0)));
			if (quickCheckCode.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.subSequence(65, "")) + "" + RTMPRequestAdapter.unscrambleString(ModuleConnect.getN(141))) < 0)
				throw new LicensingException(RTMPRequestAdapter.unscrambleString(ModuleConnect.getN(0)));			
		}
		catch(Exception e)
		{
			// This also catches the LicensingExceptions thrown just above, so every failure path
			// rethrows the same kind of exception.
			throw new LicensingException(RTMPRequestAdapter.unscrambleString(ModuleConnect.getN(0)));
		}
	}

	/**
	 * Must run before any event is queued, because addRecorderEvent dereferences appInstance.
	 */
	@Override
	public void init(String streamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		
		this.streamName = streamName;
		// A name already given through setRecordingName is kept; otherwise the recording uses the
		// stream's own name.
		if (recordingStreamName == null)
			recordingStreamName = streamName;
		
		this.recorderName = recorderName;
		this.appInstance = appInstance;
		this.dvrRecorderItem = dvrRecorderItem;
		
		validateDvrConfig();
		
		// The application's DVR properties are copied second, so on a duplicate key they override
		// the recorder item's value.
		properties.putAll(dvrRecorderItem.getProperties());
		properties.putAll(appInstance.getDvrProperties());
		
		logger.info(String.format(Base64.subSequence(79, ""), Base64.subSequence(-42, ""), getContextStr(), properties));
		
		// Each lookup passes the field's current value as its default.
		streamTimeout = properties.getPropertyInt(Base64.subSequence(4, ""), streamTimeout);
		streamStartupTimeout = properties.getPropertyInt(Base64.subSequence(54, ""), streamStartupTimeout);
		checkTimeoutInterval = properties.getPropertyInt(JSON.regionMatches("", 5), checkTimeoutInterval);
		maxEventsPerRun = properties.getPropertyInt(Base64.subSequence(78, ""), maxEventsPerRun);
		shouldStartRecordingOnStartup = properties.getPropertyBoolean(JSON.regionMatches("", 77), shouldStartRecordingOnStartup);
		
		// If no DVR manager is found, startRecording only logs a warning, and init carries on to
		// register for idle callbacks.
		if (shouldStartRecordingOnStartup())
			startRecording();
		
		this.appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}
	
	@Override
	public IDvrStreamManager startRecording()
	{
		// Rescans the packetizers on every call. The returned manager stays null until some scan
		// finds one.
		createDvrManager();
		
		if (dvrManager != null)
			dvrManager.startRecording();
		else
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.subSequence(4, ""), Base64.subSequence(107, ""), getContextStr()));

		return dvrManager;
	}
	
	/**
	 * Only logs errors, for a missing store name, a store name the vhost does not define, or an
	 * empty storage directory; it never stops init.
	 */
	private final void validateDvrConfig()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		
        DvrApplicationContext dvrApplicationContext = appInstance.getDvrApplicationContext();
		String storeName = dvrApplicationContext.getStoreName();
		if (StringUtils.isEmpty(storeName))
		{
			logger.error(String.format(JSON.regionMatches("", 1325), Base64.subSequence(6, ""), getContextStr()));
		}
		else
		{
			if (!appInstance.getVHost().getDvrStoreList().containsDvrStoreDef(storeName))
			{
				logger.error(String.format(JSON.regionMatches("", 3), JSON.regionMatches("", 95), getContextStr(), storeName));
			}
		}

		if (StringUtils.isEmpty(dvrApplicationContext.getStorageDir()))
		{
			logger.error(String.format(JSON.regionMatches("", 6), JSON.regionMatches("", 176), getContextStr()));
		}
		
	}
	
	/**
	 * Splits the application's packetizer list string into trimmed, non-empty names; pieces that
	 * trim to "a", "" and "b" give [a, b]. A null list gives an empty list.
	 */
	private final ArrayList<String> getLiveStreamPacketizerNames()
	{
		ArrayList<String> packetizerList = new ArrayList<String>();
		String nameListStr = appInstance.getLiveStreamPacketizerList();
		if (nameListStr != null)
		{
			nameListStr = nameListStr.replace("", "").replace("", "");
			String[] nameList = nameListStr.split(JSON.regionMatches("", -11));
			for(int i=0;i<nameList.length;i++)
			{
				String packetizerName = nameList[i].trim();
				if (packetizerName.length() > 0)
				{
					packetizerList.add(packetizerName);
				}
			}
		}
		
		return packetizerList;
	}

	protected void createDvrManager()
	{
		// Does nothing until init has set appInstance and both stream names.
		if (appInstance == null || streamName == null || recordingStreamName == null)
			return;
		
		synchronized(lock)
		{
			try
			{
				MediaStreamMap streams = appInstance.getStreams();

				LiveStreamPacketizerList liveStreamPacketizers = appInstance.getVHost().getLiveStreamPacketizerList();
				
				ArrayList<String> packetizerNames = getLiveStreamPacketizerNames();
				// A packetizer qualifies if it has a definition on the vhost and its instance for
				// the recording stream implements IDvrStreamManager. Each qualifying one is
				// assigned in turn, so the last qualifying name in the list wins.
				for(String packetizerName : packetizerNames)
				{
					if (liveStreamPacketizers.getLiveStreamPacketizerDef(packetizerName) == null)
						continue;
					
					IDvrStreamManager packetizer = null;
					ILiveStreamPacketizer packetizerInst = streams.getLiveStreamPacketizer(recordingStreamName, packetizerName, true);
					if (packetizerInst instanceof IDvrStreamManager)
						packetizer = (IDvrStreamManager)packetizerInst;
					
					if (packetizer == null)
						continue;

					dvrManager = packetizer;
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence(18, ""), e);
			}
		}

		// Checked outside the lock. A manager found by an earlier call still counts, because this
		// method never clears the field.
		if (dvrManager == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.regionMatches("", -54), JSON.regionMatches("", 2107), getContextStr()));
		}
	}

	// Drains queued events; after maxEventsPerRun it hands the rest to a new pool task
	@Override
	public void run()
	{
 		// count only rises after an event is handled, so one task handles at most maxEventsPerRun
 		// + 1 events: with the default of 20 it stops after the 21st.
 		int count = 0;
 		boolean isDone = false;
 		DvrRecorderEventHolder holder = null;
		while(true)
		{
			if (holder != null)
			{
				switch(holder.type)
				{
					case EVENT_PACKET:
						internalHandlePacket(holder.stream, holder.packet);
						break;
					case EVENT_STARTSTREAM:
						internalStartStream(holder.stream);
						break;
					case EVENT_RESETSTREAM:
						internalResetStream(holder.stream);
						break;
				}
				count++;
			}
			
			// Dequeuing and clearing isRunning happen in one locked block, so an event added after
			// the queue looked empty always makes addRecorderEvent schedule a new task.
			synchronized(runnerLock)
			{
				if (count > maxEventsPerRun)
				{
					isRunning=false;
					isDone=true;
				}
				else
				{
					if (events.size() > 0)
					{
						holder = events.remove(0);
						continue;
					}
					isRunning=false;
				}
			}
		
			if (isDone)
			{
				// If addRecorderEvent already scheduled a task after isRunning was cleared, no
				// second task is submitted; otherwise this object resubmits itself to handle the
				// remaining events.
				synchronized(runnerLock)
				{
					if (!isRunning)
					{
						isRunning=true;
						appInstance.getVHost().getHandlerThreadPool().execute(this);
					}
				}
			}

			// The loop repeats only through the continue after a dequeue; every other path ends
			// this task.
			break;
		}			
	}

	/**
	 * Events are never handled on the caller's thread. The first event after the queue drains
	 * submits this object to the handler thread pool.
	 */
	protected void addRecorderEvent(DvrRecorderEventHolder holder)
	{
		synchronized(runnerLock)
		{
			events.add(holder);
			if (!isRunning)
			{
				isRunning=true;
				appInstance.getVHost().getHandlerThreadPool().execute(this);
			}
		}
	}
	
	@Override
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		// The arrival time is taken here, on the caller's thread, not when run later handles the
		// packet.
		addRecorderEvent(new DvrRecorderEventHolder(LiveStreamDvrRecorderBase.EVENT_PACKET, stream, new DvrAMFPacket(amfPacket, System.currentTimeMillis())));
	}

	public abstract void internalHandlePacket(IMediaStream stream, DvrAMFPacket amfPacket);

	@Override
	public IMediaStream getStream()
	{
		return stream;
	}
	
	@Override
	public void startStream(IMediaStream stream)
	{
		// The field is set at once, before the queued start event is handled, so getStream returns
		// the new stream immediately.
		this.stream = stream;
		addRecorderEvent(new LiveStreamDvrRecorderBase.DvrRecorderEventHolder(LiveStreamDvrRecorderBase.EVENT_STARTSTREAM, stream));
	}
	
	public abstract void internalStartStream(IMediaStream stream);

	@Override
	public void resetStream(IMediaStream stream)
	{
		this.stream = stream;
		addRecorderEvent(new LiveStreamDvrRecorderBase.DvrRecorderEventHolder(LiveStreamDvrRecorderBase.EVENT_RESETSTREAM, stream));
	}
	
	public abstract void internalResetStream(IMediaStream stream);

	@Override
	public String getContextStr()
	{
		// Builds a log label from the application, instance, stream and recording names. Any
		// exception returns whatever was built so far; for example, before init
		// recordingStreamName is null and equals throws.
		String ctxStr = "";
		try
		{
			if (appInstance != null)
				ctxStr += appInstance.getApplication().getName() + "" + appInstance.getName();
			ctxStr += "" + streamName;
			if (!recordingStreamName.equals(streamName))
				ctxStr += "" + recordingStreamName;
		}
		catch(Exception e)
		{
		}
		return ctxStr;
	}

	@Override
	public IDvrStreamManager getDvrManager()
	{
		return dvrManager;
	}

	@Override
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	@Override
	public void onIdle(long time)
	{
		// The first call always checks; later calls check only after checkTimeoutInterval ms. With
		// 250 and a last check at 1000, a call at 1200 skips and a call at 1250 checks.
		if (lastCheckTime == -1 || time - lastCheckTime >= checkTimeoutInterval)
		{
			lastCheckTime = time;
			checkTimeout(time);
		}
	}
	
	@Override
	public void shutdown()
	{
		// Clears isActive under the timeout lock, stops any manager's recording, and unregisters
		// from idle callbacks. Events still in the queue are left there.
		synchronized(timeoutLock)
		{
			isActive = false;
		}

		if (dvrManager!= null)
			dvrManager.stopRecording();

		if (appInstance != null)
			appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}
	
	@Override
	public boolean isActive()
	{
		synchronized(timeoutLock)
		{
			return isActive;
		}
	}
	
	@Override
	public void touch(long time)
	{
		synchronized(timeoutLock)
		{
			// After the first touch, checkTimeout switches from the startup timeout to the stream
			// timeout.
			lastStreamUpdate = time;
		}
	}
	
	protected void checkTimeout(long time)
	{
		// Example: with no touch yet, a first check at 10000 stores that time as the start, and
		// with a 60000 startup timeout a check at 70001 expires. After a touch at 20000 with a
		// 300000 timeout, a check at 320001 expires.
		boolean checkExpired = false;
		
		synchronized(timeoutLock)
		{
			if (lastStreamUpdate == -1)
			{
				if (lastStreamStartTime == -1)
				{
					lastStreamStartTime = time;
				}
				else if (time - lastStreamStartTime > streamStartupTimeout)
				{
					checkExpired = true;
				}
			}
			else
			{
				if (time - lastStreamUpdate > streamTimeout)
				{
					checkExpired = true;
				}
			}
		}
		
		if (checkExpired)
		{
			// Logging and removal run outside timeoutLock. Removal goes through the stream map by
			// stream name and recorder name.
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.regionMatches("", 549), JSON.regionMatches("", 1617), getContextStr()));
			appInstance.getStreams().removeDvrRecorder(streamName, recorderName);
		}
	}
	
	public int getStreamTimeout()
	{
		synchronized(timeoutLock)
		{
			return streamTimeout;
		}
	}

	@Override
	public void setStreamTimeout(int timeout)
	{
		synchronized(timeoutLock)
		{
			streamTimeout = timeout;
		}
	}

	public int getStreamStartupTimeout()
	{
		synchronized(timeoutLock)
		{
			return streamStartupTimeout;
		}
	}

	@Override
	public void setStreamStartupTimeout(int timeout)
	{
		synchronized(timeoutLock)
		{
			streamStartupTimeout = timeout;
		}
	}

	@Override
	public int getDvrRecorderId()
	{
		return id;
	}

	@Override
	public void setDvrRecorderId(int id)
	{
		this.id = id;
	}

	@Override
	public boolean canRecordAudio()
	{
		return canRecordAudio;
	}

	@Override
	public void setRecordAudio(boolean canRecordAudio)
	{
		this.canRecordAudio = canRecordAudio;
	}

	@Override
	public boolean canRecordVideo()
	{
		return canRecordVideo;
	}

	@Override
	public void setRecordVideo(boolean canRecordVideo)
	{
		this.canRecordVideo = canRecordVideo;
	}
	
	@Override
	public boolean canRecordData()
	{
		return canRecordData;
	}

	@Override
	public void setRecordData(boolean canRecordData)
	{
		this.canRecordData = canRecordData;
	}

	@Override
	public boolean shouldStartRecordingOnStartup()
	{
		return shouldStartRecordingOnStartup;
	}

	@Override
	public void setStartRecordingOnStartup(boolean shouldStartRecordingOnStartup)
	{
		this.shouldStartRecordingOnStartup = shouldStartRecordingOnStartup;
	}

	@Override
	public void setRecordingName(String recordingName)
	{
		this.recordingStreamName = recordingName;
	}
	
	@Override
	public String getRecordingName()
	{
		return recordingStreamName;
	}
	
	@Override
	public boolean isRecording()
	{
		// With no manager, this reports not recording rather than failing.
		if (dvrManager == null)
			return false;
		
		return dvrManager.isRecording();
	}

	@Override
	public boolean isRecordingPaused()
	{
		if (dvrManager == null)
			return false;
	
		return dvrManager.isRecordingPaused();
	}

	@Override
	public boolean stopRecording()
	{
		// Success means the manager returned a non-null store. The result is false both when there
		// is no manager and when the manager returns null; pause and resume follow the same rule.
		IDvrStreamStore ss = null;
		if (dvrManager != null)
			ss = dvrManager.stopRecording();
		
		return ss != null;
	}

	@Override
	public boolean pauseRecording()
	{
		IDvrStreamStore ss = null;
		if (dvrManager != null)
			ss = dvrManager.pauseRecording();
		
		return ss != null;
	}

	@Override
	public boolean resumeRecording()
	{
		IDvrStreamStore ss = null;
		if (dvrManager != null)
			ss = dvrManager.resumeRecording();
		
		return ss != null;
	}

	@Override
	public LicenseHolder getLicenseHolder()
	{
		// This base class always returns null.
		return null;
	}
	
 }
