/*
 * Holds the audio and video entries of one stream, opens them, and from them builds the stream's
 * manifest text and serves its fragments. A caller runs init first, which reads version properties
 * and sets up PlayReady key info and encryptors. Entries are then registered through addVideoEntry
 * and addAudioEntry, and indexFile opens them and re-keys both maps by bitrate. getPlaylistStr and
 * getFragment read the re-keyed maps and the primary keys, and close closes every remaining entry.
 * The map keys that indexFile writes are the same keys that getFragment looks up by track id.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

public abstract class HTTPStreamerSmoothStreamerIndexBase implements IHTTPStreamerSmoothStreamerIndex
{
	/**
	 * Suffixes appended to a bitrate number to form the map keys built in indexFile.
	 */
	public static final String SINGLEBITRATE = "";
	public static final String AUDIOBITRATE = "";
	public static final String VIDEOBITRATE = "";

	protected String titleStr = "";

	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	
	/**
	 * Before indexFile these maps are keyed by the names given to the add methods; afterwards they
	 * are keyed by bitrate strings.
	 */
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> videoEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> audioEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
	/**
	 * Records video names in the order they were added, because HashMap iteration order is
	 * arbitrary; indexFile uses it to pick the first surviving video as primary.
	 */
	protected List<String> videoOrder = new ArrayList<String>();
	
	/**
	 * Key of the entry whose timeline and fragment list drive the manifest for that track type;
	 * null when the map is empty.
	 */
	protected String primaryVideo = null;
	protected String primaryAudio = null;

	/**
	 * Application name, instance name and stream name joined together; used as a prefix in log
	 * lines.
	 */
	protected String contextStr = "";
	
	/**
	 * Defaults to 2.1; init can override it from properties, and getPlaylistStr switches its
	 * layout on whether the major version is at least 2.
	 */
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 1;
	
	protected IHTTPStreamerSession httpStreamerSession = null;
	
	/**
	 * Stays null when no complete key info exists, in which case both encryptors stay null too.
	 */
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;

    protected long playStart = 0;
    /**
     * A value of -1 means no duration was requested.
     */
    protected long playDuration = -1;
    
    /**
     * Stays -1 until setIndexVideoStartTimecode is called; this class never sets it itself.
     */
    protected long indexVideoStartTimecode = -1;
	
	/**
	 * Serializes getFragment calls so that concurrent requests do not read entries at the same
	 * time.
	 */
	protected Object fragLock = new Object();
	
	public HTTPStreamerSmoothStreamerIndexBase()
	{
	}

	/**
	 * Returns a new single-element list each call, so callers may change it freely.
	 */
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		streamNames.add(streamName);
		return streamNames;
	}
	
	/**
	 * Must run before entries are added or indexed, because indexEntry passes the session,
	 * instance and version numbers stored here to each entry's open.
	 */
	public void init(IHTTPStreamerSession httpSession, IHTTPStreamerApplicationContext appContext, String streamExt, String streamName, long playStart, long playDuration)
	{
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;	
		this.httpStreamerSession = httpSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
		
		WMSProperties propsAppCtx = appContext.getProperties();
		WMSProperties propsAppInst = appInstance.getProperties();
				
		// Application-context properties are read first, with the built-in defaults as fallback.
		this.smoothStreamingMediaMajorVersion = propsAppCtx.getPropertyInt(Base64.subSequence(120 / 33, ""), smoothStreamingMediaMajorVersion);
		this.smoothStreamingMediaMinorVersion = propsAppCtx.getPropertyInt(JSON.regionMatches("", -22 - 60), smoothStreamingMediaMinorVersion);

		// Instance properties are read second and fall back to the value just read, so an instance
		// setting overrides a context setting.
		this.smoothStreamingMediaMajorVersion = propsAppInst.getPropertyInt(JSON.regionMatches("", -45 - -34), smoothStreamingMediaMajorVersion);
		this.smoothStreamingMediaMinorVersion = propsAppInst.getPropertyInt(JSON.regionMatches("", 124 + 103), smoothStreamingMediaMinorVersion);
		
		// Built before setPlayReadyKeyInfo runs, because its log line uses this string.
		this.contextStr = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;

		// A null result is replaced by an empty key info, so the module hook below always gets an
		// object it can fill in.
		PlayReadyKeyInfo keyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		if (keyInfo == null)
			keyInfo = new PlayReadyKeyInfo();
		
		// Lets application modules supply or change the PlayReady keys for this session; the cast
		// assumes the session is a Smooth Streaming session.
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateVOD((HTTPStreamerSessionSmoothStreamer)httpSession,keyInfo);
		
		// Key info that the hook left incomplete is dropped, so no encryptors are created and the
		// stream is served without encryption.
		if (!keyInfo.isComplete())
			keyInfo = null;
		
		setPlayReadyKeyInfo(keyInfo);
	}

	/**
	 * Passing null clears the key info but leaves any encryptors created earlier in place.
	 */
	protected void setPlayReadyKeyInfo(PlayReadyKeyInfo keyInfo)
	{
		playReadyKeyInfo = keyInfo;
		if(keyInfo != null)
		{
			// Audio and video get separate encryptor instances made from the same key info, so
			// each track keeps its own encryptor state.
			playReadyEncryptorAudio = new PlayReadyEncryptor();
			playReadyEncryptorAudio.init(keyInfo);
			playReadyEncryptorVideo = new PlayReadyEncryptor();
			playReadyEncryptorVideo.init(keyInfo);
			
			WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class);
			logger.info(Base64.subSequence(22 - -16, "")+contextStr+JSON.regionMatches("", 1177 / 249)+PlayReadyUtils.algorithmIdToString(keyInfo.getAlgorithmId())+Base64.subSequence(1025 / 252, "")+keyInfo.getKeyIdAsString());
		}
	}

	/**
	 * The first video added becomes primary. Adding a name that is already present replaces the
	 * map entry, but the name is appended to videoOrder a second time.
	 */
	protected void addVideoEntry(String name, HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		this.videoEntries.put(name, entry);
		entry.setStreamerIndex(this);
		entry.setVideo(true);
		this.videoOrder.add(name);
		
		if(primaryVideo == null)
		{
			primaryVideo = name;
		}
	}

	/**
	 * Only the first audio entry added becomes primary; indexFile later keeps only that one audio
	 * entry.
	 */
	protected void addAudioEntry(String name, HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		this.audioEntries.put(name, entry);
		entry.setStreamerIndex(this);
		entry.setAudio(true);

		if(primaryAudio == null)
		{
			primaryAudio = name;
		}
	}

	/**
	 * Opens the entries and rebuilds both maps keyed by bitrate. Video entries that turn out not
	 * to be video after opening, or that report a bitrate of zero or less, are dropped. Audio is
	 * reduced to the primary entry alone, provided it is still audio and has a positive bitrate.
	 * Finally each entry's index is renumbered.
	 */
	public void indexFile()
	{
		int audioEntryCount = audioEntries.size();
		int videoEntryCount = videoEntries.size();
		
		// With nothing registered the maps and primary keys are left untouched.
		if (audioEntryCount == 0 && videoEntryCount == 0)
			return;

		// Fetched before the video pass so the primary audio entry is captured under its original
		// name, before any maps are replaced.
		HTTPStreamerSmoothStreamerIndexEntry audioEntry = null;
		if(primaryAudio != null)
		{
			audioEntry = audioEntries.get(primaryAudio);
		}

		List<String> videoRemove = new ArrayList<String>();

		// Each video entry is opened here; an entry that reports itself as non-video after opening
		// is queued for removal rather than removed, so the keySet is not changed while it is
		// being iterated.
		for (String videoKey : videoEntries.keySet())
		{
			HTTPStreamerSmoothStreamerIndexEntry videoEntry = videoEntries.get(videoKey);
			indexEntry(videoEntry);
			if(!videoEntry.isVideo())
				videoRemove.add(videoKey);
			
		}

		// If the primary was removed, the first name in videoOrder that still has an entry becomes
		// primary, or null if none remains.
		if(videoRemove.size() > 0)
		{
			for(String key : videoRemove)
				videoEntries.remove(key);
			
			primaryVideo = null;
			for(String key : videoOrder)
			{
				if(videoEntries.containsKey(key))
				{
					primaryVideo = key;
					break;
				}
			}
		}
		
		// The cast assumes the application context is the Smooth Streaming one; the flag decides
		// whether configured bitrates replace the bitrates measured from the media.
		boolean smoothStreamingUseSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).isSmoothStreamingUseSMILBitrates();

		// Audio entries other than the primary are never opened here and are left out of the new
		// map.
		if(audioEntry != null)
		{
			Map<String, HTTPStreamerSmoothStreamerIndexEntry> audioTmp = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
			primaryAudio = null;
			String audioKey = null;
			
			indexEntry(audioEntry);
			
			// If the opened entry is not audio or its bitrate is not positive, audioEntries ends
			// up empty and primaryAudio null.
			if(audioEntry.isAudio())
			{
				int bitrate = audioEntry.getMediaInfoAudio().getAudioBitrate();
				if (bitrate > 0)
				{
					// Example: a measured bitrate of 128000 with an entry bitrate of 96000 and the
					// flag set gives the key built from 96000; with the flag cleared it gives the
					// key built from 128000.
					audioKey = bitrate+AUDIOBITRATE;
					String shortkey = null;
					if (audioEntry.getEntryBitrateAudio() > 0)
						shortkey = audioEntry.getEntryBitrateAudio()+AUDIOBITRATE;
					else if (audioEntry.getPlaylistBitrate() != null)
						shortkey = audioEntry.getPlaylistBitrate();
					
					// The entry's own bitrate takes precedence over the playlist bitrate; the
					// measured value is used when neither is present or the flag is off.
					if (smoothStreamingUseSMILBitrates && shortkey != null)
						audioKey = shortkey;
					
					audioTmp.put(audioKey, audioEntry);
					if(primaryAudio == null)
						primaryAudio = audioKey;
				}
			}
			
			// The maps are replaced rather than edited, so any caller still holding the old map
			// reference sees the stale keys.
			audioEntries = audioTmp;
		}
		
		
		// The same key rules as for audio apply here, using the video bitrate.
		String videoKey = null;
		Map<String, HTTPStreamerSmoothStreamerIndexEntry> videoTmp = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
		primaryVideo = null;
		
		// Walks in insertion order so the first valid video becomes primary. If two entries
		// produce the same key, the later one replaces the earlier in the map while the primary
		// key stays the first one.
		for(String videoIndex : videoOrder)
		{
			HTTPStreamerSmoothStreamerIndexEntry videoEntry = videoEntries.get(videoIndex);
			if (videoEntry == null)
				continue;
			
			int videoBitrate = videoEntry.getMediaInfoVideo().getVideoBitrate();
			
			// Entries with an unknown bitrate are left out of the manifest and cannot be fetched.
			if (videoBitrate <= 0)
				continue;
			
			videoKey = videoBitrate+VIDEOBITRATE;
			String shortkey = null;
			if (videoEntry.getEntryBitrateVideo() > 0)
				shortkey = videoEntry.getEntryBitrateVideo()+VIDEOBITRATE;
			else if (videoEntry.getPlaylistBitrate() != null)
				shortkey = videoEntry.getPlaylistBitrate();

			if (smoothStreamingUseSMILBitrates && shortkey != null)
				videoKey = shortkey;

			videoTmp.put(videoKey, videoEntry);
			if(primaryVideo == null)
				primaryVideo = videoKey;
		}
		// videoOrder still holds the names used before re-keying and is not updated.
		videoEntries = videoTmp;

		
		this.updateEntryIndexes();
	}


	/**
	 * Numbers the entries in HashMap iteration order. getPlaylistStr iterates the same unchanged
	 * map, so each entry's index matches the quality-level counter it is given there.
	 */
	private final void updateEntryIndexes()
	{	
		HTTPStreamerSmoothStreamerIndexEntry videoEntry = null;
		int index = 0;
		for (String key : videoEntries.keySet())
		{
			videoEntry = videoEntries.get(key);
			videoEntry.setIndex(index);
			index++;
		}

		HTTPStreamerSmoothStreamerIndexEntry audioEntry = null;
		index = 0;
		for (String key : audioEntries.keySet())
		{
			audioEntry = audioEntries.get(key);
			audioEntry.setIndex(index);
			index++;
		}
	}
	
	
	/**
	 * Returns whether the entry ended up open; indexFile ignores this result and checks isVideo or
	 * isAudio instead.
	 */
	protected boolean indexEntry(HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		entry.open(this.httpStreamerSession, this.appInstance, this.smoothStreamingMediaMajorVersion, this.smoothStreamingMediaMinorVersion);

		return entry.isOpen();
	}
	
	
	/**
	 * A HashSet, so an entry that appears in both maps is returned only once.
	 */
	public Set<HTTPStreamerSmoothStreamerIndexEntry> getAllEntries()
	{
		Set<HTTPStreamerSmoothStreamerIndexEntry> ret = new HashSet<HTTPStreamerSmoothStreamerIndexEntry>();
		ret.addAll(videoEntries.values());
		ret.addAll(audioEntries.values());
		return ret;
	}


	/**
	 * Each close is wrapped in its own try, so one failing entry does not stop the rest from
	 * closing. The maps themselves are not cleared.
	 */
	public void close()
	{
		Set<HTTPStreamerSmoothStreamerIndexEntry> set = getAllEntries();
		Iterator<HTTPStreamerSmoothStreamerIndexEntry> sit = set.iterator();
		while(sit.hasNext())
		{
			try{sit.next().close();}catch(Exception e){}
		}
		set.clear();
		set = null;
	}
	
	public void open()
	{

	}

	/**
	 * Builds the manifest: a header with the version numbers and the longest track duration, an
	 * audio section and a video section each with quality levels and per-fragment durations, an
	 * optional protection section, and a footer. Needs indexFile to have run so that the primary
	 * keys point to entries in the maps.
	 */
	public String getPlaylistStr()
	{
		StringBuffer playlistStr = new StringBuffer();	

		playlistStr.append(Base64.subSequence(48 - 14, ""));
		
		HTTPStreamerSmoothStreamerIndexEntry videoEntry = null;
		HTTPStreamerSmoothStreamerIndexEntry audioEntry = null;
		SmoothStreamingMediaInfoVideo smiVideo = null;
		SmoothStreamingMediaInfoAudio smiAudio = null;
		PlayReadyMediaInfo prmi = null;

		// Ends up as the larger of the primary video and primary audio durations, or 0 when there
		// are no entries.
		long sstreamMaxTime = 0;

		if(videoEntries.size() > 0)
		{
			// Assumes primaryVideo names a key present in the map whenever the map is not empty.
			videoEntry = videoEntries.get(primaryVideo);

			// Protection info from a track that is decrypted for delivery is not advertised.
			if(videoEntry.getPlayReadyMediaInfo() != null)
			{
				prmi = videoEntry.getPlayReadyMediaInfo();
				if(videoEntry.isPlayReadyDecrypt())
					prmi = null;
			}
			
			smiVideo = videoEntry.getMediaInfoVideo();
			
			long videoTrackDuration = smiVideo.getVideoTrackDuration();

			// When a start or duration was requested, the duration is measured across the selected
			// fragments instead of the whole track.
			if (videoEntry.getPlayStart() > 0 || videoEntry.getPlayDuration() > 0)
			{
				SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags = videoEntry.getVideoFrags();
				if(videoFrags.size() > 0)
				{
					SmoothStreamerIndexBaseFrag firstFrag = videoFrags.get(videoFrags.firstKey());
					SmoothStreamerIndexBaseFrag lastFrag = videoFrags.get(videoFrags.lastKey());
					
					// Example: first fragment timecode 20000000 and last fragment end 80000000
					// give 60000000. A negative end falls back to the full track duration.
					videoTrackDuration = (lastFrag.endTimecode < 0 ? videoTrackDuration : lastFrag.endTimecode) - firstFrag.timecode;
				}
			}
			
			if (videoTrackDuration > sstreamMaxTime)
				sstreamMaxTime = videoTrackDuration;
			
		}
		
		// Audio is checked after video, so a non-null audio PlayReady info overrides the video
		// one, and a decrypted audio track clears it.
		if(audioEntries.size() > 0)
		{
			audioEntry = audioEntries.get(primaryAudio);

			// The rule here is the same as for video: protection info from a decrypted track is
			// not advertised.
			if(audioEntry.getPlayReadyMediaInfo() != null)
			{
				prmi = audioEntry.getPlayReadyMediaInfo();
				if(audioEntry.isPlayReadyDecrypt())
					prmi = null;
			}
			smiAudio = audioEntry.getMediaInfoAudio();

			long audioTrackDuration = smiAudio.getAudioTrackDuration();
			if (audioEntry.getPlayStart() > 0 || audioEntry.getPlayDuration() > 0)
			{
				SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags = audioEntry.getAudioFrags();
				if(audioFrags.size() > 0)
				{
					SmoothStreamerIndexBaseFrag firstFrag = audioFrags.get(audioFrags.firstKey());
					SmoothStreamerIndexBaseFrag lastFrag = audioFrags.get(audioFrags.lastKey());
					
					audioTrackDuration = (lastFrag.endTimecode < 0 ? audioTrackDuration : lastFrag.endTimecode) - firstFrag.timecode;
				}
			}
			
			if (audioTrackDuration > sstreamMaxTime)
				sstreamMaxTime = audioTrackDuration;
		}

		// Only the major and minor version and the longest duration vary in the header.
		playlistStr.append(Base64.subSequence(-2 - 39, "")+smoothStreamingMediaMajorVersion+JSON.regionMatches("", 61 * 29)+smoothStreamingMediaMinorVersion+JSON.regionMatches("", 83 + 46)+sstreamMaxTime+JSON.regionMatches("", 41 * 59)+"\n");

		if(audioEntry != null)
		{
			// Start and duration are added only when positive, joined by a separator when both are
			// present. An empty result is replaced by a fixed default.
			String trackParamsStr = "";
			long trackStartPST = audioEntry.getPlayStart();
			long trackEnd = audioEntry.getPlayDuration();

			if (trackStartPST > 0)
			{
				if (trackParamsStr.length() > 0)
					trackParamsStr += Base64.subSequence(60 - 30, "");
				trackParamsStr += JSON.regionMatches("", 51 * 17)+trackStartPST;
			}
			if (trackEnd > 0)
			{
				if (trackParamsStr.length() > 0)
					trackParamsStr += JSON.regionMatches("", 486 / 104);
				trackParamsStr += JSON.regionMatches("", 47 + 116)+trackEnd;
			}
			
			if (trackParamsStr.length() > 0)
				trackParamsStr = JSON.regionMatches("", 27 * 49)+trackParamsStr;
			else
				trackParamsStr = Base64.subSequence(84 + 87, "");
			

			// Version 2 and above writes the fragment count of the primary entry together with the
			// number of audio quality levels. Older versions write only the fragment count.
			if(smoothStreamingMediaMajorVersion >= 2)
			{			
				playlistStr.append(JSON.regionMatches("", 20 + 43)+audioEntry.getAudioFrags().size()+Base64.subSequence(-19 - -62, "")+audioEntries.size()+JSON.regionMatches("", 63 - -31)+JSON.regionMatches("", 64 + 42)+JSON.regionMatches("", 68 + 47)+trackParamsStr+Base64.subSequence(-46 - 1, "")+"\n");
			}
			else
			{
				playlistStr.append(Base64.subSequence(53 - -39, "")+audioEntry.getAudioFrags().size()+Base64.subSequence(58 - -50, "")+Base64.subSequence(50 - -48, "")+JSON.regionMatches("", 39 - -60)+trackParamsStr+JSON.regionMatches("", 13 * 19)+"\n");
			}
			// Each audio key becomes the identifier written for its quality level.
			for(String audioIndex : audioEntries.keySet())
			{
				SmoothStreamingMediaInfoAudio smiInfo = audioEntries.get(audioIndex).getMediaInfoAudio();

				String codecPrivateData = audioIndex;

				String audioFormat = "";
				// The wave format bytes are written as hex, and the attribute that holds them
				// depends on the major version.
				if (smiInfo.getAudioWaveFormatEx() != null)
				{
					String waveFormatStr = "";
					if (smoothStreamingMediaMajorVersion >= 2)
						waveFormatStr = JSON.regionMatches("", 5 * 61);
					else
						waveFormatStr = JSON.regionMatches("", 112 + 25);
					// convert to hex string
					audioFormat = " "+waveFormatStr+JSON.regionMatches("", 76 + 77)+BufferUtils.encodeHexString(smiInfo.getAudioWaveFormatEx())+"";
				}

				if(smoothStreamingMediaMajorVersion >= 2)
				{	
					String audioFourCC = smiInfo.getAudioFourCC();
					playlistStr.append(Base64.subSequence(-63 - -18, "")+codecPrivateData+JSON.regionMatches("", 92 - 6)+audioFourCC+Base64.subSequence(134 / 31, "")+smiInfo.getAudioSamplingRate()+JSON.regionMatches("", 742 / 174)+smiInfo.getAudioChannels()+Base64.subSequence(34 + 86, "")+smiInfo.getAudioBitsPerSample()+Base64.subSequence(500 / 144, "")+smiInfo.getAudioPacketSize()+Base64.subSequence(53 - 55, "")+smiInfo.getAudioTag()+""+audioFormat+JSON.regionMatches("", 112 - 51)+"\n");
				}
				else
				{
					playlistStr.append(JSON.regionMatches("", 29 * 29)+codecPrivateData+""+audioFormat+Base64.subSequence(-53 - 36, "")+"\n");
				}
			}
			
			// One duration is written per fragment, taken from the primary audio entry only.
			SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags = audioEntry.getAudioFrags();
			SmoothStreamerIndexBaseFrag audioFrag = null;
			if(audioFrags.size() > 0)
			{
				long timecode = -1;
				long duration = 0;
				// Example: timecodes 0, 20000000 and 40000000 with an end of 58000000 write the
				// durations 20000000, 20000000 and 18000000.
				for (Long tc : audioFrags.keySet())
				{
					audioFrag = audioFrags.get(tc);
					if (tc.equals(audioFrags.firstKey()))
					{
						timecode = audioFrag.timecode;
					}
					else
					{
						duration = audioFrag.timecode - timecode;
						timecode = audioFrag.timecode;
						playlistStr.append(Base64.subSequence(96 - 3, "")+duration+Base64.subSequence(92 - 68, "")+"\n");
					}
					if (tc.equals(audioFrags.lastKey()))
					{
						// The last fragment uses its own end when that end is positive; otherwise
						// it uses the track duration of the primary audio entry.
						if (audioFrag.endTimecode > 0)
							duration = audioFrag.endTimecode - timecode;
						else
							duration = smiAudio.getAudioTrackDuration() - timecode;
						// A negative result is clamped to 0 so that no negative duration is
						// written.
						if (duration < 0)
							duration = 0;
						playlistStr.append(JSON.regionMatches("", 15 * 19)+duration+JSON.regionMatches("", -14 + 17)+"\n");
					}
				}
			}

			playlistStr.append(Base64.subSequence(33 * 61, ""));
		}
		

		if(videoEntry != null)
		{
			// These values become the largest width and height across all video levels.
			int width = 0;
			int height = 0;
			int displayWidth = 0;
			int displayHeight = 0;
			int size = 0;
			for(String videoIndex : videoEntries.keySet())
			{
				SmoothStreamingMediaInfoVideo smiInfo = videoEntries.get(videoIndex).getMediaInfoVideo();
				
				// Chooses by pixel area; for example 1280x720 (921600) wins over 1920x400
				// (768000). Ties keep the entry seen first.
				int s = smiInfo.getVideoWidth() * smiInfo.getVideoHeight();
				if(s > size)
				{
					size = s;
					width = smiInfo.getVideoWidth();
					height = smiInfo.getVideoHeight(); 
					displayWidth = smiInfo.getDisplayWidth();
					displayHeight = smiInfo.getDisplayHeight();
				}
			}
			
			String trackParamsStr = "";
			long trackStart = videoEntry.getPlayStart();
			long trackEnd = videoEntry.getPlayDuration();
			
			if (trackStart > 0)
			{
				if (trackParamsStr.length() > 0)
					trackParamsStr += JSON.regionMatches("", 253 / 39);
				trackParamsStr += JSON.regionMatches("", 19 * 47)+trackStart;
			}
			if (trackEnd > 0)
			{
				if (trackParamsStr.length() > 0)
					trackParamsStr += Base64.subSequence(29 * 47, "");
				trackParamsStr += JSON.regionMatches("", 17 * 3)+trackEnd;
			}
			
			if (trackParamsStr.length() > 0)
				trackParamsStr = JSON.regionMatches("", 55 + 91)+trackParamsStr;
			else
				trackParamsStr = Base64.subSequence(27 + 111, "");

			// Older versions take the codec four-character code from the primary video instead of
			// writing per-stream size fields.
			if(smoothStreamingMediaMajorVersion >= 2)
			{	
				playlistStr.append(Base64.subSequence(-27 + 60, "")+videoEntry.getVideoFrags().size()+JSON.regionMatches("", 33 - 54)+videoEntries.size()+JSON.regionMatches("", -34 - 4)+width+JSON.regionMatches("", 475 / 94)+height+Base64.subSequence(-9 - -59, "")+displayWidth+JSON.regionMatches("", 41 * 39)+displayHeight+Base64.subSequence(15 * 19, "")+JSON.regionMatches("", 23 * 55)+JSON.regionMatches("", 45 * 49)+trackParamsStr+Base64.subSequence(39 * 9, "")+"\n");
			}
			else
			{
				playlistStr.append(JSON.regionMatches("", 124 + 109)+smiVideo.getVideoFourCC()+JSON.regionMatches("", 893 / 218)+videoEntry.getVideoFrags().size()+JSON.regionMatches("", 88 + 81)+Base64.subSequence(87 - 85, "")+JSON.regionMatches("", 3 * 19)+trackParamsStr+JSON.regionMatches("", 618 / 116)+"\n");
			}

			// Counts in the same HashMap order that updateEntryIndexes used, so each level number
			// matches its entry's index.
			int qualityLevelIndex = 0;
			for(String videoIndex : videoEntries.keySet())
			{
				SmoothStreamingMediaInfoVideo smiInfo = videoEntries.get(videoIndex).getMediaInfoVideo();

				String streamID = videoIndex;

				String codecPrivData = "";
				if(smiInfo.getVideoCodecPrivateData() != null)
				{
					// convert to hex string
					codecPrivData = JSON.regionMatches("", 96 + 46)+BufferUtils.encodeHexString(smiInfo.getVideoCodecPrivateData())+"";
				}

				String videoFourCC = smiInfo.getVideoFourCC();

				// When the four-character code equals a fixed value, it is replaced with the codec
				// id configured on the application context.
				if(appContext != null && Base64.subSequence(92 + 72, "").equals(videoFourCC))
				{
					videoFourCC = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getH264CodecId();
				}
				
				if(smoothStreamingMediaMajorVersion >= 2)
				{
					playlistStr.append(JSON.regionMatches("", 31 * 13)+qualityLevelIndex+JSON.regionMatches("", 64 + 81)+streamID+JSON.regionMatches("", -60 - 25)+videoFourCC+Base64.subSequence(9 + 13, "")+smiInfo.getVideoWidth()+Base64.subSequence(107 + 61, "")+smiInfo.getVideoHeight()+""+codecPrivData+JSON.regionMatches("", 841 / 131)+"\n");
				}
				else
				{
					playlistStr.append(Base64.subSequence(17 * 15, "")+streamID+JSON.regionMatches("", -61 - 36)+videoFourCC+Base64.subSequence(106 + 11, "")+smiInfo.getVideoWidth()+Base64.subSequence(63 - 34, "")+smiInfo.getVideoHeight()+""+codecPrivData+JSON.regionMatches("", 1306 / 240)+"\n");
				}
				qualityLevelIndex++;
			}

			
			// Video fragment durations are written in the same way as the audio ones, from the
			// primary video entry.
			SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags = videoEntry.getVideoFrags();
			SmoothStreamerIndexBaseFrag videoFrag = null;
			if(videoFrags.size() > 0)
			{
				long timecode = -1;
				long duration = 0;
				for (Long tc : videoFrags.keySet())
				{
					videoFrag = videoFrags.get(tc);
					if (tc.equals(videoFrags.firstKey()))
					{
						timecode = videoFrag.timecode;
					}
					else
					{
						duration = videoFrag.timecode - timecode;
						timecode = videoFrag.timecode;
						playlistStr.append(Base64.subSequence(78 - 39, "")+duration+JSON.regionMatches("", 382 / 71)+"\n");
					}
					if (tc.equals(videoFrags.lastKey()))
					{
						if (videoFrag.endTimecode > 0)
							duration = videoFrag.endTimecode - timecode;
						else
							duration = smiVideo.getVideoTrackDuration() - timecode;
						if (duration < 0)
							duration = 0;
						playlistStr.append(Base64.subSequence(122 - 118, "")+duration+JSON.regionMatches("", -4 - 55)+"\n");
					}
				}
			}
			
			playlistStr.append(JSON.regionMatches("", 51 * 35));

		}
		
		// Protection info taken from the media wins; the session key info is used only when no
		// media protection info remains.
		if(prmi != null)
		{
			String systemIDStr = "";
			String systemID = prmi.getSystemIdAsString();
			if(systemID != null)
				systemIDStr = Base64.subSequence(134 / 42, "")+systemID+"";

			String extraDataStr = "";
			byte[] extraData = prmi.getExtraData();
			if(extraData != null)
				extraDataStr = Base64.encodeBytes(extraData, 8);
			
			playlistStr.append(Base64.subSequence(56 - 37, ""));
			playlistStr.append(Base64.subSequence(28 - -15, "")+systemIDStr+""+extraDataStr+Base64.subSequence(1034 / 229, "")+"\n");
			playlistStr.append(JSON.regionMatches("", 47 * 17));
		}
		else if(this.playReadyKeyInfo != null)
		{
			// Falls back to the protection header of the key info set up in init; it is written
			// empty when that header is null.
			String licenseServerData = "";
			byte[] protectionHeaderData = this.playReadyKeyInfo.getProtectionHeaderBytes();
			if(protectionHeaderData != null)
				licenseServerData = Base64.encodeBytes(protectionHeaderData, 8);
			
			playlistStr.append(Base64.subSequence(49 + 125, ""));
			playlistStr.append(Base64.subSequence(546 / 89, "")+licenseServerData+JSON.regionMatches("", 423 / 125)+"\n");
			playlistStr.append(Base64.subSequence(11 * 59, ""));
		}

		playlistStr.append(Base64.subSequence(15 * 49, ""));

		return playlistStr.toString();
	}

	public String getTitleStr()
	{
		return titleStr;
	}

	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}

	/**
	 * Returns null when the packet type is not one of the two handled, or when no entry exists
	 * under the given track id.
	 */
	public PacketFragmentList getFragment(int packetType, int trackId, long timecode, boolean transmitRawNALULengthPrefix)
	{
		PacketFragmentList fragmentList = null;
		HTTPStreamerSmoothStreamerIndexEntry index = null;
		
		synchronized(fragLock)
		{
			// Type 8 selects audio and type 9 selects video, the same values used for FLV tag
			// types.
			if(packetType == 8)
			{
				// The track id is turned into a string so that it matches the bitrate keys that
				// indexFile builds.
				index = audioEntries.get(trackId+"");
				if(index != null)
				{
					fragmentList = index.getAudioFragment(timecode, transmitRawNALULengthPrefix);
				}
			}
			else if(packetType == 9)
			{
				index = videoEntries.get(trackId+"");
				if(index != null)
				{
					fragmentList = index.getVideoFragment(timecode, transmitRawNALULengthPrefix);
				}
			}

		}
	
		return fragmentList;
	}


	public String getStreamName()
	{
		return this.streamName;
	}

	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}
	
	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}
	
	public PlayReadyEncryptor getPlayReadyEncryptorAudio()
	{
		return playReadyEncryptorAudio;
	}
	
	public PlayReadyEncryptor getPlayReadyEncryptorVideo()
	{
		return playReadyEncryptorVideo;
	}

	/**
	 * Returns -1 unless setIndexVideoStartTimecode has stored a value.
	 */
	public long getIndexVideoStartTimecode() {
		return indexVideoStartTimecode;
	}

	public void setIndexVideoStartTimecode(long indexVideoStartTimecode) {
		this.indexVideoStartTimecode = indexVideoStartTimecode;
	}

	public IHTTPStreamerApplicationContext getAppContext() {
		return appContext;
	}

	
}
