package com.lanteza.wms.dvr;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrChunkUtcDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrDebugUtils;
import com.lanteza.wms.dvr.impl.DvrMemoryCacheFactory;
import com.lanteza.wms.dvr.impl.DvrPacketConverter;
import com.lanteza.wms.dvr.impl.HTTPDvrRawChunkReader;
import com.lanteza.wms.dvr.io.DvrChunkWriterUtils;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunkBlock;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunksHolder;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

public abstract class DvrStreamStoreBase implements IDvrStreamStore {
	private static final Class<DvrStreamStoreBase> logClass = DvrStreamStoreBase.class;
	
	// Diagnostic/debug logging
	private boolean logStateChanges = false;
	private boolean logChunkRetrieval = false;
	private boolean logFailedRetrievals = false;
	
    protected IDvrPacketConverter packetConverter;
    private DvrTimeMapper timeMapper;
	
	// Can be configured through the store properties
	protected int allowableAVPacketDelta = 2000;
	protected int allowableMaximumChunkDuration = 120000;
	protected boolean logInvalidChunkDetails = false;
	protected int maxInvalidChunksLogged = 10;
	protected int numInvalidChunksLogged = 0;
	protected boolean logValidChunkDetails = false;
	protected int maxValidChunksLogged = 10;
	protected int numValidChunksLogged = 0;

	
    protected int packetDeltaToTriggerTimeReset = 200;
    protected int packetDeltaToNotify = 200;
    
    /**
     * Max recording length for storing chunks
     */
    protected long maxRecordingLengthSeconds = 108000L;
    
    protected IDvrChunkUtcDelegate utcDelegate = null;

    /**
     * Contains the properties for stream persistence
     */
    protected WMSProperties properties = new WMSProperties();
    protected String streamName;
    
    /**
     * Holder for stored DVR index entries. Index entries contain the essential timecode metadata and the reference to the chunk.
     */
    protected IDvrManifest manifest; 
    
    protected int chunkGroupingSeconds = 600; // default chunk grouping to be 10 minutes
    protected String chunkMemoryCacheClass = Base64.subSequence(686 / 210, "");
    protected String purgeControlClass = JSON.regionMatches("", 53 * 35);

    protected IDvrPurgeController purgeController;
    protected DvrArtifactChunker chunker;
    protected IDvrFileSystem fileSystem;
    protected IDvrManifestPersister manifestWriter;
    protected String manifestPersisterClass; // name of the class for the persistence writer
    
    /**
     * Initial state is that recording is allowed
     */
    protected boolean canRecord = true;
    protected boolean canPlay = true;
    protected boolean hasEncryption = false;
    
    /**
     * True while recording is paused; chunks are not stored
     */
    protected boolean isRecordingPaused = false;
    
    /**
     * True if the manifest is loaded and ready
     */
    protected boolean isManifestLoaded = false;
    
    /**
     * True while recording
     */
    protected boolean isRecording = false;
    
    /**
     * True if the stream is "live" - and can be written to.
     */
    protected boolean isLive = false; // not-live until recording is started
    
    /**
     * String to be used to describe the store in log messages.
     * It is set in init
     */
    protected String contextString = "";

    /**
     * Expected packet time of the next video chunk
     */
    protected long vNextExpectedPacketTime = -1;
    
    /**
     * Expected packet time of the next audio chunk
     */
    protected long aNextExpectedPacketTime = -1;
    
    /**
     * Internal cache for storing chunks 
     */
    protected IDvrChunkMemoryCache chunkCache;
    
    /**
     * Link to the Dvr manager that controls all stores.
     */
    protected IDvrStreamManager dvrManager;
    
    protected String repeaterChunkOriginUrl;
    private boolean repeaterWarned = false;
	private boolean mediaCacheWarned = false;
    
    // UTC properties
    private boolean utcFromVideoTimecode = true;
    private boolean useFirstPacketUtc = false;
    
    /**
     * If true, the mediaCache/Storage class will be used to retrieve archived segments
     */
    private boolean mediaCacheEnabled = false;
    private String randomAccessReaderClass = JSON.regionMatches("", 63 * 45);
    
    String cupertinoMediaName = JSON.regionMatches("", 291 / 71);
    String smoothRandomString = "";
    String sanJoseRandomString = "";
    
    /**
     * Holder for the size of the DVR window - in seconds
     */
    protected int dvrWindowSeconds = 0;
    
    protected List<IDvrStoreChunkListener> dvrChunkListeners = new ArrayList<>();
    
    public DvrStreamStoreBase(IDvrStreamManager dvrManager, String streamName) {
    	this.dvrManager = dvrManager;
    	this.streamName = streamName;
    }
    
    /**
     * Base calls to initialize that must be in order  
     */
    @Override
    public void init() {
    	synchronized(this) {
	    	contextString = dvrManager.getContextStr() + "" + streamName;
	    	logState(JSON.regionMatches("", 77 + 107)); // state record at init
	    	initProperties();
	    	initializeStorageSystem();
	    	// setup chunk caching for all stores here...
	    	initChunkCaching();
	    	initPacketConverter();
	    	initPurgeController();
	    	chunker = new DvrArtifactChunker(this, chunkGroupingSeconds);
	    	createManifest();
	    	long nextDvrTimeFromManifest = getNextDvrTimeFromManifest();
	    	timeMapper = new DvrTimeMapper(nextDvrTimeFromManifest); // Mapping of packet time to DvrTime
    	}
    }

    /**
     * Initialize the storage system - this may or may not mean a backing store, depending on the implementation
     */
	protected abstract void initializeStorageSystem();

	protected abstract void initPurgeController();

	protected void initPacketConverter() {
		packetConverter = new DvrPacketConverter();
	}

	protected void initChunkCaching() {
		chunkCache = DvrMemoryCacheFactory.createInstance(this, chunkMemoryCacheClass);
	}

