/*
 * Turns a live stream's packets into a Smooth Streaming presentation: fragment collections per
 * track, a manifest and a replay log of how each fragment was built. Packets go to a packet
 * handler that is initialised with this packetizer. Each audio or video fragment is built in the
 * order start, add media packets, end, then set header. Until the header arrives the fragment is
 * held in a pending map keyed by its start timecode. The header call moves it into the track's
 * fragment collection, trims old fragments and rebuilds the manifest text, which getters read
 * under ismcXMLLock. Every step is also recorded as a repeater item under reapeaterItemsLock,
 * along with a shared sequence counter.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrack;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrackQualityLevel;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTracks;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerSmoothStreaming extends LiveStreamPacketizerBase
{
	/**
	 * Timecode units per millisecond. Millisecond settings such as the manifest target duration
	 * and the DVR window are multiplied by this before use in timecode space. Fragment durations
	 * are divided by it for logging and for getPlaylistDuration.
	 */
	public static final int MILLISTOSILVERLIGHT = 10000;

    /**
     * Finished video fragments. The constructor code 9 is the same code that tags every video
     * repeater item, and the audio collection below uses 8 in the same way.
     */
    protected SmoothStreamingFragments videoFragments = new SmoothStreamingFragments(9);
    protected SmoothStreamingFragments audioFragments = new SmoothStreamingFragments(8);

    /**
     * Fragments still being assembled, keyed by start timecode. The start call adds an entry, the
     * end call only reads it, and the header call removes it. A second start with the same
     * timecode replaces the earlier pending fragment.
     */
    protected Map<Long, SmoothStreamingPendingFragment> pendingVideoFragments = new HashMap<Long, SmoothStreamingPendingFragment>();
	protected Map<Long, SmoothStreamingPendingFragment> pendingAudioFragments = new HashMap<Long, SmoothStreamingPendingFragment>();

    /**
     * Complete manifest text, replaced as a whole by updateISMCXML while holding ismcXMLLock and
     * read through getXMLISMC.
     */
    protected String xmlISMC = Base64.subSequence(180 / 47, "");
	protected String xmlSmoothStreamingMedia = "";
	
	/**
	 * The flags and fragments below are the separate manifest pieces cached by updateISMCXML, so
	 * callers can fetch a section without parsing the full manifest text.
	 */
	protected boolean xmlIsVideo = false;
    protected String xmlStreamIndexVideo = "";
    protected String xmlQualityLevelVideo = "";
    protected String xmlSamplesVideo = "";
    
    protected boolean xmlIsAudio = false;
    protected String xmlStreamIndexAudio = "";
    protected String xmlQualityLevelAudio = "";
    protected String xmlSamplesAudio = "";

    protected boolean xmlIsData = false;
    protected String xmlData = "";

    protected boolean xmlIsProtection = false;
    protected String xmlProtection = "";
	
    /**
     * Guards every cached manifest string and flag. It is shared with dataTracks and exposed
     * through getManifestLock, so outside code can take the same lock.
     */
    protected Object ismcXMLLock = new Object();
    
   	/**
   	 * Receives every packet. internalResetStream replaces it with a fresh, re-initialised handler.
   	 */
   	protected SmoothStreamingPacketHandler packetHandler = new SmoothStreamingPacketHandler();

   	/**
   	 * Written into the media header of the manifest.
   	 */
   	protected int readAheadSize = 2; 
	protected int smoothStreamingMediaMajorVersion = 2;
    protected int smoothStreamingMediaMinorVersion = 1;
	/**
	 * These defaults stay in force unless init finds a matching property. The fragment collections
	 * receive their copies of the buffer and manifest settings only in init.
	 */
	protected int smoothBufferTargetDuration = 50000;
    protected int smoothMinimumVideoFragmentDuration = 0;
    protected int smoothBufferMinFragmentCount = 4;
	protected int smoothManifestTargetDuration = 24000;							// in milliseconds
	protected int smoothManifestMinFragmentCount = 4;
	protected int smoothRepeaterTargetDuration = 24000;
	protected int smoothRepeaterMinFragmentCount = 4;
	protected int smoothPlayReadyH264ClearSize = 5;
	protected int smoothFragmentTargetAudioDuration = 2000;
	protected int smoothFragmentMaximumAudioDuration = 20000;

    /**
     * Per-track fragment ids, assigned at start time, so the first fragment is 0. Neither the
     * clear methods nor a stream reset set them back, so ids keep rising across resets.
     */
    protected long nextFragmentIdVideo = 0;
    protected long nextFragmentIdAudio = 0;
    
    protected int maxChunkLogCount = 10;										// limit logging of audio and video log entries.  -1 == none, 0 == all, other == max count
    /**
     * Read from configuration in init.
     */
    protected int packetSortTime = 0;
    protected boolean alignAudioWithVideo = false;
    
    /**
     * One lock shared by both repeater lists, repeaterSeq and the PlayReady fields, so that adding
     * an item and bumping the sequence happen as one step.
     */
    protected Object reapeaterItemsLock = new Object();
    /**
     * Counts every repeater item added to either list, including clear items. It therefore grows
     * faster than either list's own sequence.
     */
    protected long repeaterSeq = 0;
    protected SmoothStreamingRepeaterList repeaterListAudio = null;
    protected SmoothStreamingRepeaterList repeaterListVideo = null;
    
    /**
     * Data track descriptions, built on ismcXMLLock so their updates line up with manifest reads.
     */
    protected SmoothStreamingDataTracks dataTracks = new SmoothStreamingDataTracks(ismcXMLLock);
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	/**
	 * Separate encryptors per track, created together from the same key info in
	 * setPlayReadKeyInfo.
	 */
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;
	/**
	 * Application context string followed by the stream name, used to prefix log lines.
	 */
	protected String contextStr = "";
	protected IHTTPStreamerApplicationContext appContext = null;

    /**
     * Finished data fragments. They are filled only through addDataFragment and cleared only by
     * clearFragmentData, not by a stream reset.
     */
    protected SmoothStreamingFragments dataFragments = new SmoothStreamingFragments(18);
    protected long nextFragmentIdData = 0;
    protected boolean xmlIsLiveData = false;
    
    /**
     * Read in init, first from the packetizer properties and then overridden by the application
     * properties.
     */
    protected boolean enableDataEvents = false;
    protected int dataEventFrequency = 2000;
    
    /**
     * User supplied handler for live data
     */
    private IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler = null;
    
    /**
     * User supplied handler used to get data tracks 
     */
    private IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler = null;

    /**
     * Stays empty unless enabled in init. When set, it is inserted into the audio, video and data
     * stream index headers of the manifest.
     */
    private String randomId = "";
    /**
     * DVR window length in milliseconds; the manifest header writes it multiplied by
     * MILLISTOSILVERLIGHT, so the default 0 writes 0.
     */
    private long dvrWindowLength = 0;
  
    /**
     * Exposes the lock that guards the cached manifest, so callers can read several pieces in one
     * consistent snapshot.
     */
    public Object getManifestLock()
    {
    	return ismcXMLLock;
    }

	public LiveStreamPacketizerSmoothStreaming()
	{
		super();
		// Both repeater lists get the same lock object as addAudioRepeaterItem and
		// addVideoRepeaterItem, so list contents and repeaterSeq always change together.
		repeaterListAudio = new SmoothStreamingRepeaterList(reapeaterItemsLock, 8);
		repeaterListVideo = new SmoothStreamingRepeaterList(reapeaterItemsLock, 9);
	}

	@Override
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerItem)
	{
		// The base class is initialised first. The property reads below then go through
		// getProperties().
		super.init(streamName, packetizerName, appInstance, packetizerItem);
		
		appContext = appInstance.getHTTPStreamerApplicationContext(Base64.subSequence(193 / 53, ""), true);
		
		// Builds the prefix used in log lines and handed to each fragment collection.
		contextStr = appInstance.getContextStr() + "" + streamName;
		
		WMSProperties props = getProperties();
		WMSProperties appProperties = appInstance.getProperties();
		
		// Each lookup passes the current field as the default, so a missing property keeps the
		// value declared on the field.
		readAheadSize = props.getPropertyInt(JSON.regionMatches("", 15 * 45), readAheadSize);
		smoothBufferTargetDuration = props.getPropertyInt(JSON.regionMatches("", 313 / 90), smoothBufferTargetDuration);
		smoothMinimumVideoFragmentDuration = props.getPropertyInt(JSON.regionMatches("", 27 + 94), smoothMinimumVideoFragmentDuration);
		smoothManifestTargetDuration = props.getPropertyInt(Base64.subSequence(107 - 16, ""), smoothManifestTargetDuration);
		smoothRepeaterTargetDuration = props.getPropertyInt(JSON.regionMatches("", 659 / 123), smoothRepeaterTargetDuration);
		smoothBufferMinFragmentCount = props.getPropertyInt(Base64.subSequence(7 + 56, ""), smoothBufferMinFragmentCount);
		smoothManifestMinFragmentCount = props.getPropertyInt(Base64.subSequence(-51 - -52, ""), smoothManifestMinFragmentCount);
		smoothRepeaterMinFragmentCount = props.getPropertyInt(JSON.regionMatches("", -104 + 121), smoothRepeaterMinFragmentCount);
		// Read as a long and later scaled by MILLISTOSILVERLIGHT when the manifest header is
		// written.
		dvrWindowLength= props.getPropertyLong(JSON.regionMatches("", -38 - -51), dvrWindowLength);
		smoothPlayReadyH264ClearSize = props.getPropertyInt(Base64.subSequence(-13 - 25, ""), smoothPlayReadyH264ClearSize);
		smoothFragmentTargetAudioDuration = props.getPropertyInt(JSON.regionMatches("", 75 + 74), smoothFragmentTargetAudioDuration);
		smoothFragmentMaximumAudioDuration = props.getPropertyInt(Base64.subSequence(15 - 5, ""), smoothFragmentMaximumAudioDuration);

		alignAudioWithVideo = props.getPropertyBoolean(Base64.subSequence(49 * 13, ""), alignAudioWithVideo);
		
		// Two lookups under different keys. The first result is the default for the second, so the
		// second key wins when both are present.
		maxChunkLogCount = props.getPropertyInt(Base64.subSequence(752 / 231, ""), maxChunkLogCount);
		maxChunkLogCount = props.getPropertyInt(Base64.subSequence(162 / 37, ""), maxChunkLogCount);

		// Same two-key pattern as the log count: the second key overrides the first.
		packetSortTime = props.getPropertyInt(Base64.subSequence(23 * 13, ""), packetSortTime);
		packetSortTime = props.getPropertyInt(Base64.subSequence(1196 / 190, ""), packetSortTime);
	
        enableDataEvents = props.getPropertyBoolean(JSON.regionMatches("", 44 + 13), enableDataEvents);
        // Application-level properties are read after the packetizer's own, so an application
        // setting overrides a packetizer setting.
        enableDataEvents = appProperties.getPropertyBoolean(Base64.subSequence(-6 - 10, ""), enableDataEvents);
        dataEventFrequency = props.getPropertyInt(Base64.subSequence(31 * 53, ""), dataEventFrequency);
        dataEventFrequency = appProperties.getPropertyInt(Base64.subSequence(2 - -20, ""), dataEventFrequency);

        
		// The collections keep their own copies of the settings, so this must follow the property
		// reads. Later changes to the fields do not reach the collections.
		videoFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		videoFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		videoFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		videoFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		videoFragments.setContextStr(contextStr);

		audioFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		audioFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		audioFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		audioFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		audioFragments.setContextStr(contextStr);
		
		dataFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		dataFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		dataFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		dataFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		dataFragments.setContextStr(contextStr);

		// The versions are read from the packetizer properties first and then from the application
		// properties, so the application value wins when both are set.
		smoothStreamingMediaMajorVersion = props.getPropertyInt(JSON.regionMatches("", 161 / 37), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = props.getPropertyInt(JSON.regionMatches("", 265 / 50), smoothStreamingMediaMinorVersion);
		smoothStreamingMediaMajorVersion = appProperties.getPropertyInt(Base64.subSequence(771 / 114, ""), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = appProperties.getPropertyInt(JSON.regionMatches("", 51 - -20), smoothStreamingMediaMinorVersion);
		// Four lookups in a chain, each defaulting to the previous result, so the last one present
		// decides.
		boolean useRandomId = props.getPropertyBoolean(JSON.regionMatches("", 56 - -56), false);
	    useRandomId = appProperties.getPropertyBoolean(Base64.subSequence(530 / 110, ""), useRandomId);
	    useRandomId = props.getPropertyBoolean(Base64.subSequence(27 - 62, ""), useRandomId);
        useRandomId = appProperties.getPropertyBoolean(Base64.subSequence(-5 - 25, ""), useRandomId);
        if (useRandomId) {
        	// Eight random characters joined to fixed text. The result is embedded in the stream
        	// index headers.
        	this.randomId = JSON.regionMatches("", 21 * 27) + HTTPStreamerUtils.getRandomString(8) + "";
        }
        
	    // Key info comes from the stored settings, or an empty object if there are none. The
	    // module hook may then fill it in, and only key info that reports itself complete turns
	    // encryption on.
	    PlayReadyKeyInfo playReadyKeyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
	    if (playReadyKeyInfo == null)
	    	playReadyKeyInfo = new PlayReadyKeyInfo();
	    appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, playReadyKeyInfo);
	    if (!playReadyKeyInfo.isComplete())
			playReadyKeyInfo = null;
	    if (playReadyKeyInfo != null)
	    	this.setPlayReadKeyInfo(playReadyKeyInfo);

		// The handler is initialised last, after every setting and the encryptors are in place.
		packetHandler.init(this);
	}

	/**
	 * Installs or removes PlayReady key info. Non-null info gives each track a fresh encryptor
	 * built from it, and null drops both encryptors.
	 */
	public void setPlayReadKeyInfo(PlayReadyKeyInfo playReadKeyInfo)
	{
		synchronized(reapeaterItemsLock)
		{
			this.playReadyKeyInfo = playReadKeyInfo;
			if (playReadKeyInfo != null)
			{
				this.playReadyEncryptorAudio = new PlayReadyEncryptor();
				this.playReadyEncryptorAudio.init(playReadKeyInfo);
				this.playReadyEncryptorVideo = new PlayReadyEncryptor();
				this.playReadyEncryptorVideo.init(playReadKeyInfo);
			}
			else
			{
				this.playReadyEncryptorAudio = null;
				this.playReadyEncryptorVideo = null;
			}
		}
		// Logging happens outside the lock and only when key info was set.
		if (playReadKeyInfo != null)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(	Base64.subSequence(37 * 47, "") + this.contextStr
																						+ JSON.regionMatches("", 7 - 50)
																						+ PlayReadyUtils.algorithmIdToString(playReadKeyInfo.getAlgorithmId())
																						+ JSON.regionMatches("", 45 * 39) + playReadKeyInfo.getKeyIdAsString());
	}
	
	/**
	 * Read under the repeater lock, matching the write in setPlayReadKeyInfo.
	 */
	public PlayReadyKeyInfo getPlayReadKeyInfo()
	{
		synchronized(reapeaterItemsLock)
		{
			return this.playReadyKeyInfo;
		}
	}

    public void internalStartStream(IMediaStream stream)
	{
    	packetHandler.startStream(stream);
	}


	/**
	 * Restarts packet handling with a fresh handler and drops all pending and finished audio and
	 * video fragments. Each clear also records a clear repeater item. Data fragments are left
	 * untouched.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(	JSON.regionMatches("", -24 - 48)
																					+ stream.getContextStr() + ""
																					);
    	packetHandler = new SmoothStreamingPacketHandler();
    	packetHandler.init(this);
    	clearFragmentAudio();
    	clearFragmentVideo();
	}

	public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		// The same current time goes to touch and to the handler, so both see one timestamp for
		// this packet.
		long absTimeout = System.currentTimeMillis();
		touch(absTimeout);
		packetHandler.handlePacket(absTimeout, stream, amfPacket);
	}
	
	//------------------------------------------------------------------------------
	// START REPEATER REQUESTS
	//------------------------------------------------------------------------------
	
	public long getRepeaterAudioLastSeqence()
	{
		// Delegates to the audio list, whose own sequence is separate from the combined counter
		// returned by getRepeaterLastSeqence.
		return repeaterListAudio.getRepeaterLastSeqence();
	}

	/**
	 * Fills the caller's list with audio items selected by the sequence value; the audio list
	 * makes the selection.
	 */
	public void getRepeaterAudioItems(List<SmoothStreamingRepeaterHolder> repeaterItems, long seq)
	{
		repeaterListAudio.getRepeaterItems(repeaterItems, seq);
	}

	public long getRepeaterVideoLastSeqence()
	{
		return repeaterListVideo.getRepeaterLastSeqence();
	}
	
	/**
	 * Returns the combined counter for audio and video items, read under the repeater lock so it
	 * is never seen mid-update.
	 */
	public long getRepeaterLastSeqence()
	{
		long lastVideoSeq = -1;
		synchronized(reapeaterItemsLock)
		{
			lastVideoSeq = repeaterSeq;
		}
		return lastVideoSeq;
	}

	public void getRepeaterVideoItems(List<SmoothStreamingRepeaterHolder> repeaterItems, long seq)
	{
		repeaterListVideo.getRepeaterItems(repeaterItems, seq);
	}

	/**
	 * Adds an audio item and bumps the shared sequence in one locked step. Only end items pass
	 * allowTrim. The list is then trimmed by the minimum count, the target duration and the
	 * earlier of the newest audio and video fragment starts.
	 */
	private final void addAudioRepeaterItem(SmoothStreamingRepeaterHolder repeaterItem, boolean allowTrim)
	{
		synchronized(reapeaterItemsLock)
		{
			repeaterListAudio.addRepeaterItem(repeaterItem);
			repeaterSeq++;
			if (allowTrim)
				repeaterListAudio.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, this.getLatestFragmentStartTime());
		}
	}

	/**
	 * Video twin of addAudioRepeaterItem, sharing the same lock and the same sequence counter.
	 */
	private final void addVideoRepeaterItem(SmoothStreamingRepeaterHolder repeaterItem, boolean allowTrim)
	{
		synchronized(reapeaterItemsLock)
		{
			repeaterListVideo.addRepeaterItem(repeaterItem);
			repeaterSeq++;
			if (allowTrim)
				repeaterListVideo.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, this.getLatestFragmentStartTime());
		}
	}

	/**
	 * Turns a pending fragment into a finished one. The stop time is start plus duration, so start
	 * 20000000 with duration 20000000 stops at 40000000. The body begins with the header data,
	 * followed by each frame's fragments in arrival order. The fragment is stored under its start
	 * timecode, the collection is trimmed and the manifest is rebuilt.
	 */
	private final void appendFragment(SmoothStreamingFragments fragments, SmoothStreamingPendingFragment pendingFragment, SmoothStreamingFragmentHeader fragmentHeader, long lastStartTimecode)
	{
		SmoothStreamingFragment fragment = new SmoothStreamingFragment();
		fragment.setStartTimecode(pendingFragment.startTime);
		fragment.setStopTimecode(pendingFragment.startTime + pendingFragment.duration);
		fragment.setMediaInfoAudio(pendingFragment.mediaInfoAudio);
		fragment.setMediaInfoVideo(pendingFragment.mediaInfoVideo);
		fragment.setDuration(pendingFragment.duration);
    	
    	PacketFragmentList fragFrag = fragment.getFragmentList();
    	fragFrag.addPacketFragment(fragmentHeader.getHeaderData());
    	for(IMP4MediaPacket frag : pendingFragment.frames)
    	{
			fragFrag.addPacketFragments(frag.getFragmentList());
    	}

    	// Trimming right after the add keeps the collection bounded by its buffer settings,
    	// relative to the supplied latest start time.
    	fragments.addFragment(fragment.getStartTimecode(), fragment);
    	fragments.trim(lastStartTimecode);

    	// Rebuilt on every append, so the manifest always lists the newest fragment.
    	updateISMCXML();
	}

	/**
	 * Drops pending and finished audio, rebuilds the manifest and records a clear item. No trim is
	 * applied, because the list is being reset.
	 */
	public void clearFragmentAudio()
	{
		pendingAudioFragments.clear();
		audioFragments.clear();
		updateISMCXML();
		SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
		repeaterItem.setType(8);
		repeaterItem.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_CLEAR);
		addAudioRepeaterItem(repeaterItem, false);
	}
	
	/**
	 * Opens an audio fragment. Packets added later must use this same start timecode as the key.
	 */
	public void startFragmentAudio(long startTimecode)
	{
		SmoothStreamingPendingFragment pendingFragment = new SmoothStreamingPendingFragment();
		pendingFragment.startTime = startTimecode;
        // The id is taken before the increment, so fragments are numbered 0, 1, 2 and so on.
        pendingFragment.fragmentId = nextFragmentIdAudio++;;
		pendingAudioFragments.put(new Long(startTimecode), pendingFragment);
		
		SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
		repeaterItem.setFragmentId(pendingFragment.fragmentId);
		repeaterItem.setType(8);
		repeaterItem.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_START);
		repeaterItem.setStartTime(startTimecode);
		addAudioRepeaterItem(repeaterItem, false);
	}
	
	/**
	 * A null packet is ignored. A packet for a start timecode with no pending fragment is logged
	 * and dropped, and no repeater item is recorded.
	 */
	public void addFragmentAudioMediaPacket(long startTimecode, SmoothStreamingMediaPacket mediaPacket)
	{
		if (mediaPacket != null)
		{
			SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.get(new Long(startTimecode));
			if (pendingFragment == null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.subSequence(501 / 92, "") + this.getContextStr() + Base64.subSequence(420 / 113, "") + startTimecode);
			else
			{
				pendingFragment.frames.add(mediaPacket);

				SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
				repeaterItem.setFragmentId(pendingFragment.fragmentId);
				repeaterItem.setType(8);
				repeaterItem.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_MEDIAPACKET);
				repeaterItem.setStartTime(startTimecode);
				repeaterItem.setMediaPacket(mediaPacket);
				addAudioRepeaterItem(repeaterItem, false);
			}
		}
	}

	/**
	 * Only positive start times count. With both tracks present the smaller wins: audio 50000000
	 * and video 48000000 give 48000000. With neither present the result is -1. Trimming against
	 * the older of the two newest starts keeps data the slower track still needs.
	 */
	private final long getLatestFragmentStartTime()
	{
		long audioStart = audioFragments.getLastStartTimecode();
		long videoStart = videoFragments.getLastStartTimecode();
		long latestTime = -1;
		if (audioStart > 0 && videoStart > 0)
		{
            long audioMS = audioStart;
            long videoMS = videoStart;
			latestTime = Math.min(audioMS, videoMS);
		}
		else if (audioStart > 0)
			latestTime = audioStart;
		else if (videoStart > 0)
			latestTime = videoStart;
		
		return latestTime;
	}

	/**
	 * Completes an audio fragment. It is removed from the pending map, appended using the duration
	 * stored by endFragmentAudio, then recorded. An unknown start timecode is ignored without a
	 * log line.
	 */
	public void setFragmentAudioHeader(long startTimecode, SmoothStreamingFragmentHeader fragmentHeader, SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.remove(new Long(startTimecode));

		if (pendingFragment != null)
		{
			pendingFragment.mediaInfoAudio = mediaInfoAudio;
			appendFragment(audioFragments,pendingFragment,fragmentHeader,this.getLatestFragmentStartTime());

			SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
			repeaterItem.setFragmentId(pendingFragment.fragmentId);
			repeaterItem.setType(8);
			repeaterItem.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_HEADER);
			repeaterItem.setStartTime(startTimecode);
			repeaterItem.setFragmentHeader(fragmentHeader);
			repeaterItem.setMediaInfoAudio(mediaInfoAudio);
			addAudioRepeaterItem(repeaterItem, false);
			
			// -1 turns this logging off and 0 logs every fragment. Any other value N logs ids 0
			// through N, so 10 logs the first eleven fragments.
			if (maxChunkLogCount >= 0)
			{
				if (maxChunkLogCount == 0 || pendingFragment.fragmentId <= maxChunkLogCount)
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(	Base64.subSequence(3 + 119, "") + this.getContextStr()
																								+ Base64.subSequence(19 - 1, "")
																								+ pendingFragment.fragmentId 
																								+ Base64.subSequence(51 + 58, "")
																								+ pendingFragment.frames.size() 
																								+ JSON.regionMatches("", 51 * 41)
																								+ pendingFragment.duration/(long)MILLISTOSILVERLIGHT);
			}
		}
	}
    
    /**
     * Sums the gaps between consecutive frame timecodes plus the gap from the last frame to
     * endTimecode. Frames 100, 500, 300 with end 700 give 400, then 400 again because the negative
     * gap reuses the last good gap, then 400, for 1200 in all. No frames gives 0.
     */
    public long recalculateDuration(SmoothStreamingPendingFragment pendingFragment, long endTimecode)
    {
        long duration = 0;
        long lastTimeCode = -1;
    	long lastDuration = 0;
    	for(IMP4MediaPacket mp4Packet : pendingFragment.frames)
    	{
    		long packetTimecode = mp4Packet.getTimecode();
    		if (lastTimeCode >= 0)
    		{
    			long frameDuration = packetTimecode - lastTimeCode;
    			if (frameDuration < 0)
    				frameDuration = lastDuration;
    			else
    				lastDuration = frameDuration;
    			duration += frameDuration;
    		}
    		lastTimeCode = packetTimecode;
    	}
    	// The tail gap also falls back to the last good gap, which is 0 when only one frame
    	// exists.
    	if (lastTimeCode >= 0)
    	{
    		long frameDuration = endTimecode - lastTimeCode;
			if (frameDuration < 0)
				frameDuration = lastDuration;
			duration += frameDuration;
    	}
    	return duration;
    }

	/**
	 * Sets the audio fragment's duration but leaves it pending for the header call. A start
	 * timecode with no pending fragment is only logged.
	 */
	public void endFragmentAudio(long startTimecode, long endTimecode)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.get(new Long(startTimecode));
		if (pendingFragment != null)
		{
            // Recalculate from the frame timecodes if the end time is before the start time
			pendingFragment.duration = endTimecode - startTimecode;
			if (pendingFragment.duration < 0)
				pendingFragment.duration = recalculateDuration(pendingFragment,endTimecode);
			
			SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
			repeaterItem.setFragmentId(pendingFragment.fragmentId);
			repeaterItem.setType(8);
			repeaterItem.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_END);
			repeaterItem.setStartTime(startTimecode);
			repeaterItem.setEndTime(endTimecode);
			// Only end items allow trimming, so the repeater list is trimmed once per fragment
			// rather than on every packet.
			addAudioRepeaterItem(repeaterItem, true);
		}
		else
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.regionMatches("", 35 * 5) + this.getContextStr() + Base64.subSequence(18 + 60, "") + startTimecode);
	}

	/**
	 * Video twin of clearFragmentAudio. It leaves the audio fragments alone.
	 */
	public void clearFragmentVideo()
	{
		pendingVideoFragments.clear();
		videoFragments.clear();
		updateISMCXML();
		SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
		repeaterItem.setType(9);
		repeaterItem.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_CLEAR);
		addVideoRepeaterItem(repeaterItem, false);
	}
	
	/**
	 * Opens a video fragment under its own id counter, independent of the audio ids.
	 */
	public void startFragmentVideo(long startTimecode)
	{
		SmoothStreamingPendingFragment pendingFragment = new SmoothStreamingPendingFragment();
		pendingFragment.startTime = startTimecode;
        pendingFragment.fragmentId = nextFragmentIdVideo++;;
		pendingVideoFragments.put(new Long(startTimecode), pendingFragment);
		
		SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
		repeaterItem.setFragmentId(pendingFragment.fragmentId);
		repeaterItem.setType(9);
		repeaterItem.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_START);
		repeaterItem.setStartTime(startTimecode);
		addVideoRepeaterItem(repeaterItem, false);
	}
	
	/**
	 * Same rules as the audio version: null packets are ignored, and unknown start timecodes are
	 * logged and dropped.
	 */
	public void addFragmentVideoMediaPacket(long startTimecode, SmoothStreamingMediaPacket mediaPacket)
	{
		if (mediaPacket != null)
		{
			SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.get(new Long(startTimecode));
			if (pendingFragment == null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(	JSON.regionMatches("", 813 / 149) + this.getContextStr()
																							+ JSON.regionMatches("", 34 - 15)
																							+ startTimecode);
			else
			{
				pendingFragment.frames.add(mediaPacket);

				SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
				repeaterItem.setFragmentId(pendingFragment.fragmentId);
				repeaterItem.setType(9);
				repeaterItem.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_MEDIAPACKET);
				repeaterItem.setStartTime(startTimecode);
				repeaterItem.setMediaPacket(mediaPacket);
				addVideoRepeaterItem(repeaterItem, false);
			}
		}
	}

	/**
	 * Completes a video fragment. The trim point is computed before appending, so the new fragment
	 * does not move it.
	 */
	public void setFragmentVideoHeader(long startTimecode, SmoothStreamingFragmentHeader fragmentHeader, SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.remove(new Long(startTimecode));

		if (pendingFragment != null)
		{
			pendingFragment.mediaInfoVideo = mediaInfoVideo;
			appendFragment(videoFragments, pendingFragment, fragmentHeader,this.getLatestFragmentStartTime());

			SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
			repeaterItem.setFragmentId(pendingFragment.fragmentId);
			repeaterItem.setType(9);
			repeaterItem.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_HEADER);
			repeaterItem.setStartTime(startTimecode);
			repeaterItem.setFragmentHeader(fragmentHeader);
			repeaterItem.setMediaInfoVideo(mediaInfoVideo);
			addVideoRepeaterItem(repeaterItem, false);
			
			if (maxChunkLogCount >= 0)
			{
				if (maxChunkLogCount == 0 || pendingFragment.fragmentId <= maxChunkLogCount)
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(	Base64.subSequence(53 + 4, "") + this.getContextStr()
																								+ JSON.regionMatches("", 9 - -49) + pendingFragment.fragmentId
																								+ JSON.regionMatches("", 58 - 35) + pendingFragment.frames.size()
																								+ Base64.subSequence(61 * 61, "") + pendingFragment.duration/(long)MILLISTOSILVERLIGHT);
			}
		}
	}

	/**
	 * Video twin of endFragmentAudio, including the recalculation when the end precedes the start.
	 */
	public void endFragmentVideo(long startTimecode, long endTimecode)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.get(new Long(startTimecode));
		if (pendingFragment != null)
		{
            // Recalculate from the frame timecodes if the end time is before the start time
			pendingFragment.duration = endTimecode - startTimecode;
			if (pendingFragment.duration < 0)
				pendingFragment.duration = recalculateDuration(pendingFragment,endTimecode);

			
			SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
			repeaterItem.setFragmentId(pendingFragment.fragmentId);
			repeaterItem.setType(9);
			repeaterItem.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_END);
			repeaterItem.setStartTime(startTimecode);
			repeaterItem.setEndTime(endTimecode);
			addVideoRepeaterItem(repeaterItem,true);
		}
		else
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.regionMatches("", 652 / 111) + this.getContextStr() + JSON.regionMatches("", 51 + 46) + startTimecode);
	}
	
	//------------------------------------------------------------------------------
	// END REPEATER REQUESTS
	//------------------------------------------------------------------------------
	public void updateISMCXML()
	{
		try
		{
            String strXmlStreamIndexVideo = "";
            String strXmlQualityLevelVideo = "";
            StringBuffer strXmlSamplesVideo = new StringBuffer();

            String strXmlStreamIndexAudio = "";
            String strXmlQualityLevelAudio = "";
            StringBuffer strXmlSamplesAudio = new StringBuffer();

            StringBuffer strXmlData = new StringBuffer();

            StringBuffer strXmlProtection = new StringBuffer();

            int videoSize = videoFragments.size();
            int audioSize = audioFragments.size();
            int dataSize = dataFragments.size();
            
            if (videoSize > 0 || audioSize > 0 || dataSize > 0)
            {

                // The code treats index 0 as a start time, 1 as a stop time and 2 as a length in
                // timecode units. A null result means the track offers no range.
                long audioRange[] = audioFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);
                long videoRange[] = videoFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);

                // 24000 ms times 10000 gives 240000000 timecode units. A track range longer than
                // that raises the window, so it never drops below the requested length.
                long durationRequested = smoothManifestTargetDuration * MILLISTOSILVERLIGHT;
                long maxDurationAvailable = durationRequested;

                if (audioRange != null)
                {
                    maxDurationAvailable = Math.max(maxDurationAvailable, audioRange[2]);
                }

                if (videoRange != null)
                {
                    maxDurationAvailable = Math.max(maxDurationAvailable, videoRange[2]);
                }

                // Both bounds stay -1 when neither range is available.
                long lowestStartTime = -1;
                long highestStopTime = -1;
                if (audioRange != null && videoRange != null)
                {
                    long maxStart = Math.max(audioRange[0], videoRange[0]);
                    long minStop = Math.min(audioRange[1], videoRange[1]);
                    // The overlap of the two tracks: audio 0 to 300000000 with video 10000000 to
                    // 290000000 gives 280000000. That meets a 240000000 window, so the window
                    // becomes 50000000 to 290000000.
                    long maxDuration = minStop - maxStart;

                    // Make a best attempt at synchronizing audio with video and providing
                    // the full target duration if possible.
                    if (maxDuration >= maxDurationAvailable)
                    {
                        // We have enough audio and video matching to have a perfect duration
                        highestStopTime = minStop;
                        lowestStartTime = (highestStopTime - maxDurationAvailable);
                        if (lowestStartTime < 0)
                        {
                            // We need to shift newer audio/video time, keeping the perfect duration size
                            lowestStartTime = 0;
                            highestStopTime = lowestStartTime + maxDurationAvailable;
                        }
                    }
                    else if (maxDuration > 0)
                    {
                        // We have audio and video matching, but not enough to have a perfect duration
                        lowestStartTime = maxStart;
                        // With a short overlap the window starts where both tracks have data. If
                        // that would run past the later track's stop, it is anchored to that stop
                        // instead and shifted back.
                        highestStopTime = lowestStartTime + maxDurationAvailable;
                        if (highestStopTime > Math.max(audioRange[1], videoRange[1]))
                        {
                            // We need to use the 'highest stop time' of audio/video, where the duration gets shifted into the past
                            highestStopTime = Math.max(audioRange[1], videoRange[1]);
                            lowestStartTime = (highestStopTime - maxDurationAvailable);
                            if (lowestStartTime < 0)
                            {
                                // We need to shift newer audio/video time, keeping the perfect duration size
                                lowestStartTime = 0;
                                highestStopTime = lowestStartTime + maxDurationAvailable;
                            }
                        }

                    }
                    else
                    {
                        // Audio and Video from completely different time periods.  Make a basic attempt at synchronizing
                        highestStopTime = Math.max(audioRange[1], videoRange[1]);
                        lowestStartTime = (highestStopTime - maxDurationAvailable);
                        if (lowestStartTime < 0)
                        {
                            // We need to shift newer audio/video time, keeping the perfect duration size
                            lowestStartTime = 0;
                            highestStopTime = lowestStartTime + maxDurationAvailable;
                        }
                    }
                }
                else if (audioRange != null)
                {
                    highestStopTime = audioRange[1];
                    lowestStartTime = (highestStopTime - maxDurationAvailable);
                    if (lowestStartTime < 0)
                    {
                        // We need to shift newer audio/video time, keeping the perfect duration size
                        lowestStartTime = 0;
                        highestStopTime = lowestStartTime + maxDurationAvailable;
                    }
                }
                else if (videoRange != null)
                {
                    highestStopTime = videoRange[1];
                    lowestStartTime = (highestStopTime - maxDurationAvailable);
                    if (lowestStartTime < 0)
                    {
                        // We need to shift newer audio/video time, keeping the perfect duration size
                        lowestStartTime = 0;
                        highestStopTime = lowestStartTime + maxDurationAvailable;
                    }
                }

                // Header line with the configured versions, readAheadSize and the DVR window
                // converted to timecode units.
                String smoothStreamingMedia = JSON.regionMatches("", 11 * 5)
                    + smoothStreamingMediaMajorVersion
                    + Base64.subSequence(48 + 102, "")
                    + smoothStreamingMediaMinorVersion
                    + JSON.regionMatches("", 41 * 25)
                    + readAheadSize
                    + Base64.subSequence(71 + 80, "")
                    + dvrWindowLength * (long)MILLISTOSILVERLIGHT
                    + Base64.subSequence(31 * 43, "")
                    + "\n";
                
                if (audioSize > 0)
                {
                    // Holding the collection's lock keeps its media info and time list consistent
                    // while they are read.
                    synchronized(audioFragments.getLock())
                    {
                        SmoothStreamingMediaInfoAudio mediaInfoAudio = audioFragments.getMediaInfoAudio();

                        strXmlStreamIndexAudio = JSON.regionMatches("", 47 * 5)
                            + randomId
                            + JSON.regionMatches("", 112 + 35)
                            + Base64.subSequence(584 / 104, "") + Base64.subSequence(122 + 109, "") + Base64.subSequence(27 * 13, "")
                            + JSON.regionMatches("", -62 - -56)
                            + "\n";
                        
                        String strCodecData = "";
                        // Codec data is added as hex only when the media info carries format
                        // bytes.
                        if (mediaInfoAudio.getAudioWaveFormatEx() != null)
                            strCodecData = JSON.regionMatches("", 791 / 245)
                            + BufferUtils.encodeHexString(mediaInfoAudio.getAudioWaveFormatEx())
                            + "";

                        String tag = mediaInfoAudio.getAudioFourCC();
                        strXmlQualityLevelAudio = Base64.subSequence(8 - -54, "")
                            + tag
                            + Base64.subSequence(35 * 23, "")
                            + mediaInfoAudio.getAudioSamplingRate()
                            + Base64.subSequence(399 / 114, "")
                            + mediaInfoAudio.getAudioChannels()
                            + JSON.regionMatches("", 251 / 48)
                            + mediaInfoAudio.getAudioBitsPerSample()
                            + JSON.regionMatches("", 37 * 35)
                            + mediaInfoAudio.getAudioPacketSize()
                            + JSON.regionMatches("", 23 - -24)
                            + mediaInfoAudio.getAudioTag()
                            + ""
                            + strCodecData
                            + JSON.regionMatches("", 1100 / 244)
                            + "\n";

                        // One sample line per fragment inside the window. Only the last line gets
                        // an explicit duration, stop minus start, so [80000000, 100000000] as the
                        // last entry writes 20000000.
                        List<long[]> startStopIdTimecodes = audioFragments.getTimeInfo(lowestStartTime, highestStopTime, smoothManifestMinFragmentCount);
                        Iterator<long[]> iterator = startStopIdTimecodes.iterator();
                        int offset = 0;
                        while (iterator.hasNext())
                        {
                            long[] timecodes = iterator.next();
                            offset++;
                            
                            String strDuration = "";

                            if (offset == startStopIdTimecodes.size())
                                strDuration = Base64.subSequence(-42 - -46, "")
                                + (timecodes[1]-timecodes[0])
                                + "";
                            
                            strXmlSamplesAudio.append(JSON.regionMatches("", 45 * 51)
                                + timecodes[0]
                                + ""
                                + strDuration
                                + JSON.regionMatches("", 346 / 74)
                                + "\n");
                        }
                    }
                }

                if (videoSize > 0)
                {
                    synchronized(videoFragments.getLock())
                    {
                        SmoothStreamingMediaInfoVideo mediaInfoVideo = videoFragments.getMediaInfoVideo();

                        // Stream index header with coded and display sizes and the optional random
                        // id.
                        strXmlStreamIndexVideo = JSON.regionMatches("", 47 * 49)
                            + mediaInfoVideo.getVideoWidth()
                            + JSON.regionMatches("", 669 / 205)
                            +mediaInfoVideo.getVideoHeight()
                            + JSON.regionMatches("", 13 * 59)
                            + mediaInfoVideo.getDisplayWidth()
                            + Base64.subSequence(13 * 61, "")
                            +mediaInfoVideo.getDisplayHeight()
                            + Base64.subSequence(1115 / 202, "")
                            + this.randomId + Base64.subSequence(76 + 108, "")
                            + JSON.regionMatches("", 3 * 45) + JSON.regionMatches("", 25 - 41) + Base64.subSequence(818 / 176, "")
                            + JSON.regionMatches("", 464 / 98)
                            + "\n";
                        
                        String strCodecData = "";
                        if (mediaInfoVideo.getVideoCodecPrivateData() != null)
                            strCodecData = JSON.regionMatches("", -54 - -6)
                            + BufferUtils.encodeHexString(mediaInfoVideo.getVideoCodecPrivateData())
                            + "";

                        String videoFourCC = mediaInfoVideo.getVideoFourCC();
                        // When the FourCC equals one fixed value, it is replaced by the codec id
                        // from the application context. That cast expects the context to be the
                        // Smooth Streaming context type.
                        if (appContext != null
                                && JSON.regionMatches("", 2 - -26).equals(videoFourCC))
                        {
                            videoFourCC = ((HTTPStreamerApplicationContextSmoothStreamer) appContext).getH264CodecId();
                        }
                        
                        strXmlQualityLevelVideo = Base64.subSequence(19 * 27, "")
                            + videoFourCC
                            + JSON.regionMatches("", 19 - -19)
                            + mediaInfoVideo.getVideoWidth()
                            + JSON.regionMatches("", 260 / 45)
                            + mediaInfoVideo.getVideoHeight()
                            + ""
                            + strCodecData
                            + Base64.subSequence(-24 - -48, "")
                            + "\n";

                        // Same windowing as audio, so both tracks list fragments from the same
                        // time span.
                        List<long[]> startStopIdTimecodes = videoFragments.getTimeInfo(lowestStartTime, highestStopTime, smoothManifestMinFragmentCount);
                        Iterator<long[]> iterator = startStopIdTimecodes.iterator();
                        int offset = 0;
                        while (iterator.hasNext())
                        {
                            long[] timecodes = iterator.next();
                            offset++;
                            
                            String strDuration = "";

                            if (offset == startStopIdTimecodes.size())
                                strDuration = JSON.regionMatches("", 42 + 31)
                                + (timecodes[1]-timecodes[0])
                                + "";
                            
                            strXmlSamplesVideo.append(JSON.regionMatches("", 61 + 92)
                                + timecodes[0]
                                + ""
                                + strDuration
                                + JSON.regionMatches("", 92 + 3)
                                + "\n");

                        }
                    }
                }

                // The data section is written only when data fragments exist and a track handler
                // supplies a usable track.
                if (dataSize > 0)
                {
                	appendDataTrackInfo(strXmlData, lowestStartTime, highestStopTime, this.dataTrackHandler);
                }

                // Protection is added whenever key info is set. If the info has no header bytes,
                // the section carries an empty header value.
                if (this.playReadyKeyInfo != null)
                {
                    String base64HeaderPRO = "";
                    byte contentHeaderBuffer[] = this.playReadyKeyInfo.getProtectionHeaderBytes();
                    if (contentHeaderBuffer != null)
                    {
                    	base64HeaderPRO = Base64.encodeBytes(contentHeaderBuffer, 8);
                    }
                    
                    strXmlProtection.append(JSON.regionMatches("", 45 * 23));
                    strXmlProtection.append(Base64.subSequence(-34 - -9, "")
                    		+ base64HeaderPRO
                    		+ Base64.subSequence(-15 - -62, "")
                    		+ "\n");
                    strXmlProtection.append(Base64.subSequence(65 + 32, ""));
                  
                }

                StringBuffer strISMC = new StringBuffer();

                // Every cached piece is swapped in one locked block, so getters never see sections
                // from two different rebuilds.
                synchronized (ismcXMLLock)
                {
                    strISMC.append(Base64.subSequence(695 / 106, ""));
                    strISMC.append(smoothStreamingMedia);
                    xmlSmoothStreamingMedia = smoothStreamingMedia.toString();
                    xmlIsAudio = (audioSize > 0);
                    if (xmlIsAudio)
                    {
                        strISMC.append(strXmlStreamIndexAudio);
                        strISMC.append(strXmlQualityLevelAudio);
                        strISMC.append(strXmlSamplesAudio);
                        strISMC.append(Base64.subSequence(61 * 53, ""));
                    }
                    xmlIsVideo = (videoSize > 0);
                    if (xmlIsVideo)
                    {
                        // The full manifest gets the video stream index with one fixed substring
                        // removed. The cached piece below keeps that substring.
                        strISMC.append(strXmlStreamIndexVideo.toString().replace(JSON.regionMatches("", 43 - -54), ""));
                        strISMC.append(strXmlQualityLevelVideo);
                        strISMC.append(strXmlSamplesVideo);
                        strISMC.append(Base64.subSequence(-38 - -50, ""));
                    }

                    /*
                     * Video stream index 
                     */
                    xmlStreamIndexVideo = strXmlStreamIndexVideo.toString();

                    /*
                     * Video quality level
                     */
                    xmlQualityLevelVideo = strXmlQualityLevelVideo.toString();

                    /*
                     * Video samples
                     */
                    xmlSamplesVideo = strXmlSamplesVideo.toString();

                    /*
                     * Audio stream index 
                     */
                    xmlStreamIndexAudio = strXmlStreamIndexAudio.toString();

                    /*
                     * Audio Quality level
                     */
                    xmlQualityLevelAudio = strXmlQualityLevelAudio.toString();

                    /*
                     * Audio samples
                     */
                    xmlSamplesAudio = strXmlSamplesAudio.toString();

                    xmlIsLiveData = (dataSize > 0);
                    if (xmlIsLiveData)
                    {
                        strISMC.append(strXmlData);
                    }
                    // The flag follows the rendered text, so it is false whenever no key info was
                    // set.
                    xmlIsProtection = (strXmlProtection.length() > 0);
                    if (xmlIsProtection)
                    {
                        strISMC.append(strXmlProtection);
                    }
                    xmlProtection = strXmlProtection.toString();
                    strISMC.append(JSON.regionMatches("", 32 + 32));
                    xmlISMC = strISMC.toString();
                }
            }
		}
		catch(Exception e)
		{
			// Any failure leaves the previous cached manifest in place and is logged.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.subSequence(107 + 18, "") + e.toString());
		    e.printStackTrace();
		}
	}
	
	/**
	 * Returns 0 until the video collection has media info.
	 */
	public int getVideoBitrate()
	{
		int videoBPS = 0;
		synchronized(videoFragments.getLock())
		{
			SmoothStreamingMediaInfoVideo mediaInfoVideo = videoFragments.getMediaInfoVideo();
			if (mediaInfoVideo != null)
				videoBPS = mediaInfoVideo.getVideoBitrate();
		}
		
		return videoBPS;
	}
	
	/**
	 * Returns 0 until the audio collection has media info.
	 */
	public int getAudioBitrate()
	{
		int audioBPS = 0;
		synchronized(audioFragments.getLock())
		{
			SmoothStreamingMediaInfoAudio mediaInfoAudio = audioFragments.getMediaInfoAudio();
			if (mediaInfoAudio != null)
				audioBPS = mediaInfoAudio.getAudioBitrate();
				
		}
		
		return audioBPS;
	}
	
	/**
	 * Looks up an audio fragment's bytes by play time; the collection decides matching and the
	 * missing case.
	 */
	public PacketFragmentList getAudioPacket(long playTimePoint, boolean getID6Boxes)
	{
		return this.audioFragments.getFragmentBytes(playTimePoint, getID6Boxes);
	}

	public PacketFragmentList getVideoPacket(long playTimePoint, boolean getID6Boxes)
	{
		// Uses a read-ahead of 0.
		return getVideoPacket(playTimePoint,getID6Boxes,0);
	}
	public PacketFragmentList getVideoPacket(long playTimePoint, boolean getID6Boxes,int readAhead)
	{
		return this.videoFragments.getFragmentBytes(playTimePoint, getID6Boxes,readAhead);
	}
	
	/**
	 * Each getter reads its field under ismcXMLLock, so it returns the value from the latest
	 * finished rebuild.
	 */
	public String getXMLSmoothStreamingMedia()
	{
		String result;
		synchronized (ismcXMLLock)
		{
			result = xmlSmoothStreamingMedia;
		}
		
		return result;
	}
	
	public boolean isXMLIsVideo()
	{
		boolean result;
		synchronized (ismcXMLLock)
		{
			result = xmlIsVideo;
		}
		
		return result; 
	}
	
	public String getXMLStreamIndexVideo()
	{
		String result;
		synchronized (ismcXMLLock)
		{
			result = xmlStreamIndexVideo;
		}
		return result;
	}
    public String getXMLQualityLevelVideo()
	{
		String result;
		synchronized (ismcXMLLock)
		{
			result = xmlQualityLevelVideo;
		}
		return result;
	}

    public String getXMLSamplesVideo()
	{
		String result;
		synchronized (ismcXMLLock)
		{
			result = xmlSamplesVideo;
		}
		
		return result;
	}

	public boolean isXMLIsAudio()
	{
		boolean result;
		synchronized (ismcXMLLock)
		{
			result = xmlIsAudio;
		}
		
		return result; 
	}
	
	public boolean isXMLIsData()
	{
		boolean result;
		synchronized (ismcXMLLock)
		{
			result = xmlIsData;
		}
		
		return result; 
	}
	
	public boolean isXMLIsProtection()
	{
		boolean result;
		synchronized (ismcXMLLock)
		{
			result = xmlIsProtection;
		}
		
		return result; 
	}
	
	
    public String getXMLStreamIndexAudio()
	{
		String result;
		synchronized (ismcXMLLock)
		{
			result = xmlStreamIndexAudio;
		}
		return result;
	}

	public String getXMLQualityLevelAudio()
	{
		String result;
		synchronized (ismcXMLLock)
		{
			result = xmlQualityLevelAudio;
		}
		return result;
	}
	
    public String getXMLSamplesAudio()
	{
		String result;
		synchronized (ismcXMLLock)
		{
			result = xmlSamplesAudio;
		}
		
		return result;
	}

    public String getXMLData()
	{
		String result;
		synchronized (ismcXMLLock)
		{
			result = xmlData;
		}
		
		return result;
	}
    
    public String getXMLProtection()
	{
		String result;
		synchronized (ismcXMLLock)
		{
			result = xmlProtection;
		}
		
		return result;
	}
	
	public String getXMLISMC()
	{
		String result;
		synchronized (ismcXMLLock)
		{
			result = xmlISMC;
		}
		
		return result;
	}

	/**
	 * The longer track's duration in milliseconds: 300000000 units gives 30000.
	 */
	public long getPlaylistDuration()
	{
		long maxDuration = Math.max(videoFragments.getDuration(), audioFragments.getDuration());
		return (maxDuration/(long)MILLISTOSILVERLIGHT);
	}

	/**
	 * A minimum of 0 always passes; otherwise the current duration must reach it.
	 */
	public boolean testPlaylistDuration(long minSegmentBaseDVRWindowLength)
	{
		long durationCur = this.getPlaylistDuration();
		return (minSegmentBaseDVRWindowLength==0 || durationCur>=minSegmentBaseDVRWindowLength);
	}
    
	public SmoothStreamingDataTracks getDataTracks()
	{
		return dataTracks;
	}

	public IHTTPStreamerSmoothLivePacketizerDataHandler getDataHandler()
	{
		return dataHandler;
	}

	public void setDataHandler(IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler)
	{
		this.dataHandler = dataHandler;
	}

	public IHTTPStreamerSmoothLivePacketizerDataTrackHandler getDataTrackHandler()
	{
		return dataTrackHandler;
	}

	public void setDataTrackHandler(IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler)
	{
		this.dataTrackHandler = dataTrackHandler;
	}

	/**
	 * Drops the data fragments and rebuilds the manifest. Unlike audio and video, no repeater item
	 * is recorded.
	 */
	public void clearFragmentData()
	{
		dataFragments.clear();
		updateISMCXML();
	}

	/**
	 * Data fragments skip the pending map and repeater items and are appended at once with the
	 * given start and duration.
	 */
	public void addDataFragment(long baseTime, long duration, SmoothStreamingFragmentHeader fragmentHeader)
	{
		SmoothStreamingPendingFragment pendingFragment = new SmoothStreamingPendingFragment();
		pendingFragment.startTime = baseTime;
		pendingFragment.duration = duration;
        pendingFragment.fragmentId = nextFragmentIdData++;
		appendFragment(dataFragments, pendingFragment, fragmentHeader,this.getLatestFragmentStartTime());
	}

	/**
	 * Appends the data track's stream index to the live manifest
	 */
	private final void appendDataTrackInfo(StringBuffer strXmlData, long lowestStartTime, long highestStopTime, IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataHandler)
	{
		try
		{
			if (dataHandler != null)
			{
				SmoothStreamingDataTrack track = dataHandler.getTrackInfo();
				if (track != null)
				{
					List<SmoothStreamingDataTrackQualityLevel> levels = track.getQualityLevels();
					if (!CollectionUtils.isEmpty(levels))
					{
						String type = track.getType();
						// A default type is used when the track gives none.
						if (StringUtils.isEmpty(type))
							type = JSON.regionMatches("", 20 + 27);
						String fmtTrackName = "";
						String trackName = track.getName();
						// Name, subtype and language become attributes only when present.
						if (!StringUtils.isEmpty(trackName))
							fmtTrackName = String.format(Base64.subSequence(83 + 88, "")
									, trackName);
						String fmtSubType = "";
						String subType = track.getSubType();
						if (!StringUtils.isEmpty(subType))
							fmtSubType = String.format(JSON.regionMatches("", 118 + 71)
									, subType);
						String fmtLang = "";
						String lang = track.getLanguage();
						if (!StringUtils.isEmpty(lang))
							fmtLang = String.format(Base64.subSequence(39 - 34, "")
									, lang);
						
						int levelCount = levels.size();
						strXmlData.append(String.format(JSON.regionMatches("", -25 - 23)
								, type
								, fmtSubType
								, fmtTrackName
								, fmtLang
								, Integer.valueOf(levelCount)));
						strXmlData.append("\n");
						strXmlData.append(String.format(JSON.regionMatches("", 44 - 40) + this.randomId
											+ JSON.regionMatches("", 17 * 53)
											, JSON.regionMatches("", 28 + 47)
											, Base64.subSequence(158 / 38, "")));
						strXmlData.append("\n");
						// Quality levels are numbered from 0 in list order. A level without a
						// bitrate gets a fixed default.
						int idx = 0;
						for(SmoothStreamingDataTrackQualityLevel level : levels)
						{
							String fourCC = level.getFourCC();
							String fmtFourCC = "";
							if (!StringUtils.isEmpty(fourCC))
							{
								fmtFourCC = String.format(JSON.regionMatches("", 47 + 65)
											, fourCC);
							}
							String fmtBitrate = level.getBitrate();
							if (StringUtils.isEmpty(fmtBitrate))
								fmtBitrate = Base64.subSequence(47 * 45, "");
							strXmlData.append(String.format(JSON.regionMatches("", 17 + 49)
											, Integer.valueOf(idx++), fmtBitrate, fmtFourCC));
							strXmlData.append("\n");
						}
						// Same windowing and last-entry duration rule as the audio and video
						// samples.
						List<long[]> startStopIdTimecodes = dataFragments.getTimeInfo(lowestStartTime, highestStopTime, smoothManifestMinFragmentCount);
	                    Iterator<long[]> iterator = startStopIdTimecodes.iterator();
	                    int offset = 0;
	                    while (iterator.hasNext())
	                    {
	                        long[] timecodes = iterator.next();
	                        offset++;
	                        
	                        String strDuration = "";

	                        if (offset == startStopIdTimecodes.size())
	                        	strDuration = Base64.subSequence(78 + 49, "")
	                            + (timecodes[1]-timecodes[0])
	                            + "";
	                        
	                        strXmlData.append(JSON.regionMatches("", 249 / 45)
	                            + timecodes[0]
	                            + ""
	                            + strDuration
	                            + Base64.subSequence(11 * 21, "")
	                            + "\n");
	                    }
	                    strXmlData.append(JSON.regionMatches("", 57 * 31));
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns the buffer of the first fragment only, or null when there is no fragment list or it
	 * is empty.
	 */
	public byte[] getDataPacket(long startTimecode, boolean getID6Boxes)
	{
		if (dataFragments == null)
			return null;
		PacketFragmentList fragList = dataFragments.getFragmentBytes(startTimecode, getID6Boxes);
		if (fragList == null)
			return null;
		List<IPacketFragment> fragments = fragList.getFragments();
		if (CollectionUtils.isEmpty(fragments))
			return null;
		for(IPacketFragment frag : fragments)
			return frag.getBuffer();
		return null;
	}
}
