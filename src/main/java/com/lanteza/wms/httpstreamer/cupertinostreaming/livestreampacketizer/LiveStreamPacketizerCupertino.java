/*
 * Turns a live media stream into numbered HTTP streaming chunks and text playlists, keeping a
 * sliding window of finished chunks that clients fetch by file name. internalHandlePacket passes
 * each packet to a CupertinoPacketHandler, which decides chunk boundaries and calls back through
 * the ICupertinoChunkWriter (this object by default) with startChunk, addToChunk and endChunk.
 * addToChunk turns packets into transport-stream or raw audio bytes; sortTS then interleaves audio
 * and video by timecode, and encryptTS holds back one block so an optional chunk encryptor can be
 * told which block is last. endChunk flushes that pipeline, stores the chunk in a sorted map,
 * trims the window and rebuilds the playlist. Every step also appends a sequenced
 * CupertinoRepeaterHolder that getRepeaterItems lets readers page through. An optional audio-only
 * rendition mirrors the main path with its own packetizer, chunk map and playlist.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Acts as its own default chunk writer, so the packet handler's start, add and end callbacks land
 * on the methods below unless setChunkWriter installs another writer before the handler is
 * configured.
 */
public class LiveStreamPacketizerCupertino extends LiveStreamPacketizerBase implements ICupertinoChunkWriter
{
	/**
	 * Stream modes choose how a chunk's payload is built: mode 1 writes a transport stream, modes
	 * 2 to 4 write raw audio of one codec behind an ID3 tag header. startChunk sets the mode, and
	 * addToChunk and getStreamModeName branch on it.
	 */
	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;
	public static final int STREAMMODE_AC3 = 4;

	public static final String STREAMMODE_TS_FILEEXTENSION = "";
	public static final String STREAMMODE_MP3_FILEEXTENSION = "";
	public static final String STREAMMODE_AAC_FILEEXTENSION = "";
	public static final String STREAMMODE_AC3_FILEEXTENSION = "";

	/**
	 * Defaults for the per-instance settings below, each of which init may override from
	 * properties. Durations are milliseconds: timecodes are scaled by 90 to get 90 kHz values, and
	 * BitrateCalculator multiplies by 1000 to divide by a duration.
	 */
	public static final int MAXCHUNKCOUNT = 10;
	public static final int MAXCHUNKLOGCOUNT = 10;
	public static final int PLAYLISTCHUNKCOUNT = 3;
	public static final int REPEATERCHUNKCOUNT = 3;
	public static final int CHUNKDURATIONTARGET = 10000;
	public static final int CHUNKDURATIONTOLERANCE = 500;
	public static final int PLAYSTARTTOLERANCE = 500;
	public static final int AUDIOGROUPCOUNT = 3;
	public static final int WAITFORCODECTIME = 8000;

	/**
	 * Most finished chunks kept per chunk map; the trim methods drop the lowest index until the
	 * map is back at this size.
	 */
	private int maxChunkCount = MAXCHUNKCOUNT;
	/**
	 * Chunk-end info lines are logged while the end counter is at most this value, so 10 logs 11
	 * chunks (counts 0 to 10); 0 logs every chunk and a negative value logs none.
	 */
	private int maxChunkLogCount = MAXCHUNKLOGCOUNT;
	/**
	 * Number of newest chunks each playlist lists; older chunks stay fetchable until trimmed.
	 */
	private int playlistChunkCount = PLAYLISTCHUNKCOUNT;
	/**
	 * isEmptyPlaylist reports empty while fewer video chunks than this are stored, but only when
	 * the value is above 1.
	 */
	private int minPlaylistChunkCount = 1;
	/**
	 * Repeater items whose chunk id is more than this many chunks behind the newest video chunk
	 * are dropped in trimVideoChunks.
	 */
	private int repeaterChunkCount = REPEATERCHUNKCOUNT;
	private int chunkDurationTarget = CHUNKDURATIONTARGET;
	private int chunkDurationTolerance = CHUNKDURATIONTOLERANCE;
	private int audioGroupCount = AUDIOGROUPCOUNT;
	private int waitForCodecTime = WAITFORCODECTIME;
	private boolean forceH264BaselineProfile = false;
	private boolean audioOnlyRendition = false;
	/**
	 * A negative value leaves the AAC profile alone; init logs the forced profile only when it is
	 * zero or more.
	 */
	private int forceAACProfile = -1;
	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPTS = true;
	private int packetSortTime = 0;
	/**
	 * Prefix of the key URL built in init when a key comes from the HTTP streamer context rather
	 * than from the module callback.
	 */
	private String encKeyPrefix = null;
	private boolean encryptionEnabled = false;
	/**
	 * When set, the encryption key is converted into repeater bytes carried with each chunk, and
	 * startChunkTS or startChunkAudioTS can convert such bytes back into a key when asked to
	 * derive it.
	 */
	private String repeaterKey = null;
	private boolean useDefaultSegmentTag = true;
	private boolean logChunkSizeStats = false;
	private String titleStr = "";
	/**
	 * Copied onto every chunk and chooses between two fixed lines near the top of each playlist.
	 */
	private boolean cacheableChunks = false;
	private boolean enableDataEvents = true;
	private boolean assumeStreamHasVideo = false;
	private boolean packetizeAllStreamsAsTS = false;
	/**
	 * When true, the packetizer counters restart at each chunk start before the header is written.
	 */
	private boolean onChunkStartResetCounter = false;
	/**
	 * When true, a chunk's index is recomputed at its end from its first timecode divided by
	 * chunkDurationTarget instead of keeping the running chunk count.
	 */
	private boolean chunkIndexFromTimecode = false;
	
	/**
	 * Index of the last chunk whose index came from a timecode, or -1; the next chunk compares
	 * against it to detect jumps, and a jump clears the matching map.
	 */
	private int lastChunkIndex = -1;
	private int lastChunkIndexAudio = -1;

	/**
	 * Guards the chunk maps, the repeater list and the bitrate calculators; reads from other
	 * threads (chunk lookups, repeater paging, bitrate) take the same lock.
	 */
	private Object chunkLock = new Object();
	
	/**
	 * Keyed by chunk index so firstKey is the oldest chunk; the playlist builders look entries up
	 * as the first index plus an offset, so they rely on the stored indices being consecutive.
	 */
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> videoChunks = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> audioChunks = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	/**
	 * Incremented once per startChunk, so the first chunk gets index 1; also passed to the
	 * encryption callback and to the encryptors as the chunk number.
	 */
	private int chunkCount = 0;
	/**
	 * Counts of chunks ended since the last reset, read only by the logging limit in the end
	 * methods.
	 */
	private int videoChunkEndCount = 0;
	private int audioChunkEndCount = 0;
	private int chunkEndCount = 0;	
	
	// video
	String playlistStr = JSON.regionMatches("", 17 + 7);
	String codecsStr = null;
	String resolutionStr = null;

	// audio
	String playlistAudioStr = JSON.regionMatches("", -8 - 23);
	String codecsAudioStr = null;
	
	private Object playlistLock = new Object();
	
	/**
	 * The video packetizer serves the main rendition, which carries audio too; the audio
	 * packetizer is used only for the audio-only rendition. Each keeps its own counters and sample
	 * encryptor.
	 */
	private CupertinoTSPacketizer videoPacketizer = new CupertinoTSPacketizer();
	private CupertinoTSPacketizer audioPacketizer = new CupertinoTSPacketizer();

	/**
	 * Decides chunk boundaries and calls back through chunkWriter; internalResetStream replaces it
	 * with a fresh, reconfigured instance.
	 */
	private CupertinoPacketHandler packetHandler = new CupertinoPacketHandler();
	/**
	 * Next repeater sequence number; each added item takes one and increments it, and resetStream
	 * does not rewind it, so sequences keep growing across resets.
	 */
	private long repeaterSequence = 0;
	/**
	 * Ordered log of chunk events (starts, data blocks, ends, codec changes and reset markers).
	 * Items are added in sequence order and trimmed only from the front, which lets
	 * getRepeaterItems find an item's position from its sequence.
	 */
	private List<CupertinoRepeaterHolder> repeaterItems = new ArrayList<CupertinoRepeaterHolder>();
	/**
	 * -1 until the first startChunk; afterwards the mode of the current main-rendition chunk.
	 */
	private int streamMode = -1;
	private int audioStreamMode = -1;
	/**
	 * Both stay -1 until startChunk; while either is -1, sortTS writes blocks straight through
	 * without interleaving.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;

	/**
	 * Null between an end and the next start; blocks arriving while null are not stored in any
	 * chunk.
	 */
	private LiveStreamPacketizerCupertinoChunk currentVideoChunk = null;
	private LiveStreamPacketizerCupertinoChunk currentAudioChunk = null;

	/**
	 * Codec info of the previous ended chunk, compared with the next one to flag a codec change in
	 * the playlist.
	 */
	private MediaCodecInfoVideo lastCodecInfoVideo = null;
	private MediaCodecInfoAudio lastCodecInfoAudio = null;

	private MediaCodecInfoAudio lastAudioChunkCodecInfo = null;

	// Encryption
	private Object encryptionLock = new Object();
	/**
	 * Current encryption settings, or null when the stream is not encrypted; read and replaced
	 * under encryptionLock.
	 */
	private CupertinoEncInfo encInfo = null;
	private ICupertinoEncryptor videoEncryptor = null;	
	private ICupertinoEncryptor audioEncryptor = null;	

	// Chunk TS
	private CupertinoTSHolder pendingVideoTS = null;
	private CupertinoTSHolder pendingAudioTS = null;
	
	/**
	 * Audio and video blocks waiting to be merged into timecode order by sortTS.
	 */
	private List<CupertinoTSHolder> pendingAudioHolders = new ArrayList<CupertinoTSHolder>();
	private List<CupertinoTSHolder> pendingVideoHolders = new ArrayList<CupertinoTSHolder>();

	/**
	 * Rolling bitrate estimates over recent chunk sizes and durations, reported by
	 * getCalculatedBitrate and getCalculatedAudioBitrate.
	 */
	private BitrateCalculator videoBitrate = new BitrateCalculator();
	private BitrateCalculator audioBitrate = new BitrateCalculator();
	
	/**
	 * ID3 frames written at the start and end of every chunk when data events are enabled; the
	 * getters expose these live objects so callers can fill them.
	 */
	private ID3Frames videoID3Header = new ID3Frames();
	private ID3Frames videoID3Footer = new ID3Frames();
	private ID3Frames audioID3Header = new ID3Frames();
	private ID3Frames audioID3Footer = new ID3Frames();
	
	/**
	 * Handed to the packet handler only by configurePacketHandler, so a writer set later takes
	 * effect once internalResetStream rebuilds the handler.
	 */
	private ICupertinoChunkWriter chunkWriter = this;
	private IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler = null;

	/**
	 * Largest chunk duration seen so far, used for the playlist's target duration line; reset to
	 * chunkDurationTarget when negative or above five times the target, e.g. above 50000 ms for a
	 * 10000 ms target.
	 */
	private long maxVideoDuration = -1;
	private long maxAudioDuration = -1;
	
	private IHTTPStreamerApplicationContext applicationContext = null;	
	/**
	 * Replaced in init by a fixed prefix plus eight random characters when the random-suffix
	 * setting is on; inserted into chunk file names.
	 */
	private String randomSuffix = JSON.regionMatches("", 15 * 25);
	