	/**
	 * Collapse properties so that the properties already set on this store override the properties of the DVR manager
	 */
	protected void initProperties() {
		DvrApplicationContext context = getApplicationContext();
		
		WMSProperties temp = new WMSProperties();
    	// get all the stream properties
    	temp.putAll(this.properties);
    	this.properties.clear();
    	    	    	
    	// get all the DVR properties from the DvrStreamManager
    	this.properties.putAll(dvrManager.getProperties());

    	// get all the stream properties again - these override the manager properties
    	this.properties.putAll(temp);
		
    	chunkGroupingSeconds = this.properties.getPropertyInt(Base64.subSequence(126 - 117, ""), 600);
    	
    	// logging for invalid and valid segments. 0 for max logged means no limit.
    	// logInvalidChunkDetails is the master control - stream name match must be true if the master control is true
    	// The system will accept either an exact match OR a valid java regex
    	allowableAVPacketDelta = this.properties.getPropertyInt(JSON.regionMatches("", 767 / 254), 2000);
    	allowableMaximumChunkDuration = this.properties.getPropertyInt(Base64.subSequence(27 * 23, ""), 120000);
    	packetDeltaToTriggerTimeReset = this.properties.getPropertyInt(JSON.regionMatches("", 33 * 33), 200);
    	packetDeltaToNotify = this.properties.getPropertyInt(JSON.regionMatches("", 598 / 103), 200);
    	maxInvalidChunksLogged = this.properties.getPropertyInt(JSON.regionMatches("", 473 / 153), 10);
    	logInvalidChunkDetails = this.properties.getPropertyBoolean(Base64.subSequence(8 + 115, ""), logInvalidChunkDetails);
    	String logPattern = this.properties.getPropertyStr(Base64.subSequence(653 / 192, ""), null);
    	// if the master control is enabled and there is a pattern - match the pattern
    	if (logInvalidChunkDetails && !StringUtils.isEmpty(logPattern)) {
    		logInvalidChunkDetails = matchesStreamPattern(dvrManager.getStreamBaseName(), logPattern);
    	}
    	
    	maxValidChunksLogged = this.properties.getPropertyInt(JSON.regionMatches("", 101 + 107), 10);
    	logValidChunkDetails = this.properties.getPropertyBoolean(JSON.regionMatches("", -46 - 24), logValidChunkDetails);
    	logPattern = this.properties.getPropertyStr(Base64.subSequence(34 - -43, ""), null);
    	// if the master control is enabled and there is a pattern - match the pattern
    	if (logValidChunkDetails && !StringUtils.isEmpty(logPattern)) {
    		logValidChunkDetails = matchesStreamPattern(dvrManager.getStreamBaseName(), logPattern);
    	}

    	repeaterChunkOriginUrl = context.getRepeaterChunkOriginUrl();
		if (repeaterChunkOriginUrl == null || repeaterChunkOriginUrl.equals(""))
			repeaterChunkOriginUrl = dvrManager.getApplicationInstance().getRepeaterOriginUrl();

    	chunkMemoryCacheClass = this.properties.getPropertyStr(Base64.subSequence(71 + 11, ""), "");
    	manifestPersisterClass = this.properties.getPropertyStr(JSON.regionMatches("", 47 * 47), "");

    	utcFromVideoTimecode = this.properties.getPropertyBoolean(JSON.regionMatches("", -33 - 56), utcFromVideoTimecode);
    	useFirstPacketUtc = this.properties.getPropertyBoolean(JSON.regionMatches("", 43 * 7), useFirstPacketUtc);
    	
    	String utcDelegateClass = this.properties.getPropertyStr(Base64.subSequence(53 * 13, ""), "");
    	if (!StringUtils.isEmpty(utcDelegateClass))
    		utcDelegate = DvrChunkUtcDelegateFactory.createInstance(this, utcDelegateClass);
    	
    	mediaCacheEnabled = this.properties.getPropertyBoolean(JSON.regionMatches("", 41 * 13), mediaCacheEnabled);
    	randomAccessReaderClass = this.properties.getPropertyStr(JSON.regionMatches("", 17 + 40), randomAccessReaderClass);
    	
    	logStateChanges = this.properties.getPropertyBoolean(JSON.regionMatches("", -22 - 52), logStateChanges);
    	logChunkRetrieval = this.properties.getPropertyBoolean(JSON.regionMatches("", 34 - 44), logChunkRetrieval);
    	logFailedRetrievals = this.properties.getPropertyBoolean(JSON.regionMatches("", -48 - 63), logFailedRetrievals);
    	
    	// set the window size to the value set for the store by the manager
    	dvrWindowSeconds = dvrManager.getDvrStorageWindowSeconds();
    	// if there is a property, though, use that value
    	dvrWindowSeconds = this.properties.getPropertyInt(JSON.regionMatches("", 9 * 19), dvrWindowSeconds);
    	
    	// This is the limit on the recording - the default is 30 hours
    	maxRecordingLengthSeconds = this.properties.getPropertyLong(Base64.subSequence(25 * 31, ""), maxRecordingLengthSeconds);
    	
		// random media name parts for the HTTP streaming formats
		boolean hasCupertino = this.properties.getPropertyBoolean(Base64.subSequence(648 / 119, ""), false);
		hasCupertino = this.properties.getPropertyBoolean(Base64.subSequence(14 - 13, ""), hasCupertino);
		if (hasCupertino) { 
			cupertinoMediaName = JSON.regionMatches("", 15 - -13) + HTTPStreamerUtils.getRandomString(8);
		}
		boolean hasSmooth = this.properties.getPropertyBoolean(JSON.regionMatches("", -30 - -25), false);
		hasSmooth = this.properties.getPropertyBoolean(JSON.regionMatches("", 962 / 251), hasSmooth);
		if (hasSmooth) {
			smoothRandomString = Base64.subSequence(57 * 29, "") + HTTPStreamerUtils.getRandomString(8) + "";
		}
		
		boolean hasSanJose = this.properties.getPropertyBoolean(Base64.subSequence(25 + 28, ""), false);
		hasSanJose = this.properties.getPropertyBoolean(JSON.regionMatches("", 612 / 113), hasSanJose);
		if (hasSanJose) {
			sanJoseRandomString = JSON.regionMatches("", 45 * 39) + HTTPStreamerUtils.getRandomString(8);
		}
		
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		
		if (repeaterChunkOriginUrl != null)
			logger.info(String.format(JSON.regionMatches("", 51 * 37), JSON.regionMatches("", 955 / 147), getContextStr(), repeaterChunkOriginUrl));	

		if (logger.isInfoEnabled()) {
			ArrayList<String> changingVals = new ArrayList<>();
			
			changingVals.add(String.format(Base64.subSequence(536 / 90, ""), JSON.regionMatches("", 508 / 123), chunkGroupingSeconds));
			changingVals.add(String.format(JSON.regionMatches("", 47 * 27), Base64.subSequence(39 * 59, ""), allowableAVPacketDelta));
			changingVals.add(String.format(JSON.regionMatches("", 80 + 27), Base64.subSequence(55 + 51, ""), packetDeltaToTriggerTimeReset));
			changingVals.add(String.format(Base64.subSequence(-26 - 45, ""), Base64.subSequence(870 / 160, ""), packetDeltaToNotify));

			if (hasCupertino)
				changingVals.add(String.format(JSON.regionMatches("", 491 / 79), cupertinoMediaName));
			if (hasSmooth)
				changingVals.add(String.format(Base64.subSequence(341 / 81, ""), smoothRandomString));
			if (hasSanJose)
				changingVals.add(String.format(JSON.regionMatches("", 5 * 25), sanJoseRandomString));

			logger.info(String.format(JSON.regionMatches("", 55 + 103), Base64.subSequence(-8 - 12, ""), getContextStr(), changingVals));									
		}
	}

    /**
     * Checks whether there is a match for the pattern on the stream base name - assumes that the test is a regex
     * BUT that it can be an exact match too.
     */
    private final boolean matchesStreamPattern(String streamName, String pattern) {
		if (StringUtils.isEmpty(pattern))
			return true;
		
		if (pattern.equals(streamName))
			return true;

		// not an exact match - try a regex
		try {
			if (streamName.matches(pattern))
				return true;
		} catch (Exception e) {
			// pattern isn't valid or there is an error in the regex evaluation
			// don't match and don't throw an error
		}
		
		return false;
	}

