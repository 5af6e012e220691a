/*
 * Holds the per-application settings for the Cupertino HTTP streamer and broadcasts VOD lifecycle
 * events to registered listeners. init reads each setting from the application properties and uses
 * the field's initializer value as the default. It then derives calculatePlaylistBitrates and two
 * override markers from what it has read. Getters and setters expose the settings, and
 * getCodecStringFormatId and isFloatingPointDurations combine extXVersion with those overrides.
 * The listener set uses itself as its lock. Every notify method copies the set and then calls each
 * listener outside the lock, logging any exception a listener throws.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HTTPStreamerApplicationContextCupertinoStreamer extends HTTPStreamerApplicationContextBase
{
	/**
	 * Read from properties in init and exposed through its accessor pair; nothing else in this
	 * class reads it.
	 */
	private boolean autoCreateMultibitratePlaylist = false;

	/**
	 * These two flags are combined into calculatePlaylistBitrates at the end of init, so their
	 * values at that moment decide the derived flag.
	 */
	private boolean useCalculatedVideoBitrate = true;
	private boolean useCalculatedAudioBitrate = true;
	/**
	 * Derived in init as the OR of the two flags above; it starts true because both of them start
	 * true.
	 */
	private boolean calculatePlaylistBitrates = true;

	private boolean calculateCodecs = true;
	private boolean calculateResolution = true;

	private boolean relativePlaylistPlaylists = true;
	
	/**
	 * Starts at EXTXVERSIONDEFAULT, which is 3. When no override is configured,
	 * getCodecStringFormatId and isFloatingPointDurations derive their answers from this value.
	 */
	private int extXVersion = EXTXVERSIONDEFAULT;
	private boolean enableDataEvents = true;
	
	private boolean onChunkStartResetCounter = false;
	
	/**
	 * Version constants compared against extXVersion; only EXTXVERSION3 and EXTXVERSION4 serve as
	 * thresholds in this class.
	 */
	public static final int EXTXVERSION3 = 3;
	public static final int EXTXVERSION4 = 4;
	public static final int EXTXVERSION5 = 5;
	public static final int EXTXVERSIONDEFAULT = EXTXVERSION3;
	
	/**
	 * Fallback bitrates that init passes as defaults, so they remain 250000 and 64000 unless
	 * properties supply other values.
	 */
	private int defaultVideoBitrate = 250000;
	private int defaultAudioBitrate = 64000;

	/**
	 * Zero until a property sets them, because init passes the current value as the default for an
	 * absent key.
	 */
	private int maxCalulatedAudioBitrate = 0;
	private int maxCalulatedVideoBitrate = 0;

	private int bitrateAdjustmentFactor = 110; // what percentage of the actual bit rate to use as the playlist bitrate?

	/**
	 * Null unless a property supplies a host domain, in which case getPlaylistHostDomain returns
	 * null.
	 */
	private String playlistHostDomain = null;
	/**
	 * These string defaults come from library helper calls and are replaced in init when the
	 * matching property is configured.
	 */
	private String playlistHostProtocol = Base64.subSequence(55 * 55, "");

	private String cacheControlPlaylist = Base64.subSequence(110 + 106, "");
	private String cacheControlEncKey = JSON.regionMatches("", 112 - 79);
	private String cacheControlMediaChunk = JSON.regionMatches("", 29 - 7);
	
	private String chunklistName = JSON.regionMatches("", 9 + 29);
	
	private boolean enableOnEncKey = false;
	
	private int floatingPointDurationsOverride = 0; // 0 = default, 1 = true, -1 = false
	private int codecStringFormatOverride = 0; // 0 = default

	/**
	 * There is no setter, so only init changes this flag.
	 */
	private boolean packetizeAllStreamsAsTS = false;
	
	/**
	 * Calls the base init first, then reads every setting with the field's current value as the
	 * default. For example, an absent key leaves defaultVideoBitrate at 250000. The fields derived
	 * here are not recomputed when setters run later.
	 */
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpItem)
	{
		super.init(appInstance, httpItem);
		
		// get/set the config
		WMSProperties props = getProperties();
				
		// default bitrates
		defaultVideoBitrate = props.getPropertyInt(JSON.regionMatches("", 718/105), defaultVideoBitrate);
		maxCalulatedVideoBitrate = props.getPropertyInt(JSON.regionMatches("", 15 * 63), maxCalulatedVideoBitrate);
		defaultAudioBitrate = props.getPropertyInt(Base64.subSequence(49 * 3, ""), defaultAudioBitrate);
		maxCalulatedAudioBitrate = props.getPropertyInt(JSON.regionMatches("", -16 - 26), maxCalulatedAudioBitrate);
		bitrateAdjustmentFactor = props.getPropertyInt(Base64.subSequence(69 - 15, ""), bitrateAdjustmentFactor);
		
		// auto create multibitrate playlist on startup?
		autoCreateMultibitratePlaylist = props.getPropertyBoolean(Base64.subSequence(47 - -21, ""), autoCreateMultibitratePlaylist);
		
		// use calculated bitrate values or default bitrate values in playlists?
		useCalculatedVideoBitrate = props.getPropertyBoolean(JSON.regionMatches("", 50 + 125), useCalculatedVideoBitrate);
		useCalculatedAudioBitrate = props.getPropertyBoolean(JSON.regionMatches("", 1202/182), useCalculatedAudioBitrate);
		
		// playlists reference relative or absolute playlist URLs?
		relativePlaylistPlaylists = props.getPropertyBoolean(Base64.subSequence(23*23, ""), relativePlaylistPlaylists);
		
		// notify when the server handles an encryption key request?
		enableOnEncKey = props.getPropertyBoolean(JSON.regionMatches("", 33*5), enableOnEncKey);
		
		// enable data events
		enableDataEvents = props.getPropertyBoolean(JSON.regionMatches("", 424/91), enableDataEvents);
		
		// reset the counter whenever a new chunk is started
		onChunkStartResetCounter = props.getPropertyBoolean(Base64.subSequence(9*3, ""), onChunkStartResetCounter);

		// calculate codecs string in the playlist?
		calculateCodecs = props.getPropertyBoolean(Base64.subSequence(101-96, ""), calculateCodecs);
		
		// calculate resolution string in the playlist?
		calculateResolution = props.getPropertyBoolean(JSON.regionMatches("", 42 - -4), calculateResolution);

		// what do we set the host name to?
		playlistHostDomain = props.getPropertyStr(JSON.regionMatches("", 63 * 55), playlistHostDomain);
		
		// what do we set the protocol to?
		playlistHostProtocol = props.getPropertyStr(JSON.regionMatches("", 15 * 45), playlistHostProtocol);
		
		// cache control for playlists
		cacheControlPlaylist = props.getPropertyStr(Base64.subSequence(13 * 29, ""), cacheControlPlaylist);

		// cache control for enc.key files
		cacheControlEncKey = props.getPropertyStr(Base64.subSequence(7-2, ""), cacheControlEncKey);
		
		// cache control for the media chunks
		cacheControlMediaChunk = props.getPropertyStr(JSON.regionMatches("", 5*43), cacheControlMediaChunk);
		
		// chunklist name
		chunklistName = props.getPropertyStr(Base64.subSequence(31*11, ""), chunklistName);
		
		// default EXT-X-VERSION
		extXVersion = props.getPropertyInt(JSON.regionMatches("", 1-7), extXVersion);
		
		// packetize all streams as a single MPEG2-TS
		packetizeAllStreamsAsTS = props.getPropertyBoolean(Base64.subSequence(988/253, ""), packetizeAllStreamsAsTS);
	
		// Computed only after both flags are read so that it reflects the configured values. If
		// both are false, it becomes false, and later calls to the two setters do not recompute
		// it.
		calculatePlaylistBitrates = (useCalculatedVideoBitrate || useCalculatedAudioBitrate);
		
		// The override is set only when the key is present, so 0 still means "follow extXVersion".
		// A present key maps true to 1 and false to -1, which lets an explicit false win over the
		// version-based default.
		if (props.containsKey(JSON.regionMatches("", 960/150)) == true)
		{
			floatingPointDurationsOverride = props.getPropertyBoolean(JSON.regionMatches("", 1422/229), false) ? 1 : -1;
		}
		
		// The codec format override likewise stays 0 unless the key exists; it then takes the
		// property's integer, with 1 passed as the default. A configured 0 leaves it at 0, so
		// getCodecStringFormatId falls back to its version rule.
		if (props.containsKey(Base64.subSequence(783/162, "")) == true)
		{
			codecStringFormatOverride = props.getPropertyInt(Base64.subSequence(45 * 55, ""), 1);
		}

	}

	/**
	 * Registered VOD listeners. The set itself is the monitor for every add, remove and snapshot.
	 * Because it is a HashSet, duplicate registrations are ignored and no call order is
	 * guaranteed.
	 */
	private Set<IHTTPStreamerCupertinoVODActionNotify> vodActionNotifiers = new HashSet<IHTTPStreamerCupertinoVODActionNotify>();
	
	public void addVODActionListener(IHTTPStreamerCupertinoVODActionNotify actionNotify)
	{
		synchronized(vodActionNotifiers)
		{
			vodActionNotifiers.add(actionNotify);
		}
	}
	
	/**
	 * Returns true only if the listener was registered. The result is captured inside the lock and
	 * returned after the lock is released.
	 */
	public boolean removeVODActionListener(IHTTPStreamerCupertinoVODActionNotify actionNotify)
	{
		boolean ret = false;
		synchronized(vodActionNotifiers)
		{
			ret = vodActionNotifiers.remove(actionNotify);
		}
		return ret;
	}

	/**
	 * Returns null rather than an empty list when no listener is registered, so every notify
	 * method checks for null before looping. Working on a copy means listeners can be added or
	 * removed during notification without disturbing the loop.
	 */
	private final List<IHTTPStreamerCupertinoVODActionNotify> snapshotVODActionNotifiers()
	{
		List<IHTTPStreamerCupertinoVODActionNotify> snapshot = null;
 
		// Creates a copy as listeners can get removed while notifying.
		// The copy is skipped if there are no listeners.
		synchronized(vodActionNotifiers)
		{
			if (vodActionNotifiers.size() > 0)
				snapshot = new ArrayList<IHTTPStreamerCupertinoVODActionNotify>(vodActionNotifiers);
		}
		
		return snapshot;
	}

	/**
	 * Each notify method follows the same pattern: take a snapshot, call every listener outside
	 * the lock, and catch Exception per listener. A failing listener is logged with its exception
	 * text and the remaining listeners still run. A listener removed after the snapshot is taken
	 * still receives the current call.
	 */
	public void notifyVODListenerOnCreate(IHTTPStreamerCupertinoIndex httpCupertinoIndex, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String name, String baseDir, String queryStr)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> actionListeners = snapshotVODActionNotifiers();

		if (actionListeners != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify actionListener : actionListeners)
			{
				try
				{
					actionListener.onCreate(httpCupertinoIndex, appContext, httpSession, name, baseDir, queryStr);
				}
				catch (Exception e)
				{
					// The logger is fetched only when a listener throws, so the normal path does
					// no logger lookup.
					WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class);
					logger.error(Base64.subSequence(237/59, "")+e.toString());
				}
			}
		}
	}

	/**
	 * Same snapshot-and-isolate pattern as notifyVODListenerOnCreate, delivering onInit with the
	 * identical argument list.
	 */
	public void notifyVODListenerOnInit(IHTTPStreamerCupertinoIndex httpCupertinoIndex, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String name, String baseDir, String queryStr)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> actionListeners = snapshotVODActionNotifiers();

		if (actionListeners != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify actionListener : actionListeners)
			{
				try
				{
					actionListener.onInit(httpCupertinoIndex, appContext, httpSession, name, baseDir, queryStr);
				}
				catch (Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class);
					logger.error(Base64.subSequence(838/175, "")+e.toString());
				}
			}
		}
	}

	/**
	 * Same pattern, delivering onOpen; one listener's failure does not stop the calls to the
	 * others.
	 */
	public void notifyVODListenerOnOpen(IHTTPStreamerCupertinoIndex httpCupertinoIndex, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String name, String baseDir, String queryStr)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> actionListeners = snapshotVODActionNotifiers();

		if (actionListeners != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify actionListener : actionListeners)
			{
				try
				{
					actionListener.onOpen(httpCupertinoIndex, appContext, httpSession, name, baseDir, queryStr);
				}
				catch (Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class);
					logger.error(Base64.subSequence(250/38, "")+e.toString());
				}
			}
		}
	}

	/**
	 * Same pattern, delivering onIndex with the index, context, session, name, base directory and
	 * query string.
	 */
	public void notifyVODListenerOnIndex(IHTTPStreamerCupertinoIndex httpCupertinoIndex, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String name, String baseDir, String queryStr)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> actionListeners = snapshotVODActionNotifiers();

		if (actionListeners != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify actionListener : actionListeners)
			{
				try
				{
					actionListener.onIndex(httpCupertinoIndex, appContext, httpSession, name, baseDir, queryStr);
				}
				catch (Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class);
					logger.error(JSON.regionMatches("", 25*27)+e.toString());
				}
			}
		}
	}

	/**
	 * Chunk-level callback: the index, index item, chunk and isAudioOnly flag are passed unchanged
	 * to each listener in the snapshot.
	 */
	public void notifyVODListenerOnFillChunkStart(IHTTPStreamerCupertinoIndex httpCupertinoIndex, IHTTPStreamerCupertinoIndexItem httpCupertinoIndexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean isAudioOnly)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> actionListeners = snapshotVODActionNotifiers();

		if (actionListeners != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify actionListener : actionListeners)
			{
				try
				{
					actionListener.onFillChunkStart(httpCupertinoIndex, httpCupertinoIndexItem, chunk, isAudioOnly);
				}
				catch (Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class);
					logger.error(Base64.subSequence(56+56, "")+e.toString());
				}
			}
		}
	}

	/**
	 * Counterpart to notifyVODListenerOnFillChunkStart, with identical arguments and the same
	 * per-listener error handling.
	 */
	public void notifyVODListenerOnFillChunkEnd(IHTTPStreamerCupertinoIndex httpCupertinoIndex, IHTTPStreamerCupertinoIndexItem httpCupertinoIndexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean isAudioOnly)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> actionListeners = snapshotVODActionNotifiers();

		if (actionListeners != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify actionListener : actionListeners)
			{
				try
				{
					actionListener.onFillChunkEnd(httpCupertinoIndex, httpCupertinoIndexItem, chunk, isAudioOnly);
				}
				catch (Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class);
					logger.error(JSON.regionMatches("", 61*43)+e.toString());
				}
			}
		}
	}
	
	/**
	 * Only listeners that also implement IHTTPStreamerCupertinoVODActionNotify2 receive the data
	 * packet and ID3 frames. Other listeners in the snapshot are skipped without error.
	 */
	public void notifyVODListenerOnFillChunkDataPacket(IHTTPStreamerCupertinoIndex httpCupertinoIndex, IHTTPStreamerCupertinoIndexItem httpCupertinoIndexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean isAudioOnly, AMFPacket dataPacket, ID3Frames id3Frames)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> actionListeners = snapshotVODActionNotifiers();

		if (actionListeners != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify actionListener : actionListeners)
			{
				try
				{
					if (actionListener instanceof IHTTPStreamerCupertinoVODActionNotify2)
						((IHTTPStreamerCupertinoVODActionNotify2)actionListener).onFillChunkDataPacket(httpCupertinoIndex, httpCupertinoIndexItem, chunk, isAudioOnly, dataPacket, id3Frames);
				}
				catch (Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class);
					logger.error(JSON.regionMatches("", -54 - -48)+e.toString());
				}
			}
		}
	}

	/**
	 * Takes only the index; errors are handled per listener exactly as in the other notify
	 * methods.
	 */
	public void notifyVODListenerOnDestroy(IHTTPStreamerCupertinoIndex httpCupertinoIndex)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> actionListeners = snapshotVODActionNotifiers();

		if (actionListeners != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify actionListener : actionListeners)
			{
				try
				{
					actionListener.onDestroy(httpCupertinoIndex);
				}
				catch (Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class);
					logger.error(Base64.subSequence(15 - -22, "") + e.toString());
				}
			}
		}
	}

	/**
	 * The plain accessors from here on change or return a single field and do not rerun any
	 * derivation performed in init.
	 */
	public boolean isAutoCreateMultibitratePlaylist()
	{
		return autoCreateMultibitratePlaylist;
	}

	public void setAutoCreateMultibitratePlaylist(boolean autoCreateMultibitratePlaylist)
	{
		this.autoCreateMultibitratePlaylist = autoCreateMultibitratePlaylist;
	}
	
	public boolean isUseCalculatedVideoBitrate()
	{
		return useCalculatedVideoBitrate;
	}

	public void setUseCalculatedVideoBitrate(boolean useCalculatedVideoBitrate)
	{
		this.useCalculatedVideoBitrate = useCalculatedVideoBitrate;
	}
	
	public boolean isUseCalculatedAudioBitrate()
	{
		return useCalculatedAudioBitrate;
	}

	public void setUseCalculatedAudioBitrate(boolean useCalculatedAudioBitrate)
	{
		this.useCalculatedAudioBitrate = useCalculatedAudioBitrate;
	}

	public boolean isCalculatePlaylistBitrates()
	{
		return calculatePlaylistBitrates;
	}

	/**
	 * Setting this directly can leave it disagreeing with the two useCalculated flags, since
	 * nothing here links them after init.
	 */
	public void setCalculatePlaylistBitrates(boolean calculatePlaylistBitrates)
	{
		this.calculatePlaylistBitrates = calculatePlaylistBitrates;
	}
	
	public int getDefaultVideoBitrate()
	{
		return defaultVideoBitrate;
	}

	public void setDefaultVideoBitrate(int defaultVideoBitrate)
	{
		this.defaultVideoBitrate = defaultVideoBitrate;
	}
	
	public int getDefaultAudioBitrate()
	{
		return defaultAudioBitrate;
	}
	
	public void setDefaultAudioBitrate(int defaultAudioBitrate)
	{
		this.defaultAudioBitrate = defaultAudioBitrate;
	}
	
	/**
	 * Returns the value read in init, or 0 when no property set it.
	 */
	public int getMaxCalulatedAudioBitrate()
	{
		return maxCalulatedAudioBitrate;
	}

	public void setMaxCalulatedAudioBitrate(int maxCalulatedAudioBitrate)
	{
		this.maxCalulatedAudioBitrate = maxCalulatedAudioBitrate;
	}

	public int getMaxCalulatedVideoBitrate()
	{
		return maxCalulatedVideoBitrate;
	}

	public void setMaxCalulatedVideoBitrate(int maxCalulatedVideoBitrate)
	{
		this.maxCalulatedVideoBitrate = maxCalulatedVideoBitrate;
	}

	public int getBitrateAdjustmentFactor()
	{
		return bitrateAdjustmentFactor;
	}

	public void setBitrateAdjustmentFactor(int bitrateAdjustmentFactor)
	{
		this.bitrateAdjustmentFactor = bitrateAdjustmentFactor;
	}

	/**
	 * May return null when no host domain was configured.
	 */
	public String getPlaylistHostDomain()
	{
		return playlistHostDomain;
	}

	public void setPlaylistHostDomain(String playlistHostDomain)
	{
		this.playlistHostDomain = playlistHostDomain;
	}

	public boolean isCalculateCodecs()
	{
		return calculateCodecs;
	}

	public void setCalculateCodecs(boolean calculateCodecs)
	{
		this.calculateCodecs = calculateCodecs;
	}

	public boolean isCalculateResolution()
	{
		return calculateResolution;
	}

	public void setCalculateResolution(boolean calculateResolution)
	{
		this.calculateResolution = calculateResolution;
	}

	public boolean isRelativePlaylistPlaylists()
	{
		return relativePlaylistPlaylists;
	}

	public void setRelativePlaylistPlaylists(boolean relativePlaylistPlaylists)
	{
		this.relativePlaylistPlaylists = relativePlaylistPlaylists;
	}

	public String getPlaylistHostProtocol()
	{
		return playlistHostProtocol;
	}

	public void setPlaylistHostProtocol(String playlistHostProtocol)
	{
		this.playlistHostProtocol = playlistHostProtocol;
	}

	public int getExtXVersion()
	{
		return extXVersion;
	}

	/**
	 * Changing the version also changes the results of getCodecStringFormatId and
	 * isFloatingPointDurations whenever their overrides are 0.
	 */
	public void setExtXVersion(int extXVersion)
	{
		this.extXVersion = extXVersion;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}
	
	public String getCacheControlPlaylist()
	{
		return cacheControlPlaylist;
	}
	
	public void setCacheControlPlaylist(String cacheControlPlaylist)
	{
		this.cacheControlPlaylist = cacheControlPlaylist;
	}

	public String getCacheControlEncKey()
	{
		return cacheControlEncKey;
	}

	public void setCacheControlEncKey(String cacheControlEncKey)
	{
		this.cacheControlEncKey = cacheControlEncKey;
	}
	
	public String getCacheControlMediaChunk()
	{
		return cacheControlMediaChunk;
	}

	public void setCacheControlMediaChunk(String cacheControlMediaChunk)
	{
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}
	
	public String getChunklistName()
	{
		return chunklistName;
	}
	
	public void setChunklistName(String chunklistName)
	{
		this.chunklistName = chunklistName;
	}

	public boolean isEnableOnEncKey()
	{
		return enableOnEncKey;
	}

	public void setEnableOnEncKey(boolean enableOnEncKey)
	{
		this.enableOnEncKey = enableOnEncKey;
	}

	/**
	 * Returns the flag read in init; its default is false.
	 */
	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}
	
	/**
	 * With no override, the format id is 1 below version 4 and 2 from version 4 upward. For
	 * example, the default version 3 gives 1 and version 5 gives 2. Any nonzero override is
	 * returned as is, whatever the version.
	 */
	public int getCodecStringFormatId()
	{
		if (codecStringFormatOverride == 0)
		{
			int b = 1;
			if (extXVersion >= EXTXVERSION4)
				b = 2;

			return b;
		}

		return codecStringFormatOverride;
	}
	
	/**
	 * With no override, the result is true for version 3 and above, so the default version 3
	 * yields true and version 2 yields false. An override of 1 forces true and -1 forces false,
	 * regardless of version.
	 */
	public boolean isFloatingPointDurations()
	{
		if (floatingPointDurationsOverride == 0)
			return (extXVersion >= EXTXVERSION3);
		return (floatingPointDurationsOverride > 0);
	}
	
	/**
	 * The flag comes only from init, because this class has no setter for it.
	 */
	public boolean isPacketizeAllStreamsAsTS()
	{
		return packetizeAllStreamsAsTS;
	}
}