	/**
	 * Resolves the chunk duration target for a stream without creating a packetizer. Each lookup
	 * uses the previous result as its default, so a later source that defines the property wins;
	 * the application's packetizer properties are consulted last. Without a packetizer definition
	 * for the stream name only the application's properties apply, falling back to
	 * CHUNKDURATIONTARGET.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance, String streamName)
	{
		WMSProperties appprops = appInstance.getLiveStreamPacketizerProperties();
		WMSProperties defProps = null;

		LiveStreamPacketizerItem pItem = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(streamName);
		if (pItem != null)
			defProps = pItem.getProperties();
		
		int item_chunkDurationTargetDef = CHUNKDURATIONTARGET;
		if (defProps != null)
			item_chunkDurationTargetDef = defProps.getPropertyInt(JSON.regionMatches("", -30 - -7), item_chunkDurationTargetDef);

		int item_chunkDurationTarget = appprops.getPropertyInt(JSON.regionMatches("", 282 / 90), item_chunkDurationTargetDef);
		if (defProps != null)
			item_chunkDurationTarget = defProps.getPropertyInt(JSON.regionMatches("", 55 * 63), item_chunkDurationTarget);
		
		int chunkDurationTarget = appprops.getPropertyInt(JSON.regionMatches("", 133 / 42), item_chunkDurationTarget);
		
		return chunkDurationTarget;
	}	
	
	/**
	 * Reads every setting, configures the packet handler and packetizers, logs the chosen values
	 * and sets up encryption; it runs before any packet is handled.
	 */
	@Override
	public void init(String streamName, String streamType, IApplicationInstance appInstance, LiveStreamPacketizerItem pItem)
	{
		super.init(streamName, streamType, appInstance, pItem);
		
		// The playlist builders cast this context to
		// HTTPStreamerApplicationContextCupertinoStreamer to read the HLS version, codec string
		// format and duration format.
		this.applicationContext = appInstance.getHTTPStreamerApplicationContext(JSON.regionMatches("", 15 * 29), true);
		WMSProperties defProps = getProperties();
		
		WMSProperties appprops = appInstance.getProperties();
		WMSProperties appCupertinoProps = appInstance.getHTTPStreamerProperties();
		
		// The title is appended after the duration on every segment line of both playlists.
		titleStr = defProps.getPropertyStr(Base64.subSequence(41 * 61, ""), titleStr);
		
		// Most settings are read more than once; each lookup passes the current value as its
		// default, so the last source that defines the property wins, and application properties
		// read after packetizer properties override them.
		useDefaultSegmentTag = defProps.getPropertyBoolean(Base64.subSequence(61 + 109, ""), useDefaultSegmentTag);
		useDefaultSegmentTag = defProps.getPropertyBoolean(JSON.regionMatches("", 63 * 55), useDefaultSegmentTag);
		useDefaultSegmentTag = appprops.getPropertyBoolean(Base64.subSequence(408 / 127, ""), useDefaultSegmentTag);
		useDefaultSegmentTag = appprops.getPropertyBoolean(JSON.regionMatches("", 45 * 29), useDefaultSegmentTag);
		
		maxChunkCount = defProps.getPropertyInt(Base64.subSequence(16 + 22, ""), maxChunkCount);
		maxChunkCount = defProps.getPropertyInt(JSON.regionMatches("", 51 - 33), maxChunkCount);
		
		maxChunkLogCount = defProps.getPropertyInt(Base64.subSequence(277 / 43, ""), maxChunkLogCount);
		maxChunkLogCount = defProps.getPropertyInt(JSON.regionMatches("", 37 * 43), maxChunkLogCount);
		
		playlistChunkCount = defProps.getPropertyInt(JSON.regionMatches("", 9 + 101), playlistChunkCount);
		playlistChunkCount = defProps.getPropertyInt(Base64.subSequence(32 + 27, ""), playlistChunkCount);		
		
		minPlaylistChunkCount = defProps.getPropertyInt(JSON.regionMatches("", 57 * 29), minPlaylistChunkCount);
		
		repeaterChunkCount = defProps.getPropertyInt(JSON.regionMatches("", 23 * 53), repeaterChunkCount);	
		repeaterChunkCount = defProps.getPropertyInt(JSON.regionMatches("", 362 / 55), repeaterChunkCount);		

		chunkDurationTarget = defProps.getPropertyInt(JSON.regionMatches("", 49 + 73), chunkDurationTarget);		
		chunkDurationTarget = defProps.getPropertyInt(Base64.subSequence(47 * 53, ""), chunkDurationTarget);		

		chunkDurationTolerance = defProps.getPropertyInt(Base64.subSequence(121 + 81, ""), chunkDurationTolerance);		
		chunkDurationTolerance = defProps.getPropertyInt(JSON.regionMatches("", 238 / 69), chunkDurationTolerance);		

		waitForCodecTime = defProps.getPropertyInt(JSON.regionMatches("", 124 + 78), waitForCodecTime);		
		waitForCodecTime = defProps.getPropertyInt(Base64.subSequence(662 / 117, ""), waitForCodecTime);		

		this.maxSaveHolderSize = defProps.getPropertyInt(JSON.regionMatches("", 39 * 29), this.maxSaveHolderSize);
		this.maxSaveHolderSize = defProps.getPropertyInt(JSON.regionMatches("", 9 * 35), this.maxSaveHolderSize);
		
		maxChunkKeyCount = defProps.getPropertyInt(JSON.regionMatches("", 33 * 53), maxChunkKeyCount);
		maxChunkKeyCount = defProps.getPropertyInt(Base64.subSequence(29 - 27, ""), maxChunkKeyCount);
		
		this.chunkBreakOnPTS = defProps.getPropertyBoolean(JSON.regionMatches("", 83 + 2), this.chunkBreakOnPTS);
		this.chunkBreakOnPTS = defProps.getPropertyBoolean(Base64.subSequence(40 + 53, ""), this.chunkBreakOnPTS);

		this.assumeStreamHasVideo = defProps.getPropertyBoolean(Base64.subSequence(4 + 74, ""), this.assumeStreamHasVideo);
		this.packetizeAllStreamsAsTS = defProps.getPropertyBoolean(JSON.regionMatches("", 11 * 63), this.packetizeAllStreamsAsTS);
		
		packetSortTime = defProps.getPropertyInt(JSON.regionMatches("", 729 / 159), packetSortTime);
		packetSortTime = defProps.getPropertyInt(JSON.regionMatches("", 53 - 54), packetSortTime);
		
		forceH264BaselineProfile = defProps.getPropertyBoolean(JSON.regionMatches("", 111 - 40), forceH264BaselineProfile);
		forceH264BaselineProfile = defProps.getPropertyBoolean(JSON.regionMatches("", 42 + 99), forceH264BaselineProfile);

		// HTTP streamer properties are read after the packetizer properties, so they decide the
		// baseline-profile setting when they define it.
		forceH264BaselineProfile = appCupertinoProps.getPropertyBoolean(JSON.regionMatches("", 70 - 46), forceH264BaselineProfile);
		forceH264BaselineProfile = appCupertinoProps.getPropertyBoolean(Base64.subSequence(63 + 60, ""), forceH264BaselineProfile);
		
		audioOnlyRendition = defProps.getPropertyBoolean(JSON.regionMatches("", -41 - -9), audioOnlyRendition);
		audioOnlyRendition = appCupertinoProps.getPropertyBoolean(Base64.subSequence(85 + 112, ""), audioOnlyRendition);
		
		forceAACProfile = defProps.getPropertyInt(JSON.regionMatches("", 78 + 51), forceAACProfile);
		forceAACProfile = defProps.getPropertyInt(Base64.subSequence(5 * 11, ""), forceAACProfile);

		debugAACTimecodes = defProps.getPropertyBoolean(Base64.subSequence(1234 / 227, ""), debugAACTimecodes);
		debugAACTimecodes = defProps.getPropertyBoolean(JSON.regionMatches("", 1083 / 168), debugAACTimecodes);
		
		debugMP3Timecodes = defProps.getPropertyBoolean(Base64.subSequence(84 - 31, ""), debugMP3Timecodes);
		debugMP3Timecodes = defProps.getPropertyBoolean(Base64.subSequence(98 - 88, ""), debugMP3Timecodes);

		logChunkSizeStats = defProps.getPropertyBoolean(JSON.regionMatches("", 53 - 56), logChunkSizeStats);

		cacheableChunks = defProps.getPropertyBoolean(Base64.subSequence(4 + 111, ""), cacheableChunks);
		cacheableChunks = defProps.getPropertyBoolean(Base64.subSequence(41 * 11, ""), cacheableChunks);
		
		this.audioGroupCount = defProps.getPropertyInt(Base64.subSequence(47 - 58, ""), audioGroupCount);
		this.audioGroupCount = defProps.getPropertyInt(JSON.regionMatches("", 47 * 21), audioGroupCount);

		// Encryption
		encKeyPrefix = defProps.getPropertyStr(Base64.subSequence(11 * 13, ""), encKeyPrefix);
		encKeyPrefix = appprops.getPropertyStr(Base64.subSequence(530 / 152, ""), encKeyPrefix);
		
		encryptionEnabled = defProps.getPropertyBoolean(Base64.subSequence(1 + 39, ""), encryptionEnabled);
		encryptionEnabled = appprops.getPropertyBoolean(JSON.regionMatches("", 18 - -44), encryptionEnabled);
		
		repeaterKey = defProps.getPropertyStr(Base64.subSequence(3 * 25, ""), repeaterKey);
		repeaterKey = appprops.getPropertyStr(Base64.subSequence(-25 - -9, ""), repeaterKey);
		
		enableDataEvents = defProps.getPropertyBoolean(JSON.regionMatches("", 95 + 119), enableDataEvents);
		enableDataEvents = appprops.getPropertyBoolean(Base64.subSequence(-63 - 28, ""), enableDataEvents);
		
		onChunkStartResetCounter = defProps.getPropertyBoolean(JSON.regionMatches("", 1651 / 249), onChunkStartResetCounter);
		onChunkStartResetCounter = appprops.getPropertyBoolean(Base64.subSequence(1370 / 206, ""), onChunkStartResetCounter);
		
		chunkIndexFromTimecode = defProps.getPropertyBoolean(Base64.subSequence(11 * 5, ""), chunkIndexFromTimecode);
		chunkIndexFromTimecode = appprops.getPropertyBoolean(JSON.regionMatches("", 498 / 88), chunkIndexFromTimecode);
		
		// Four lookups, each defaulting to the previous result; the suffix is generated only when
		// the final value is true.
		boolean useRandomSuffix = false;
		useRandomSuffix = defProps.getPropertyBoolean(JSON.regionMatches("", 58 - 28), useRandomSuffix);
		useRandomSuffix = appprops.getPropertyBoolean(Base64.subSequence(116 - 68, ""), useRandomSuffix);

		useRandomSuffix = defProps.getPropertyBoolean(JSON.regionMatches("", 11 - 9), useRandomSuffix);
		useRandomSuffix = appprops.getPropertyBoolean(JSON.regionMatches("", 25 * 47), useRandomSuffix);
		
		if (useRandomSuffix)
			this.randomSuffix = JSON.regionMatches("", 33 - -27)+HTTPStreamerUtils.getRandomString(8);
		
		// Runs after all settings are read so the handler receives the final values;
		// internalResetStream repeats it for a new handler.
		this.configurePacketHandler();
		
		// Both packetizers get the same flags; they are not updated again, so later setter calls
		// do not reach them.
		this.videoPacketizer.setForceH264BaselineProfile(this.forceH264BaselineProfile);
		this.videoPacketizer.setForceAACProfile(forceAACProfile);
		this.videoPacketizer.setEnableDataEvents(enableDataEvents);
		
		this.audioPacketizer.setForceH264BaselineProfile(this.forceH264BaselineProfile);
		this.audioPacketizer.setForceAACProfile(forceAACProfile);
		this.audioPacketizer.setEnableDataEvents(enableDataEvents);
		
		String streamNameURLEncoded = getContextStr();

		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence(87 - 70, "")+streamNameURLEncoded+Base64.subSequence(509 / 108, "")+chunkDurationTarget);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.regionMatches("", 384 / 62)+streamNameURLEncoded+JSON.regionMatches("", 423 / 124)+chunkDurationTolerance);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence(-64 - 46, "")+streamNameURLEncoded+JSON.regionMatches("", 714 / 108)+audioGroupCount);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence(-24 - -25, "")+streamNameURLEncoded+Base64.subSequence(50 - 46, "")+playlistChunkCount);

		if (this.forceH264BaselineProfile)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.regionMatches("", 29 * 61)+streamNameURLEncoded+Base64.subSequence(33 * 13, ""));

		if (forceAACProfile >= 0)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence(1507 / 230, "")+streamNameURLEncoded+Base64.subSequence(31 * 59, "")+AACUtils.profileObjectTypeToString(forceAACProfile));			
		
		if (useRandomSuffix)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.regionMatches("", 1467 / 216)+streamNameURLEncoded+Base64.subSequence(441 / 104, "")+randomSuffix);

		// Encryption
		if (encryptionEnabled)
		{
			CupertinoEncInfo newEncInfo = new CupertinoEncInfo();
			// The callback receives chunk index -1 here, while updateChunkEncryption calls it
			// again per chunk with the real index.
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, newEncInfo, -1, 1);
			synchronized (encryptionLock) {
				// The callback's result is adopted only if it reports itself valid; otherwise
				// encInfo stays null and chunks are not encrypted.
				if (newEncInfo.isValid())
				{
					newEncInfo.setEncMethodIfNotSet();
					encInfo = newEncInfo;
				}
			}
		}
		else if (encKeyPrefix != null)
		{
			byte[] encKeyBytes = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			// A null key leaves encInfo null, so no encryption is set up on this path.
			if (encKeyBytes != null)
			{
			    appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, streamName, encKeyBytes);
			    
				// A local copy is used so the appended separator does not change the field.
				String encKeyPrefix = this.encKeyPrefix;
				if (!encKeyPrefix.endsWith(""))
					encKeyPrefix += "";
				
				String encKeyUrl = encKeyPrefix + appInstance.getApplication().getName() + "" + 
						appInstance.getName() + ""; 
				
				// The stream name is URL-encoded before it becomes part of the key URL; the
				// reassigned parameter is not used for anything else afterwards.
				streamName = HTTPStreamerUtils.urlEncode(streamName);
				
				encKeyUrl += streamName + JSON.regionMatches("", 55 - 9);
				
				synchronized(encryptionLock)
				{
					// The key is stored both as a hex string and as raw bytes, and the settings
					// are marked internal.
					encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKeyBytes), encKeyBytes, encKeyUrl);
					encInfo.setInternal(true);
				}
			}
		}
		else
		{
			CupertinoEncInfo checkEncInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
			if (checkEncInfo != null)
			{
				synchronized(encryptionLock)
				{
					encInfo = checkEncInfo;
				}
			}
		}
		
		// Reads encInfo under the lock once so the check below works on one consistent value.
		CupertinoEncInfo internalEncInfo = null;
		synchronized (encryptionLock)
		{
			internalEncInfo = encInfo;
		}
		if (internalEncInfo != null)
		{
			// Adds the repeater form of the key when a repeater key is configured.
			applyRepeaterKey();
			if (encInfo.getEncKey() != null && encInfo.getEncUrl() != null)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.regionMatches("", 335 / 74)+streamNameURLEncoded+JSON.regionMatches("", 9 + 23)+encInfo.getEncKey().substring(28)+Base64.subSequence(341 / 110, "")+encInfo.getEncUrl());				
			}
			else if (encInfo.getEncMethod() == 100 || encInfo.getEncMethod() == 101)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.regionMatches("", -49 - 59)+streamNameURLEncoded+JSON.regionMatches("", 53 * 25)+CupertinoEncInfo.encMethodToString(encInfo.getEncMethod()));				
			}
		}
	}
	
	/**
	 * Wraps the current key with repeaterKey and stores the result on encInfo; encInfo must be
	 * non-null whenever repeaterKey is set, which both callers ensure. A null conversion result
	 * leaves the stored repeater bytes unchanged.
	 */
	private final void applyRepeaterKey()
	{
		synchronized (encryptionLock)
		{
			byte[] encRepeaterBytes = null;
			if (repeaterKey != null)
				encRepeaterBytes = CupertinoEncInfo.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(), repeaterKey);
			if (encRepeaterBytes != null)
				encInfo.setEncRepeaterBytes(encRepeaterBytes);			
		}
	}
	
	/**
	 * Closes and clears both encryptors so the next chunk gets fresh ones from initEncryptors;
	 * endChunk and resetStream call it.
	 */
	private final void closeEncryptors()
	{
		synchronized (encryptionLock)
		{
			if (videoEncryptor != null)
				videoEncryptor.close();
			videoEncryptor = null;
			
			if (audioEncryptor != null)
				audioEncryptor.close();
			audioEncryptor = null;
		}
	}
	
	/**
	 * Builds a new encryptor per chunk from the current encInfo and initialises it with the chunk
	 * number (startChunk passes chunkCount) cast to int and the rendition's stream mode. Sample
	 * encryptors are attached to the packetizer so they work inside packets; chunk encryptors are
	 * left off the packetizer and used by encryptTS on whole blocks. The audio encryptor exists
	 * only for the audio-only rendition, and nothing is created when encInfo is null or invalid.
	 */
	private final void initEncryptors(long timecode)
	{
		synchronized (encryptionLock)
		{
			if (encInfo != null && encInfo.isValid())
			{
				encInfo.setEncMethodIfNotSet();
				
				videoEncryptor = CupertinoEncryptorFactory.createEncryptor(encInfo);
				videoEncryptor.init(encInfo, (int)timecode, streamMode);
				if (videoEncryptor.isSampleEncryptor())
					videoPacketizer.setEncryptor(videoEncryptor);
				else
					videoPacketizer.setEncryptor(null);
				
				if (audioOnlyRendition)
				{
					audioEncryptor = CupertinoEncryptorFactory.createEncryptor(encInfo);
					audioEncryptor.init(encInfo, (int)timecode, audioStreamMode);
					if (audioEncryptor.isSampleEncryptor())
						audioPacketizer.setEncryptor(audioEncryptor);
					else
						audioPacketizer.setEncryptor(null);
				}
			}
		}
	}
	
	/**
	 * Lets the module callback change the key per chunk. The callback works on a clone outside the
	 * lock, so encInfo is not half-changed while it runs; the result is adopted only if valid and
	 * different, and the repeater bytes are then derived again. Java locks are reentrant, so
	 * applyRepeaterKey can take encryptionLock while it is already held here.
	 */
	private final void updateChunkEncryption(long chunkIndex)
	{
		if (encryptionEnabled)
		{
			CupertinoEncInfo newEncInfo = null;
			synchronized (encryptionLock)
			{
				if (encInfo == null)
					newEncInfo = new CupertinoEncInfo();
				else
					newEncInfo = encInfo.clone();
			}
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, this.streamName, newEncInfo, chunkIndex, 3);
			synchronized(encryptionLock)
			{
				if (newEncInfo.isValid())
				{
					newEncInfo.setEncMethodIfNotSet();
					if (!newEncInfo.equals(encInfo))
					{
						encInfo = newEncInfo;
						applyRepeaterKey();
					}
				}
			}
		}
	}
	
	/**
	 * Pushes the current settings and chunk writer into the packet handler; it must run again
	 * whenever the handler is replaced.
	 */
	private final void configurePacketHandler()
	{
		this.packetHandler.setChunkWriter(chunkWriter);
		this.packetHandler.setAudioGroupCount(audioGroupCount);
		this.packetHandler.setWaitForCodecTime(waitForCodecTime);
		this.packetHandler.setChunkDurationTarget(chunkDurationTarget);
		this.packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
		this.packetHandler.setDebugAACTimecodes(debugAACTimecodes);
		this.packetHandler.setDebugMP3Timecodes(debugMP3Timecodes);
		this.packetHandler.setMaxSaveHolderSize(this.maxSaveHolderSize);
		this.packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
		this.packetHandler.setPacketSortTime(packetSortTime);
		this.packetHandler.setChunkBreakOnPTS(this.chunkBreakOnPTS);
		this.packetHandler.setEnableDataEvents(this.enableDataEvents);
		this.packetHandler.setAssumeStreamHasVideo(this.assumeStreamHasVideo);
	}
	
	/**
	 * Returns the current encInfo object itself, not a copy; the lock only makes the read
	 * consistent, so callers can see later in-place changes such as a key derived in startChunkTS.
	 */
	public CupertinoEncInfo getEncryptionInfo()
	{
		CupertinoEncInfo copyEncInfo = null;
		synchronized (encryptionLock)
		{
			copyEncInfo = encInfo;
		}
		return copyEncInfo;
	}
	
	public void internalStartStream(IMediaStream stream)
	{
		this.packetHandler.startStream(stream);
	}

	/**
	 * A new handler discards all boundary and buffering state, and resetStream then clears this
	 * object's chunk state, so packets after a reset start a fresh chunk.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.regionMatches("", 57 + 63)+stream.getContextStr()+"");
		
		this.packetHandler = new CupertinoPacketHandler();
		this.configurePacketHandler();
		this.resetStream();
	}

	/**
	 * Drops any chunk in progress without ending it, forgets codec history, closes the encryptors
	 * and empties both chunk maps. The video playlist is rebuilt from the empty map, which leaves
	 * the builder's initial text.
	 */
	public void resetStream()
	{
		this.currentVideoChunk = null;
		this.currentAudioChunk = null;
		this.pendingVideoTS = null;
		this.pendingAudioTS = null;

		this.pendingAudioHolders.clear();
		this.pendingVideoHolders.clear();

		this.lastCodecInfoVideo = null;
		this.lastCodecInfoAudio = null;
		this.lastAudioChunkCodecInfo = null;

		this.videoChunkEndCount = 0;
		this.audioChunkEndCount = 0;
		
		closeEncryptors();

		synchronized (this.chunkLock)
		{
			this.lastChunkIndex = -1;
			this.lastChunkIndexAudio = -1;

			this.videoChunks.clear();
			this.audioChunks.clear();
			buildVideoPlaylist();
		}

		synchronized (this.chunkLock)
		{

			// The reset marker takes the next sequence number, keeping the repeater list in
			// sequence order.
			boolean addRepeater = true;

			// no new repeater marker if the last one is already an end marker
			int repeaterSize = repeaterItems.size();
			if (repeaterSize > 0)
			{
				CupertinoRepeaterHolder repeaterHolder = repeaterItems.get(repeaterSize - 1);
			    if (repeaterHolder.getRepeaterType() == 4)
			    	addRepeater = false;
			}

			if (addRepeater)
			{
				CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence++);
				repeaterItems.add(repeaterHolder);
			}
		}

	}

	/**
	 * Records activity time before handing the packet on.
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		this.touch(System.currentTimeMillis());
		packetHandler.handlePacket(stream, packet);
	}

	/**
	 * Modes other than 1 to 4 keep the default name set first.
	 */
	private final String getStreamModeName(int streamMode)
	{
		String streamModeName = JSON.regionMatches("", 371 / 121);
		switch (streamMode)
		{
			case STREAMMODE_TS:
				streamModeName = JSON.regionMatches("", 913 / 212);
				break;
			case STREAMMODE_MP3:
				streamModeName = JSON.regionMatches("", 59 - 48);
				break;
			case STREAMMODE_AAC:
				streamModeName = JSON.regionMatches("", 179 / 36);
				break;
			case STREAMMODE_AC3:
				streamModeName = Base64.subSequence(49 * 55, "");
				break;
		}
		return streamModeName;
	}
	
	/**
	 * Opens a new chunk in each active rendition and writes its header blocks. Order matters: the
	 * key is refreshed, the encryption fields are copied, the chunk objects are created with those
	 * fields, and only then are encryptors built and headers written, so headers land in the new
	 * chunk and use the new encryptor.
	 */
	public void startChunk(int streamMode, int videoCodecId, MediaCodecInfoVideo codecInfoVideo, int audioCodecId, MediaCodecInfoAudio codecInfoAudio, long timecode, long timecode90)
	{
		// Incremented before use, so the first chunk is 1.
		chunkCount++;
		// video codec id written to the TS header
		int headerVideoCodecId = 7;
		// With every stream forced to transport stream, a non-TS mode switches to mode 1 and the
		// header receives the real video codec id, e.g. -1 for a stream without video, instead of
		// 7.
		if (this.packetizeAllStreamsAsTS)
		{
			if (streamMode != STREAMMODE_TS)
				headerVideoCodecId = videoCodecId;
			streamMode = STREAMMODE_TS;
		}
		
		this.streamMode = streamMode;
		this.videoCodecId = videoCodecId;
		this.audioCodecId = audioCodecId;
		
		// Audio-only mode follows the audio codec id: 1 gives AC3, 2 gives MP3, 10 and any other
		// id give AAC; forcing transport stream overrides all of these.
		if (this.audioOnlyRendition)
		{
			audioStreamMode = STREAMMODE_AAC;
			switch (audioCodecId)
			{
				case 1:
					audioStreamMode = STREAMMODE_AC3;
					break;
				case 2:
					audioStreamMode = STREAMMODE_MP3;
					break;
				case 10:
					audioStreamMode = STREAMMODE_AAC;
					break;
			}
			
			if (this.packetizeAllStreamsAsTS)
				audioStreamMode = STREAMMODE_TS;
		}
		
		// Runs before the fields are copied below so the new chunk records the key the callback
		// chose for it.
		updateChunkEncryption(chunkCount);
		
		String encChunkUrl = "";
		byte[] encRepeaterBytes = null;
		int encMethod = 0;
		byte[] encChunkSeqBytes = null;
		String encKeyFormat = null;
		String encKeyFormatVersions = null;
		String encPlayReadyHeader = null;
		// Copies the fields under the lock so both renditions record the same values even if
		// encInfo changes meanwhile.
		synchronized (encryptionLock)
		{
			if (encInfo != null)
			{
				encChunkUrl = encInfo.getEncUrl();
				encRepeaterBytes = encInfo.getEncRepeaterBytes();
				encMethod = encInfo.getEncMethod();
				encChunkSeqBytes = encInfo.getEncIVBytes();
				encKeyFormat = encInfo.getEncKeyFormat();
				encKeyFormatVersions = encInfo.getEncKeyFormatVersion();
				encPlayReadyHeader = encInfo.getEncPlayReadyHeader();
			}				
		}
		
		// deriveKey is false here: this object already holds the key and only records it on the
		// chunk.
		this.startChunkTS(chunkCount, false, streamMode, videoCodecId, audioCodecId, timecode, encMethod, encChunkUrl, encRepeaterBytes, encChunkSeqBytes, encKeyFormat, encKeyFormatVersions, encPlayReadyHeader);
		
		// Computes the same mode as audioStreamMode above for the audio chunk record.
		if (this.audioOnlyRendition)
		{
			int streamModeAudio = STREAMMODE_AAC;

			switch (this.audioCodecId)
			{
				case 1:
					streamModeAudio = STREAMMODE_AC3;
					break;
				case 2:
					streamModeAudio = STREAMMODE_MP3;
					break;
				case 10:
					streamModeAudio = STREAMMODE_AAC;
					break;
			}

			if (this.packetizeAllStreamsAsTS)
				streamModeAudio = STREAMMODE_TS;

			this.startChunkAudioTS(chunkCount, false, streamModeAudio, videoCodecId, audioCodecId, timecode, encMethod, encChunkUrl, encRepeaterBytes, encChunkSeqBytes, encKeyFormat, encKeyFormatVersions, encPlayReadyHeader);
		}
		
		// Encryptors are created after the chunk objects exist and before any header is written,
		// so headers go through the new chunk's encryptor.
		initEncryptors(chunkCount);
		
		// Only a sample encryptor changes how headers are built; with a chunk encryptor the header
		// is built plain and encrypted later as a whole block.
		boolean enableEncryption = videoEncryptor != null && videoEncryptor.isSampleEncryptor();
		if (streamMode == STREAMMODE_TS)
		{
			if (this.onChunkStartResetCounter)
				videoPacketizer.resetCounters();
			
			byte[] payload = videoPacketizer.getTSHeader(headerVideoCodecId, codecInfoVideo, this.audioCodecId, codecInfoAudio, enableEncryption);
			// Type 18 is neither audio (8) nor video (9), so sortTS writes the header at once
			// instead of queueing it for interleaving; the codec is -1 and the 90 kHz time is
			// timecode*90.
			CupertinoTSHolder holder = new CupertinoTSHolder(18, -1, payload, 0, payload.length, timecode, timecode*90);
			sortTS(holder, false);
		}
		else if (streamMode == STREAMMODE_AAC || streamMode == STREAMMODE_MP3 || streamMode == STREAMMODE_AC3)
		{
			// Raw audio modes start with an ID3 tag header built from the caller's 90 kHz
			// timecode.
			byte[] payload = CupertinoTSPacketizer.getAudioID3TagHeader(timecode90, audioCodecId, codecInfoAudio, enableEncryption);
			CupertinoTSHolder holder = new CupertinoTSHolder(18, -1, payload, 0, payload.length, timecode, timecode*90);
			sortTS(holder, false);
		}
		
		if (this.enableDataEvents)
		{		
			// The video ID3 header is queued after the stream header, so it follows it in the
			// chunk.
			if (!videoID3Header.isEmpty())
			{
				boolean include_wmi = true;
				boolean align = true;
				byte[] payload = videoID3Header.serialize(include_wmi, align, 0);
				CupertinoTSHolder holder = new CupertinoTSHolder(18, -1, payload, 0, payload.length, timecode, timecode*90);
				sortTS(holder, false);
			}
		}
		
		if (this.audioOnlyRendition)
		{
			
			if (this.audioStreamMode == STREAMMODE_TS)
			{
				if (this.onChunkStartResetCounter)
					audioPacketizer.resetCounters();
				
				// The audio rendition's header has no video: codec -1 and null video info.
				byte[] payload = audioPacketizer.getTSHeader(-1, null, audioCodecId, codecInfoAudio, enableEncryption);
				CupertinoTSHolder holder = new CupertinoTSHolder(18, -1, payload, 0, payload.length, timecode, timecode*90);
				sortAudioTS(holder, false);
			}
			else
			{
				// Unlike the main rendition, the audio-only header uses timecode*90 rather than
				// the caller's timecode90.
				byte[] payload = CupertinoTSPacketizer.getAudioID3TagHeader(timecode*90, audioCodecId, codecInfoAudio, enableEncryption);
				
				CupertinoTSHolder holder = new CupertinoTSHolder(18, -1, payload, 0, payload.length, timecode, timecode*90);
				sortAudioTS(holder, false);
			}
			
			if (this.enableDataEvents)
			{		
				if (!audioID3Header.isEmpty())
				{
					boolean include_wmi = true;
					boolean align = true;
					byte[] payload = audioID3Header.serialize(include_wmi, align, 0);
					CupertinoTSHolder holder = new CupertinoTSHolder(18, -1, payload, 0, payload.length, timecode, timecode*90);
					sortAudioTS(holder, false);
				}
			}
		}
			
	}

	/**
	 * Closes both renditions' chunks. Footers are queued first, the flushes then write every
	 * pending holder and release the held-back block marked as last, and only after that are the
	 * chunks stored; ending the chunks earlier would leave the final blocks out.
	 */
	public void endChunk(long timecode)
	{
		if (this.enableDataEvents)
		{		
			if (!videoID3Footer.isEmpty())
			{
				boolean include_wmi = true;
				boolean align = true;
				byte[] payload = videoID3Footer.serialize(include_wmi, align, 0);
				CupertinoTSHolder holder = new CupertinoTSHolder(18, -1, payload, 0, payload.length, timecode, timecode*90);
				sortTS(holder, false);
			}
		}
		
		if (this.enableDataEvents && this.audioOnlyRendition)
		{		
			if (!audioID3Footer.isEmpty())
			{
				boolean include_wmi = true;
				boolean align = true;
				byte[] payload = audioID3Footer.serialize(include_wmi, align, 0);
				CupertinoTSHolder holder = new CupertinoTSHolder(18, -1, payload, 0, payload.length, timecode, timecode*90);
				sortAudioTS(holder, false);
			}
		}
		
		sortTS(null, true);
		
		sortAudioTS(null, true);
				
		endChunkTS(timecode);
		
		if (this.audioOnlyRendition)
			endChunkAudioTS(timecode);
		
		closeEncryptors();
	}

	/**
	 * The audio-only rendition has a single block stream, so no interleaving is needed; a flush
	 * releases the held-back block as the last one.
	 */
	public void sortAudioTS(CupertinoTSHolder holder, boolean flush)
	{
		if (holder != null)
			encryptAudioTS(holder);
		
		if (flush)
			encryptAudioTS(null);

	}

	/**
	 * Before both codec ids are known every block goes straight through. Afterwards audio (8) and
	 * video (9) blocks are queued and other types, such as headers and data, are written at once,
	 * so they can precede queued media with earlier timecodes. Without a flush, blocks are drained
	 * only while both queues are non-empty, e.g. audio [100, 140] and video [120] write 100 then
	 * 120 and keep 140 until more video arrives; ties go to audio. A flush drains both queues
	 * completely.
	 */
	public void sortTS(CupertinoTSHolder holder, boolean flush)
	{
		
		if (this.videoCodecId == -1 || this.audioCodecId == -1)
		{
			if (holder != null)
				encryptTS(holder);
		}
		else
		{
			if (holder != null)
			{
				switch (holder.getType())
				{
					case 8:
						pendingAudioHolders.add(holder);
						break;
					case 9:
						pendingVideoHolders.add(holder);
						break;
					default:
						encryptTS(holder);
						break;
				}
			}
	
			boolean sortPackets = false;
	
			if (!flush)
			{
				if (pendingAudioHolders.size() > 0 && pendingVideoHolders.size() > 0)
					sortPackets = true;
			}
			else
			{
				if (pendingAudioHolders.size() > 0 || pendingVideoHolders.size() > 0)
					sortPackets = true;
			}
				
			// write pending audio and video in timecode order
			while (sortPackets)
			{
		
				long audioTimecode = Long.MAX_VALUE;
				long videoTimecode = Long.MAX_VALUE;
		
				if (pendingAudioHolders.size() > 0)
				{
					CupertinoTSHolder audioHolder = pendingAudioHolders.get(0);
					audioTimecode = audioHolder.getTimecode();
				}
		
				if (pendingVideoHolders.size() > 0)
				{
					CupertinoTSHolder videoHolder = pendingVideoHolders.get(0);
					videoTimecode = videoHolder.getTimecode();
				}
		
				if (videoTimecode < audioTimecode)
				{
					CupertinoTSHolder videoHolder = pendingVideoHolders.remove(0);
					encryptTS(videoHolder);
				}
				else
				{
					CupertinoTSHolder audioHolder = pendingAudioHolders.remove(0);
					encryptTS(audioHolder);
				}
		
				if (!flush)
				{
					if (pendingAudioHolders.size() <= 0 || pendingVideoHolders.size() <=0)
						sortPackets = false;
				}
				else
				{
					if (pendingAudioHolders.size() <= 0 && pendingVideoHolders.size() <=0)
						sortPackets = false;
				}
		
			}
	
		}

		// Releases the held-back block, telling a chunk encryptor that it is the chunk's last.
		if (flush)
			encryptTS(null);

	}

	/**
	 * Writes the block held from the previous call and keeps the new one; a null argument marks
	 * the held block as final. With a chunk encryptor the held block is encrypted first and its
	 * buffer, offset and length are replaced by the encrypted bytes. A null argument with nothing
	 * held does nothing.
	 */
	public void encryptTS(CupertinoTSHolder pendingTS)
	{
		
		if (this.pendingVideoTS != null)
		{
			
			synchronized (encryptionLock)
			{
				if (videoEncryptor != null && videoEncryptor.isChunkEncryptor())
				{
					byte[] block = this.pendingVideoTS.getBlock();
					int offset = this.pendingVideoTS.getOffset();
					int len = this.pendingVideoTS.getLen();
					byte[] encBlock = videoEncryptor.encryptChunk(block,offset,len,pendingTS == null);
					if (encBlock != null)
					{
						this.pendingVideoTS.setBlock(encBlock);
						this.pendingVideoTS.setOffset(0);
						this.pendingVideoTS.setLen(encBlock.length);
					}								
				}
			}
		
			addToChunkTS(this.pendingVideoTS);
			this.pendingVideoTS = null;
		}

		this.pendingVideoTS = pendingTS;		
	}

	/**
	 * Same one-block holdback as encryptTS, for the audio-only rendition with its own encryptor
	 * and chunk.
	 */
	public void encryptAudioTS(CupertinoTSHolder pendingTS)
	{
		
		if (this.pendingAudioTS != null)
		{
			
			synchronized (encryptionLock)
			{
				if (audioEncryptor != null && audioEncryptor.isChunkEncryptor())
				{
					byte[] block = this.pendingAudioTS.getBlock();
					int offset = this.pendingAudioTS.getOffset();
					int len = this.pendingAudioTS.getLen();
					byte[] encBlock = audioEncryptor.encryptChunk(block,offset,len,pendingTS == null);
					if (encBlock != null)
					{
						this.pendingAudioTS.setBlock(encBlock);
						this.pendingAudioTS.setOffset(0);
						this.pendingAudioTS.setLen(encBlock.length);
					}								
				}
			}
		
			addToChunkAudioTS(this.pendingAudioTS);
			this.pendingAudioTS = null;
		}

		this.pendingAudioTS = pendingTS;		
	}

	/**
	 * Converts one packet group from the handler into blocks for each rendition and passes them on
	 * to sorting. Type 8 is audio, 9 is video, 18 and 15 are data; any other type produces
	 * nothing. A converter result of null also produces no block.
	 */
	public void addToChunk(CupertinoPacketHolder pendingPH)
	{
		
		CupertinoTSHolder pendingTS = null;
		
		byte[] audioTS = null;
		CupertinoTSHolder audioTSHolder = null;
		
		if (pendingPH.getType() == 8)
		{
			audioTS = null;
			// Audio for the main rendition is shaped by the main stream mode using the video
			// packetizer, which in mode 1 muxes it into the transport stream with the video.
			if (this.streamMode == STREAMMODE_MP3)
				audioTS = this.videoPacketizer.audioPacketsToMP3(pendingPH.getHolders());
			else if (this.streamMode == STREAMMODE_AAC)
				audioTS = this.videoPacketizer.audioPacketsToAAC(pendingPH.getHolders());
			else if (this.streamMode == STREAMMODE_AC3)
				audioTS = this.videoPacketizer.audioPacketsToAC3(pendingPH.getHolders());
			else
				audioTS = this.videoPacketizer.audioPacketsToTS(pendingPH.getHolders());

			if (audioTS != null)
			{
				pendingTS = new CupertinoTSHolder(8, pendingPH.getCodec(), audioTS, 0, audioTS.length, pendingPH.getTimecode(), pendingPH.getTimecode90());
				// The data length is the original payload size; the chunk-size statistics compare
				// it with the converted block lengths.
				pendingTS.setDataLen(pendingPH.getDataLen());
			}
			
			if (this.audioOnlyRendition)
			{

				audioTS = null;
				if (this.audioStreamMode == STREAMMODE_MP3)
					audioTS = this.audioPacketizer.audioPacketsToMP3(pendingPH.getHolders());
				else if (this.audioStreamMode == STREAMMODE_AAC)
					audioTS = this.audioPacketizer.audioPacketsToAAC(pendingPH.getHolders());
				else if (this.audioStreamMode == STREAMMODE_AC3)
					audioTS = this.audioPacketizer.audioPacketsToAC3(pendingPH.getHolders());
				else
					audioTS = this.audioPacketizer.audioPacketsToTS(pendingPH.getHolders());
				
				if (audioTS != null)
				{
					audioTSHolder = new CupertinoTSHolder(8, pendingPH.getCodec(), audioTS, 0, audioTS.length, pendingPH.getTimecode(), pendingPH.getTimecode90());
					audioTSHolder.setDataLen(pendingPH.getDataLen());
				}
				
			}
			
		}
		else if (pendingPH.getType() == 9)
		{
			
			// Codec configuration packets only update the packetizer's state and produce no block
			// of their own.
			if (pendingPH.isCodecConfig())
			{
				this.videoPacketizer.videoCodecConfigIngest(pendingPH.getPacket());
			}
			else
			{
				byte[] videoTS = this.videoPacketizer.videoPacketToTS(pendingPH);
				
				if (videoTS != null)
				{
					pendingTS = new CupertinoTSHolder(9, pendingPH.getCodec(), videoTS, 0, videoTS.length, pendingPH.getTimecode(), pendingPH.getTimecode90());
					pendingTS.setDataLen(pendingPH.getDataLen());
					// The key flag lets the chunks count key frames.
					pendingTS.setKey(pendingPH.isKey());
				}
				
			}			
		}
		else if (pendingPH.getType() == 18 || pendingPH.getType() == 15)
		{

			// Data packets produce blocks only when data events are on and a data handler adds at
			// least one ID3 frame.
			if (this.enableDataEvents)
			{
				ID3Frames id3Frames = null;
				// The field is read once so a concurrent setDataHandler cannot change the handler
				// between the null check and the call.
				IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler = this.dataHandler;
				if (dataHandler != null)
				{
					ID3Frames id3Items = new ID3Frames();
					dataHandler.onFillChunkDataPacket(pendingPH, pendingPH.getPacket(), id3Items);
					if (id3Items.getSize() > 0)
						id3Frames = id3Items;
				}
				
				if (id3Frames != null)
				{	
					byte[] videoTS = null;
					if (this.streamMode == STREAMMODE_MP3)
						videoTS = this.videoPacketizer.dataPacketsToMP3(id3Frames);
					else if (this.streamMode == STREAMMODE_AAC)
						videoTS = this.videoPacketizer.dataPacketsToAAC(id3Frames);
					else if (this.streamMode == STREAMMODE_AC3)
						videoTS = this.videoPacketizer.dataPacketsToAC3(id3Frames);
					else
						videoTS = this.videoPacketizer.dataPacketsToTS(id3Frames, pendingPH.getTimecode90());
		
					if (videoTS != null)
					{
						pendingTS = new CupertinoTSHolder(18, pendingPH.getCodec(), videoTS, 0, videoTS.length, pendingPH.getTimecode(), pendingPH.getTimecode90());
						pendingTS.setDataLen(pendingPH.getDataLen());
					}
					
					if (this.audioOnlyRendition)
					{

						audioTS = null;
						if (this.audioStreamMode == STREAMMODE_MP3)
							audioTS = this.audioPacketizer.dataPacketsToMP3(id3Frames);
						else if (this.audioStreamMode == STREAMMODE_AAC)
							audioTS = this.audioPacketizer.dataPacketsToAAC(id3Frames);
						else if (this.audioStreamMode == STREAMMODE_AC3)
							audioTS = this.audioPacketizer.dataPacketsToAC3(id3Frames);
						else
							audioTS = this.audioPacketizer.dataPacketsToTS(id3Frames, pendingPH.getTimecode90());
						
						if (audioTS != null)
						{
							audioTSHolder = new CupertinoTSHolder(18, pendingPH.getCodec(), audioTS, 0, audioTS.length, pendingPH.getTimecode(), pendingPH.getTimecode90());
							audioTSHolder.setDataLen(pendingPH.getDataLen());
						}
						
					}
					
				}
			}
			
		}
		
		// The same packet group feeds both renditions, each through its own sorting path.
		if (pendingTS != null)
			sortTS(pendingTS, false);
		
		if (audioTSHolder != null)
			sortAudioTS(audioTSHolder, false);
		
	}

	/**
	 * Records the new audio codec info on any open chunk, where the end methods compare it with
	 * the previous chunk to flag a codec change, and logs it for repeater readers.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.touch(System.currentTimeMillis());
		if (this.currentAudioChunk != null)
			this.currentAudioChunk.setCodecInfoAudio(codecInfoAudio);
		
		if (this.currentVideoChunk != null)
			this.currentVideoChunk.setCodecInfoAudio(codecInfoAudio);
		
		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(this.repeaterSequence);
		repeaterHolder.setRepeaterType(CupertinoRepeaterHolder.REPEATER_SETCODECINFOAUDIO);
		repeaterHolder.setCodecInfoAudio(codecInfoAudio);
		this.repeaterSequence++;

		synchronized (this.chunkLock)
		{
			repeaterItems.add(repeaterHolder);
		}
		
	}

	/**
	 * Records new video codec info on any open chunk for codec-change detection and logs it for
	 * repeater readers.
	 */
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.touch(System.currentTimeMillis());
		if (this.currentAudioChunk != null)
			this.currentAudioChunk.setCodecInfoVideo(codecInfoVideo);
		
		if (this.currentVideoChunk != null)
			this.currentVideoChunk.setCodecInfoVideo(codecInfoVideo);
		
		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(this.repeaterSequence);
		repeaterHolder.setRepeaterType(CupertinoRepeaterHolder.REPEATER_SETCODECINFOVIDEO);
		repeaterHolder.setCodecInfoVideo(codecInfoVideo);
		this.repeaterSequence++;

		synchronized (this.chunkLock)
		{
			repeaterItems.add(repeaterHolder);
		}
		
	}

	/**
	 * Starts the audio-only chunk, replacing any unfinished one, and logs a start item for
	 * repeater readers. With deriveKey the key is recovered from the repeater bytes and written
	 * into encInfo in place; this happens only when the bytes, the repeater key and encInfo are
	 * all present and the conversion succeeds.
	 */
	public void startChunkAudioTS(int chunkIndex, boolean deriveKey, int streamMode, int videoCodecId, int audioCodecId, long timecode, int encMethod, String encUrl, byte[] encRepeaterBytes, byte[] encIVBytes, String encKeyFormat, String encKeyFormatVersions, String encPlayReadyHeader)
	{
		this.touch(System.currentTimeMillis());
		if (deriveKey)
		{
			synchronized(encryptionLock) {
				if (encRepeaterBytes != null && repeaterKey != null && encInfo != null)
				{
					byte[] encKeyBytes = CupertinoEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes, repeaterKey);
					if (encKeyBytes != null)
					{
						encInfo.setEncKeyBytes(encKeyBytes);
						encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
						encInfo.setEncRepeaterBytes(encRepeaterBytes);
					}
				}
			}
		}
		
		currentAudioChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
		currentAudioChunk.setStartTimecode(timecode);
		currentAudioChunk.setCacheable(cacheableChunks);

		currentAudioChunk.setEncMethod(encMethod);
		currentAudioChunk.setEncIVBytes(encIVBytes);
		currentAudioChunk.setEncKeyFormat(encKeyFormat);
		currentAudioChunk.setEncKeyFormatVersion(encKeyFormatVersions);
		currentAudioChunk.setEncPlayReadyHeader(encPlayReadyHeader);
		currentAudioChunk.setEncUrl(encUrl);
		currentAudioChunk.setEncRepeaterBytes(encRepeaterBytes);
		currentAudioChunk.setStreamMode(streamMode);
		
		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(this.repeaterSequence, chunkIndex, streamMode, videoCodecId, audioCodecId, timecode, encMethod, encUrl, encRepeaterBytes, encIVBytes, encKeyFormat, encKeyFormatVersions, encPlayReadyHeader);
		repeaterHolder.setRepeaterType(CupertinoRepeaterHolder.REPEATER_STARTAUDIO);
		this.repeaterSequence++;

		synchronized (this.chunkLock)
		{
			repeaterItems.add(repeaterHolder);
		}
		
	}

	/**
	 * Starts the main-rendition chunk like startChunkAudioTS does for audio; its repeater item
	 * keeps the holder's default type.
	 */
	public void startChunkTS(int chunkIndex, boolean deriveKey, int streamMode, int videoCodecId, int audioCodecId, long timecode, int encMethod, String encUrl, byte[] encRepeaterBytes, byte[] encIVBytes, String encKeyFormat, String encKeyFormatVersions, String encPlayReadyHeader)
	{
		this.touch(System.currentTimeMillis());
		if (deriveKey)
		{
			synchronized(encryptionLock) {
				if (encRepeaterBytes != null && repeaterKey != null && encInfo != null)
				{
					byte[] encKeyBytes = CupertinoEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes, repeaterKey);
					if (encKeyBytes != null)
					{
						encInfo.setEncKeyBytes(encKeyBytes);
						encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
						encInfo.setEncRepeaterBytes(encRepeaterBytes);
					}
				}
			}
		}
		
		currentVideoChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
		currentVideoChunk.setStartTimecode(timecode);
		currentVideoChunk.setCacheable(cacheableChunks);

		currentVideoChunk.setEncMethod(encMethod);
		currentVideoChunk.setEncIVBytes(encIVBytes);
		currentVideoChunk.setEncKeyFormat(encKeyFormat);
		currentVideoChunk.setEncKeyFormatVersion(encKeyFormatVersions);
		currentVideoChunk.setEncPlayReadyHeader(encPlayReadyHeader);
		currentVideoChunk.setEncUrl(encUrl);
		currentVideoChunk.setEncRepeaterBytes(encRepeaterBytes);
		currentVideoChunk.setStreamMode(streamMode);
		
		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(this.repeaterSequence, chunkIndex, streamMode, videoCodecId, audioCodecId, timecode, encMethod, encUrl, encRepeaterBytes, encIVBytes, encKeyFormat, encKeyFormatVersions, encPlayReadyHeader);
		this.repeaterSequence++;

		synchronized (this.chunkLock)
		{
			repeaterItems.add(repeaterHolder);
		}
		
	}

	/**
	 * Closes the audio-only chunk in three guarded steps (repeater end item, index and statistics,
	 * then storing, trimming and rebuilding the audio playlist), so a failure in one step is
	 * logged and the later steps still run. The current chunk is cleared at the end in every case.
	 */
	public void endChunkAudioTS(long timecode)
	{
		this.touch(System.currentTimeMillis());
		long chunkDuration = 0;
		
		try
		{
			if (currentAudioChunk != null)
			{
				
				CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(this.repeaterSequence, currentAudioChunk.getChunkIndex(), timecode);
				repeaterHolder.setRepeaterType(CupertinoRepeaterHolder.REPEATER_ENDAUDIO);
				this.repeaterSequence++;
				synchronized (this.chunkLock)
				{
					repeaterItems.add(repeaterHolder);
				}
				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.subSequence(212 / 50, "")+getContextStr()+Base64.subSequence(-19 - -26, "")+e.toString());
		}
		
		
		try
		{
		
			if (currentAudioChunk != null)
			{
				
				if (chunkIndexFromTimecode)
				{
				
					// The first video timecode is preferred, then the first audio timecode, then
					// 0; addToChunkTS sets these timecodes for the audio chunk as well.
					long firstVideoTimecode = currentAudioChunk.getFirstVideoTimecode();
					if (firstVideoTimecode < 0)
						firstVideoTimecode = currentAudioChunk.getFirstAudioTimecode();
					if (firstVideoTimecode < 0)
						firstVideoTimecode = 0;
	
					// E.g. a first timecode of 123456 ms with a 10000 ms target gives index 12;
					// the mask keeps the result non-negative after the cast.
					int chunkIndex = (int)((firstVideoTimecode / (long)chunkDurationTarget) & 0x7FFFFFFF);
					currentAudioChunk.setChunkIndex(chunkIndex);
					// A jump of more than five chunks ahead or any step back clears the stored
					// audio chunks, e.g. last 12 and new 20 clears them; an equal index just
					// replaces the stored chunk of that index.
					if (this.lastChunkIndexAudio >= 0 && (chunkIndex > this.lastChunkIndexAudio+5 || chunkIndex < this.lastChunkIndexAudio))
					{
						synchronized (this.chunkLock)
						{
				    		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.subSequence(11 + 109, "")+
				    				getContextStr()+Base64.subSequence(51 * 57, "")+this.lastChunkIndexAudio+Base64.subSequence(1125 / 243, "")+chunkIndex);
							this.lastChunkIndexAudio = -1;
							this.audioChunks.clear();
						}
					}
					
					this.lastChunkIndexAudio = chunkIndex;
					
				}
				
				chunkDuration = timecode-currentAudioChunk.getStartTimecode();
	
				boolean isNewCodecInfo = false;
				// A change is flagged only when both the previous and the current info are
				// non-null and differ, so the first chunk after a reset is never flagged.
				if (this.lastAudioChunkCodecInfo != null && currentAudioChunk.getCodecInfoAudio() != null)
				{
					if (!this.lastAudioChunkCodecInfo.equals(currentAudioChunk.getCodecInfoAudio()))
						isNewCodecInfo = true;
				}
				this.lastAudioChunkCodecInfo = currentAudioChunk.getCodecInfoAudio();
				currentAudioChunk.setNewCodecInfo(isNewCodecInfo);
								
				currentAudioChunk.setDuration(chunkDuration);
				
				String streamModeStr = "";
				if (maxChunkLogCount >= 0 && (maxChunkLogCount == 0 || audioChunkEndCount <= maxChunkLogCount))
				{
					streamModeStr = getStreamModeName(streamMode);				
		
					if (streamMode == STREAMMODE_TS)
					{
						streamModeStr += ""+(audioCodecId == -1?JSON.regionMatches("", 95 + 56):FLVUtils.audioCodecToString(this.audioCodecId))+"";
					}
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.regionMatches("", 33 * 21)+getContextStr()+Base64.subSequence(461 / 83, "")+Base64.subSequence(41 * 25, "")+currentAudioChunk.getChunkIndex()+Base64.subSequence(-4 - -34, "")+streamModeStr+JSON.regionMatches("", 50 - 43)+currentAudioChunk.getAudioCount()+Base64.subSequence(61 * 19, "")+chunkDuration);					
				}

				audioChunkEndCount++;
				
				if (logChunkSizeStats)
				{
					long totalBlockSize = 0;
					long checkDataSize = currentAudioChunk.getDataSize();
					List<LiveStreamingCupertinoBlock> blockList = currentAudioChunk.getBlockList();
					for (LiveStreamingCupertinoBlock block : blockList)
					{
						totalBlockSize += block.getLen();
					}
					// Percentage by which block bytes exceed payload bytes, kept to two decimals
					// through integer division, e.g. 1,120,000 block bytes over 1,000,000 payload
					// bytes gives 1200 / 100.0 = 12.0.
					double sizeDiffDbl = (((totalBlockSize-checkDataSize)*10000)/checkDataSize)/100.0;		    		    	
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence(85 + 90, "")+
							this.getContextStr()+Base64.subSequence(3 * 35, "")+currentAudioChunk.getChunkIndex()+Base64.subSequence(10 - 2, "")+
							totalBlockSize+""+checkDataSize+JSON.regionMatches("", 714 / 159)+sizeDiffDbl+"");
				}
				
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.regionMatches("", 38 - 8)+getContextStr()+Base64.subSequence(1050 / 169, "")+e.toString());
		}
		
		try
		{
			// Starts as the running count and becomes the stored chunk's own index, which may have
			// come from a timecode.
			int tempChunkCount = this.chunkCount;
			
			synchronized (this.chunkLock)
			{
				if (this.currentAudioChunk != null)
				{
					// The chunk's size and duration feed the rolling audio bitrate.
					audioBitrate.addChunk(currentAudioChunk.getSize(), chunkDuration);
					this.audioChunks.put(currentAudioChunk.getChunkIndex(), this.currentAudioChunk);
					tempChunkCount = this.currentAudioChunk.getChunkIndex();
				}
				
				this.trimAudioChunks(tempChunkCount);
				this.buildAudioPlaylist();
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.regionMatches("", 689 / 131)+getContextStr()+JSON.regionMatches("", 450 / 137)+e.toString());
		}
		
		currentAudioChunk = null;
		
	}
	
	/**
	 * Closes the main-rendition chunk in the same three guarded steps as endChunkAudioTS; storing
	 * it also trims the repeater list and rebuilds the video playlist, and the current chunk is
	 * cleared at the end.
	 */
	public void endChunkTS(long timecode)
	{
		this.touch(System.currentTimeMillis());
		try
		{
			if (currentVideoChunk != null)
			{
				
				CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(this.repeaterSequence, currentVideoChunk.getChunkIndex(), timecode);
				this.repeaterSequence++;
				synchronized (this.chunkLock)
				{
					repeaterItems.add(repeaterHolder);
				}
				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.subSequence(27 - -40, "")+getContextStr()+Base64.subSequence(30 + 73, "")+e.toString());
		}
		
		
		long chunkDuration = 0;
		
		try
		{
		
			if (currentVideoChunk != null)
			{
				
				if (chunkIndexFromTimecode)
				{
				
					long firstVideoTimecode = currentVideoChunk.getFirstVideoTimecode();
					if (firstVideoTimecode < 0)
						firstVideoTimecode = currentVideoChunk.getFirstAudioTimecode();
					if (firstVideoTimecode < 0)
						firstVideoTimecode = 0;
	
					// Same timecode-to-index rule as the audio chunk, e.g. 123456 ms over 10000 ms
					// gives 12.
					int chunkIndex = (int)((firstVideoTimecode / (long)chunkDurationTarget) & 0x7FFFFFFF);
					currentVideoChunk.setChunkIndex(chunkIndex);
					// More than five chunks ahead or any step back clears the stored video chunks
					// and restarts jump detection.
					if (this.lastChunkIndex >= 0 && (chunkIndex > this.lastChunkIndex+5 || chunkIndex < this.lastChunkIndex))
					{
						synchronized (this.chunkLock)
						{
				    		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.subSequence(51 - -26, "")+
				    				getContextStr()+Base64.subSequence(43 - -35, "")+this.lastChunkIndex+JSON.regionMatches("", 35 * 21)+chunkIndex);
							this.lastChunkIndex = -1;
							this.videoChunks.clear();
						}
					}
					
					this.lastChunkIndex = chunkIndex;
					
				}
				
				chunkDuration = timecode-currentVideoChunk.getStartTimecode();

				boolean isNewCodecInfo = false;
				// A change in either the audio or the video codec info flags the chunk, and the
				// playlist builder then writes a marker line before it.
				if (this.lastCodecInfoAudio != null && currentVideoChunk.getCodecInfoAudio() != null)
				{
					if (!this.lastCodecInfoAudio.equals(currentVideoChunk.getCodecInfoAudio()))
						isNewCodecInfo = true;
				}
				if (this.lastCodecInfoVideo != null && currentVideoChunk.getCodecInfoVideo() != null)
				{
					if (!this.lastCodecInfoVideo.equals(currentVideoChunk.getCodecInfoVideo()))
						isNewCodecInfo = true;
				}
				this.lastCodecInfoAudio = currentVideoChunk.getCodecInfoAudio();
				this.lastCodecInfoVideo = currentVideoChunk.getCodecInfoVideo();
				currentVideoChunk.setNewCodecInfo(isNewCodecInfo);
				currentVideoChunk.setDuration(chunkDuration);
	
				String streamModeStr = "";

				if (maxChunkLogCount >= 0 && (maxChunkLogCount == 0 || videoChunkEndCount <= maxChunkLogCount))
				{
					streamModeStr = getStreamModeName(streamMode);				
					if (streamMode == STREAMMODE_TS)
					{
						streamModeStr += ""+(videoCodecId == -1?JSON.regionMatches("", 861 / 179):FLVUtils.videoCodecToString(this.videoCodecId))+""+(audioCodecId == -1?Base64.subSequence(17 * 19, ""):FLVUtils.audioCodecToString(this.audioCodecId))+"";
					}
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.regionMatches("", 968 / 180)+getContextStr()+Base64.subSequence(45 * 23, "")+JSON.regionMatches("", 1684 / 242)+currentVideoChunk.getChunkIndex()+Base64.subSequence(26 + 56, "")+streamModeStr+JSON.regionMatches("", 23 * 45)+currentVideoChunk.getAudioCount()+""+currentVideoChunk.getVideoCount()+""+currentVideoChunk.getVideoKeyCount()+Base64.subSequence(1533 / 226, "")+chunkDuration);					
				}
				
				videoChunkEndCount++;

				if (logChunkSizeStats)
				{
					long totalBlockSize = 0;
					long checkDataSize = currentVideoChunk.getDataSize();
					List<LiveStreamingCupertinoBlock> blockList = currentVideoChunk.getBlockList();
					for (LiveStreamingCupertinoBlock block : blockList)
					{
						totalBlockSize += block.getLen();
					}
					double sizeDiffDbl = (((totalBlockSize-checkDataSize)*10000)/checkDataSize)/100.0;		    		    	
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence(41 * 9, "")+
							this.getContextStr()+JSON.regionMatches("", 265 / 40)+currentVideoChunk.getChunkIndex()+JSON.regionMatches("", -24 - 14)+
							totalBlockSize+""+checkDataSize+JSON.regionMatches("", 94 + 37)+sizeDiffDbl+"");
				}
				
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.subSequence(17 * 19, "")+getContextStr()+JSON.regionMatches("", 13 * 37)+e.toString());
		}
		
		try
		{
			int tempChunkCount = this.chunkCount;
			
			synchronized (this.chunkLock)
			{
				if (this.currentVideoChunk != null)
				{
					videoBitrate.addChunk(currentVideoChunk.getSize(), chunkDuration);
					this.videoChunks.put(currentVideoChunk.getChunkIndex(), this.currentVideoChunk);
					tempChunkCount = this.currentVideoChunk.getChunkIndex();
				}
				
				// Also trims repeater items relative to this chunk's index.
				this.trimVideoChunks(tempChunkCount);
				this.buildVideoPlaylist();
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.regionMatches("", 213 / 52)+getContextStr()+Base64.subSequence(582 / 91, "")+e.toString());
		}
		
		chunkEndCount++;
		currentVideoChunk = null;
		
	}

	/**
	 * Logs the block for repeater readers and appends it to the audio-only chunk, counting audio,
	 * video and key blocks; other types only add bytes. Timecodes for this chunk are not recorded
	 * here but in addToChunkTS.
	 */
	public void addToChunkAudioTS(CupertinoTSHolder holder)
	{
		this.touch(System.currentTimeMillis());
		if (currentAudioChunk != null)
		{

			CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(this.repeaterSequence, currentAudioChunk.getChunkIndex(), holder);
			repeaterHolder.setRepeaterType(CupertinoRepeaterHolder.REPEATER_TSAUDIO);
			this.repeaterSequence++;
			synchronized (this.chunkLock)
			{
				repeaterItems.add(repeaterHolder);
			}
						
			byte[] block = holder.getBlock();
			
			switch (holder.getType())
			{
				case 8:
					currentAudioChunk.incAudioCount();
					break;
				case 9:
					currentAudioChunk.incVideoCount();
					if (holder.isKey())
						currentAudioChunk.incVideoKeyCount();
					break;
			}
			
			currentAudioChunk.addBlock(block, holder.getOffset(), holder.getLen());
			currentAudioChunk.incDataSize(holder.getDataLen());
		}

	}

	/**
	 * Logs the block for repeater readers and appends it to the main chunk with per-type counts
	 * and first timecodes. The same block's timecode is also recorded on an open audio-only chunk,
	 * so both renditions derive timecode-based indices from the same media.
	 */
	public void addToChunkTS(CupertinoTSHolder holder)
	{
		this.touch(System.currentTimeMillis());
		if (currentVideoChunk != null)
		{

			CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(this.repeaterSequence, currentVideoChunk.getChunkIndex(), holder);
			this.repeaterSequence++;
			synchronized (this.chunkLock)
			{
				repeaterItems.add(repeaterHolder);
			}
						
			byte[] block = holder.getBlock();
			
			switch (holder.getType())
			{
				case 8:
					currentVideoChunk.incAudioCount();
					currentVideoChunk.newAudioTimecode(holder.getTimecode());
					break;
				case 9:
					currentVideoChunk.incVideoCount();
					if (holder.isKey())
						currentVideoChunk.incVideoKeyCount();
					currentVideoChunk.newVideoTimecode(holder.getTimecode());
					break;
			}
			
			currentVideoChunk.addBlock(block, holder.getOffset(), holder.getLen());
			currentVideoChunk.incDataSize(holder.getDataLen());
		}
		
		if (currentAudioChunk != null)
		{
			switch (holder.getType())
			{
				case 8:
					currentAudioChunk.newAudioTimecode(holder.getTimecode());
					break;
				case 9:
					currentAudioChunk.newVideoTimecode(holder.getTimecode());
					break;
			}
		}

	}

	/**
	 * Returns -1 when the repeater list is empty.
	 */
	public long getRepeaterLastSeqence()
	{
		
		long repeaterItem = -1;
		synchronized (this.chunkLock)
		{
			int repeaterSize = repeaterItems.size();
			if (repeaterSize > 0)
			{
				repeaterItem = repeaterItems.get(repeaterSize-1).getSequence();
			}
		}
		return repeaterItem;
		
	}

	/**
	 * Adds items to the caller's list starting at the item whose sequence equals lastSequence,
	 * inclusive, e.g. first sequence 100, lastSequence 105 and 10 items give sequences 105 to 109.
	 * A sequence older than the first stored item gives nothing, as does one past the end; a
	 * negative value returns the whole list.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> itemList, long lastSequence)
	{
		
		synchronized (this.chunkLock)
		{
			
			if (lastSequence < 0)
			{	
				// return all items
				itemList.addAll(repeaterItems);
			}
			else
			{
				int repeaterSize = repeaterItems.size();
				if (repeaterSize > 0)
				{
					long firstSequence = repeaterItems.get(0).getSequence();
					int readPos = (int)(lastSequence-firstSequence);
					if (readPos >= 0)
					{
						for (int i = readPos; i < repeaterSize; i++)
						{
							itemList.add(repeaterItems.get(i));
						}
					}
				}
			}
	
		}

	}
	
	/**
	 * Removes the lowest chunk index until the map holds at most maxChunkCount chunks, e.g. 11
	 * stored with a limit of 10 removes one.
	 */
	private final void trimAudioChunks(int tempChunkCount)
	{
		while (this.audioChunks.size() > maxChunkCount)
			this.audioChunks.remove(this.audioChunks.firstKey());
	}
	
	/**
	 * Besides trimming the video map, removes repeater items from the front while their chunk id
	 * is below the newest index minus repeaterChunkCount, e.g. newest 20 with a count of 3 removes
	 * ids below 17. It stops at the first item kept, so it relies on the list being in chunk
	 * order.
	 */
	private final void trimVideoChunks(int tempChunkCount)
	{

		while (this.videoChunks.size() > maxChunkCount)
			this.videoChunks.remove(this.videoChunks.firstKey());
		
		// drop repeater items that belong to chunks older than the repeater window
		int repeaterCount = repeaterItems.size();
		for (int i = repeaterCount; i > 0; i--)
		{
			CupertinoRepeaterHolder repeaterItem = repeaterItems.get(0);
			if (repeaterItem.getChunkId() < (tempChunkCount - this.repeaterChunkCount))
				repeaterItems.remove(0);
			else
				break;
		}
		
	}
	
	////////////////////////////////////////////////////////////
	//
	// Chunk access
	//
	////////////////////////////////////////////////////////////

	public LiveStreamPacketizerCupertinoChunk getChunkByFilename(String pathStr)
	{
		
		LiveStreamPacketizerCupertinoChunk chunk = null;
		try
		{
			int chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(pathStr);
			if (chunkIndex >= 0)
			{	
				synchronized (this.chunkLock)
				{
					chunk = this.videoChunks.get(new Integer(chunkIndex));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.regionMatches("", 11 * 41)+e.toString());
		}
		
		return chunk;
		
	}
	
	/**
	 * Same lookup as getChunkByFilename but in the audio-only chunk map.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkAudioByFilename(String pathStr)
	{
		
		LiveStreamPacketizerCupertinoChunk chunk = null;
		try
		{
			int chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(pathStr);
			if (chunkIndex >= 0)
			{	
				synchronized (this.chunkLock)
				{
					chunk = this.audioChunks.get(new Integer(chunkIndex));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.subSequence(45 * 55, "")+e.toString());
		}
		
		return chunk;
		
	}
	
	////////////////////////////////////////////////////////////
	//
	// Playlist Access
	//
	////////////////////////////////////////////////////////////

	public Object getPlaylistLock()
	{
		return playlistLock;
	}
	
	
	public String getPlaylistStr()
	{
		String returnStr = "";
		synchronized (playlistLock)
		{
			returnStr = playlistStr;
		}
		return returnStr;
	}
	
	public String getCodecsStr(int bitrate)
	{
		String returnStr = null;
		synchronized (playlistLock)
		{
			returnStr = codecsStr;
		}
		return returnStr;
	}
	
	public String getResolutionStr()
	{
		String returnStr = null;
		synchronized (playlistLock)
		{
			returnStr = resolutionStr;
		}
		return returnStr;
	}
	
	public String getPlaylistAudioStr()
	{
		String returnStr = "";
		synchronized (playlistLock)
		{
			returnStr = playlistAudioStr;
		}
		return returnStr;
	}
	
	public String getCodecsAudioStr(int bitrate)
	{
		String returnStr = null;
		synchronized (playlistLock)
		{
			returnStr = codecsAudioStr;
		}
		return returnStr;
	}
	
	/**
	 * Empty means the built text equals a fixed string, or, when minPlaylistChunkCount is above 1,
	 * that fewer video chunks are stored than that minimum.
	 */
	public boolean isEmptyPlaylist()
	{
		boolean isEmpty = false;
		synchronized (playlistLock)
		{
			isEmpty = playlistStr.equals(Base64.subSequence(14 - 17, ""));
			if (!isEmpty && minPlaylistChunkCount > 1 && videoChunks.size() < minPlaylistChunkCount)
				isEmpty = true;
		}
		
		return isEmpty;
	}
	
	public boolean isEmptyAudioPlaylist()
	{
		boolean isEmpty = false;
		synchronized (playlistLock)
		{
			isEmpty = playlistAudioStr.equals(Base64.subSequence(451 / 66, ""));
		}
		return isEmpty;
	}
	
	/**
	 * Builds the key lines for one chunk, or returns null when its method is not reported in
	 * playlists. The key-header form needs a key URL and adds the IV in hex and the optional key
	 * format and version; the PlayReady form needs a header. When both forms apply, the PlayReady
	 * result replaces the key-header text; a missing PlayReady header returns the key-header text
	 * as built so far.
	 */
	private final String getChunkKeyTags(LiveStreamPacketizerCupertinoChunk chunk)
	{
		
		String chunkKeyTag = null;

		int chunkEncMethod = chunk.getEncMethod();
		if (CupertinoEncInfo.isMethodReportedInPlaylist(chunkEncMethod))
		{
			
			if (CupertinoEncInfo.isMethodReportedWithKeyHeader(chunkEncMethod))
			{
				
				String chunkEncUrl = chunk.getEncUrl();
				if (chunkEncUrl == null)
					return chunkKeyTag;
				
				String chunkEncIVStr = "";
				byte[] chunkEncIVBytes = chunk.getEncIVBytes();
				if (chunkEncIVBytes != null)
					chunkEncIVStr += JSON.regionMatches("", 713 / 165)+BufferUtils.encodeHexString(chunkEncIVBytes);
				
				String chunKeyFormat = "";
				if (chunk.getEncKeyFormat() != null)
					chunKeyFormat += JSON.regionMatches("", 25 * 31)+chunk.getEncKeyFormat()+"";
				
				String chunkKeyFormatVersion = "";
				if (chunk.getEncKeyFormatVersion() != null)
					chunkKeyFormatVersion += JSON.regionMatches("", 1018 / 236)+chunk.getEncKeyFormatVersion()+"";
				
				String chunkKeyTagTemplate = JSON.regionMatches("", 60 - 51);
				chunkKeyTag = chunkKeyTagTemplate.replace("", CupertinoEncInfo.encMethodToString(chunk.getEncMethod()))+chunkEncIVStr+chunKeyFormat+chunkKeyFormatVersion+"\n";
				
				String replaceExtInfo = "";
				int qPos = chunkEncUrl.indexOf("");
				if (qPos >= 0)
					replaceExtInfo = "";
				
				chunkKeyTag = chunkKeyTag.replace(Base64.subSequence(47 * 3, ""), chunkEncUrl+replaceExtInfo+JSON.regionMatches("", 5 * 23));
				
			}
			
			if (CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(chunkEncMethod))
			{
				
				String chunkEncHeader = chunk.getEncPlayReadyHeader();			
				if (chunkEncHeader == null)
					return chunkKeyTag;
				
				String chunkEncIVStr = "";
				byte[] chunkEncIVBytes = chunk.getEncIVBytes();
				if (chunkEncIVBytes != null)
					chunkEncIVStr += Base64.subSequence(56 - 24, "")+BufferUtils.encodeHexString(chunkEncIVBytes)+"\n";
				
				String chunkKeyTagTemplate = JSON.regionMatches("", 1517 / 241);			
				
				chunkKeyTagTemplate = chunkKeyTagTemplate.replace("", chunkEncHeader);
				
				chunkKeyTag = chunkEncIVStr+chunkKeyTagTemplate+"\n";
								
			}
			
		}
		
		return chunkKeyTag;
	}
	
	/**
	 * Rebuilds the audio-only playlist from the stored chunks; endChunkAudioTS calls it under
	 * chunkLock. With no chunks the initial text is kept. Any exception is logged and whatever
	 * text was built so far is still published, together with the codecs string, under
	 * playlistLock.
	 */
	private final void buildAudioPlaylist()
    {

		StringBuffer playlistStrBuf = new StringBuffer();
		playlistStrBuf.append(JSON.regionMatches("", 45 + 124));

		String codecsAudioStr = null;
		
		try
		{
			
			int listSize = this.audioChunks.size(); 
			if (listSize > 0)
			{
				// eliminate oldest chunk index in case the chunks get dropped
				int listSkip = listSize - this.playlistChunkCount;
				if (listSkip < 0)
					listSkip = 0;
				
				int hlsVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)this.applicationContext).getExtXVersion();
				((HTTPStreamerApplicationContextCupertinoStreamer)this.applicationContext).getCodecStringFormatId();
				boolean isFloatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer)this.applicationContext).isFloatingPointDurations();
				
				// Discards the initial text once there are chunks to list.
				playlistStrBuf.setLength(0);
			
				Integer firstKey = audioChunks.firstKey();
				int startChunkIndex = audioChunks.get(firstKey).getChunkIndex();
				LiveStreamPacketizerCupertinoChunk firstChunk = this.audioChunks.get(new Integer(startChunkIndex+listSkip));

				playlistStrBuf.append(Base64.subSequence(53 - 32, ""));
				if (hlsVersion > 0)
					playlistStrBuf.append(Base64.subSequence(102 + 65, "").replace("", hlsVersion+"") + "\n");

				// The target duration only grows while chunks stay within five times the
				// configured target; a larger stored value restarts from the configured target
				// before the listed chunks are checked.
				if (this.maxAudioDuration < 0 || this.maxAudioDuration > this.chunkDurationTarget * 5)
					this.maxAudioDuration = this.chunkDurationTarget;
				
				for (int i=listSkip; i<listSize; i++)
				{
					
					LiveStreamPacketizerCupertinoChunk chunk = this.audioChunks.get(new Integer(startChunkIndex+i));
					long chunkDuration = chunk.getDuration();
					if (chunkDuration > this.maxAudioDuration)
						this.maxAudioDuration = chunkDuration;
					
				}
				
				playlistStrBuf.append(Base64.subSequence(1495 / 245, "")+(cacheableChunks?Base64.subSequence(849 / 167, ""):Base64.subSequence(49 + 87, ""))+"\n");
				// The target duration is rounded up to whole seconds, e.g. 10400 ms becomes 11.
				playlistStrBuf.append(JSON.regionMatches("", 23 * 21)+LiveStreamPacketizerCupertinoUtils.millisToSecondsCeilDuration(this.maxAudioDuration)+"\n");
				playlistStrBuf.append(Base64.subSequence(96 - 3, "")+firstChunk.getChunkIndex()+"\n");
				
				String lastChunkKeyTag = "";
				
				for (int i=listSkip; i<listSize; i++)
				{

					LiveStreamPacketizerCupertinoChunk chunk = this.audioChunks.get(new Integer(startChunkIndex+i));
					
					// The codecs string comes from the first listed chunk whose codec info gives a
					// non-null string.
					if (codecsAudioStr == null)
						codecsAudioStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(chunk.getCodecInfoAudio());

					String chunkKeyTag = getChunkKeyTags(chunk);
					if (chunkKeyTag != null)
					{
						// A key line is written only when it differs from the previous one, so a
						// run of chunks sharing a key gets one line.
						if (!chunkKeyTag.equals(lastChunkKeyTag))
						{
							playlistStrBuf.append(chunkKeyTag);
							lastChunkKeyTag = chunkKeyTag;
						}
					}
					
					String chunkTemplate = Base64.subSequence(63 + 30, "");
					if (this.useDefaultSegmentTag)
						chunkTemplate = Base64.subSequence(47 * 27, "");					

					long chunkDuration = chunk.getDuration();
					
					String chunkDurationStr = "";
					// Floating-point mode gives e.g. 10.4 for 10400 ms; otherwise the utility's
					// whole-second conversion is used.
					if (isFloatingPointDurations)
						chunkDurationStr = (chunkDuration / 1000.0) + "";
					else
						chunkDurationStr = LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunkDuration) + "";
					
					String chunkSeperator = "";
					playlistStrBuf.append(Base64.subSequence(12 - 49, "")+chunkDurationStr+chunkSeperator+this.titleStr+"\n");
					
					String chunkFileName = chunkTemplate.replace(JSON.regionMatches("", 9 + 107), "".replace(JSON.regionMatches("", 110 + 74), this.randomSuffix).replace(Base64.subSequence(33 * 61, ""), chunk.getChunkIndex()+""));
					
					chunkFileName = chunkFileName.replace(Base64.subSequence(67 + 24, ""), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(chunk.getStreamMode()));
					
					playlistStrBuf.append(chunkFileName+"\n");
				}
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.regionMatches("", 36 - -32)+e.toString()); 
			e.printStackTrace();
		}
		
		synchronized(playlistLock)
		{
			this.codecsAudioStr = codecsAudioStr;
			playlistAudioStr = playlistStrBuf.toString();
		}
	}
	
	/**
	 * Rebuilds the video playlist, the combined codecs string and the resolution string from the
	 * stored video chunks; endChunkTS and resetStream call it under chunkLock. The steps match
	 * buildAudioPlaylist, and an exception is logged while the partly built text is still
	 * published.
	 */
	private final void buildVideoPlaylist()
    {

		StringBuffer playlistStrBuf = new StringBuffer();
		playlistStrBuf.append(JSON.regionMatches("", 936 / 148));
		
		String codecsAudioStr = null;
		String codecsVideoStr = null;
		String resolutionStr = null;
		
		try
		{

			int listSize = this.videoChunks.size(); 
			if (listSize > 0)
			{
				
				// eliminate oldest chunk index in case the chunks get dropped
				int listSkip = listSize - this.playlistChunkCount;
				if (listSkip < 0)
					listSkip = 0;

				int hlsVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)this.applicationContext).getExtXVersion();
				int codecStringFormatId = ((HTTPStreamerApplicationContextCupertinoStreamer)this.applicationContext).getCodecStringFormatId();
				boolean isFloatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer)this.applicationContext).isFloatingPointDurations();
				
				playlistStrBuf.setLength(0);
			
				Integer firstKey = videoChunks.firstKey();
				int startChunkIndex = videoChunks.get(firstKey).getChunkIndex();
				LiveStreamPacketizerCupertinoChunk firstChunk = this.videoChunks.get(new Integer(startChunkIndex+listSkip));

				playlistStrBuf.append(Base64.subSequence(85 + 41, ""));
				if (hlsVersion > 0)
					playlistStrBuf.append(Base64.subSequence(1059 / 221, "").replace("", hlsVersion+"") + "\n");

				if (this.maxVideoDuration < 0 || this.maxVideoDuration > this.chunkDurationTarget * 5)
					this.maxVideoDuration = this.chunkDurationTarget;
				
				for (int i=listSkip; i<listSize; i++)
				{
					
					LiveStreamPacketizerCupertinoChunk chunk = this.videoChunks.get(new Integer(startChunkIndex+i));
					long chunkDuration = chunk.getDuration();
					if (chunkDuration > this.maxVideoDuration)
						this.maxVideoDuration = chunkDuration;
					
				}
				
				playlistStrBuf.append(JSON.regionMatches("", 38 - 46)+(cacheableChunks?JSON.regionMatches("", 457 / 91):Base64.subSequence(1166 / 234, ""))+"\n");
				playlistStrBuf.append(JSON.regionMatches("", 19 * 25)+LiveStreamPacketizerCupertinoUtils.millisToSecondsCeilDuration(this.maxVideoDuration)+"\n");
				playlistStrBuf.append(Base64.subSequence(58 - 22, "")+firstChunk.getChunkIndex()+"\n");
				
				String lastChunkKeyTag = "";
				
				for (int i=listSkip; i<listSize; i++)
				{

					LiveStreamPacketizerCupertinoChunk chunk = this.videoChunks.get(new Integer(startChunkIndex+i));
					
					// Each string comes from the first listed chunk that yields a non-null value.
					if (codecsAudioStr == null)
						codecsAudioStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(chunk.getCodecInfoAudio());

					if (codecsVideoStr == null)
						codecsVideoStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(chunk.getCodecInfoVideo(), codecStringFormatId, this.forceH264BaselineProfile);

					if (resolutionStr == null)
						resolutionStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(chunk.getCodecInfoVideo());
					
					String chunkKeyTag = getChunkKeyTags(chunk);
					if (chunkKeyTag != null)
					{
						if (!chunkKeyTag.equals(lastChunkKeyTag))
						{
							playlistStrBuf.append(chunkKeyTag);
							lastChunkKeyTag = chunkKeyTag;
						}
					}
					
					String chunkTemplate = Base64.subSequence(-31 - -57, "");
					if (this.useDefaultSegmentTag)
						chunkTemplate = Base64.subSequence(-28 - 56, "");					

					// A fixed marker line is written before any chunk whose codec info changed
					// from the previous chunk.
					if (chunk.isNewCodecInfo())
						playlistStrBuf.append(Base64.subSequence(29 * 39, ""));
					
					long chunkDuration = chunk.getDuration();
					
					String chunkDurationStr = "";
					if (isFloatingPointDurations)
						chunkDurationStr = (chunkDuration / 1000.0) + "";
					else
						chunkDurationStr = LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunkDuration) + "";
					
					String chunkSeperator = "";
					
					playlistStrBuf.append(Base64.subSequence(48 - 46, "")+chunkDurationStr+chunkSeperator+this.titleStr+"\n");
					
					String chunkFileName = chunkTemplate.replace(Base64.subSequence(37 - -43, ""), "".replace(Base64.subSequence(924 / 186, ""), this.randomSuffix).replace(Base64.subSequence(52 + 79, ""), chunk.getChunkIndex()+""));
					
					chunkFileName = chunkFileName.replace(Base64.subSequence(55 * 27, ""), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(chunk.getStreamMode()));
					
					playlistStrBuf.append(chunkFileName+"\n");
				}
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.subSequence(14 + 77, "")+e.toString()); 
			e.printStackTrace();
		}
		
		synchronized(playlistLock)
		{
			// Joins video and audio codecs with a separator when both are known, otherwise uses
			// whichever exists, or null.
			if (codecsVideoStr != null && codecsAudioStr != null)
				this.codecsStr = codecsVideoStr + JSON.regionMatches("", 804 / 155) + codecsAudioStr;
			else
			{
				if (codecsVideoStr != null)
					this.codecsStr = codecsVideoStr;
				else if (codecsAudioStr != null)
					this.codecsStr = codecsAudioStr;
				else
					this.codecsStr = null;
			}
			
			this.resolutionStr = resolutionStr;
			playlistStr = playlistStrBuf.toString();
		}
    }

	public String getTitleStr() {
		return titleStr;
	}

	public void setTitleStr(String titleStr) {
		this.titleStr = titleStr;
	}

	public boolean isAudioOnlyRendition()
	{
		return this.audioOnlyRendition;
	}

	/**
	 * Adds the per-chunk ID3 header and footer overhead to the rolling bitrate, spread over the
	 * target duration, e.g. 500 bytes over 10000 ms add 500 * 8 * 1000 / 10000 = 400 bits per
	 * second for each.
	 */
	public long getCalculatedBitrate()
	{
		long bitrate = 0;
		synchronized (chunkLock) {
			bitrate = this.videoBitrate.getBitrate();
			if (this.chunkDurationTarget > 0)
			{
				bitrate += this.videoID3Header.getSize() * 8L * 1000L / this.chunkDurationTarget;
				bitrate += this.videoID3Footer.getSize() * 8L * 1000L / this.chunkDurationTarget;
			}
		}
		return bitrate;
	}
	
	/**
	 * Same calculation as getCalculatedBitrate for the audio-only rendition and its ID3 frames.
	 */
	public long getCalculatedAudioBitrate()
	{
		long bitrate = 0;
		synchronized (chunkLock) {
			bitrate = this.audioBitrate.getBitrate();
			if (this.chunkDurationTarget > 0)
			{
				bitrate += this.audioID3Header.getSize() * 8L * 1000L / this.chunkDurationTarget;
				bitrate += this.audioID3Footer.getSize() * 8L * 1000L / this.chunkDurationTarget;
			}
		}
		return bitrate;
	}

	/**
	 * The returned object is live; changes show up from the next chunk start and in the bitrate
	 * estimate.
	 */
	public ID3Frames getID3FramesHeader()
	{
		return this.videoID3Header;
	}

	public ID3Frames getID3FramesFooter()
	{
		return this.videoID3Footer;
	}

	public ID3Frames getID3FramesHeaderAudio()
	{
		return this.audioID3Header;
	}

	public ID3Frames getID3FramesFooterAudio()
	{
		return this.audioID3Footer;
	}

	public ICupertinoChunkWriter getChunkWriter() {
		return chunkWriter;
	}

	public void setChunkWriter(ICupertinoChunkWriter chunkWriter) {
		this.chunkWriter = chunkWriter;
	}

	public IHTTPStreamerCupertinoLivePacketizerDataHandler getDataHandler() {
		return dataHandler;
	}

	public void setDataHandler(
			IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler) {
		this.dataHandler = dataHandler;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	/**
	 * Changes only this object's own checks; the packetizers and packet handler keep the value
	 * given at init until internalResetStream configures a new handler.
	 */
	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	/**
	 * Takes effect at the next chunk start.
	 */
	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

	public boolean isPacketizeAllStreamsAsTS()
	{
		return packetizeAllStreamsAsTS;
	}

	/**
	 * Read at each startChunk, so a change applies from the next chunk.
	 */
	public void setPacketizeAllStreamsAsTS(boolean packetizeAllStreamsAsTS)
	{
		this.packetizeAllStreamsAsTS = packetizeAllStreamsAsTS;
	}
    
    /**
     * Bitrate in bits per second over a ring of the last three chunks, e.g. 1,250,000 bytes over
     * 10000 ms gives 1,250,000 * 8 * 1000 / 10000 = 1,000,000.
     */
    class BitrateCalculator
    {
    	/**
    	 * -1 until the first chunk is added.
    	 */
    	long bitrate = -1;
    	int writeIndex = 0;
    	long totalSize = 0;
    	long totalDuration = 0;
    	int sizeList[] = new int[3];
    	long durationList[] = new long[3];
    	
    	// rolling average over the last three chunks
    	public void addChunk(int size, long duration)
    	{
    		// Once the ring is full, the oldest slot's size and duration are taken out of the
    		// totals before being overwritten.
    		if (this.writeIndex >= sizeList.length)
    		{
    			totalSize -= sizeList[writeIndex % sizeList.length];
    			totalDuration -= durationList[writeIndex % sizeList.length];
    		}
    		totalSize += size;
    		totalDuration += duration;
    		sizeList[writeIndex % sizeList.length] = size;
    		durationList[writeIndex % sizeList.length] = duration;
    		// A zero or negative total duration gives 1 instead of dividing by zero.
    		if (totalDuration > 0)
    			bitrate = totalSize * 8 * 1000 / totalDuration;
    		else
    			bitrate = 1;
    		writeIndex++;
    	}
    	
    	public long getBitrate()
    	{
    		return bitrate;
    	}
    	
    }

    class FlushResults
    {
    }

}