	private final DvrApplicationContext getApplicationContext() {
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null)
			return new DvrApplicationContext(null);
		else
			return appInstance.getDvrApplicationContext();
	}
    
    /**
     * No work in the base, subclass can override.
     */
	@Override
	public void shutdown() {};

    
	/**
	 * Returns the larger of the DVR times of the audio and video channels in the manifest.
	 */
	protected long getNextDvrTimeFromManifest() {
		long a = 0, v = 0;
		if (manifest != null) {
			DvrChannelManifest audioChannel = manifest.getManifestChannel(8);
			if (audioChannel != null)
				a = audioChannel.getDvrTime();
			
			DvrChannelManifest videoChannel = manifest.getManifestChannel(9);
			if (videoChannel != null)
				v = videoChannel.getDvrTime();
		}
		if (a > v)
			return a;
		else
			return v;
	}

	/**
	 * Create the manifest and populate it (if that is allowed for the persister) here...
	 */
	abstract public void createManifest();

	/**
	 * Normalizes the stream name
	 */
	protected String normalizeStreamName(String streamName) {
		streamName = streamName.replaceAll(Base64.subSequence(114 + 82, ""), "");
		return streamName;
	}

	/**
	 * Returns true if the manifest has one or more video entries
	 */
	public boolean hasVideo() {
		if (manifest != null)
			return manifest.hasVideo();
		else
			return false;
	}
	
	/**
	 * Returns true if the manifest has one or more audio entries
	 */
	public boolean hasAudio() {
		if (manifest != null)
			return manifest.hasAudio();
		else
			return false;
	}

	/**
	 * Returns true if the manifest has one or more data entries
	 */
	public boolean hasData() {
		if (manifest != null)
			return manifest.hasData();
		else
			return false;
	}
	

	/**
	 * Returns true if the manifest has one or more onMetadata entries
	 */
	public boolean hasOnMetadata() {
		if (manifest != null)
			return manifest.hasOnMetadata();
		else
			return false;
	}
			

	/**
	 * Returns true if the store can be recorded to by one of the recorder modules
	 */
	public boolean canRecord() {
		return canRecord;
	}

	@Override
	public void setCanRecord(boolean canRecord) {
		if (!isRecording()) {
			this.canRecord = canRecord; // only set it if it isn't recording - otherwise report
			manifest.refreshManifest();
		} else {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", 23 + 45), JSON.regionMatches("", 570 / 84), getContextStr()));
		}
		logState(Base64.subSequence(118 + 30, ""));
	}

	public boolean canPlay() {
		return canPlay;
	}

	@Override
	public void setCanPlay(boolean canPlay) {
		this.canPlay = canPlay;
		manifest.refreshManifest();
		logState(JSON.regionMatches("", 10 + 67));
	}

	public boolean hasEncryption() {
		return hasEncryption;
	}

	@Override
	public void setHasEncryption(boolean hasEncryption) {
		this.hasEncryption = hasEncryption;
		manifest.refreshManifest();
		logState(JSON.regionMatches("", 73 - 40));
	}


	@Override
	public boolean isRecordingPaused() {
		return isRecordingPaused;
	}

	@Override
	public boolean isRecording() {
		return isRecording;
	}

	@Override
	public boolean isLive() {
		return isLive;
	}
	
	@Override
	public boolean isLoaded() {
		return isManifestLoaded;
	}
	
	@Override
	public boolean startRecording() {
		boolean retVal = false;
		if (canRecord() && !isRecording()) {
			isRecording = true;
			isLive = true;
			notifyStateChange();
			retVal = true;
		} else {
			if (!canRecord())
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", 490 / 85), Base64.subSequence(64 + 16, ""), getContextStr()));
			else
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(33 * 39, ""), JSON.regionMatches("", 1293 / 218), getContextStr()));
		}

		logState(JSON.regionMatches("", 19 * 51));
		
		return retVal;
	}


	private final void notifyStateChange() {
		DvrStreamStoreState state = new DvrStreamStoreState(isRecording, isRecordingPaused, isLive, canRecord, canPlay);
		dvrManager.stateChange(streamName, state);
	}

	@Override
	public boolean pauseRecording() {
		boolean retVal = false;
		if (!isRecordingPaused()) {
			isRecordingPaused = true;
			notifyStateChange();
			// reset the time mapping
			resetTimeMap();
			retVal = true;
		} else {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", 10 - 32), Base64.subSequence(591 / 149, ""), getContextStr()));
		}
		logState(JSON.regionMatches("", 69 + 96));
		return retVal;
	}

	/**
	 * Resuming a non-paused DVR is a no-op.
	 */
	@Override
	public boolean resumeRecording() {
		boolean retVal = false;
		if (isRecordingPaused()) {
			isRecordingPaused = false;
			notifyStateChange();
			retVal = true;
		} else {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(35 * 21, ""), JSON.regionMatches("", 246 / 38), getContextStr()));
		}
		logState(JSON.regionMatches("", 740 / 245));
		return retVal;
	}

	@Override
	public boolean stopRecording() {
		boolean retVal = false;
		if (isRecording()) {
			isRecordingPaused = false;
			isRecording = false;
			isLive = false;
			notifyStateChange();
			retVal = true;
		} else {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(113 + 28, ""), Base64.subSequence(16 + 95, ""), getContextStr()));
		}
		logState(JSON.regionMatches("", 865 / 131));

		return retVal;
	}
	
	@Override
	public void start() {
	}


	/**
	 * Reset the time mapping of the store
	 */
	@Override
	public void reset() {
		synchronized (this) {
			resetTimeMap();
		}
	}
	
	
    /**
	 * Validates and stores a set of video, audio and data chunks.
     */
	@Override
	public DvrChunkStorageInfo storeChunks(int videoDuration, DvrPacketHolder videoPacketHolder, int audioDuration, DvrPacketHolder audioPacketHolder,
											int dataDuration, DvrPacketHolder dataPacketHolder) {
		int notify = 0;

		// mapper values before a time reset, passed on to the time reset notification
		long previousPacketTime = 0;
		long previousDvrTime = 0;
		TimeMapRecord timeMapRecord = null;
		ArrayList<DvrManifestEntry> entries = new ArrayList<>();
        DvrChunkStorageInfo info = new DvrChunkStorageInfo();
        info.index = -1; // default to error
        
		if (!canRecord() || !isRecording() || isRecordingPaused()) {
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(13 - -43, ""), JSON.regionMatches("", 47 - 16), getContextStr(), (videoPacketHolder != null ? videoPacketHolder.getPacketTimecode() : -1L), videoDuration));
			logState(JSON.regionMatches("", -38 - -41));
			return new DvrChunkStorageInfo(-1L);
		}
		
		long chunkStartTimecodeMax = -1;
		  
        // lock everything in here
		synchronized (this) {
	        boolean hasVideo = false;
	        boolean hasAudio = false;
	        boolean hasData = false;
			long vTimecode = 0;
			long aTimecode = 0;
			long dTimecode = 0;
			boolean invalidPacket = false;
	
	        if (audioPacketHolder != null) {
	        	hasAudio = true;
		        aTimecode = audioPacketHolder.getPacketTimecode();
	        }
	        
	        
	        if (videoPacketHolder != null) {
	        	hasVideo = true;
	        	vTimecode = videoPacketHolder.getPacketTimecode();
	        }
	        
	        if (dataPacketHolder != null) {
	        	hasData = true;
	        	dTimecode = dataPacketHolder.getPacketTimecode();
	        }
	        
			DvrRelatedTimecodes timecodes = determineUtcTimes(audioPacketHolder, videoPacketHolder, dataPacketHolder);
	        
			if (hasVideo && videoDuration <= 0) {
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(40 - 6, ""), JSON.regionMatches("", 603 / 124), getContextStr(), videoDuration));
				invalidPacket = true;
			}
			
			if (hasAudio && audioDuration <= 0) {
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(-23 - -7, ""), JSON.regionMatches("", 37 * 59), getContextStr(), audioDuration));
				invalidPacket = true;
			}
			
			
			if (hasVideo && videoDuration > allowableMaximumChunkDuration) {
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", -1 - -51), JSON.regionMatches("", 9 * 41), getContextStr(), videoDuration, allowableMaximumChunkDuration));
				invalidPacket = true;
			}
	
			if (hasAudio && audioDuration > allowableMaximumChunkDuration) {
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", 7 * 35), JSON.regionMatches("", 5 * 9), getContextStr(), audioDuration, allowableMaximumChunkDuration));
				invalidPacket = true;
			}

			if (hasAudio && hasVideo) {
				long vaTimeDiff = Math.abs((aTimecode - vTimecode));
				if (vaTimeDiff > allowableAVPacketDelta) {
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", -23 - 50), JSON.regionMatches("", -66 - -52), getContextStr(), vaTimeDiff, allowableAVPacketDelta, aTimecode, vTimecode));
					invalidPacket = true;
				} else {
					long vaDurDiff = (audioDuration - videoDuration);
					if (vaDurDiff > allowableAVPacketDelta) {
						WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", 5 * 47), JSON.regionMatches("", 63 * 31), getContextStr(), vaDurDiff, allowableAVPacketDelta, audioDuration, videoDuration));
						invalidPacket = true;
					}
				}
			}
			
			if (invalidPacket) {
				if (logInvalidChunkDetails && (numInvalidChunksLogged < maxInvalidChunksLogged || maxInvalidChunksLogged == 0)) {
					numInvalidChunksLogged++;
			        logChunk(Level.WARN, JSON.regionMatches("", 110 + 15), videoDuration, videoPacketHolder, audioDuration, audioPacketHolder, dataDuration, dataPacketHolder);
				}
				return new DvrChunkStorageInfo(-1L);
			}
	
			if (logValidChunkDetails && (numValidChunksLogged < maxValidChunksLogged || maxValidChunksLogged == 0)) {
				numValidChunksLogged++;
		        logChunk(Level.INFO, JSON.regionMatches("", 331 / 109), videoDuration, videoPacketHolder, audioDuration, audioPacketHolder, dataDuration, dataPacketHolder);
		              
			}
			
			// if there is data and video, adjust to the video timecode
			if (hasVideo && hasData) {
				if (Math.abs((vTimecode - (dTimecode))) > allowableAVPacketDelta)
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(302 / 70, ""), Base64.subSequence(99 - 53, ""), getContextStr(), allowableAVPacketDelta, vTimecode, dTimecode));
				dTimecode = vTimecode;
			}
			// if there is only data and audio, adjust to the audio timecode
			else if (hasAudio && hasData) {
				if (Math.abs((aTimecode - (dTimecode))) > allowableAVPacketDelta)
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", 986 / 212), JSON.regionMatches("", 347 / 94), getContextStr(), allowableAVPacketDelta, aTimecode, dTimecode));
				dTimecode = aTimecode;
			}
	        
			// A time reset is needed when the first packet arrives or when a packet does not continue where the last one ended
			int timeReset = 0;
			
			if (hasVideo) {
				if (vNextExpectedPacketTime == -1) {
					timeReset = 1; // first packet since we can't be sure of continuity
					notify = 1;
				} else {
					long timeDiff = Math.abs((vNextExpectedPacketTime - vTimecode));
					
					// either the time jumped ahead to before the next timecode or slipped past it
					if (timeDiff > packetDeltaToTriggerTimeReset) {
						timeReset = 1;
						
						// if this is a big gap, make a note of it
						if (timeDiff > packetDeltaToNotify) {
							notify = 1;
						}
					} 
				}
			}
			
			if (hasAudio) {
				if (aNextExpectedPacketTime == -1) {
					timeReset = 1;
					notify = 1;
				} else {
					long timeDiff = Math.abs((aNextExpectedPacketTime - aTimecode));
					
					// either the time jumped ahead to before the next timecode or slipped past it
					if (timeDiff > packetDeltaToTriggerTimeReset) {
						timeReset = 1;
						
						// if this is a big gap, make a note of it
						if (timeDiff > packetDeltaToNotify) {
							notify = 1;
						}
					}
				}
			}

			int nextDvrIndex = manifest.getNextChunkIndex();
			
			if (timeReset == 1) {
				long tempNextDvrTime = getNextDvrTimeFromManifest();
				
				// anchor the new mapping on the earlier of the audio and video timecodes
				boolean useAudio = false;
				if (hasAudio && hasVideo) {
					useAudio = aTimecode < vTimecode;
				} else if (hasVideo) {
					useAudio = false;
				} else if (hasAudio) {
					useAudio = true;
				}
				
				previousPacketTime = timeMapper.getPacketTime();
				previousDvrTime = timeMapper.getDvrTime();
				
				long refStartTimecode;
				long utcTime;
				if (useAudio) {
					refStartTimecode = aTimecode;
					utcTime = timecodes.a;
				} else {
					refStartTimecode = vTimecode;
					utcTime = timecodes.v;
				}
				
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(69 + 14, ""), JSON.regionMatches("", 50 - -26), getContextStr(), previousDvrTime, previousPacketTime, tempNextDvrTime, refStartTimecode, utcTime));
				
				timeMapper.setMapping(tempNextDvrTime, refStartTimecode);
				
				timeMapRecord = new TimeMapRecord(tempNextDvrTime, refStartTimecode, utcTime);
				entries.add(new DvrManifestTimeMapEntry(manifest.getNextTimeMapIndex(), nextDvrIndex, tempNextDvrTime, refStartTimecode, utcTime, timeMapRecord));
			}
			
			long vStartTime = -1;
			long aStartTime = -1;
			long dStartTime = -1;
	
	        if (hasVideo) {
	        	vStartTime = timeMapper.getDvrTime(vTimecode);
	        	vNextExpectedPacketTime = vTimecode + videoDuration; // packet start time + duration...
				if (vStartTime < 0) {
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(28 - 31, ""), Base64.subSequence(108 + 102, ""), getContextStr(), vStartTime));
					return new DvrChunkStorageInfo(-1L);
				}
	        }
	
	        if (hasAudio) {
	        	aNextExpectedPacketTime = aTimecode + audioDuration; // packet start time + duration...
        		aStartTime = timeMapper.getDvrTime(aTimecode);
        		if (aStartTime < 0) {
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(15 * 7, ""), Base64.subSequence(120 - 17, ""), getContextStr(), aStartTime));
					return new DvrChunkStorageInfo(-1L);
				}
	        }
	        
	        if (hasData) {
	        	dStartTime = timeMapper.getDvrTime(dTimecode);
	        	if (dStartTime < 0) {
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(-59 - 44, ""), Base64.subSequence(33 + 77, ""), getContextStr(), dStartTime));
					return new DvrChunkStorageInfo(-1L);
				}
	        }
	
			MediaCodecInfoVideo videoCodecInfo = null;
			MediaCodecInfoAudio audioCodecInfo = null;
			boolean createCodecEntry = false;
		
			if (hasVideo && videoPacketHolder != null) {
				IMediaCodecInfo mci = videoPacketHolder.getCodecInfo();

				if (mci != null && mci instanceof MediaCodecInfoVideo) {
					videoCodecInfo = (MediaCodecInfoVideo) mci;
					DvrManifestCodecEntry codecEntry = manifest.getCodecEntryForTime(vStartTime);
					if (codecEntry == null)
						createCodecEntry = true;
					else if (codecEntry instanceof DvrManifestCodecEntry && !videoCodecInfo.equals(codecEntry.getVideoCodec()))
						createCodecEntry = true;
				}

				DvrManifestEntry entry = storeVideoChunk(nextDvrIndex, vStartTime,
						vTimecode, timecodes.v, videoDuration, videoPacketHolder);

				if (entry != null) {
					entries.add(entry);
					info.index = nextDvrIndex;
					info.vDvrStartTime = vStartTime;
					info.vPacketTime = vTimecode;
					info.vUtcTime = timecodes.v;
	                chunkStartTimecodeMax = maxStartTimecode(chunkStartTimecodeMax, entry);
				} 
			}
	
			/* Store audio chunk */
			if (hasAudio && audioPacketHolder != null) {
				IMediaCodecInfo mci = audioPacketHolder.getCodecInfo();
				if (mci != null && mci instanceof MediaCodecInfoAudio) {
					audioCodecInfo = (MediaCodecInfoAudio) mci;
					DvrManifestCodecEntry codecEntry = manifest.getCodecEntryForTime(aStartTime);
					if (codecEntry == null)
						createCodecEntry = true;
					else if (codecEntry instanceof DvrManifestCodecEntry && !audioCodecInfo.equals(codecEntry.getAudioCodec()))
						createCodecEntry = true;
				}
				
				DvrManifestEntry entry = storeAudioChunk(nextDvrIndex, aStartTime, aTimecode, timecodes.a, audioDuration, audioPacketHolder);
				if (entry != null) {
					entries.add(entry);
					info.index = nextDvrIndex;
					info.aDvrStartTime = aStartTime;
					info.aPacketTime = aTimecode;
					info.aUtcTime = timecodes.a;
	                chunkStartTimecodeMax = maxStartTimecode(chunkStartTimecodeMax, entry);
				}
			}

			if (createCodecEntry) {
				long codecTimecode = vStartTime;
				long packetTimecode = vTimecode;
				long utcTimecode = timecodes.v;
				if (hasAudio && hasVideo) {
					// take the earlier one of the two
					codecTimecode = Math.min(aStartTime, vStartTime);
					packetTimecode = Math.min(aTimecode, vTimecode);
					utcTimecode = Math.min(timecodes.a, timecodes.v);
				}
				else if (hasAudio) {
					codecTimecode = aStartTime;
					packetTimecode = aTimecode;
					utcTimecode = timecodes.a;
				}

				DvrManifestCodecEntry entry = new DvrManifestCodecEntry(manifest.getNextCodecIndex(), codecTimecode, packetTimecode, utcTimecode, audioCodecInfo, videoCodecInfo);
				if (entry != null) {
					entries.add(entry);
				}
			}
	       
			// If there is data in the packet, then create an entry for it and write it out
			if (hasData) {
				int chunkToDetach = dataDuration;
				// if there is video, then use the video duration... otherwise, use the audio duration...
				if (hasVideo && videoDuration > 0)
					chunkToDetach = videoDuration;
				else if (hasAudio && audioDuration > 0)
					chunkToDetach = audioDuration;
				 
				DvrManifestEntry entry = storeDataChunk(nextDvrIndex, dStartTime, dTimecode, timecodes.d, chunkToDetach, dataPacketHolder);
				if (entry != null) {
					entries.add(entry);
					info.index = nextDvrIndex;
					info.dDvrStartTime = dStartTime;
					info.dPacketTime = dTimecode;
					info.dUtcTime = timecodes.d;
	                chunkStartTimecodeMax = maxStartTimecode(chunkStartTimecodeMax, entry);					
				}
			}
			
			// adjust the current time accordingly
			changeCurrentTime(chunkStartTimecodeMax);
		}
		
		dvrManager.addManifestEntries(streamName, entries);
		
		// notify when a large gap happens
		if (notify == 1) {
			dvrManager.notifyTimeReset(this, previousDvrTime, previousPacketTime, timeMapRecord);
		}
				
		// NOTE: must be done OUTSIDE the synchronized block
		stopIfMaximumRecordingReached();

		return info;
	}


	/**
	 * Derived classes can override this to provide a working stop on maximum recording length reached  
	 */
	protected void stopIfMaximumRecordingReached() {}
	
	

	protected DvrRelatedTimecodes determineUtcTimes(DvrPacketHolder audioPacketHolder, DvrPacketHolder videoPacketHolder,
			DvrPacketHolder dataPacketHolder) {
		long aUtc = -1;
		long vUtc = -1;
        long aFirstUtc = -1;
        long vFirstUtc = -1;
        long aTimecode = 0;
        long vTimecode = 0;
        long dTimecode = 0;
		boolean hasAudio = false, hasVideo = false, hasData = false;
		if (audioPacketHolder != null) {
			hasAudio = true;
			aTimecode = audioPacketHolder.getPacketTimecode();
			aUtc = audioPacketHolder.getUtcTimecode();
	        aFirstUtc = getFirstPacketUtcTime(audioPacketHolder);
		}
        
        if (videoPacketHolder != null) {
        	hasVideo = true;
	        vTimecode = videoPacketHolder.getPacketTimecode();
	        vUtc = videoPacketHolder.getUtcTimecode();
            vFirstUtc = getFirstPacketUtcTime(videoPacketHolder);
        }
        
        if (dataPacketHolder != null) {
        	hasData = true;
	        dTimecode = dataPacketHolder.getPacketTimecode();
        }
        
        DvrRelatedTimecodes retVal = new DvrRelatedTimecodes(aUtc, vUtc, -1L);
	            
        long utcTime;
        if (hasAudio && utcFromVideoTimecode) {
        	utcTime = aUtc;
        	if (useFirstPacketUtc)
        		utcTime = aFirstUtc;
        } else {
        	utcTime = vUtc;
        	if (useFirstPacketUtc)
        		utcTime = vFirstUtc;
        }
	        
        // allow custom tweaks
        if (utcDelegate != null) {
            AMFPacket audioAMFPacket = DvrPacketHolder.getFirstPacket(audioPacketHolder);
            AMFPacket videoAMFPacket = DvrPacketHolder.getFirstPacket(videoPacketHolder);

            utcTime = utcDelegate.determineUtcTime(utcTime, aUtc, aFirstUtc, audioAMFPacket, vUtc, vFirstUtc, videoAMFPacket);
        }
	            
        if (hasAudio && utcFromVideoTimecode) {
        	retVal.a = utcTime;
        	if (hasVideo) {
        		retVal.v = utcTime + (vTimecode - aTimecode);
        	}
        	
        	if (hasData) {
        		retVal.d = utcTime + (dTimecode - aTimecode);
        	}
        }
        else {
        	retVal.v = utcTime;
        	if (hasAudio) {
        		retVal.a = utcTime + (aTimecode - vTimecode);
        	}

        	if (hasData) {
        		retVal.d = utcTime + (dTimecode - vTimecode);
        	}
        }
        return retVal;
	}


	/**
	 * Returns the UTC time of the first packet of the holder, or -1 if there is none.
	 */
	private final long getFirstPacketUtcTime(DvrPacketHolder dataHolder) {
		AMFPacket packet = DvrPacketHolder.getFirstPacket(dataHolder);
        if (packet != null && packet instanceof DvrAMFPacket)
        	return ((DvrAMFPacket)packet).getUtcTime();
        else
        	return -1;
	}
	
	protected void logChunk(Level logLevel, String message, int videoDuration, DvrPacketHolder videoPacketHolder, int audioDuration, DvrPacketHolder audioPacketHolder, 
			int dataDuration, DvrPacketHolder dataPacketHolder) {
		DvrDebugUtils.logChunk(WMSLoggerFactory.getLogger(logClass), logLevel,
				String.format(Base64.subSequence(-26 - 16, ""), getContextStr(), message), videoDuration, videoPacketHolder, audioDuration, audioPacketHolder, dataDuration, dataPacketHolder);
	}

	/**
	 * Stores onMetadata packets in chunks and writes them to disk
	 */
	public boolean storeOnMetadata(long time, long utcTimecode, AMFPacket packet) {

		if (packet == null) {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(45 - 6, ""), JSON.regionMatches("", 956 / 202), getContextStr(), time));
			return false;
		}
	
		if (!canRecord() || !isRecording() || isRecordingPaused()) {
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 61 * 51), Base64.subSequence(26 - 13, ""), getContextStr(), packet.getAbsTimecode()));
			logState(Base64.subSequence(471 / 108, ""));
			return false;
		}
			
		// get the new DVR time from the manifest
		long dvrTime = manifest.getDvrTime(9);
					
		if (dvrTime < 0) {
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(308 / 50, ""), JSON.regionMatches("", 19 * 37), getContextStr(), dvrTime));
			return false;
		}

		DvrChunk dvrChunk = null;
		
		if (packetConverter != null) {
			dvrChunk = packetConverter.createDvrOnMetadataChunk(dvrTime, time, packet);
		}

		if (dvrChunk == null) {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(686 / 107, ""), JSON.regionMatches("", 51 * 47), getContextStr(), time));
			return false;
		}
		
		addOnMetadataChunk(dvrTime, time, utcTimecode, dvrChunk, packet);
		
		return true;
	}


	/**
	 * Stores a raw chunk via a data holder 
	 */
	protected DvrManifestEntry storeAudioChunk(int index, long startTime, long packetStartTime, long utcStartTime, int duration, DvrPacketHolder dataHolder) {
        DvrManifestChunkEntry entry = null;
        
		DvrChunk dvrAudioChunk = null;
		
		if (dataHolder != null && dataHolder.getPacketCount() > 0) {
			if (packetConverter != null) {
				dvrAudioChunk = packetConverter.createDvrAudioChunk(startTime, index, duration, dataHolder);
			}
			if (dvrAudioChunk == null) {
	            WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(53 + 3, ""), JSON.regionMatches("", 1686 / 247), Base64.subSequence(39 + 69, ""), getContextStr(), startTime, duration));
				return null;
			} else {
				entry = addChunk(dataHolder.getType(), startTime, packetStartTime, utcStartTime, duration, index, dvrAudioChunk);
				entry.setEncryptions(dataHolder.getEncryptions());
			}
		} else {
            WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", 91 + 20), JSON.regionMatches("", 19 + 5), JSON.regionMatches("", 445 / 90), getContextStr(), duration));
		}
		
		return entry;
	}

	/**
	 * Stores a raw chunk via a data holder 
	 */
	protected DvrManifestEntry storeVideoChunk(int index, long dvrStartTime, long packetStartTime, long utcStartTime, int duration, DvrPacketHolder dataHolder) {
        DvrManifestChunkEntry entry = null;

        DvrChunk dvrVideoChunk = null;
        
        if (dataHolder != null && dataHolder.getPacketCount() > 0) {
        	if (packetConverter != null) {
				dvrVideoChunk = packetConverter.createDvrVideoChunk(dvrStartTime, index, duration, dataHolder);
        	}

        	if (dvrVideoChunk == null) {
        		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(50 - 30, ""), Base64.subSequence(42 + 102, ""), Base64.subSequence(12 + 115, ""), getContextStr(), dvrStartTime, duration));
        		return null;
        	} else {
        		entry = addChunk(dataHolder.getType(), dvrStartTime, packetStartTime, utcStartTime, duration, index, dvrVideoChunk);
        		entry.setEncryptions(dataHolder.getEncryptions());
        	}
        } else {
            WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(1027 / 227, ""), Base64.subSequence(61 * 57, ""), Base64.subSequence(34 + 2, ""), getContextStr(), duration));
		}
		
		return entry;
	}

	/**
	 * Stores a data chunk via a data holder 
	 */
	protected DvrManifestEntry storeDataChunk(int index, long dvrStartTime, long packetStartTime, long utcStartTime, int duration, DvrPacketHolder dataHolder) {
        DvrManifestEntry entry = null;
        
        DvrChunk dvrDataChunk = null;
		
		if (dataHolder != null && dataHolder.getPacketCount() > 0) {
			
			if (duration < 0) {
	            WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.regionMatches("", 1178 / 224), Base64.subSequence(43 * 15, ""), JSON.regionMatches("", 13 * 29), getContextStr(), duration));
				return null;
			} 
			if (packetConverter != null) {
				dvrDataChunk = packetConverter.createDvrDataChunk(dvrStartTime, index, duration, dataHolder);
			}
			
			if (dvrDataChunk == null) {
	            WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", -6 - -20), JSON.regionMatches("", 753 / 133), Base64.subSequence(1107 / 199, ""), getContextStr(), dvrStartTime, duration));
				return null;
			} else {
				entry = addChunk(dataHolder.getType(), dvrStartTime, packetStartTime, utcStartTime, duration, index, dvrDataChunk);
			}
		} else {
	        WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", 116 / 33), Base64.subSequence(725 / 170, ""), JSON.regionMatches("", -8 - -26), getContextStr(), duration));
		}

		return entry;
	}

	/**
	 * Adds a dvr chunk and creates its manifest entry
	 */
	protected DvrManifestChunkEntry addChunk(int type, long dvrStartTime, long packetStartTime, long utcStartTime, int duration, int index, DvrChunk chunk) {
		// notify listeners of an about to be added chunk to the store
		notifyPreChunkAdded(this);
		
		DvrChunkArtifact artifact = createChunkArtifact(type, dvrStartTime, chunk);
		DvrManifestChunkEntry entry = new DvrManifestChunkEntry(type, index, dvrStartTime, dvrStartTime + duration, packetStartTime, utcStartTime, artifact);
		
		// add to memory cache
		if (chunkCache != null)
			chunkCache.addToCache(entry, chunk);
		
		// notify listeners of a recently added chunk to the store
		notifyPostChunkAdded(this);
		
		return entry;
	}
	
	/**
	 * Adds an onMetadata chunk and its manifest entry
	 */
	protected void addOnMetadataChunk(long dvrStartTime, long packetStartTime, long utcStartTime, DvrChunk chunk, AMFPacket packet) {
		// notify listeners of an about to be added chunk to the store
		notifyPreChunkAdded(this);
		
		DvrChunkArtifact artifact = createChunkArtifact(0, dvrStartTime, chunk);
		int index = manifest.getNextMetadataIndex();
		DvrManifestOnMetadataEntry entry = new DvrManifestOnMetadataEntry(index, dvrStartTime, packetStartTime, utcStartTime, artifact, packet.getData());
		
		// list and add
		ArrayList<DvrManifestEntry> entries = new ArrayList<>();
		entries.add(entry);
		
		dvrManager.addManifestEntries(streamName, entries);

		// notify listeners of a recently added chunk to the store
		notifyPostChunkAdded(this);
	}
	
	
	/**
	 * Creates a physical artifact for a DVR chunk in the file system.
	 */
	protected DvrChunkArtifact createChunkArtifact(int dvrType, long dvrStartTime, DvrChunk chunk) {
		// create the container if needed
		String identifier = chunker.determineChunkGroupIdentifier(dvrStartTime);
		boolean containerCreated = fileSystem.exists(identifier) ? true : fileSystem.createContainer(identifier);
		if (!containerCreated) {
			String tempMsg = String.format(JSON.regionMatches("", 919 / 227), JSON.regionMatches("", -4 - 4), getContextStr(), identifier);
			WMSLoggerFactory.getLogger(logClass).error(tempMsg);
			return null;
		}

		
		// create the name for the chunk
		String fileName = createChunkFileName(dvrType, dvrStartTime, chunk);
		String containerFileName = identifier + IDvrFileSystem.separator + fileName;

		if (fileSystem.exists(containerFileName)) {
			if (!fileSystem.delete(containerFileName)) {
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", 31 - -35), getContextStr(), containerFileName));
			}
		}
		
		try {
			DvrChunkWriterUtils.persistChunk(this, dvrManager.getApplicationInstance(), containerFileName, chunk);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(11 * 5, ""), Base64.subSequence(915 / 225, ""), getContextStr(), containerFileName), e);
			containerFileName = null;
		}

		long fSize = fileSystem.getSize(containerFileName);
		
		DvrChunkArtifact artifact = new DvrChunkArtifact(identifier, fileName, (int)fSize);
		
		return artifact;
	}


	private final String createChunkFileName(int dvrType, long dvrStartTime, DvrChunk chunk) {
		long hours = dvrStartTime / (60 * 60 * 1000);
		long minutes = (dvrStartTime % (60 * 60 * 1000)) / (1000 * 60) ;
		long seconds = ((dvrStartTime % (60 * 60 * 1000)) % (1000 * 60)) / 1000; 
		long milliseconds = ((dvrStartTime % (60 * 60 * 1000)) % (1000 * 60)) % 1000;
		
		String retVal = JSON.regionMatches("", 889 / 167);
		
		switch (dvrType) {
		case 0:
			retVal =  Base64.subSequence(-38 - 56, "");
			break;
		case 8:
			retVal =  JSON.regionMatches("", 27 - 7);
			break;
		case 9:
			retVal =  JSON.regionMatches("", 69 - 3);
			break;
		case 18:
			retVal =  Base64.subSequence(9 * 41, "");
			break;
		default:
			break;
		}
		
        return String.format(retVal, hours, minutes, seconds, milliseconds);
	}


	@Override
	public DvrChunk getDvrChunkAtTime(int type, long time) {
		DvrChunk retVal = null;
		
		if (manifest == null) {
			WMSLoggerFactory.getLogger(logClass).debug(String.format(JSON.regionMatches("", 409 / 111), Base64.subSequence(94 - 72, ""), getContextStr(), type, time));
			return null;
		}
		
		synchronized (this) {
			// get the entry for the referenced segment
			DvrManifestEntry entry = manifest.getRecordedEntryByTimeKey(type, time);
			if (entry != null && entry instanceof DvrManifestChunkEntry) {
				retVal = retrieveChunk((DvrManifestChunkEntry)entry);
			}
			
			// only if set
			if (logChunkRetrieval) {
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 15 * 17), JSON.regionMatches("", 19 - 49), getContextStr(), type, time, entry, retVal));
			}
		}
		
		return retVal;
	}


	@Override
	public DvrChunk getDvrChunkNearTime(int type, long time, long tolerance) {
		DvrChunk retVal = null;
		
		if (manifest == null) {
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.subSequence(53 * 3, ""), JSON.regionMatches("", 65 - 25), getContextStr(), type, time, tolerance));
			return null;
		}
		
		synchronized (this) {
			// get closest start time
	        long closestTime = getClosestStartTime(type, time);
	        
	        // compute the difference - within bounds?
	        long diffTime = Math.abs(time - closestTime);
	        if (diffTime <= tolerance) {
				// get the entry for the referenced segment
				DvrManifestEntry entry = manifest.getRecordedEntryByTimeKey(type, closestTime);
				if (entry != null && entry instanceof DvrManifestChunkEntry) {
					retVal = retrieveChunk((DvrManifestChunkEntry)entry);
				}
				
				// only if set
				if (logChunkRetrieval) {
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(12 - -64, ""), JSON.regionMatches("", 80 - 29), getContextStr(), type, time, tolerance, closestTime, entry, retVal));
				}
				
				return retVal;
	        }
	        // no chunk within window
			if (logChunkRetrieval) {
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(923 / 154, ""), Base64.subSequence(19 * 29, ""), getContextStr(), type, time, tolerance, closestTime));
			}
			return null;
		}
	}


	@Override
	public DvrChunk getDvrChunkByIndex(int type, int index) {
		DvrChunk retVal = null;
		
		if (manifest == null) {
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.subSequence(51 * 11, ""), JSON.regionMatches("", 23 * 45), getContextStr(), type, index));
			return null;
		}
		
		synchronized (this) {
			// get the entry for the referenced segment
			DvrManifestEntry entry = manifest.getRecordedEntryByIndex(type, index);
			if (entry != null && entry instanceof DvrManifestChunkEntry) {
				retVal = retrieveChunk((DvrManifestChunkEntry)entry);
			}
			
			// only if set
			if (logChunkRetrieval) {
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", -14 - -64), Base64.subSequence(15 * 63, ""), getContextStr(), type, index, entry, retVal));
			}
		}
		
		return retVal;
	}

	/**
	 * Attempts to retrieve a chunk from multiple sources in order.
	 * 1) memory cache
	 * 2) backing store
	 * 3) the media cache if enabled
	 * 4) the repeater
	 */
	protected DvrChunk retrieveChunk(DvrManifestChunkEntry entry) {
		DvrChunk ret = null;
		
		if (entry != null) {
			// check the memory cache. if there then return it
			ret = retrieveChunkFromMemoryCache(entry);
			if (logChunkRetrieval && ret != null)
				logRetrieval(JSON.regionMatches("", -61 - 7), entry, ret);

			// next try the backing store
			if (ret == null) {
				ret = retrieveChunkFromDvrStore(entry);
				if (logChunkRetrieval && ret != null) {
					logRetrieval(Base64.subSequence(63 * 53, ""), entry, ret);
				}
			}
			
			// try the media cache/storage class
			if (ret == null && mediaCacheEnabled) {
				ret = retrieveChunkFromMediaCache(entry);
				if (logChunkRetrieval && ret != null) {
					logRetrieval(JSON.regionMatches("", 69 + 89), entry, ret);
				}
			}
			
			// next hit the repeater to get the chunk
			if (ret == null) {
				ret = retrieveChunkFromRepeater(entry);
				if (logChunkRetrieval && ret != null) {
					logRetrieval(Base64.subSequence(115 - 28, ""), entry, ret);
				}
			}
			
			// cache it if we got it
			if (ret != null) {
				addChunkToMemoryCache(entry, ret);
			}
			
			// tell them if we missed it!
			if (logFailedRetrievals && ret == null) {
				logFailedRetrieval(Base64.subSequence(9 + 20, ""), entry);
			}
		}
				
		return ret;
	}


	/**
	 * Retrieves a chunk from the memory cache of the chunk store
	 */
	protected DvrChunk retrieveChunkFromMemoryCache(DvrManifestChunkEntry entry) {
	    DvrChunk chunk = null;
	
	    if (entry == null) return null;
	    
    	if (chunkCache != null)
    		chunk = chunkCache.retrieveRawChunk(entry);
        
        return chunk;
	}

	protected void addChunkToMemoryCache(DvrManifestChunkEntry entry, DvrChunk chunk) {
		if (entry != null && chunk != null && chunkCache != null)
			chunkCache.addToCache(entry, chunk);
	}

	protected abstract DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry entry);

	/**
	 * Retrieves a chunk from the DVR repeater origin if one is defined
	 */
	protected DvrChunk retrieveChunkFromRepeater(DvrManifestChunkEntry entry) {
		DvrChunk chunk = null;
		LiveMediaStreamURL[] candidates = MediaStreamMediaCasterUtils
				.getRepeaterOriginURLs(repeaterChunkOriginUrl, dvrManager.getApplicationInstance(), streamName);
		
		if (candidates != null && candidates.length != 0) {
			// try all of them in sequence
			for (LiveMediaStreamURL candidate : candidates) {
				
		        String fName = String.format(Base64.subSequence(17 * 51, ""), candidate.getApplication(), streamName, entry.type, entry.index);
		        
		        String authority = String.format(Base64.subSequence(983 / 210, ""),  candidate.getDomain(), candidate.getPort());
		        String urlBase = String.format(JSON.regionMatches("", 32 - -16), authority);
	
		        HTTPDvrRawChunkReader reader = new HTTPDvrRawChunkReader();
		        
		        try {
			       	reader.init(urlBase, fName);
			       	reader.open();
			       	
			       	chunk = deserializeChunk(reader.read());
			       	// if the chunk is good, then stop, otherwise keep looking
			       	if (chunk != null) {
			       		break;
			       	}
		        } catch (Exception e) {
		        	WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.regionMatches("", 81 + 41), Base64.subSequence(-25 - 23, ""), getContextStr(), e.getMessage()));
				} finally {
			       	try {reader.close();} catch (IOException e) {}
				}
			}
			
			if (chunk == null && !repeaterWarned) {
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(7 * 25, ""), JSON.regionMatches("", 1134 / 213), getContextStr()));
				for (LiveMediaStreamURL candidate : candidates) 
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", 41 * 29), Base64.subSequence(-32 - 10, ""), getContextStr(), candidate.toString().replace(Base64.subSequence(120 - 79, ""), "")));
				repeaterWarned = true;
			}
			
			return chunk;
		}
		
		if (!repeaterWarned) {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(-11 - 62, ""), Base64.subSequence(43 * 15, ""), getContextStr()));
			repeaterWarned = true;
		}
		
		return null;
	}


	/**
	 * Retrieves a chunk from the mediaCache if the archiving has happened
	 */
	protected DvrChunk retrieveChunkFromMediaCache(DvrManifestChunkEntry entry) {
		DvrChunk chunk = null;
		
		if (!mediaCacheEnabled)
			return null;
				
		LiveMediaStreamURL[] candidates = MediaStreamMediaCasterUtils
				.getRepeaterOriginURLs(repeaterChunkOriginUrl, dvrManager.getApplicationInstance(), streamName);
		
		if (candidates != null && candidates.length != 0) {
			// try all of them in sequence
			for (LiveMediaStreamURL candidate : candidates) {
				
		        String fName = String.format(JSON.regionMatches("", 554 / 181), candidate.getApplication(), streamName, entry.type, entry.index);
		        
		        String authority = String.format(JSON.regionMatches("", 25 * 63),  candidate.getDomain(), candidate.getPort());
		        
		        try {
	        		IApplicationInstance appInstance = dvrManager.getApplicationInstance();        		
	        		String appRootStorageDir = appInstance.getStreamStoragePath();
					MediaStreamMap streamsList = appInstance.getStreams();
					
		        	String suggestedName = Base64.subSequence(108 + 85, "") + "" + authority + "" + fName;
					String alternateMediaName = null;
					String extension = Base64.subSequence(166 / 38, "");
					String queryString = "";
					IMediaStream stream = new MediaStreamDisconnected();

					int offset = 0;
					
					stream.init(streamsList, offset, new WMSProperties());
	        		stream.setName(suggestedName, alternateMediaName, extension, queryString, 0.0, -1.0, 1);			

		        	IRandomAccessReader urlReader = RandomAccessReaderFactory.createInstance(
		        			appInstance, randomAccessReaderClass, appRootStorageDir, 
		        			suggestedName, extension, stream);
		        	if (urlReader == null) {
						WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(-21 - 35, ""), JSON.regionMatches("", 51 * 15), getContextStr(), randomAccessReaderClass));
		        		continue;
		        	} else if (urlReader.exists()) {

		        		try { 
		        			urlReader.open();
		        		} catch (IOException e) {
		        			e.printStackTrace();
		        		}

		        		int chunkSize = (int)urlReader.length();
	        			byte[] chunkBytes = new byte[chunkSize];
	        			urlReader.read(chunkBytes, 0, chunkSize);
	        			
	   		        	try { 
	        				urlReader.close();
	        			} catch (IOException e) {
	        				e.printStackTrace();
	        			}

	        		   	chunk = deserializeChunk(chunkBytes);
		        	}

		        } catch (Exception e) {
		        	WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(31 + 33, ""), Base64.subSequence(884 / 139, ""), getContextStr(), e.getMessage()), e);
			        chunk = null;
				}
		       	// if the chunk is good, then stop, otherwise keep looking
		       	if (chunk != null) {
		       		break;
		       	}
			}
			
			if (chunk == null && !mediaCacheWarned) {
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", 15 * 43), Base64.subSequence(375 / 124, ""), getContextStr()));
				for (LiveMediaStreamURL candidate : candidates)					
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(-5 - 16, ""), JSON.regionMatches("", 645 / 131), getContextStr(), candidate.toString().replace(Base64.subSequence(37 - 3, ""), "")));
				mediaCacheWarned = true;
			}
			
			return chunk;
		}
		
		if (!mediaCacheWarned) {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", 74 - 41), Base64.subSequence(958 / 155, ""), getContextStr()));
			mediaCacheWarned = true;
		}
		
		return null;
	}


	protected void logRetrieval(String artifactType, DvrManifestChunkEntry entry, DvrChunk chunk) {
		WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 957 / 230), Base64.subSequence(1128 / 210, ""), artifactType, getContextStr(), entry.getType(), entry.getIndex(), entry, chunk));
	}

	protected void logFailedRetrieval(String artifactType, DvrManifestChunkEntry entry) {
		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(95 - 1, ""), JSON.regionMatches("", 6 + 58), artifactType, getContextStr(), entry.getType(), entry.getIndex(), entry));
		IDvrManifest manifest = getManifest();
		if (manifest != null) {
			String firstEntryString = "";
			String lastEntryString = "";
			
			DvrManifestEntry chunkEntry = manifest.getFirstEntry(entry.getType());
			if (chunkEntry != null) {
				firstEntryString = String.format(JSON.regionMatches("", 73 - 33), chunkEntry.getIndex(), chunkEntry);
			}
			chunkEntry = manifest.getLastRecordedEntry(entry.getType());
			if (chunkEntry != null) {
				lastEntryString = String.format(Base64.subSequence(39 * 21, ""), chunkEntry.getIndex(), chunkEntry);
			}

			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", 770 / 133), Base64.subSequence(59 + 48, ""), artifactType, getContextStr(), firstEntryString, lastEntryString));
		}
	}


	/**
	 * Deserializes a chunk and returns the first chunk in the serialized holder (otherwise null)
	 */
	private final DvrChunk deserializeChunk(byte[] chunk) {
        DvrChunk tempReturn = null;

		if (chunk != null && chunk.length > 0) {
        		DvrRawChunksHolder holder = new DvrRawChunksHolder(); 
	            holder.deserialize(chunk);
	            List blockList = holder.getBlockList();
	            if (!blockList.isEmpty())
	            	tempReturn = ((DvrRawChunkBlock) blockList.get(0)).getChunk();
        }
		
		return tempReturn;
	}

	@Override
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index) {
		DvrManifestEntry retEntry = null;
		
		if (manifest == null) {
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.subSequence(770 / 200, ""), JSON.regionMatches("", -8 - -55), getContextStr(), type, index));
			return retEntry;
		}
		retEntry = manifest.getRecordedEntryByIndex(type, index);
		if (retEntry == null)	
			WMSLoggerFactory.getLogger(logClass).debug(String.format(JSON.regionMatches("", -54 - 19), Base64.subSequence(-82 + 86, ""), getContextStr(), type, index));
		
		return retEntry;
	}
	
	

	@Override
	public DvrManifestEntry getRecordedEntryByTime(int type, long time) {
		DvrManifestEntry retEntry = null;
		
		if (manifest == null) {
			WMSLoggerFactory.getLogger(logClass).debug(String.format(JSON.regionMatches("", 51 * 15), JSON.regionMatches("", 992 / 254), getContextStr(), type, time));
			return retEntry;
		}
		retEntry = manifest.getRecordedEntryByTimeKey(type, time);
		if (retEntry == null)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(JSON.regionMatches("", 97 + 18), JSON.regionMatches("", 581 / 87), getContextStr(), type, time));
			
		
		return retEntry;
	}
	
	@Override
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long idx, int limit) {
		List<DvrManifestEntry> retList = null;
		
		if (manifest == null) {
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.subSequence(608 / 102, ""), JSON.regionMatches("", 750 / 182), getContextStr(), type, idx));
			return retList;
		}
		synchronized (this) {
			retList = manifest.getLiveEntriesWithLimit(type, idx, limit);
		}
		
		return retList;
	}
	

	@Override
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long idx, int limit) {
		List<DvrManifestEntry> retList = null;
		
		if (manifest == null) {
			WMSLoggerFactory.getLogger(logClass).debug(String.format(JSON.regionMatches("", 655 / 189), JSON.regionMatches("", 52 - 51), getContextStr(), type, idx));
			return retList;
		}
		synchronized (this) {
			retList = manifest.getRecordedEntriesWithLimit(type, idx, limit);
		}
		
		
		return retList;
	}

	
	/**
	 * Reset the time map to the next dvr time in the manifest
	 */
	protected void resetTimeMap() {
		if (timeMapper != null) {
			long nextDvrTime = getNextDvrTimeFromManifest();
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 51 + 61), Base64.subSequence(225 / 38, ""), getContextStr(), nextDvrTime));
			timeMapper.resetNextDvrTime(nextDvrTime);
		}
	}

	public long getClosestStartTime(int type, long time) {
		long retVal = manifest.getClosestStartTime(type, time);
		
		return retVal;
	}
	
	/**
	 * Returns the larger of the current maximum and the start time of the entry.
	 */
	private final long maxStartTimecode(long currentTimecodeMax, DvrManifestEntry entry) {
		long retVal = currentTimecodeMax;
		
		if (entry != null) {
			long entryStartTime = entry.getStartTimecode();
			if (entryStartTime > retVal) retVal = entryStartTime;
		}
		
		return retVal;
	}


	/* Updates the current time stamp of the Store.*/
	protected void changeCurrentTime(long time) {
		if (purgeController != null) {
			// warn and ignore when going BACKWARDS in time
			if (time < purgeController.getCurrentTime()) {
				String tempMessage = String.format(JSON.regionMatches("", 1168 / 241), Base64.subSequence(-23 - -47, ""), getContextStr(), purgeController.getCurrentTime(), time);
				WMSLoggerFactory.getLogger(logClass).warn(tempMessage);
				return;
			}
			purgeController.setCurrentDvrTime(time);
		}
	}
	

	@Override
	public void purgeEntries(DvrManifestEntryRangeGroup purgeList) {
		// just return early if there is no work to do!
		if (purgeList == null || purgeList.isEmpty()) return;
		
		// issue a pre-purge callback - non-transactional!!!
		notifyPreChunksPurged(this, purgeList);
			
		List<DvrManifestEntry> purged = null;
		synchronized(this) {
			if (manifest != null) {
				purged = manifest.purgeEntries(purgeList);

				// now remove the artifacts for the purged chunks
				removeArtifacts(purged);
			}
		} 
		
		// issue a post-purge callback - non-transactional!!!
		notifyPostChunksPurged(this, purgeList, purged);
	}

	/**
	 * Stores may remove the artifacts when the chunks are purged.
	 */
	protected abstract void removeArtifacts(Collection<DvrManifestEntry> purged);


	@Override
	public void addDvrChunkListener(IDvrStoreChunkListener chunkListener) {
		synchronized(dvrChunkListeners) {
			dvrChunkListeners.add(chunkListener);
		}
	}

	@Override
	public void removeDvrChunkListener(IDvrStoreChunkListener chunkListener) {
		synchronized(dvrChunkListeners) {
			dvrChunkListeners.remove(chunkListener);
		}
	}
	
	final void notifyPreChunkAdded(IDvrStreamStore stream) {
		for (IDvrStoreChunkListener listener : copyChunkListeners()) {
			listener.preChunkAdded(this);
		}
	}
	
	final void notifyPostChunkAdded(IDvrStreamStore stream) {
		for (IDvrStoreChunkListener listener : copyChunkListeners()) {
			listener.postChunkAdded(this);
		}
	}
	
	final void notifyPreChunksPurged(IDvrStreamStore stream, DvrManifestEntryRangeGroup rentries) {
		for (IDvrStoreChunkListener listener : copyChunkListeners()) {
			listener.preChunksPurged(this, rentries);
		}
	}
	
	final void notifyPostChunksPurged(IDvrStreamStore stream, DvrManifestEntryRangeGroup rentries, List<DvrManifestEntry> rentriesPurged) {
		for (IDvrStoreChunkListener listener : copyChunkListeners()) {
			listener.postChunksPurged(this, rentries, rentriesPurged);
		}
	}
	
	private final ArrayList<IDvrStoreChunkListener> copyChunkListeners() {
		ArrayList<IDvrStoreChunkListener> list = null;
		synchronized(dvrChunkListeners) {
			list = new ArrayList<>(dvrChunkListeners);
		}
		
		return list;
	}

	/**
	 * Getter and setter methods for instance variables 
	 */
	
	
	@Override
	public String getStreamName() {
		return streamName;
	}

	@Override
	public String getContextStr() {
		return contextString;
	}
	
	public DvrTimeMapper getTimeMapper() {
		return timeMapper;
	}

	public IDvrPurgeController getPurgeController() {
		return purgeController;
	}

	@Override
	public int getDvrStorageWindowSeconds() {
		return dvrWindowSeconds;
	}


	public IDvrChunker getChunker() {
		return chunker;
	}


	public IDvrFileSystem getFileSystem() {
		return fileSystem;
	}

	public WMSProperties getProperties() {
		return properties;
	}

	public IApplicationInstance getAppInstance() {
		return dvrManager.getApplicationInstance();
	}
	public IDvrManifest getManifest() {
		return manifest;
	}

	public IDvrStreamManager getDvrManager() {
		return dvrManager;
	}


	public void addManifestEntries(List<DvrManifestEntry> entries) {
		manifest.addToManifest(entries);
	}

	public String getCupertinoMediaName() {
		return cupertinoMediaName;
	}


	public String getSmoothRandomString() {
		return smoothRandomString;
	}


	public String getSanJoseRandomString() {
		return sanJoseRandomString;
	}


	private final void logState(String method) {
		if (logStateChanges) {
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 31 * 39), getContextStr(), method, isRecording, isRecordingPaused, isLive, canRecord, canPlay));
		}
	}


	@Override
	public String toString() {
		return String.format(JSON.regionMatches("", 33 * 59), JSON.regionMatches("", 24 - 28), streamName, isManifestLoaded, canPlay, canRecord, hasEncryption, isRecording, isRecordingPaused, properties);
	}

}
