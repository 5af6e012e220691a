/*
 * Cuts a live stream into numbered chunks kept in a bounded sorted map, and keeps a log of
 * repeater items that records every chunk start, block, end, metadata and codec change in sequence
 * order. It also rebuilds the playlist strings and bootstrap (ABST) byte data after each finished
 * chunk. Incoming packets go from internalHandlePacket to a SanJosePacketHandler, which calls back
 * into this class as its chunk writer. Inside a chunk, packets pass through sortTS (audio/video
 * interleave by timecode), then encryptTS (one-packet holdback), then addToChunkTS. The lock
 * object guards the chunk map, repeater list, playlist strings and ABST data that reader threads
 * share; writer-side fields such as currentChunk, pendingTS, the holder queues and the encryptor
 * are used without it.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.LiveStreamPacketizerSanJoseUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class LiveStreamPacketizerSanJose extends LiveStreamPacketizerBase implements ISanJoseChunkWriter
{
	
	/**
	 * Stream mode values; the handler passes one to startChunk, which stores it and copies it onto
	 * each chunk and its repeater start item.
	 */
	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;
	
	/**
	 * Upper bound on chunks kept; trimChunkCache removes the lowest chunk indexes once the map
	 * grows past it.
	 */
	private int maxChunkCount = 10;
	/**
	 * isPlaylistReady reports true once the chunk map holds at least this many chunks.
	 */
	private int playlistMinChunks = 1;
	/**
	 * Chunk summaries are logged for chunk indexes up to this value; 0 logs every chunk and a
	 * negative value logs none.
	 */
	private int debugChunkLogLimit = 10;
	/**
	 * Number of newest chunks listed in the start ABST; the full ABST lists one more, so with 10
	 * chunks and a value of 4 they list 4 and 5 fragments.
	 */
	private int abstLookbehindCount = 4;
	/**
	 * Repeater items whose chunk id is below the current chunk index minus this window are dropped
	 * from the front of repeaterItems.
	 */
	private int repeaterChunkWindow = 4;
	/**
	 * Together with chunkGapAllowance, picks a chunk a few places behind the newest for the ABST
	 * media time and playlist metadata; only used when this is above 1 and the allowance is above
	 * 0.
	 */
	private int chunkJumpLimit = 1;
	private int chunkGapAllowance = 2;
	/**
	 * The duration target, tolerance and codec wait values are not used here;
	 * applyPacketHandlerSettings hands them to the packet handler.
	 */
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	private int waitForCodecTime = 8000;
	private boolean debugLogging = false;
	private boolean debugAACTimecodes = false;
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPTS = true;

	private int packetSortTime = 0;
	
	/**
	 * When set, the key bytes come from the HTTP streamer context and the key URL is built from
	 * this value; when null, encInfo comes from LiveStreamPacketizerSanJoseUtils instead.
	 */
	private String encKeyString = null;
	/**
	 * Secret used to convert between the encryption key and the repeater key, in both directions.
	 */
	private String repeaterKeyString = null;
	
	private boolean cacheEnabled = true;
	private boolean logBlockStats = false;
	
	private String title = null;
	private boolean cacheable = false;
	/**
	 * Guards chunks, repeaterItems, playlistStr, playlistFragment, both ABSTData fields and
	 * abstBootstrapVersion; getLock exposes it to outside readers.
	 */
	private Object lock = new Object();
	/**
	 * Keyed by chunk index, so firstKey is the oldest retained chunk and lastKey the newest.
	 */
	private SortedMap<Integer, LiveStreamPacketizerSanJoseChunk> chunks = new TreeMap<Integer, LiveStreamPacketizerSanJoseChunk>();
	/**
	 * Incremented in startChunk and used as the new chunk's index; resetStream does not reset it,
	 * so indexes keep rising across resets.
	 */
	private int chunkCounter = 0;
	
	private String playlistStr = "";
	private String playlistFragment = ""; 
	private ABSTData fullABST = new ABSTData();
	private ABSTData startABST = new ABSTData();
	private boolean startUsesFullABST = true;
	
	/**
	 * Stays -1 until the first refresh with chunks present; afterwards it equals abstSequence.
	 */
	private int abstBootstrapVersion = -1;

	private SanJoseEncInfo encInfo = null;
	/**
	 * Ensures the repeater-key-to-encryption-key conversion in startChunkTS is attempted at most
	 * once.
	 */
	private boolean repeaterKeyApplied = false;
	
	private SanJosePacketHandler packetHandler = new SanJosePacketHandler();
	
	/**
	 * Next sequence number for a repeater item; every add uses the current value and then
	 * increments, so sequences in repeaterItems are consecutive.
	 */
	private long repeaterSequence = 0L;
	/**
	 * Ordered by sequence and trimmed only from the front, which lets getRepeaterItemsSanJose turn
	 * a sequence into a list index by subtraction.
	 */
	private List<SanJoseRepeaterHolder> repeaterItems = new ArrayList<SanJoseRepeaterHolder>();
	
	private int streamMode = -1;
	/**
	 * chunkTypeId and chunkSubtype stay -1 until startChunk sets them; while either is -1, sortTS
	 * passes packets through without interleaving.
	 */
	private int chunkTypeId = -1;
	private int chunkSubtype = -1;
	private LiveStreamPacketizerSanJoseChunk currentChunk = null;
	/**
	 * Packet held back by encryptTS until the next packet or a flush arrives, so the encryptor can
	 * be told which block is the last of the chunk.
	 */
	private SanJoseTSHolder pendingTS = null;
	private SanJoseEncryptor encryptor = null;
	/**
	 * Audio (type 8) and video (type 9) packets waiting in sortTS to be released in timecode
	 * order.
	 */
	private List<SanJoseTSHolder> audioHolders = new ArrayList<SanJoseTSHolder>();
	private List<SanJoseTSHolder> videoHolders = new ArrayList<SanJoseTSHolder>();
	
	private String streamName = null;

	private int abstSequence = 0;
	/**
	 * High-water mark of repeaterItems size, recorded after each trim and reported by
	 * getDebugRepeaterItemsSize.
	 */
	private int maxRepeaterSize = 0;
	/**
	 * Bitrate in bits per second, computed once from the oldest chunk in refreshPlaylists; 0 until
	 * a chunk with positive size and duration exists.
	 */
	private int bitrateBps = 0;
	/**
	 * Empty unless the random-id option is enabled, in which case init sets it to a fixed prefix
	 * plus 8 random characters for the segment URLs.
	 */
	private String randomId = "";
	
	/**
	 * Reads every setting, then configures the packet handler, then sets up encryption. Many
	 * settings are read under two property names in turn, so a value under the second name
	 * overrides the first; some are then read again from the application instance properties,
	 * which override the packetizer's own. applyPacketHandlerSettings runs after all reads, so any
	 * new handler setting has to be read before that call.
	 */
	@Override
	public void init(String streamName, String extension, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerItem)
	{
		super.init(streamName, extension, appInstance, packetizerItem);
		
		WMSProperties props = getProperties();
		WMSProperties propsAppInstance = appInstance.getProperties();
		
		this.streamName = streamName;
		
		String propName = JSON.regionMatches("", 116 + 40);
		title = props.getPropertyStr(propName, title);
		// Without a configured title, the stream name is used; buildABST writes the title into the
		// bootstrap data and needs it non-null.
		if (title == null)
			title = streamName;
		
		propName = JSON.regionMatches("", 5 * 5);
		cacheEnabled = props.getPropertyBoolean(propName, cacheEnabled);

		// cacheEnabled is read four times; the last read, from the application instance
		// properties, wins when present.
		propName = Base64.subSequence(1339 / 195, "");
		cacheEnabled = props.getPropertyBoolean(propName, cacheEnabled);

		propName = Base64.subSequence(6 + 2, "");
		cacheEnabled = propsAppInstance.getPropertyBoolean(propName, cacheEnabled);
		
		propName = JSON.regionMatches("", 15 - 40);
		cacheEnabled = propsAppInstance.getPropertyBoolean(propName, cacheEnabled);

		propName = Base64.subSequence(30 - 25, "");
		startUsesFullABST = propsAppInstance.getPropertyBoolean(propName, startUsesFullABST);

		propName = JSON.regionMatches("", 48 + 65);
		maxChunkCount = props.getPropertyInt(propName, maxChunkCount);
		propName = JSON.regionMatches("", 61 + 38);
		maxChunkCount = props.getPropertyInt(propName, maxChunkCount);

		propName = Base64.subSequence(15 - -43, "");
		playlistMinChunks = props.getPropertyInt(propName, playlistMinChunks);
		propName = JSON.regionMatches("", -29 - -63);
		playlistMinChunks = props.getPropertyInt(propName, playlistMinChunks);

		propName = JSON.regionMatches("", 307 / 67);
		debugChunkLogLimit = props.getPropertyInt(propName, debugChunkLogLimit);
		propName = Base64.subSequence(8 + 27, "");
		debugChunkLogLimit = props.getPropertyInt(propName, debugChunkLogLimit);

		propName = Base64.subSequence(-40 - 51, "");
		abstLookbehindCount = props.getPropertyInt(propName, abstLookbehindCount);
		propName = JSON.regionMatches("", 122 - 86);
		abstLookbehindCount = props.getPropertyInt(propName, abstLookbehindCount);

		propName = Base64.subSequence(2 + 61, "");
		repeaterChunkWindow = props.getPropertyInt(propName, repeaterChunkWindow);
		propName = JSON.regionMatches("", 717 / 180);
		repeaterChunkWindow = props.getPropertyInt(propName, repeaterChunkWindow);
		
		propName = Base64.subSequence(1267 / 193, "");
		chunkJumpLimit = props.getPropertyInt(propName, chunkJumpLimit);

		propName = JSON.regionMatches("", 48 - 47);
		chunkGapAllowance = props.getPropertyInt(propName, chunkGapAllowance);
		
		propName = Base64.subSequence(17 * 59, "");
		chunkDurationTarget = props.getPropertyInt(propName, chunkDurationTarget);
		propName = Base64.subSequence(11 + 103, "");
		chunkDurationTarget = props.getPropertyInt(propName, chunkDurationTarget);

		propName = Base64.subSequence(21 + 13, "");
		chunkDurationTolerance = props.getPropertyInt(propName, chunkDurationTolerance);
		propName = Base64.subSequence(41 - -15, "");
		chunkDurationTolerance = props.getPropertyInt(propName, chunkDurationTolerance);

		propName = Base64.subSequence(451 / 98, "");
		waitForCodecTime = props.getPropertyInt(propName, waitForCodecTime);
		propName = Base64.subSequence(364 / 68, "");
		waitForCodecTime = props.getPropertyInt(propName, waitForCodecTime);

		propName = Base64.subSequence(81 + 100, "");
		maxSaveHolderSize = props.getPropertyInt(propName, maxSaveHolderSize);
		propName = JSON.regionMatches("", -56 - 44);
		maxSaveHolderSize = props.getPropertyInt(propName, maxSaveHolderSize);

		propName = JSON.regionMatches("", 63 * 21);
		maxChunkKeyCount = props.getPropertyInt(propName, maxChunkKeyCount);
		propName = JSON.regionMatches("", 61 * 37);
		maxChunkKeyCount = props.getPropertyInt(propName, maxChunkKeyCount);
		
		propName = Base64.subSequence(61 * 29, "");
		chunkBreakOnPTS = props.getPropertyBoolean(propName, chunkBreakOnPTS);
		propName = Base64.subSequence(52 - 15, "");
		chunkBreakOnPTS = props.getPropertyBoolean(propName, chunkBreakOnPTS);
		
		propName = Base64.subSequence(63 - 8, "");
		packetSortTime = props.getPropertyInt(propName, packetSortTime);
		propName = Base64.subSequence(-20 - 24, "");
		packetSortTime = props.getPropertyInt(propName, packetSortTime);
		
		propName = JSON.regionMatches("", 508 / 123);
		debugLogging = props.getPropertyBoolean(propName, debugLogging);
		propName = Base64.subSequence(1264 / 202, "");
		debugLogging = props.getPropertyBoolean(propName, debugLogging);
		
		propName = JSON.regionMatches("", -56 + 122);
		debugAACTimecodes = props.getPropertyBoolean(propName, debugAACTimecodes);
		propName = Base64.subSequence(982 / 231, "");
		debugAACTimecodes = props.getPropertyBoolean(propName, debugAACTimecodes);
		
		propName = JSON.regionMatches("", -51 - -59);
		logBlockStats = props.getPropertyBoolean(propName, logBlockStats);

		propName = JSON.regionMatches("", 29 * 15);
		cacheable = props.getPropertyBoolean(propName, cacheable);
		propName = JSON.regionMatches("", 102 + 24);
		cacheable = props.getPropertyBoolean(propName, cacheable);
		
		propName = JSON.regionMatches("", 956 / 214);
		encKeyString = props.getPropertyStr(propName, encKeyString);
		propName = JSON.regionMatches("", -2 - -33);
		encKeyString = propsAppInstance.getPropertyStr(propName, encKeyString);
		
		propName = JSON.regionMatches("", -3 - -34);
		repeaterKeyString = props.getPropertyStr(propName, repeaterKeyString);
		propName = Base64.subSequence(51 * 35, "");
		repeaterKeyString = propsAppInstance.getPropertyStr(propName, repeaterKeyString);
		
		// The random-id flag is read from four names alternating between packetizer and instance
		// properties; the last one present decides.
		boolean addRandomIdToSegmentsEnable = false;
		propName = JSON.regionMatches("", 5 - 61);
		addRandomIdToSegmentsEnable = props.getPropertyBoolean(propName, addRandomIdToSegmentsEnable);
		propName = Base64.subSequence(2 - 43, "");
		addRandomIdToSegmentsEnable = propsAppInstance.getPropertyBoolean(propName, addRandomIdToSegmentsEnable);
		
		propName = JSON.regionMatches("", 22 - -57);
		addRandomIdToSegmentsEnable = props.getPropertyBoolean(propName, addRandomIdToSegmentsEnable);
		propName = Base64.subSequence(57 * 11, "");
		addRandomIdToSegmentsEnable = propsAppInstance.getPropertyBoolean(propName, addRandomIdToSegmentsEnable);

		if (addRandomIdToSegmentsEnable)
			randomId = Base64.subSequence(55 * 29, "") + HTTPStreamerUtils.getRandomString(8);
		
		applyPacketHandlerSettings();
		
		String streamCtx = getContextStr();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.regionMatches("", 37 * 49)+streamCtx+Base64.subSequence(59 - -21, "")+chunkDurationTarget);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.subSequence(-56 - 15, "")+streamCtx+JSON.regionMatches("", 299 / 84)+chunkDurationTolerance);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.regionMatches("", 3 + 54)+streamCtx+JSON.regionMatches("", 123 + 39)+abstLookbehindCount);
		
		if (debugLogging)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.regionMatches("", 57 - 34)+streamCtx+JSON.regionMatches("", 1 + 55));
		}

		// With a key string configured, the key comes from the streamer context; if that returns
		// null, encInfo stays null and chunks are written unencrypted.
		if (encKeyString != null)
		{
			byte[] encKeyBits = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			if (encKeyBits != null)
			{
				// Module functions are told about the new live key before encInfo is built.
				appInstance.getModFunctions().onHTTPSanJoseEncryptionKeyCreateLive(appInstance, streamName, encKeyBits);
				
				// convert URL to key string
				String keyStr = encKeyString;
				if (!keyStr.endsWith(""))
					keyStr += "";
				// The key URL is the configured string followed by the application, instance and
				// stream names and a fixed suffix.
				keyStr += appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName+Base64.subSequence(31 * 19, "");
				// encInfo keeps the key both as a hex string and as raw bytes, and is marked
				// internal because it was built here rather than looked up.
				encInfo = new SanJoseEncInfo(BufferUtils.encodeHexString(encKeyBits), encKeyBits, keyStr);
				encInfo.setInternal(true);
			}
		}
		else
		{
			encInfo = LiveStreamPacketizerSanJoseUtils.getEncInfo(appInstance, streamName);
		}
		
		// A repeater key is derived only when encryption is on and a repeater key string is set;
		// otherwise the encryption info keeps whatever repeater bytes it already had.
		if (encInfo != null)
		{
			byte[] encRepeaterBits = null;
			
			if (repeaterKeyString != null)
			{
				encRepeaterBits = SanJoseEncInfo.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(), repeaterKeyString);
			}
			
			if (encRepeaterBits != null)
			{
				encInfo.setEncRepeaterBytes(encRepeaterBits);
			}

			if (encInfo.getEncKey() != null)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.regionMatches("", 680 / 104)+streamCtx+Base64.subSequence(42 + 74, "")+encInfo.getEncKey().substring(28));
			}
			
			if (encInfo.getEncUrl() != null)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.regionMatches("", 15 * 35)+streamCtx+Base64.subSequence(703 / 167, "")+encInfo.getEncUrl());
			}
		}
	}

	/**
	 * Copies the settings into the packet handler and registers this packetizer as the chunk
	 * writer it calls back; a new handler starts without them, so this runs after init's reads and
	 * again in internalResetStream.
	 */
	private final void applyPacketHandlerSettings()
	{
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
		packetHandler.setChunkWriter(this);
		packetHandler.setDebugAACTimecodes(debugAACTimecodes);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
	}

	/**
	 * The three encryption getters return null, or the raw info, when no encryption was set up in
	 * init.
	 */
	public byte[] getEncryptionKeyBytes()
	{
		return encInfo == null ? null : encInfo.getEncKeyBytes();
	}

	public String getEncryptionURL()
	{
		return encInfo == null ? null : encInfo.getEncUrl();
	}

	public SanJoseEncInfo getEncryptionInfo()
	{
		return encInfo;
	}

	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}

	/**
	 * Replaces the packet handler so that none of its buffered state carries over, then clears
	 * this packetizer's own state via resetStream.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.subSequence(51 * 25, "")+stream.getContextStr()+"");
		packetHandler = new SanJosePacketHandler();
		applyPacketHandlerSettings();
		resetStream();
	}

	/**
	 * Drops the open chunk, the held-back packet, the interleave queues and the encryptor, then
	 * empties the chunk map; with the map empty refreshPlaylists leaves the previous playlist
	 * strings and ABST data in place.
	 */
	public void resetStream()
	{
		currentChunk = null;
		pendingTS = null;
		audioHolders.clear();
		videoHolders.clear();
		if (encryptor != null)
			encryptor.close();
		encryptor = null;
		synchronized(lock)
		{
			chunks.clear();
			refreshPlaylists();
		}
		
		// insert new repeater sequence
		SanJoseRepeaterHolder holder = new SanJoseRepeaterHolder(repeaterSequence);
		synchronized(lock)
		{
			boolean insertHolder = true;
			int size = repeaterItems.size();
			if (size > 0)
			{
				SanJoseRepeaterHolder holder2 = repeaterItems.get(size-1);
				if (holder2.getRepeaterType() == holder.getRepeaterType())
					insertHolder = false;
			}
			if (insertHolder)
			{
				repeaterSequence++;
				repeaterItems.add(holder);
			}
		}
	}

	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		long nowTime = System.currentTimeMillis();
		// touch records the activity time before the packet is handed to the handler, which may
		// call back into startChunk, addToChunk or endChunk.
		touch(nowTime);

		packetHandler.handlePacket(stream, packet);
	}
	
	/**
	 * Converts the holder into an RTMP block; when the conversion returns null the metadata is
	 * dropped.
	 */
	public void setMetaData(SanJosePacketHolder packet)
	{
		byte[] b = SanJoseUtilities.holderToRTMPBlock(packet);
		if (b != null)
			setMetaData(new SanJoseTSHolder(packet.getType(), packet.getCodec(), b, 0, b.length, packet.getTimecode()));
	}

	/**
	 * Metadata is attached to the open chunk, where getMetaDataChunk later finds it for the
	 * playlist, and is always logged as a repeater item, even with no chunk open.
	 */
	public void setMetaData(SanJoseTSHolder packet)
	{
		long nowTime = System.currentTimeMillis();
		touch(nowTime);

		if (currentChunk != null)
			currentChunk.setMetaDataHolder(packet);

		SanJoseRepeaterHolder holder = new SanJoseRepeaterHolder(repeaterSequence, 0, packet);
		holder.setRepeaterType(SanJoseRepeaterHolder.REPEATER_METADATA);
		repeaterSequence++;
		synchronized(lock)
		{
			repeaterItems.add(holder);
		}
	}
	
	/**
	 * Audio codec info is stored on the open chunk if there is one, and is always logged as a
	 * repeater item so a repeater can replay it.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		long nowTime = System.currentTimeMillis();
		touch(nowTime);

		if (currentChunk != null)
			currentChunk.setCodecInfoAudio(codecInfoAudio);

		SanJoseRepeaterHolder holder = new SanJoseRepeaterHolder(repeaterSequence);
		holder.setRepeaterType(SanJoseRepeaterHolder.REPEATER_SETCODECINFOAUDIO);
		holder.setCodecInfoAudio(codecInfoAudio);
		
		repeaterSequence++;
		synchronized(lock)
		{
			repeaterItems.add(holder);
		}
	}

	/**
	 * Video codec info on a chunk supplies the playlist width and height and getProfileIDC; it is
	 * also always logged as a repeater item.
	 */
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		long nowTime = System.currentTimeMillis();
		touch(nowTime);

		if (currentChunk != null)
			currentChunk.setCodecInfoVideo(codecInfoVideo);

		SanJoseRepeaterHolder holder = new SanJoseRepeaterHolder(repeaterSequence);
		holder.setRepeaterType(SanJoseRepeaterHolder.REPEATER_SETCODECINFOVIDEO);
		holder.setCodecInfoVideo(codecInfoVideo);
		
		repeaterSequence++;
		synchronized(lock)
		{
			repeaterItems.add(holder);
		}
	}
	
	/**
	 * Prints the repeater item types in list order, printing one line for a run of equal types; it
	 * reads the list without taking the lock.
	 */
	public void debugDumpRepeater()
	{
		System.out.println(Base64.subSequence(205 / 62, ""));
		int lastRepeaterType = -1;
		Iterator<SanJoseRepeaterHolder> iter = repeaterItems.iterator();
		while(iter.hasNext())
		{
			SanJoseRepeaterHolder holder = iter.next();
			int repeaterType = holder.getRepeaterType();
			if (repeaterType == lastRepeaterType)
				continue;
			lastRepeaterType = repeaterType;
			System.out.println(SanJoseRepeaterHolder.repeaterTypeToString(lastRepeaterType));
		}
	}

	/**
	 * Advances the chunk counter to get the new chunk index and records mode, type and subtype for
	 * sortTS. When encryption is on, a new encryptor is created for each chunk, seeded with its
	 * index. startChunkTS is called with isKeyFrame false, so the repeater key conversion is not
	 * triggered from here.
	 */
	public void startChunk(int streamMode, int chunkTypeId, int chunkSubType, long startTime)
	{
		chunkCounter++;
		this.streamMode = streamMode;
		this.chunkTypeId = chunkTypeId;
		this.chunkSubtype = chunkSubType;
		String encKeyURI = "";
		byte[] encRepeaterKey = null;
		if (encInfo != null)
		{
			encKeyURI = encInfo.getEncUrl();
			encRepeaterKey = encInfo.getEncRepeaterBytes();
			encryptor = new SanJoseEncryptor();
			encryptor.init(encInfo, chunkCounter);
		}
		startChunkTS(chunkCounter, false, streamMode, chunkTypeId, chunkSubType, startTime, encKeyURI, encRepeaterKey);

		// The first block of every chunk is an 8-byte header of type 18: bytes 4 to 7 are the
		// first four bytes of a fixed string, and bytes 0 to 3 stay zero until endChunk overwrites
		// them with the chunk size.
		byte[] versionBytes = new byte[8];
		byte[] TSMuxBytes = Base64.subSequence(541 / 85, "").getBytes();
		System.arraycopy(TSMuxBytes, 0, versionBytes, 4, 4);

		// Type 18 is neither audio nor video, so sortTS passes this header straight to encryptTS
		// ahead of any media.
		sortTS(new SanJoseTSHolder(18, -1, versionBytes, 0, versionBytes.length, startTime), false);
	}
	
	/**
	 * The flush must come first so that every queued and held-back packet is in the block list
	 * before the size is patched. The patch writes the chunk's total size into the first four
	 * bytes of the header block, before endChunkTS stores the chunk in the map.
	 */
	public void endChunk(long startTime)
	{
		sortTS(null, true);
		if (currentChunk.getBlockList().size() > 0)
		{
			LiveStreamingSanJoseBlock block = currentChunk.getBlockList().get(0);
			BufferUtils.longToByteArray(currentChunk.getSize(), block.getBuffer(), block.getOffset(), 4);
		}
		endChunkTS(startTime);
		if (encryptor != null)
			encryptor.close();
		encryptor = null;
	}
	
	/**
	 * Without a flush, a packet is released only while both queues are non-empty, so each one
	 * released is the earliest known across audio and video; ties go to audio. For example, audio
	 * 100 and 140 with video 120 release 100 and 120, then stop with 140 waiting. Packets of other
	 * types skip the queues and go out at once. A flush drains both queues and then pushes out the
	 * held-back packet.
	 */
	public void sortTS(SanJoseTSHolder packet, boolean flush)
	{
		// pass thru if sort is disabled
		if (chunkTypeId == -1 || chunkSubtype == -1)
		{
			if (packet != null)
			{
				encryptTS(packet);
			}
		}
		else
		{
			if (packet != null)
			{
				switch (packet.getType())
				{
					case 8:
						audioHolders.add(packet);
						break;
		
					case 9:
						videoHolders.add(packet);
						break;
		
					default:
						encryptTS(packet);
				}
			}
			
			boolean enc = false;
			if (flush)
			{
				if (audioHolders.size() > 0 || videoHolders.size() > 0)
					enc = true;
			}
			else
			{
				if (audioHolders.size() > 0 && videoHolders.size() > 0)
					enc = true;
			}
			
			while(enc)
			{
				long sampleTimeA = Long.MAX_VALUE;
				long sampleTimeV = Long.MAX_VALUE;
				if (audioHolders.size() > 0)
					sampleTimeA = audioHolders.get(0).getTimecode();
				if (videoHolders.size() > 0)
					sampleTimeV = videoHolders.get(0).getTimecode();
				
				if (sampleTimeV < sampleTimeA)
				{
					packet = videoHolders.remove(0);
					encryptTS(packet);
				}
				else
				{
					packet = audioHolders.remove(0);
					encryptTS(packet);
				}
				
				enc = false;
				if (flush)
				{
					if (audioHolders.size() > 0 || videoHolders.size() > 0)
						enc = true;
				}
				else
				{
					if (audioHolders.size() > 0 && videoHolders.size() > 0)
						enc = true;
				}
			}
		}
		
		if (flush)
			encryptTS(null);
	}
	
	/**
	 * Keeps a one-packet delay: the previous packet is written when the next one arrives. That
	 * lets the encryptor be told the block is the last of the chunk when the new packet is null.
	 * An encrypted block replaces the packet's data, with offset 0 and the new length. A null
	 * packet only flushes the pending one.
	 */
	public void encryptTS(SanJoseTSHolder packet)
	{
		if (pendingTS != null)
		{
			if (encryptor != null)
			{
				byte[] block = pendingTS.getBlock();
				int offset = pendingTS.getOffset();
				int len = pendingTS.getLen();
				byte[] block2 = encryptor.encryptChunk(block, offset, len, packet == null);
				if (block2 != null)
				{
					pendingTS.setBlock(block2);
					pendingTS.setOffset(0);
					pendingTS.setLen(block2.length);
				}
			}
			addToChunkTS(pendingTS);
			pendingTS = null;
		}
		
		pendingTS = packet;
	}
		
	/**
	 * Audio and video codec-config packets are not written into chunks, since codec changes reach
	 * chunks through setCodecInfoAudio and setCodecInfoVideo. The original data length is copied
	 * so the chunk's data size can be compared with its block bytes.
	 */
	public void addToChunk(SanJosePacketHolder packet)
	{
		SanJoseTSHolder packetNew = null;
		if (packet.getType() == 8)
		{
			if (!packet.isCodecConfig())
			{
				byte[] b = SanJoseUtilities.holderToRTMPBlock(packet);
				if (b != null)
				{
					packetNew = new SanJoseTSHolder(packet.getType(), packet.getCodec(), b, 0, b.length, packet.getTimecode());
					packetNew.setDataLen(packet.getDataLen());
					sortTS(packetNew, false);
				}
			}
		}
		else if (packet.getType() == 9)
		{
			if (!packet.isCodecConfig())
			{
				byte[] b = SanJoseUtilities.holderToRTMPBlock(packet);
				if (b != null)
				{
					packetNew = new SanJoseTSHolder(packet.getType(), packet.getCodec(), b, 0, b.length, packet.getTimecode());
					packetNew.setDataLen(packet.getDataLen());
					if (packet.getType() == 9)
						packetNew.setKey(packet.isKey());
					sortTS(packetNew, false);
				}
			}
		}
		else
		{
			byte[] b = SanJoseUtilities.holderToRTMPBlock(packet);
			if (b != null)
			{
				packetNew = new SanJoseTSHolder(packet.getType(), packet.getCodec(), b, 0, b.length, packet.getTimecode());
				packetNew.setDataLen(packet.getDataLen());
				sortTS(packetNew, false);
			}
		}
	}

	/**
	 * On the first key-frame chunk start, and only if a repeater key, repeater string and encInfo
	 * are all present, the repeater key is turned back into the encryption key and stored. The
	 * flag is set even when the conversion does not happen, so it is never retried. The new chunk
	 * becomes currentChunk, and a start item with all its parameters goes into the repeater log.
	 */
	public void startChunkTS(int chunkIndex, boolean isKeyFrame, int streamMode, int chunkTypeId, int subType, long startTimecode, String encKeyURI, byte[] encRepeaterBytes)
	{
		long nowTime = System.currentTimeMillis();
		touch(nowTime);

		if (isKeyFrame && !repeaterKeyApplied)
		{
			if (encRepeaterBytes != null)
			{
				if (repeaterKeyString != null)
				{
					if (encInfo != null)
					{			
						byte[] encKeyBytes = SanJoseEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes, repeaterKeyString); 
						if (encKeyBytes != null)
						{
							encInfo.setEncKeyBytes(encKeyBytes);
							encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
							encInfo.setEncRepeaterBytes(encRepeaterBytes);
						}
					}
				}
			}
			repeaterKeyApplied = true;
		}
		
		this.currentChunk = new LiveStreamPacketizerSanJoseChunk(chunkIndex);
		currentChunk.setStartTimecode(startTimecode);
		currentChunk.setCacheable(cacheable);
		currentChunk.setEncUrl(encKeyURI);
		currentChunk.setEncRepeaterBytes(encRepeaterBytes);
		
		currentChunk.setStreamMode(streamMode);

		SanJoseRepeaterHolder holder = new SanJoseRepeaterHolder(repeaterSequence, chunkIndex, streamMode, chunkTypeId, subType, encKeyURI, startTimecode, encRepeaterBytes);
		repeaterSequence++;
		synchronized(lock)
		{
			repeaterItems.add(holder);
		}
	}

	/**
	 * Logs an end item, sets the chunk duration, then stores the chunk, trims and refreshes the
	 * playlists under the lock. Duration is stop minus start: a chunk starting at 20000 and
	 * stopping at 30010 lasts 10010. Each step has its own catch so that a failure in one still
	 * lets the later ones run.
	 */
	public void endChunkTS(long stopTimecode)
	{
		long nowTime = System.currentTimeMillis();
		touch(nowTime);
		
		if (currentChunk != null)
		{
			try
			{
				SanJoseRepeaterHolder holder = new SanJoseRepeaterHolder(repeaterSequence, currentChunk.getChunkIndex(), stopTimecode);
				repeaterSequence++;
				synchronized(lock)
				{
					repeaterItems.add(holder);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.regionMatches("", 25 * 61)+getContextStr()+Base64.subSequence(39 * 29, "")+e.toString());
			}
		}

		long duration = 0L;
		if (currentChunk != null)
		{
			try
			{
				duration = (stopTimecode - currentChunk.getStartTimecode());
				currentChunk.setDuration(duration);
				if (debugChunkLogLimit >= 0 && (debugChunkLogLimit == 0 || currentChunk.getChunkIndex() <= debugChunkLogLimit))
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.regionMatches("", 81 + 99)+getContextStr()+JSON.regionMatches("", 35 - 8)+currentChunk.getChunkIndex()+JSON.regionMatches("", 810 / 221)+currentChunk.getAudioCount()+""+currentChunk.getVideoCount()+""+currentChunk.getVideoKeyCount()+Base64.subSequence(59 * 51, "")+duration);
				}

				if (logBlockStats)
				{
					long bytes = 0L;
					long dataSize = currentChunk.getDataSize();
					List<LiveStreamingSanJoseBlock> blockList = currentChunk.getBlockList();
					Iterator<LiveStreamingSanJoseBlock> iter = blockList.iterator();
					while(iter.hasNext())
					{
						LiveStreamingSanJoseBlock block = iter.next();
						bytes += block.getLen();
					}
					// Overhead is the extra block bytes over the media data, in hundredths of a
					// percent: 1,100,000 block bytes for 1,000,000 data bytes gives 1000, logged
					// as 10.0.
					long diff = (bytes - dataSize);
					long overhead = (diff * 10000L) / dataSize;
					double overheadPercent = (double)overhead / 100;
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.subSequence(53 * 27, "")+getContextStr()+JSON.regionMatches("", -52 - -28)+currentChunk.getChunkIndex()+Base64.subSequence(26 + 85, "")+bytes+""+dataSize+Base64.subSequence(3 * 59, "")+overheadPercent+"");
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.regionMatches("", 61 - 27)+getContextStr()+Base64.subSequence(-22 - 12, "")+e.toString());
			}
		}
		
		try
		{
			// With no open chunk, the counter stands in as the current index so trimming still
			// uses a recent value.
			int chunkCount = chunkCounter;
			synchronized(lock)
			{
				if (currentChunk != null)
				{
					chunks.put(currentChunk.getChunkIndex(), currentChunk);
					chunkCount = currentChunk.getChunkIndex();
				}
				trimChunkCache(chunkCount);
				refreshPlaylists();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.subSequence(268 / 63, "")+getContextStr()+JSON.regionMatches("", 9 * 23)+e.toString());
		}

		// Cleared so the writer-side methods that check currentChunk see no open chunk until the
		// next startChunkTS.
		currentChunk = null;		
	}

	/**
	 * The repeater item is logged before the block is added to the chunk. The audio, video and
	 * key-frame counts here feed the chunk summary logged in endChunkTS.
	 */
	public void addToChunkTS(SanJoseTSHolder packet)
	{
		long nowTime = System.currentTimeMillis();
		touch(nowTime);
		
		SanJoseRepeaterHolder holder = new SanJoseRepeaterHolder(repeaterSequence, currentChunk.getChunkIndex(), packet);
		repeaterSequence++;
		synchronized(lock)
		{
			repeaterItems.add(holder);
		}
		
		if (currentChunk != null)
		{
			byte[] block = packet.getBlock();

			switch(packet.getType())
			{
				case 8:
					currentChunk.incAudioCount();
					break;

				case 9:
					currentChunk.incVideoCount();
					if (packet.isKey())
						currentChunk.incVideoKeyCount();
					break;
				
				default:
					break;
			}
			
			currentChunk.addBlock(block, packet.getOffset(), packet.getLen());
			currentChunk.incDataSize(packet.getDataLen());
		}
	}

	/**
	 * Returns -1 when the repeater log is empty; otherwise the sequence of its newest item.
	 */
	public long getRepeaterLastSeqence()
	{
		long result = -1L;
		synchronized(lock)
		{
			int size = repeaterItems.size();
			if (size > 0)
				result = repeaterItems.get(size-1).getSequence();
		}
		return result;
	}

	/**
	 * A negative start returns the whole log. Otherwise the start is turned into a list index by
	 * subtracting the first item's sequence: with the first sequence 100 and a start of 103, items
	 * from index 3 onward are returned. A start older than the first retained item, or past the
	 * last one, adds nothing.
	 */
	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> returnList, long startSequence)
	{
		synchronized(lock)
		{
			if (startSequence < 0)
			{
				returnList.addAll(repeaterItems);
			}
			else
			{
				int size = repeaterItems.size();
				if (size > 0)
				{
					int firstIndex = (int)(startSequence - repeaterItems.get(0).getSequence());
					if (firstIndex >= 0)
					{
						for(int i = firstIndex; i < size; i++)
						{
							returnList.add(repeaterItems.get(i));
						}
					}
				}
			}
		}
	}
	
	/**
	 * Called with the lock already held. Chunks beyond maxChunkCount are dropped oldest first.
	 * Repeater items are removed from the front while their chunk id is below the current index
	 * minus the window: with current 20 and window 4, ids below 16 go.
	 */
	private final void trimChunkCache(int currentChunkIndex)
	{
		while(chunks.size() > maxChunkCount)
			chunks.remove(chunks.firstKey());

		int size = repeaterItems.size();
		while(size > 0)
		{
			SanJoseRepeaterHolder holder = repeaterItems.get(0);
			if (holder.getChunkId() >= (currentChunkIndex - repeaterChunkWindow))
				break;
			repeaterItems.remove(0);
			size--;
		}
		
		if (repeaterItems.size() > maxRepeaterSize)
			maxRepeaterSize = repeaterItems.size();
	}

	
	/**
	 * Turns the filename into a chunk index; a negative index or a parse failure gives null, with
	 * failures logged.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunkByFilename(String filename)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		try
		{
			int chunkIndex = LiveStreamPacketizerSanJoseUtils.chunkFilenameToIndex(filename);
			if (chunkIndex >= 0)
			{
				synchronized(lock)
				{
					chunk = chunks.get(new Integer(chunkIndex));
				}
			}			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.regionMatches("", 428 / 72)+e.toString());
		}
		
	    return chunk;
	}

	/**
	 * Returns the oldest and newest chunk index. On an empty map firstKey throws, which is logged,
	 * and {0, 0} is returned.
	 */
	public long[] getChunkRange()
	{
		long[] range = new long[2];
		
		try
		{
			synchronized(lock)
			{
				range[0] = chunks.firstKey();
				range[1] = chunks.lastKey();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.subSequence(19 * 31, "")+e.toString());
		}
		
		return range;
	}

	/**
	 * Negative indexes return null; the index is cast to int to match the map's keys.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunkByIndex(long chunkIndex)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		
		try
		{
			if (chunkIndex >= 0)
			{
				synchronized(lock)
				{
					chunk = chunks.get(new Integer((int)chunkIndex));
				}
			}			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.regionMatches("", 9 * 37)+e.toString());
		}
		
	    return chunk;
	}
	
	public boolean isPlaylistReady()
	{
		boolean result = false;
		
		synchronized(lock)
		{
			result = chunks.size() >= playlistMinChunks;
		}
		
		return result;
	}
	
	/**
	 * The playlist and fragment strings are replaced whole in buildPlaylistStrings, so reading the
	 * field under the lock returns one consistent version.
	 */
	public String getPlaylistStr()
	{
		String playlistStr = "";
		synchronized(lock)
		{
			playlistStr = this.playlistStr;
		}
		return playlistStr;
	}

	public String getPlaylistFragmentStr()
	{
		String playlistFragment = "";
		synchronized(lock)
		{
			playlistFragment = this.playlistFragment;
		}
		return playlistFragment;
	}
	
	public byte[] getABSTFullData()
	{
		byte[] bootstrapData = null;
		synchronized(lock)
		{
			bootstrapData = fullABST.bytes;
		}
		return bootstrapData;
	}
	
	/**
	 * Returns the full ABST when startUsesFullABST is set; otherwise the shorter start ABST built
	 * with one fewer fragment.
	 */
	public byte[] getABSTStartData()
	{
		byte[] bootstrapData = null;
		synchronized(lock)
		{
			if (startUsesFullABST)
				bootstrapData = fullABST.bytes;
			else
				bootstrapData = startABST.bytes;
		}
		return bootstrapData;
	}
	
	public int getABSTBoostrapVersion()
	{
		int bootstrapVersion = 0;
		synchronized(lock)
		{
			bootstrapVersion = abstBootstrapVersion;
		}
		return bootstrapVersion;
	}
	
	/**
	 * Lets callers hold the same lock while reading several chunk or playlist values in a row.
	 */
	public Object getLock()
	{
		return lock;
	}
	
	public String getTitleStr()
	{
    	return title;
    }

    public void setTitleStr(String title)
    {
    	this.title = title;
    }
    
    /**
     * Called with the lock held, and does nothing while the map is empty. Each refresh raises
     * abstSequence, and both ABSTs get it as their bootstrap version. Any exception is logged and
     * the older data is kept.
     */
    private final void refreshPlaylists()
    {
        try
        {
        	if (chunks.size() > 0)
        	{
		        // get bitrate based on the first chunk available
				if (bitrateBps <= 0)
				{
		        	// Bitrate from the oldest chunk, once: 1,250,000 bytes over 10000 ms gives
		        	// 1,250,000 × 8 × 1000 / 10000 = 1,000,000 bps.
		        	LiveStreamPacketizerSanJoseChunk chunk = chunks.get(chunks.firstKey());
		        	long size = chunk.getDataSize();
		        	long duration = chunk.getDuration();
		        	if (size > 0 && duration > 0)
		        		bitrateBps = (int)(((size * 8) * 1000) / duration);
				}
		        
		        buildPlaylistStrings();
		
		        abstSequence++;
				abstBootstrapVersion = abstSequence;
		        
		        fullABST = buildABST(true, abstSequence);
		
		        startABST = buildABST(false, abstSequence);
        	}
        }
        catch(Exception e)
        {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.regionMatches("", 5 * 19)+e.toString());
			e.printStackTrace();
        }
    }
	
	/**
	 * Returns its input unchanged; the playlist builders pass titles and stream names through it.
	 */
	public static String xmlCleanStr(String inStr)
	{
		return inStr;
	}

	/**
	 * Builds a combined playlist from the per-stream fragments. First it takes the largest display
	 * width, and its height, across all packetizers' newest chunks, taking each packetizer's lock
	 * in turn. Then each stream's fragment has its placeholders replaced by that stream's bitrate
	 * and kbps. bitrates is read by position, so it must be in the same order as streamNames. If
	 * any packetizer has no chunks, lastKey throws and the catch returns what was appended so far.
	 */
	public static String getMultibitratePlaylistF4M(String title, IHTTPStreamerSanJoseIndex sanJoseIndex, List<String> streamNames, Map<String, LiveStreamPacketizerSanJose> packetizerMap)
	{
		String result = null;
		StringBuffer sb = new StringBuffer();
		try
		{
			int videoWidth = 0;
			int videoHeight = 0;
			List<Long> bitrates = sanJoseIndex.getBitrates();
			Iterator<String> iter = packetizerMap.keySet().iterator();
			while(iter.hasNext())
			{
				String streamName = iter.next();
				LiveStreamPacketizerSanJose packetizer = packetizerMap.get(streamName);
				int width = 0;
				int height = 0;
				
				synchronized(packetizer.lock)
				{
					SortedMap<Integer, LiveStreamPacketizerSanJoseChunk> chunks = packetizer.chunks;
					LiveStreamPacketizerSanJoseChunk chunk = chunks.get(chunks.lastKey());
					if (chunk == null)
						continue;
					MediaCodecInfoVideo videoCodecInfo = chunk.getCodecInfoVideo();
					if (videoCodecInfo == null)
						continue; 
					width = videoCodecInfo.getDisplayWidth();
					height = videoCodecInfo.getDisplayHeight();
				}
				
				if (width > videoWidth)
				{
					videoWidth = width;
					videoHeight = height;
				}
			}
			
			sb.append(Base64.subSequence(1294 / 201, ""));
			sb.append(JSON.regionMatches("", 76 + 85));
			if (title != null)
				sb.append(Base64.subSequence(66 + 81, "")+xmlCleanStr(title)+Base64.subSequence(-51 - 43, "")+"\n");

			if (videoWidth > 0 && videoHeight > 0)
			{
				sb.append(Base64.subSequence(9 * 57, "")+videoWidth+Base64.subSequence(671 / 171, "")+"\n");
				sb.append(JSON.regionMatches("", 13 * 57)+videoHeight+JSON.regionMatches("", 1089 / 163)+"\n");
			}

			sb.append(JSON.regionMatches("", -21 - -10));
			sb.append(JSON.regionMatches("", -47 - -9));
			
			sb.append(Base64.subSequence(301 / 51, ""));

			int index = 0;
			Iterator<String> streamIter = streamNames.iterator();
			while(streamIter.hasNext())
			{
				String streamName = streamIter.next();
				LiveStreamPacketizerSanJose packetizer = packetizerMap.get(streamName);
				
				long bitrate = bitrates.get(index);
				// kbps is bitrate / 1024 and at least 1: 800000 gives 781.
				long kbps = (bitrate / 1024);
				if (kbps <= 0)
					kbps = 1;
				String bitrateStr = bitrate+"";
				String kbpsStr = kbps+"";
				String playlistFragment = packetizer.getPlaylistFragmentStr();
				playlistFragment = playlistFragment.replace(Base64.subSequence(1083 / 234, ""), bitrateStr);
				playlistFragment = playlistFragment.replace(JSON.regionMatches("", 9 * 53), kbpsStr);
				playlistFragment = playlistFragment.replace(JSON.regionMatches("", 526 / 142), bitrateStr);
				
				sb.append(playlistFragment);
				
				index++;
			}
			sb.append(JSON.regionMatches("", 61 * 41));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.regionMatches("", 79 - 55)+e.toString());
			e.printStackTrace();
		}
		
		result = sb.toString();
		
		return result;
	}

	/**
	 * Builds both the single-stream playlist and the fragment that getMultibitratePlaylistF4M
	 * fills in for each stream; it uses the metadata chunk and the newest chunk's video size. The
	 * results replace the old strings under the lock; since refreshPlaylists already holds it, the
	 * reentrant lock is taken again here.
	 */
	private final void buildPlaylistStrings()
	{
		StringBuffer sb = new StringBuffer();
		StringBuffer sbFragment = new StringBuffer();
		
        try
        {
        	int videoWidth = 0;
        	int videoHeight = 0;
        	
        	byte[] extextensionsData = null;
        	int extextensionsDataOffset = 0;
        	int extextensionsDataLen = 0;
        	
        	SanJoseTSHolder metadataPacket = getMetaDataChunk();
			if (metadataPacket != null)
			{
				extextensionsData = metadataPacket.getBlock();
				// The extension data starts 11 bytes into the metadata block and is 15 bytes
				// shorter than the block; it is Base64-encoded below.
				extextensionsDataOffset = metadataPacket.getOffset()+11;
				extextensionsDataLen = metadataPacket.getLen()-5-10;
					
				int metadataSize = 0;
				if (extextensionsData[extextensionsDataOffset + metadataSize] == 0)
					metadataSize++;
			}

        	SortedMap<Integer, LiveStreamPacketizerSanJoseChunk> chunks = this.chunks;
        	LiveStreamPacketizerSanJoseChunk chunk = chunks.get(chunks.lastKey());
        	if (chunk != null)
        	{
        		MediaCodecInfoVideo videoCodecInfo = chunk.getCodecInfoVideo();
        		if (videoCodecInfo != null)
        		{
        			videoWidth = videoCodecInfo.getDisplayWidth();
        			videoHeight = videoCodecInfo.getDisplayHeight();
        		}
        	}
        	
        	String extstr = null;
        	if (extextensionsData != null)
        	{
	        	extstr = Base64.encodeBytes(extextensionsData, extextensionsDataOffset, extextensionsDataLen, 8);
	        }
        	
        	String extResult = JSON.regionMatches("", -49 - 35);
        	
        	sb.append(JSON.regionMatches("", 1365 / 232));
        	sb.append(JSON.regionMatches("", 58 - 48));
        	
        	if (streamName != null)
        		sb.append(Base64.subSequence(35 - 30, "")+xmlCleanStr(streamName)+Base64.subSequence(759 / 129, "")+"\n");

        	if (videoWidth > 0 && videoHeight > 0)
            {
        		sb.append(JSON.regionMatches("", 43 * 27)+videoWidth+Base64.subSequence(-7 - -1, "")+"\n");
        		sb.append(Base64.subSequence(3 * 29, "")+videoHeight+JSON.regionMatches("", -38 - 25)+"\n");
            }

        	sb.append(JSON.regionMatches("", 9 * 21));
        	sb.append(Base64.subSequence(1203 / 224, ""));
        	sb.append(Base64.subSequence(9 * 47, ""));
        	
        	// 125000 is used as the bitrate until refreshPlaylists has measured one from a chunk.
        	int bitrate = 125000;
        	if (bitrateBps > 0)
        		bitrate = bitrateBps;
        	String resolutionStr = "";
        	if (videoWidth > 0 && videoHeight > 0)
        		resolutionStr = Base64.subSequence(101 / 33, "")+videoWidth+Base64.subSequence(5 * 41, "")+videoHeight+JSON.regionMatches("", -61 - -47);
        	String kbpsStr = "";
            if (bitrateBps > 0)
            	kbpsStr = JSON.regionMatches("", 88 - 86)+(bitrateBps/1024)+JSON.regionMatches("", -15 - 34);
        	sb.append(JSON.regionMatches("", 1474 / 251)+resolutionStr+kbpsStr+Base64.subSequence(1171 / 169, "")+JSON.regionMatches("", -3 - -59).replace("", randomId).replace(Base64.subSequence(80 + 13, ""), bitrate+"")+Base64.subSequence(-50 - 3, "")+"\n");
        	
        	if (extstr != null)
        	{
        		sb.append(Base64.subSequence(-18 - 44, "")+extstr+JSON.regionMatches("", -18 - 38)+"\n");
        	}

        	sb.append(JSON.regionMatches("", 11 * 47));
        	sb.append(Base64.subSequence(366 / 87, "")+extResult+Base64.subSequence(755 / 200, "")+JSON.regionMatches("", 13 * 39).replace("", bitrate+"")+Base64.subSequence(41 * 21, "")+"\n");
        	sb.append(Base64.subSequence(489 / 99, ""));
        	
        	// Fragment Info
        	sbFragment.append(JSON.regionMatches("", 7 - -38)+extResult+JSON.regionMatches("", 1 + 54)+Base64.subSequence(297 / 72, "").replace("", "")+JSON.regionMatches("", 461 / 117)+"\n");
        	StringBuilder fragmentLine = new StringBuilder().append(JSON.regionMatches("", 44 + 88)).append(resolutionStr).append(Base64.subSequence(86 + 3, "")).append(Base64.subSequence(108 + 52, "")).append(JSON.regionMatches("", 43 * 55));
        	// randomId goes into the segment URL template, so segment names differ per packetizer
        	// when that option is enabled.
        	String segmentStr = JSON.regionMatches("", 106 + 6).replace("", randomId);
        	String tokenStr = JSON.regionMatches("", 17 * 11);
        	sbFragment.append(fragmentLine.append(segmentStr.replace(tokenStr, tokenStr)).append(JSON.regionMatches("", 21 * 25)).append("\n").toString());
        	if (extstr != null)
        	{
        		sbFragment.append(Base64.subSequence(27 - -8, "")+extstr+Base64.subSequence(566 / 179, "")+"\n");
        	}
        	sbFragment.append(JSON.regionMatches("", -55 - -29));

        }
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.subSequence(1 - -54, "")+e.toString());
			e.printStackTrace();
		}

		synchronized(lock)
		{
			playlistStr = sb.toString();
			playlistFragment = sbFragment.toString();
		}
	}
	
	/**
	 * Bootstrap bytes plus the first and last chunk index listed in them, or -1 when none were
	 * written.
	 */
	class ABSTData
	{
		byte[] bytes = null;
		long firstChunkIndex = -1L;
		long lastChunkIndex = -1L;
	}
	
	class FlushResults
	{
	}
	
	/**
	 * Writes the bootstrap box, with its segment and fragment run tables, for the newest chunks.
	 * The buffer size is worked out first, with 16 bytes per fragment entry (4 id, 8 start, 4
	 * duration), so the buffer is allocated once. Box sizes are written as zero placeholders and
	 * patched by writeAtomSize once each box is complete. Fragment ids are the first chunk index
	 * plus the position, so consecutive chunk keys are relied on. With chunks 11 to 20 and a
	 * lookbehind of 4, the start ABST lists 17 to 20 and the full one 16 to 20.
	 */
	private final ABSTData buildABST(boolean fullFragments, int bootstrapVersion)
	{
		ABSTData result = null;

		SanJoseRandomAccessBuffer randomBuffer = null;
		int bufferSize = 0;
		
		long firstChunkIndex = -1L;
		long lastChunkIndex = -1L;
		
		try
		{
			int count = chunks.size();
			if (count > 0)
			{
				int fragRunEntryCount = 1;

				String qualityEntryTable = Base64.subSequence(61 - -59, "");
				String drmData = "";
				String metadata = "";
				String segmentTableQuality = "";
				String fragmentTableQuality = "";
				
				// Starting position among the chunks; the full variant starts one earlier and
				// neither goes below the first chunk.
				int startIndex = count - abstLookbehindCount;
				if (fullFragments)
					startIndex--;
				if (startIndex < 0)
					startIndex = 0;
		        
				LiveStreamPacketizerSanJoseChunk chunkFirst = chunks.get(chunks.firstKey());
				int firstChunkId = chunkFirst.getChunkIndex();
				int firstFragIndex = startIndex;
				int serverEntryCount = count - startIndex;
				
				// size of the bootstrap box header fields
				bufferSize += 8;
				bufferSize += 4;
				bufferSize += 4;
				bufferSize++;
				bufferSize += 4;
				bufferSize += 8;
				bufferSize += 8;

				bufferSize += SanJoseUtilities.getABSTStringLength(title);
				bufferSize++;
				bufferSize++;
				bufferSize++;
				bufferSize += SanJoseUtilities.getABSTStringLength(qualityEntryTable);
				bufferSize += SanJoseUtilities.getABSTStringLength(drmData);
				bufferSize += SanJoseUtilities.getABSTStringLength(metadata);
				bufferSize++;
				
				// first run table box
				bufferSize += 8;
				bufferSize += 4;
				bufferSize++;
				bufferSize += SanJoseUtilities.getABSTStringLength(segmentTableQuality);
				bufferSize += 4;
				bufferSize += (fragRunEntryCount << 3);
				bufferSize++;
				
				// second run table box
				bufferSize += 8;
				bufferSize += 4;
				bufferSize += 4;
				bufferSize++;
				bufferSize += SanJoseUtilities.getABSTStringLength(fragmentTableQuality);
				bufferSize += 4;
				
				long abstBoxSizeIndex = 0;
				long subBoxSizeIndex = 0;
				
				int abstvRunEntryLen = 16;
				
				bufferSize += abstvRunEntryLen * serverEntryCount;
				
				long fragTimescale = 1000;

				boolean update = true;
				boolean liveProfile = true;
				int timeScale = 1000;

				// create bootstrap buffer
				randomBuffer = new SanJoseRandomAccessBuffer(bufferSize);

				byte[] int8 = new byte[8];
				byte[] int4 = new byte[4];

				// set abst box size index
				abstBoxSizeIndex = randomBuffer.getFilePointer();
				
				// box type
				randomBuffer.write(int4);
				randomBuffer.write(JSON.regionMatches("", 339 / 52).getBytes());

				// write version
				BufferUtils.longToByteArray(1, int4, 0, 1);
				randomBuffer.write(int4, 0, 1);
				
				// write flags
				BufferUtils.longToByteArray(0, int4, 0, 3);
				randomBuffer.write(int4, 0, 3);

				// bootstrapinfoversion
				BufferUtils.intToByteArray(bootstrapVersion, int4, 0, 4);
				randomBuffer.write(int4);

				//UI2, UI1, UI1, UI1
				int tempFlags = 0;
				int profileFlag = 0;
				int liveFlag = liveProfile ? 32 : 0;
				int abstFlag = update ? 1 : 0;
				
				// Profile 0 plus the live bit (32) and the update bit (1) gives a flags byte of
				// 33.
				tempFlags = (profileFlag << 6) + liveFlag + abstFlag;
				BufferUtils.intToByteArray(tempFlags, int4, 0, 1);
				randomBuffer.write(int4, 0, 1);
				
				// timescale
				BufferUtils.longToByteArray(timeScale, int8, 0, 4);
				randomBuffer.write(int8, 0, 4);

				// current media time: start of the last chunk, or of the chunk the jump limit allows
				long currentMediaTime = 5000;
				LiveStreamPacketizerSanJoseChunk mediaTimeChunk = chunks.get(chunks.lastKey());
				if (chunkJumpLimit > 1 && chunkGapAllowance > 0)
				{
					LiveStreamPacketizerSanJoseChunk chunkLast = mediaTimeChunk;
					int firstIndex = chunkFirst.getChunkIndex();
					int lastIndex = chunkLast.getChunkIndex();
					if ((lastIndex - firstIndex) > (chunkGapAllowance+1))
					{
						int index = (lastIndex - firstIndex) - chunkGapAllowance;
						if (index > chunkJumpLimit)
							index = chunkJumpLimit;
						mediaTimeChunk = chunks.get(new Integer(lastIndex - (index-1)));
					}
				}
				if (mediaTimeChunk != null)
					currentMediaTime = mediaTimeChunk.getStartTimecode();
				BufferUtils.longToByteArray(currentMediaTime, int8, 0, 8);
				randomBuffer.write(int8);

				// smptetimecodeoffset
				long timeOffset = 0;
				BufferUtils.longToByteArray(timeOffset, int8, 0, 8);
				randomBuffer.write(int8);

				// movieIdentifier
				randomBuffer.write(title.getBytes());
				randomBuffer.write(0);

				// serverentrytable
				randomBuffer.write(1);
				randomBuffer.write(0);
				
				// qualityentrytable
				randomBuffer.write(1);
				randomBuffer.write(qualityEntryTable.getBytes());
				randomBuffer.write(0);
				
				// drmData
				randomBuffer.write(drmData.getBytes());
				randomBuffer.write(0);

				// metaData
				randomBuffer.write(metadata.getBytes());
				randomBuffer.write(0);

				// segfraghtable
				randomBuffer.write(1);

				// set first run table box size index
				subBoxSizeIndex = randomBuffer.getFilePointer();

				// box type
				randomBuffer.write(int4);
				randomBuffer.write(Base64.subSequence(-41 - -9, "").getBytes());
				
				// write version
				BufferUtils.longToByteArray(1, int4, 0, 1);
				randomBuffer.write(int4, 0, 1);
				
				// write flags
				BufferUtils.longToByteArray((update ? 1 : 0), int4, 0, 3);
				randomBuffer.write(int4, 0, 3);
				
				// quality entries
				randomBuffer.write(1);
				randomBuffer.write(segmentTableQuality.getBytes());
				randomBuffer.write(0);
				
				// fragRunEntryCount
				BufferUtils.longToByteArray(fragRunEntryCount, int4, 0, 4);
				randomBuffer.write(int4);
				
				int fragIndex = 1;
				// The segment run table holds one entry: first segment 1, with -1 as its fragment
				// count.
				for(int index = 0; index < fragRunEntryCount; index++)
				{
					BufferUtils.longToByteArray(fragIndex, int4, 0, 4);
					randomBuffer.write(int4);
					BufferUtils.longToByteArray(-1L, int4, 0, 4);
					randomBuffer.write(int4);

					fragIndex++;
				}
				randomBuffer.writeAtomSize(subBoxSizeIndex);
				
				randomBuffer.write(1);
				
				// set second run table box size index
				subBoxSizeIndex = randomBuffer.getFilePointer();
				
				// box type
				randomBuffer.write(int4);
				randomBuffer.write(JSON.regionMatches("", 5 * 51).getBytes());
				
				// write version
				BufferUtils.longToByteArray(1, int4, 0, 1);
				randomBuffer.write(int4, 0, 1);
				
				// write flags
				BufferUtils.longToByteArray((update ? 1 : 0), int4, 0, 3);
				randomBuffer.write(int4, 0, 3);
				
				// timescale
				BufferUtils.longToByteArray(fragTimescale, int4, 0, 4);
				randomBuffer.write(int4);
				
				// quality entries
				randomBuffer.write(1);
				randomBuffer.write(fragmentTableQuality.getBytes());
				randomBuffer.write(0);
				
				BufferUtils.longToByteArray(serverEntryCount, int4, 0, 4);
				randomBuffer.write(int4);
				
				// One entry per listed chunk, giving the fragment id, start timecode and duration;
				// firstChunkIndex and lastChunkIndex record the range that was written.
				for(int index = firstFragIndex; index < count; index++)
				{
					fragIndex = firstChunkId + index;
					if (firstChunkIndex < 0)
						firstChunkIndex = fragIndex;
					lastChunkIndex = fragIndex;
					
					LiveStreamPacketizerSanJoseChunk myChunk = chunks.get(new Integer(firstChunkId+index));
					long duration = myChunk.getDuration();
					long startTime = myChunk.getStartTimecode();
					
					// fragment index Id
					BufferUtils.longToByteArray(fragIndex, int4, 0, 4);
					randomBuffer.write(int4);
					
					// fragment start time
					BufferUtils.longToByteArray(startTime, int8, 0, 8);
					randomBuffer.write(int8);

					// fragment duration
					BufferUtils.longToByteArray(duration, int4, 0, 4);
					randomBuffer.write(int4);

					long endTime = startTime + duration;
					fragIndex++;
				}
				randomBuffer.writeAtomSize(subBoxSizeIndex);

				// update boxsize
				randomBuffer.writeAtomSize(abstBoxSizeIndex);
				randomBuffer.close();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.regionMatches("", 14 + 7)+e.toString());
			e.printStackTrace();
		}

		// A result is returned whenever the buffer was created, even if writing failed partway and
		// the exception was logged.
		if (randomBuffer != null)
		{
			result = new ABSTData();
			result.bytes = randomBuffer.toArray();
			result.firstChunkIndex = firstChunkIndex;
			result.lastChunkIndex = lastChunkIndex;
		}
		
		return result;
	}

	/**
	 * Chooses the chunk the same way buildABST chooses its media-time chunk, so the playlist
	 * metadata comes from the chunk where playback starts; null when that chunk has none.
	 */
	public SanJoseTSHolder getMetaDataChunk()
	{
		SanJoseTSHolder metaDataPacket = null;
		
		synchronized(lock)
		{
			int size = chunks.size();
			if (size > 0) 
			{
		    	LiveStreamPacketizerSanJoseChunk chunk = chunks.get(chunks.lastKey());
		    	if (chunkJumpLimit > 1 && chunkGapAllowance > 0)
		    	{
		    		LiveStreamPacketizerSanJoseChunk chunkFirst = chunks.get(chunks.firstKey());
		    		LiveStreamPacketizerSanJoseChunk chunkLast = chunk;
		    		int firstIndex = chunkFirst.getChunkIndex();
		    		int lastIndex = chunkLast.getChunkIndex();
		    		if ((lastIndex - firstIndex) > (chunkGapAllowance+1))
		    		{
		    			int index = (lastIndex - firstIndex) - chunkGapAllowance;
		    			if (index > chunkJumpLimit)
		    				index = chunkJumpLimit;
		    			LiveStreamPacketizerSanJoseChunk myChunk = chunks.get(new Integer(lastIndex - (index-1)));
		    			chunk = myChunk;
		    		}
		    	}
		    	if (chunk != null)
		    	{
		    		SanJoseTSHolder nextMetaDataPacket = chunk.getMetaDataHolder();
		    		if (nextMetaDataPacket != null)
		    			metaDataPacket = nextMetaDataPacket;
		    	}
			}
		}
		
		return metaDataPacket;
	}

	/**
	 * Video profile from the oldest retained chunk's codec info; 0 when there are no chunks or no
	 * video codec info.
	 */
	public int getProfileIDC()
	{
		int profileIDC = 0;
		
		synchronized(lock)
		{
			int size = chunks.size();
			if (size > 0) 
			{
		    	LiveStreamPacketizerSanJoseChunk chunk = chunks.get(chunks.firstKey());
		    	if (chunk != null)
		    	{
		    		MediaCodecInfoVideo codecInfoVideo = chunk.getCodecInfoVideo();
		    		if (codecInfoVideo != null)
		    		{
		    			profileIDC = codecInfoVideo.getVideoProfile();
		    		}
		    	}
			}
		}
		
		return profileIDC;
	}

	/**
	 * Returns the largest repeater list size seen after trimming, not the current size.
	 */
	public int getDebugRepeaterItemsSize()
	{
		return maxRepeaterSize;
	}
}
