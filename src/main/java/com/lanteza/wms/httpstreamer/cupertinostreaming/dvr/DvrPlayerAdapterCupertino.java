/*
 * Turns stored DVR manifest entries into a text segment playlist, and stored audio and video
 * chunks into packetized media chunks for the Cupertino streamer. The two request-based playlist
 * methods convert the request to the DVR time scale, fetch manifest entries and pass them to the
 * list-based getAbsolutePlaylist, which writes the header lines and calls buildSegmentsPlaylist,
 * which in turn adds key tags from buildKeyTag. convertDvrChunks parses chunks into AMF packets,
 * merges them by timestamp, smooths audio timing, groups audio frames and feeds a
 * DvrCupertinoTSPacketizer. Calls share only the per-instance encryption lock and a static error
 * counter.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class DvrPlayerAdapterCupertino extends DvrPlayerAdapterBase
{
	private final static Class<DvrPlayerAdapterCupertino> loggerClass = DvrPlayerAdapterCupertino.class;
	/**
	 * Passed as the first format argument of every log message in this class.
	 */
	private final static Object logPrefix = Base64.subSequence(37 - -11, "");
	
	/**
	 * Per-instance monitor that serializes encryptor creation and initialization in
	 * convertDvrChunks, so two conversions on this adapter never set up the same CupertinoEncInfo
	 * at once.
	 */
	private Object encryptLock = new Object();
	/**
	 * Static, so the count is shared by all adapter instances; convertDvrChunks stops logging
	 * encryptor failures once it reaches 8, but it still returns null for every later failure.
	 */
	private static int encryptErrorCount = 0;

	
	/**
	 * Starts from the base class result and lets a boolean application property override it; with
	 * a null context the base result is returned unchanged.
	 */
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext appCtx)
	{
		boolean debugLog = super.isDebug(appCtx);
		if (appCtx != null)
			debugLog = appCtx.getProperties().getPropertyBoolean(Base64.subSequence(37 * 25, ""), debugLog);
        return debugLog;
	}
	
	/**
	 * Single-rendition entry point: a null store is logged and null is returned, a null request
	 * returns null after the optional debug log, and any exception is logged and also yields null.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStreamStore, boolean isMediaCupertinoPlaylist, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment playlistAlignment)
	{
		if (dvrStreamStore == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.subSequence(-5 - 34, ""), logPrefix, dvrStreamStore));
			return null;
		}
		
		if (isDebug(appCtx))
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.regionMatches("", 6 + 84), logPrefix, dvrStreamStore.getContextStr(), playlistRequest));
			
		if (playlistRequest == null)
			return null;
		
		// The converted request is used only to look up manifest entries; the list overload gets
		// the original request because it shifts entries into playlist time itself.
		DvrPlaylistRequest timeScaledRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore.getManifest().getTimeMap(), playlistRequest);
		
		try
		{
			// Differs from the multibitrate path by passing true as the last argument and by never
			// using the extra leading argument.
			List<DvrManifestEntry> dvrEntries = getEntries(dvrStreamStore, timeScaledRequest, true);
			
			if (dvrEntries == null || dvrEntries.isEmpty())
				return null;
			
			return getAbsolutePlaylist(appCtx, dvrStreamStore, isMediaCupertinoPlaylist, dvrEntries, playlistRequest, playlistAlignment);

		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.subSequence(26 - 63, ""), logPrefix, dvrStreamStore.getContextStr()), e);
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Multibitrate entry point; unlike the single-rendition method it logs before the null check
	 * and does not return early on a null request.
	 */
	public byte[] getMultibitrateAbsolutePlaylist(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStreamStore, boolean isMediaCupertinoPlaylist, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment playlistAlignment)
	{
		if (isDebug(appCtx) && dvrStreamStore != null)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.regionMatches("", 43 * 59), logPrefix, dvrStreamStore.getContextStr(), playlistRequest));
		
		if (dvrStreamStore == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.regionMatches("", 771 / 222), logPrefix, dvrStreamStore));
			return null;
		}
		
		DvrPlaylistRequest timeScaledRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore.getManifest().getTimeMap(), playlistRequest);
		
		try
		{
			List<DvrManifestEntry> dvrEntries = null;
			// Media playlists look up entries through the overload that takes a leading argument
			// of 8; other playlists use the same lookup as the single-rendition path, apart from
			// the last argument.
			if  (isMediaCupertinoPlaylist)
			{
				dvrEntries = getEntries(8, dvrStreamStore, timeScaledRequest, false);
			}
			else 
			{
				dvrEntries = getEntries(dvrStreamStore, timeScaledRequest, false);
			}
			if (dvrEntries == null || dvrEntries.isEmpty())
				return null;
								
			return getAbsolutePlaylist(appCtx, dvrStreamStore, isMediaCupertinoPlaylist, dvrEntries, playlistRequest, playlistAlignment);

		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.subSequence(-17 - 15, ""), logPrefix, dvrStreamStore.getContextStr()), e);
			e.printStackTrace();
		}

		return null;
	}

	
	/**
	 * Builds the playlist text from already selected entries and returns it as bytes, or null when
	 * the entries, the request or the shifted list are empty, or when anything throws. appCtx must
	 * be an HTTPStreamerApplicationContextCupertinoStreamer; any other type fails the casts below,
	 * and the exception is caught and logged and null is returned.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStreamStore, boolean isMediaCupertinoPlaylist, List<DvrManifestEntry> dvrEntries, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment playlistAlignment)
	{
		try
		{
	        DvrPlaylistAlignmentEntry playlistAlignmentEntry = null;

			if (dvrEntries == null || dvrEntries.isEmpty())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.subSequence(697 / 112, ""), logPrefix));
				return null;
			}
			
			if (playlistRequest == null)
			    return null;
			
			boolean isLiveStreamRequest = playlistRequest.isLiveRequest();
	        if(dvrStreamStore != null)
	        {
	            // A playlist counts as live only when both the request and the store say live;
	            // with no store the request alone decides.
	            isLiveStreamRequest = (isLiveStreamRequest && dvrStreamStore.isLive());
    
		        if(playlistAlignment != null)
		            playlistAlignmentEntry = playlistAlignment.get(dvrStreamStore.getStreamName());
	        }

	        // Context flags win over the request: forceLivePlaylist is checked first, so it takes
	        // effect even if forceNonLivePlaylist is also set.
	        DvrPlayerAdapterContextCupertino dvrAdaptorContext = getDvrAdapterContext(appCtx);
			// override playlist type
			if (dvrAdaptorContext.forceLivePlaylist)
				isLiveStreamRequest = true;
			else if (dvrAdaptorContext.forceNonLivePlaylist)
				isLiveStreamRequest = false;

			// list of shifted DVREntries ready for playlist production (in playlist timescale)
			List<DvrMbrShiftedEntry> shiftedDvrEntryList = dvrEntriesToShiftedEntries(appCtx, dvrStreamStore, dvrEntries, playlistRequest, playlistAlignment);
	        // Nothing could be placed in playlist time; details are logged only when the
	        // multibitrate debug switch is on.
	        if(CollectionUtils.isEmpty(shiftedDvrEntryList))
	        {
	            if (isMbrDebugOnEmptyShiftedEntries(appCtx))
	            	logDetailsWhenShiftingFails(dvrStreamStore, dvrEntries, playlistRequest, playlistAlignment);
	            return null;
	        }

	        int seqId = 0;
	        // The media sequence number is the index of the first shifted entry, cast to int; a
	        // null first entry leaves it at 0.
	        DvrMbrShiftedEntry orginShiftedEntry = shiftedDvrEntryList.get(0);
	        if(orginShiftedEntry != null)
	        	seqId = (int)orginShiftedEntry.index;
	        
	        // Uses the shifted durations, so the target duration reflects the playlist time scale,
	        // not the raw DVR times.
	        int targetDuration = computeTargetDuration(shiftedDvrEntryList);
	        int extXVer = ((HTTPStreamerApplicationContextCupertinoStreamer)appCtx).getExtXVersion();
	        boolean alwaysIncludeAudio = ((HTTPStreamerApplicationContextCupertinoStreamer)appCtx).isPacketizeAllStreamsAsTS();

	        StringBuffer playlistMsg = new StringBuffer();
	        playlistMsg.append(Base64.subSequence(480 / 82, ""));
			// The version line is written only for a positive configured version.
			if (extXVer > 0)
			{
				playlistMsg.append(Base64.subSequence(27 * 21, "").replace("", extXVer + "") + "\n");
			}
			// One of two caching values is written, chosen by the adapter context's allowCaching
			// flag.
			playlistMsg.append(JSON.regionMatches("", 234 / 44) + (dvrAdaptorContext.allowCaching == true ? Base64.subSequence(33 * 31, "") : JSON.regionMatches("", 1496 / 230)) + "\n");
			playlistMsg.append(JSON.regionMatches("", 74 - 20) + targetDuration + "\n");
			playlistMsg.append(JSON.regionMatches("", 27 * 3) + seqId + "\n");

			// This extra line is appended only when the playlist is not treated as live, so live
			// playlists stay open-ended.
			if (!isLiveStreamRequest)
			{
				playlistMsg.append(Base64.subSequence(-23 - 6, ""));
			}

			String mediaSegmentName = Base64.subSequence(13 * 61, "");
			// Media playlists that are not packetizing every stream as TS use an audio segment
			// name, switched to another name when the codec entry at the playlist start has audio
			// codec id 2, the id extractAudioInfoFromPacket decodes as MP3.
			if (isMediaCupertinoPlaylist && !alwaysIncludeAudio)
			{
				String mediaAudioSegmentName = Base64.subSequence(43 * 23, "");
				if (dvrStreamStore != null)
				{
					IDvrManifest manifest = dvrStreamStore.getManifest();
					if (manifest != null)
					{
						DvrManifestCodecEntry codecEntry = manifest.getCodecEntryForTime(playlistRequest.getPlaylistStart());
						if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
						{
							int audioCodec = codecEntry.getAudioCodec().getCodecId();	
							if (audioCodec == 2)
								mediaAudioSegmentName = Base64.subSequence(55 * 5, "");
						}
					}
				}
				playlistMsg.append(buildSegmentsPlaylist(mediaAudioSegmentName, appCtx, dvrStreamStore, shiftedDvrEntryList, playlistAlignmentEntry));
			}
			else
			{
				playlistMsg.append(buildSegmentsPlaylist(mediaSegmentName, appCtx, dvrStreamStore, shiftedDvrEntryList, playlistAlignmentEntry));							
			}
			
			if (isDebug(appCtx))
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.subSequence(533 / 87, ""), logPrefix, dvrStreamStore == null ? Base64.subSequence(63 * 21, "") : dvrStreamStore.getContextStr(), playlistMsg.toString()));
			
			// String.getBytes() here uses the platform default charset.
			return playlistMsg.toString().getBytes();
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.regionMatches("", 376 / 58), logPrefix, dvrStreamStore == null ? JSON.regionMatches("", 772 / 209) : dvrStreamStore.getContextStr()), e);
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Returns the longest shifted entry length in whole seconds, or 2 when the list is null or
	 * empty. Adding 0.5 before Math.round rounds up, and exact seconds go up one: 9,200 ms gives
	 * 9.7 and then 10, 8,400 ms gives 8.9 and then 9, and 9,000 ms gives 9.5 and then 10.
	 */
	private final int computeTargetDuration(List<DvrMbrShiftedEntry> shiftedDvrEntryList)
	{
		int targetDuration = 2;
		
		if (shiftedDvrEntryList != null && !shiftedDvrEntryList.isEmpty())
		{
			long maxDuration = 0;
			for(DvrMbrShiftedEntry shiftedEntry : shiftedDvrEntryList)
			{
				long duration = shiftedEntry.stop - shiftedEntry.start;
				// find largest dvr entry in list
				if (duration > maxDuration)
					maxDuration = duration;
			}
			// fractional not allowed for targetDuration, round to upper sec 
			targetDuration = (int)Math.round((double)maxDuration / 1000.0 + 0.5);
		}
		
		return targetDuration;
	}
	
	/**
	 * Appends one duration line and one chunk path line per shifted entry, in list order. Null
	 * shifted entries and entries without a manifest entry are skipped, and a key tag line goes
	 * before a segment whenever its encryption tag differs from the last one written.
	 */
	private final String buildSegmentsPlaylist(String mediaSegmentName, IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStreamStore, List<DvrMbrShiftedEntry> shiftedDvrEntryList, DvrPlaylistAlignmentEntry playlistAlignmentEntry)
	{
		StringBuffer playlistMsg = new StringBuffer();
		
		if (shiftedDvrEntryList == null)
			return "";
		
		// Starts empty so the first non-null key tag is always written; after that only changes in
		// the tag text are emitted.
		String lastKeyAppended = "";
		
		// Floating-point durations are the default when no application context is given.
		boolean useFloatingPointDurations = true;
		
		if (appCtx != null)
			useFloatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer)appCtx).isFloatingPointDurations();

		int count = shiftedDvrEntryList.size();

		String cupertinoMediaName = resolveMediaName(dvrStreamStore);
		
		int offset = 0;

		// Resolved once per playlist; when it is null no segment carries key information.
		DvrBaseEncryptionInfoDelegate encryptionInfoDelegate = getChunkEncryptionDelegate(dvrStreamStore);

		if (count > 0)
		{
			for (int i = offset; i < count; i++)
			{
				DvrMbrShiftedEntry shiftedEntry = shiftedDvrEntryList.get(i);
				if (shiftedEntry == null)
					continue;
				
				DvrManifestEntry dvrEntry = shiftedEntry.entry;
				if (dvrEntry == null)
					continue;
				
				long dvrEntryStartTime = shiftedEntry.start;
				long dvrEntryStopTime = shiftedEntry.stop;
				long duration = dvrEntryStopTime - dvrEntryStartTime;
				CupertinoEncInfo encInfo = null;
				
				long chunkIndex = dvrEntry.getIndex();
				
				// look up the CupertinoEncInfo for this chunkIndex
				if (encryptionInfoDelegate != null && dvrEntry instanceof DvrManifestChunkEntry)
				{
					IDvrEncryptionInfo dvrEncInfo = encryptionInfoDelegate.getEncryptionInfo(1, (int)chunkIndex, dvrEntry, appCtx, dvrStreamStore);
					if (dvrEncInfo != null)
					{
						// Info of any other class is logged and ignored, so that segment is
						// written without a key tag.
						if ((dvrEncInfo instanceof CupertinoEncInfo))
						{
							encInfo = (CupertinoEncInfo)dvrEncInfo;
						}
						else
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.regionMatches("", -19 - -38), logPrefix, dvrEncInfo));
						}
					}
				}
				
				if (encInfo != null && encInfo.isValid())
				{
					String keyEntry = buildKeyTag(encInfo);
					// Consecutive segments with the same key share one tag; if a key comes back
					// after a different one, its tag is written again.
					if (keyEntry != null && !keyEntry.equals(lastKeyAppended))
					{
						playlistMsg.append(keyEntry);
						lastKeyAppended = keyEntry;
					}
				}
				
				String durationDisplay = "";
				// Floating-point mode writes milliseconds divided by 1000, so 4,500 ms becomes
				// "4.5"; otherwise the packetizer utility converts the duration.
				if (useFloatingPointDurations)
					durationDisplay = (((double)duration) / 1000.0) + "";
				else
					durationDisplay = LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(duration) + "";
					
				playlistMsg.append(JSON.regionMatches("", 1161 / 166) + durationDisplay + "");
				playlistMsg.append("" + "\n");
				
				String playlistLine = JSON.regionMatches("", 631 / 201);
				String replacePlaylistName = Base64.subSequence(410 / 106, "");
				String replaceStreamName = "";
				String replacePlaylistParamName = Base64.subSequence(-55 - 6, "");
				
				playlistLine = playlistLine.replace(replaceStreamName, cupertinoMediaName);		
				// The shifted entry's index is used here, not the DVR chunk index, so segment
				// names follow the same numbering as the media sequence number.
				playlistLine = playlistLine.replace(replacePlaylistName, "" + shiftedEntry.index);
				playlistLine = playlistLine.replace(replacePlaylistParamName, mediaSegmentName);
				
				// The filled-in segment line is then placed into a path built from a format
				// template, and that path is the line written to the playlist.
				String chunkPathResolver = JSON.regionMatches("", 1062 / 228);
				String chunkPath = String.format(chunkPathResolver, Base64.subSequence(47 * 21, ""), Base64.subSequence(280 / 54, ""));
				chunkPath = chunkPath.replace(Base64.subSequence(-19 - 59, ""), playlistLine);
				
				playlistMsg.append(chunkPath);	
				playlistMsg.append("" + "\n");
			}	
		}
			
		return (playlistMsg.toString());
	}
	

	/**
	 * Returns null when the method is not reported in the playlist, when a key-header method has
	 * no key URL, or when a PlayReady method has no header. Each optional attribute (IV as hex,
	 * key format, key format version) is added only when non-null. If a method uses both tag
	 * styles and has a PlayReady header, the PlayReady text replaces the key-header tag built
	 * first.
	 */
	private final String buildKeyTag(CupertinoEncInfo encInfo)
	{
		String keyTagListStr = null;
		
		int encMethod = encInfo.getEncMethod();
		
		if (CupertinoEncInfo.isMethodReportedInPlaylist(encMethod))
		{
			if (CupertinoEncInfo.isMethodReportedWithKeyHeader(encMethod))
			{
				String keyUrl = encInfo.getEncUrl();
				if (keyUrl == null)
					return keyTagListStr;

				String ivKeyTagAttrib = "";
				byte[] initVec = encInfo.getEncIVBytes();
				if (initVec != null)
				    ivKeyTagAttrib = ivKeyTagAttrib + Base64.subSequence(-12 - 46, "") + BufferUtils.encodeHexString(initVec);	

				String keyFormats = encInfo.getEncKeyFormat();
				if (keyFormats != null)
				{							
				    ivKeyTagAttrib = ivKeyTagAttrib + Base64.subSequence(-43 - -14, "") + keyFormats + "";
				}
				
				String keyFormatVersion = encInfo.getEncKeyFormatVersion();
				if (keyFormatVersion != null)
				{
					ivKeyTagAttrib = ivKeyTagAttrib + JSON.regionMatches("", 59 * 27) + keyFormatVersion + "";
				}
				
				// The method name is put into the tag template before the collected attributes are
				// appended.
				String ivKeyTagStr = JSON.regionMatches("", 60 + 11).replace("", CupertinoEncInfo.encMethodToString(encMethod)) + ivKeyTagAttrib + "\n";
				String keyUrlSuffix = "";
				if (keyUrl.indexOf("") >= 0)
					keyUrlSuffix = "";
				// The key URL is put into the placeholder of the assembled tag.
				keyTagListStr = ivKeyTagStr.replace(Base64.subSequence(1266 / 188, ""), keyUrl + keyUrlSuffix + JSON.regionMatches("", 31 + 36));
			}
			
			if (CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMethod))
			{
				String playReadyHeaderBase64Str = encInfo.getEncPlayReadyHeader();
				if (playReadyHeaderBase64Str != null)
				{
	        		String initVec = "";
	        		byte[] initVecBytes = encInfo.getEncIVBytes();
	        		if(initVecBytes != null)
	        			initVec = initVec + Base64.subSequence(19 - -38, "") + BufferUtils.encodeHexString(initVecBytes) + "\n";
				
	        		// The IV line, when present, goes before the PlayReady header line in the
	        		// returned text.
	        		keyTagListStr = initVec + Base64.subSequence(504 / 154, "").replace("", playReadyHeaderBase64Str) + "\n";
	        	}	
			}
		}
		
		return keyTagListStr;
	}

	/**
	 * Returns a default name for a null store; any other store must be a DvrStreamStoreBase, or
	 * the cast throws.
	 */
	private final String resolveMediaName(IDvrStreamStore dvrStreamStore)
	{
		String id = JSON.regionMatches("", -1 - 57);
		if (dvrStreamStore != null)
			id = ((DvrStreamStoreBase)dvrStreamStore).getCupertinoMediaName();
		return id;
	}

	
	/**
	 * Builds one LiveStreamPacketizerCupertinoChunk from a video chunk, an audio chunk or both,
	 * and returns null when the store is null, both streams are absent, encryptor setup fails, or
	 * anything throws. Start, stop and chunk index come from the video entry when video is present
	 * and from the audio entry otherwise. The chunk start is shifted by timecodeOffset, and its
	 * duration is stop minus start.
	 */
	public Object convertDvrChunks(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStreamStore, int mode, DvrManifestEntry videoChunkEntry, DvrChunk videoChunk, DvrManifestEntry audioChunkEntry, DvrChunk audioChunk, DvrManifestEntry textChunkEntry, DvrChunk textChunk, long timecodeOffset)
	{
		try
		{
			if (dvrStreamStore == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.regionMatches("", 111 - 73), logPrefix));
				return null;
			}

			boolean debugLog = isDebug(appCtx);
				
			if (debugLog)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.regionMatches("", -43 - 16), logPrefix, dvrStreamStore.getContextStr(), mode, videoChunkEntry, audioChunkEntry, timecodeOffset));
			
			boolean hasVideo = false;
			boolean hasAudio = false;
			
			// A stream counts as present only when both its manifest entry and its chunk data are
			// non-null.
			if (videoChunkEntry != null && videoChunk != null)
				hasVideo = true;

			if (audioChunkEntry != null && audioChunk != null)
				hasAudio = true;
			
			if (!hasVideo&&!hasAudio)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.subSequence(49 - -38, ""), logPrefix, dvrStreamStore.getContextStr(), audioChunkEntry, videoChunkEntry));
				return null;
			}
			
			DvrPlayerAdapterContextCupertino adapterCtx = getDvrAdapterContext(appCtx);
			// Despite the name, this value is used as the number of audio frames grouped into one
			// container before it goes to the packetizer (default 3).
			int chunkDurationMinMS = dvrStreamStore.getProperties().getPropertyInt(Base64.subSequence(86 + 85, ""), 3);

			long encStartTime = 0;
			long encStopTime = 0;
			int chunkIndex = 0;
			if (hasVideo)
			{
				if (videoChunkEntry != null)
				{
					encStartTime = videoChunkEntry.getStartTimecode();
					encStopTime = videoChunkEntry.getStopTimecode();
					chunkIndex = videoChunkEntry.getIndex();
				}
			}
			else
			{
				if (audioChunkEntry != null)
				{
					encStartTime = audioChunkEntry.getStartTimecode();
					encStopTime = audioChunkEntry.getStopTimecode();
					chunkIndex = audioChunkEntry.getIndex();
				}
			}
			
			long timeOffset = encStartTime + timecodeOffset;
			
			MediaCodecInfoAudio audioCodecInfo = null;
			MediaCodecInfoVideo videoCodecInfo = null;
			
			int audioCodec = -1;
			int videoCodec = -1;
			int audioSamplesPerFrame = -1;
			int audioSampleFrequency = -1;

			// audio object type 1 (AAC Main)
			// 2 (AAC LC Low Complexity)
			// 3 (AAC SSR Scalable Sample Rate)
			// 4 (AAC LTP Long Term Prediction
			// 5 (SBR)
			// 23 (ER AAC LD)		

			if (hasAudio)
			{
				audioCodec = 10;			// default when the chunk carries no audio codec info
				audioCodecInfo = audioChunk.getMediaInfoAudio();
				if (audioCodecInfo != null)
				{
					audioCodec = audioCodecInfo.getCodecId();
					audioSampleFrequency = audioCodecInfo.getAudioSampleFrequency();
					audioSamplesPerFrame = audioCodecInfo.getAudioSamplesPerFrame();
				}
			}
			
			if (hasVideo)
			{
				videoCodec = 7;			// default when the chunk carries no video codec info
				videoCodecInfo = videoChunk.getMediaInfoVideo();
				if (videoCodecInfo != null)
					videoCodec = videoCodecInfo.getCodecId();
			}

			long timeOffset90 = timeOffset * 90L;

			// construct the packetizer
			DvrCupertinoTSPacketizer packetizer = new DvrCupertinoTSPacketizer();
			CupertinoEncInfo cupertinoEncInfo = null;
			
			DvrBaseEncryptionInfoDelegate encryptionInfoDelegate = getChunkEncryptionDelegate(dvrStreamStore);
			// Encryption info is taken from the video entry when video is present and from the
			// audio entry otherwise, and only chunk-type entries are asked.
			if (encryptionInfoDelegate != null)
			{
				IDvrEncryptionInfo dvrCupertinoEncInfo = null;
				
				if (hasVideo && (videoChunkEntry instanceof DvrManifestChunkEntry))
				{
					dvrCupertinoEncInfo = encryptionInfoDelegate.getEncryptionInfo(1, chunkIndex, videoChunkEntry, appCtx, dvrStreamStore);
				}
				else if (hasAudio && (audioChunkEntry instanceof DvrManifestChunkEntry))
				{
					dvrCupertinoEncInfo = encryptionInfoDelegate.getEncryptionInfo(1, chunkIndex, audioChunkEntry, appCtx, dvrStreamStore);
				}
					
				if (dvrCupertinoEncInfo != null && !(dvrCupertinoEncInfo instanceof CupertinoEncInfo))
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.subSequence(83 + 23, ""), logPrefix, dvrCupertinoEncInfo));
					dvrCupertinoEncInfo = null;
				}
				
				if (dvrCupertinoEncInfo != null && dvrCupertinoEncInfo instanceof CupertinoEncInfo)
				{
					cupertinoEncInfo = (CupertinoEncInfo)dvrCupertinoEncInfo;
					// Invalid info is dropped, so the chunk is packetized without an encryptor and
					// without encryption fields.
					if (cupertinoEncInfo.isValid())
					{
						// write thread safe
						synchronized (encryptLock)
						{
							cupertinoEncInfo.setEncMethodIfNotSet();
							
					        // create the encryptor for the configured encInfo
					        try
							{
								ICupertinoEncryptor enc = CupertinoEncryptorFactory.createEncryptor(cupertinoEncInfo);
								// The encryptor is initialized with this chunk's index and stream
								// mode before it is attached to the packetizer.
								enc.init(cupertinoEncInfo, chunkIndex, mode);	
								packetizer.setEncryptor(enc);
							} catch (Exception e)
							{
								// dump some encryption error messages to the log 
								if (encryptErrorCount < 8)
								{
									WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.regionMatches("", -57 - 12), logPrefix, dvrStreamStore.getContextStr(), chunkIndex, cupertinoEncInfo, e.getMessage(), videoChunkEntry, audioChunkEntry), e);
									encryptErrorCount++;
									e.printStackTrace();
								}
								// An encryptor failure aborts the whole conversion instead of
								// sending unencrypted data.
								return null;
							}
						}
					}
					else
					{
						cupertinoEncInfo = null;
					}
				}
			}

			
			LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
			chunk.setStartTimecode(timeOffset);			
			// Each chunk built from DVR data is marked non-cacheable, whatever the context's
			// caching setting.
			chunk.setCacheable(false);
			chunk.setStreamMode(mode);
			chunk.setDuration(encStopTime - encStartTime);
			
			// Copies the encryption settings onto the chunk so they travel with the packetized
			// output.
			if(cupertinoEncInfo != null)
			{
				chunk.setEncUrl(cupertinoEncInfo.getEncUrl());
				chunk.setEncRepeaterBytes(cupertinoEncInfo.getEncRepeaterBytes());
				chunk.setEncMethod(cupertinoEncInfo.getEncMethod());
				chunk.setEncIVBytes(cupertinoEncInfo.getEncIVBytes());
				chunk.setEncKeyFormat(cupertinoEncInfo.getEncKeyFormat());
				chunk.setEncKeyFormatVersion(cupertinoEncInfo.getEncKeyFormatVersion());
				chunk.setEncPlayReadyHeader(cupertinoEncInfo.getEncPlayReadyHeader());
			}

			if(hasAudio)
				chunk.setCodecInfoAudio(audioCodecInfo);

			if(hasVideo)
				chunk.setCodecInfoVideo(videoCodecInfo);
			
			// init & setup the packetizer
			packetizer.init(chunk, adapterCtx, mode, videoCodec, videoCodecInfo, audioCodec, audioCodecInfo, timeOffset);

			DvrChunkToAMFPacketParser parser = new DvrChunkToAMFPacketParser();
			
			List<AMFPacket> videoPackets = null;
			if (hasVideo)
				videoPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(videoChunk, timecodeOffset);
	
			long timestampCorrection = 0;
			List<AMFPacket> audioPackets = null;
			if (hasAudio)
			{
				audioPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(audioChunk, timecodeOffset);
				UUIDDvrHeaderData msgHeader = parser.extractHeaderInfo(audioChunk);
				if (msgHeader != null)
				{
					// The correction is the gap between the header's 90 kHz start and its
					// millisecond start scaled by 90. For example, packetStart 1000 and
					// packetStart90 90045 give 45 ticks. Anything beyond 180 ticks (2 ms at 90
					// kHz) is treated as unreliable and ignored.
					timestampCorrection = msgHeader.packetStart90-msgHeader.packetStart * 90L;
					if (Math.abs(timestampCorrection) > 180L)
					{
						timestampCorrection = 0;
					}
				}
			}

			// just in case, if we don't have the audio frequency set it 
			if (hasAudio && audioPackets != null)
			{
				// When the chunk lacks either value, both are read from the first audio packet,
				// which is before the MP3 removal below.
				if(audioSampleFrequency == -1 || audioSamplesPerFrame == -1)
				{
					MediaCodecInfoAudio mbInfo = extractAudioInfoFromPacket(audioCodec, audioPackets.get(0));
					if (mbInfo != null)
					{
						audioSampleFrequency = mbInfo.getAudioSampleFrequency();
						audioSamplesPerFrame = mbInfo.getAudioSamplesPerFrame();
					}
				}
			}
			
			// sort audio & video packets into their correct order according to their timestamp	
			List<AMFPacket> aVPackets = new ArrayList<AMFPacket>();
			if (audioPackets != null && !audioPackets.isEmpty())
			{
				// remove the first audio packet for MP3 audio
				if (audioCodec == 2)
				{
					audioPackets.remove(0);
				}
				aVPackets.addAll(audioPackets);
			}
			if (videoPackets != null && !videoPackets.isEmpty())
				aVPackets.addAll(videoPackets);
			// Collections.sort is stable, so packets with equal timecodes keep their
			// audio-before-video insertion order.
			Collections.sort(aVPackets, new PacketTimeComparator());

			CupertinoPacketHolder aacContainer = null;
			
			int audioPacketCount = 0;
			
			int aacSampleFreq = -1;
			// running audio sample count used to derive contiguous frame timestamps
			long aacFirstCorrectedTimestamp = 0;
			
			for (AMFPacket packet : aVPackets)
			{
				int packetType = packet.getType();
				
				CupertinoPacketHolder cupertinoPacketHolder = packetToHolder(packet);
				
				// add the absolute time so we can get the relative offset later
				packet.setAbsTimecode(cupertinoPacketHolder.getTimecode());
								
				// Audio packets reach the packetizer only when both sample frequency and samples
				// per frame are positive; otherwise they are skipped, while video still passes.
				if (packetType == 8 && audioSampleFrequency > 0 && audioSamplesPerFrame > 0)
				{
					long cachedSampleTimestamp = cupertinoPacketHolder.getTimecode();
					// normalize timestamp from 1khz to 90khz
					long cachedSampleTimestamp90 = (cachedSampleTimestamp * 90L)+timestampCorrection;
						
					if(audioCodec == 2 || audioCodec == 10)
					{
						// After the first frame, the expected next sample count is checked against
						// the packet's own millisecond time. At 44.1 kHz with 1,024 samples per
						// frame, a first frame at 1000 ms starts the count at 44,100. A frame at
						// 1023 ms expects 45,124 samples, about 1023.2 ms, which is within 1 ms,
						// so its 90 kHz time becomes 92,090 instead of 92,070.
						if (aacSampleFreq != -1 && aacSampleFreq == audioSampleFrequency)
						{
							long nextSampleCount = aacFirstCorrectedTimestamp + audioSamplesPerFrame;
							
							// within 1ms of the next expected audio frame: keep the clock contiguous
							if ((int)Math.abs(Math.round(nextSampleCount * 1000.0 / aacSampleFreq) - cachedSampleTimestamp) <= 1)
							{
								// correct to start of next expected audio frame
								cachedSampleTimestamp90 = Math.round((double)(nextSampleCount * 90000L) / aacSampleFreq);
								aacFirstCorrectedTimestamp = nextSampleCount;
							}
							else
							{
								// reset clock
								aacFirstCorrectedTimestamp = Math.round(((cachedSampleTimestamp * 90L)+timestampCorrection)*aacSampleFreq/90000.0);
								cachedSampleTimestamp90 = (cachedSampleTimestamp * 90L)+timestampCorrection;
							}
						}
						else
						{
							// The first audio frame keeps its uncorrected 90 kHz time and only
							// seeds the sample counter.
							aacSampleFreq = audioSampleFrequency;
							aacFirstCorrectedTimestamp = Math.round(((cachedSampleTimestamp * 90L)+timestampCorrection)*aacSampleFreq/90000.0);
						}
					}
			
					cupertinoPacketHolder.setTimecode90(cachedSampleTimestamp90);
			
					// A new container takes its timecodes from the first frame placed in it.
					if(aacContainer == null)
					{
						aacContainer = new CupertinoPacketHolder();
						aacContainer.setType(8);
						aacContainer.setCodecInfo(audioCodecInfo);
						aacContainer.setTimecode(cachedSampleTimestamp);
						aacContainer.setTimecode90(cachedSampleTimestamp90);
					}
					
					aacContainer.addHolder(cupertinoPacketHolder);
					
					// Full containers are sent at once, so video holders and audio groups are
					// interleaved at group granularity and not frame by frame.
					if (aacContainer.getHolders().size() == chunkDurationMinMS)
					{
						packetizer.addToChunk(aacContainer, mode);
						audioPacketCount++;
						aacContainer = null;
					}
				}
				else if (packetType == 9)
				{						
					// Video packets go to the packetizer one by one with the chunk's video codec
					// info, even while an audio container is still filling.
					cupertinoPacketHolder.setCodecInfo(videoCodecInfo);				
					packetizer.addToChunk(cupertinoPacketHolder, mode);
				}
			}
			
			
			// send in the remaining audio packets in a contiguous block
			if (aacContainer != null)
			{
				packetizer.addToChunk(aacContainer, mode);
				audioPacketCount++;
			}
			
			// The audio count is the number of containers sent, not the number of audio frames.
			chunk.setAudioCount(audioPacketCount);
				
			// pass null to flush any remaining items
			packetizer.flushChunk(null, true);			

			if (debugLog)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.subSequence(57 - 4, ""), logPrefix, dvrStreamStore == null ? JSON.regionMatches("", -48 - -10) : dvrStreamStore.getContextStr(), chunk.getAudioCount(), chunk.getVideoCount(), chunk.getBlockCount(),chunk.getDataSize()));
			}
				
			return chunk;
	
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.subSequence(44 - 54, ""), logPrefix, dvrStreamStore == null ? Base64.subSequence(57 + 43, "") : dvrStreamStore.getContextStr()), e);
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Orders packets by ascending absolute timecode and returns 0 for equal times.
	 */
	private final class PacketTimeComparator implements Comparator<AMFPacket>
	{

		@Override
		public int compare(AMFPacket o1, AMFPacket o2)
		{
			long delta = o1.getAbsTimecode() - o2.getAbsTimecode();
			if (delta < 0)
				return -1;
			else if (delta > 0)
				return 1;
			return 0;
		}
		
	}
	
	/**
	 * Rebuilds audio codec info from one FLV-style audio packet, returning null for codec ids
	 * other than 10 and 2, for packets that are too short, or when the header cannot be decoded.
	 */
	public static MediaCodecInfoAudio extractAudioInfoFromPacket(int codecId, AMFPacket packet)
	{
		MediaCodecInfoAudio mbAudioInfo = null;
		
		if (codecId == 10)
		{
			// The AAC configuration is decoded from offset 2, and the bytes after the first two
			// are stored as the codec config.
			AACFrame aacFrame = packet.getSize() < 4 ? null : AACUtils.decodeAACCodecConfig(packet.getData(), 2);			
			
			if (aacFrame != null)
			{
				byte[] configData = new byte[packet.getSize()-2];
				System.arraycopy(packet.getData(), 2, configData, 0, configData.length);
				
				mbAudioInfo = new MediaCodecInfoAudio();
				mbAudioInfo.setCodecId(10);
				mbAudioInfo.setAudioObjectType(aacFrame.getProfileObjectType());	
				mbAudioInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
				mbAudioInfo.setAudioChannels(aacFrame.getChannels());
				mbAudioInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
				mbAudioInfo.setCodecConfig(configData);
			}
		
		} 
		else if (codecId == 2)
		{
			if (packet.getSize() < 5)
				return null;
			byte[] mp3AudioHeader = new byte[4];
			MP3HeaderData mp3HeaderData = new MP3HeaderData();
			
			// The four MP3 header bytes are read starting at offset 1, after the first packet
			// byte.
			System.arraycopy(packet.getData(), 1, mp3AudioHeader, 0, mp3AudioHeader.length); 
			
			int header = MP3BufferedDecoder.syncHeader((byte)0, mp3AudioHeader, mp3HeaderData);
			if (header != 0)
			{
				MP3BufferedDecoder.decodeHeader(header, 0, mp3HeaderData);
				
				// Every mode except 3 is reported as two channels; mode 3 and unknown modes stay
				// at one and two respectively.
				int channels = 2;
				switch (mp3HeaderData.h_mode)
				{
					case 0: // stereo
						channels = 2;
						break;
					case 1: // joint_stereo
						channels = 2;
						break;
					case 2: // dual_channel
						channels = 2;
						break;
					case 3: // single_channel
						channels = 1;
						break;
				}
				
				mbAudioInfo = new MediaCodecInfoAudio();
				mbAudioInfo.setCodecId(2);	
				mbAudioInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));	
				mbAudioInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
				mbAudioInfo.setAudioChannels(channels);
				mbAudioInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
			}
		}
		
		return mbAudioInfo;
	}
	
	/**
	 * Wraps a packet in a holder whose 90 kHz time is its absolute millisecond time times 90, with
	 * no correction. Codec id is read as audio for type 8 and video for type 9 and stays 0
	 * otherwise, and the key-frame flag is set only for type 9.
	 */
	public CupertinoPacketHolder packetToHolder(AMFPacket packet)
	{
		long packetTimecode = packet.getAbsTimecode();
		boolean isCodecConfig = (FLVUtils.isAudioCodecConfig(packet) || FLVUtils.isVideoCodecConfig(packet)) ? true : false;
		int packetType = packet.getType();
		int codecId = 0;
		
		if (packetType == 8)
			codecId = FLVUtils.getAudioCodec(packet);
		else if (packetType == 9)
			codecId = FLVUtils.getVideoCodec(packet);
			
		CupertinoPacketHolder aPacketHolder = new CupertinoPacketHolder(packet,packetType,codecId,isCodecConfig,packetTimecode,packetTimecode*90L); 
		
		if (packetType == 9)
			aPacketHolder.setKey(FLVUtils.isVideoKeyFrame(packet));
		
		return aPacketHolder;
	}
	

	
	/**
	 * Builds a new context from the DVR properties on every call; nothing is cached between calls.
	 */
	public DvrPlayerAdapterContextCupertino getDvrAdapterContext(IHTTPStreamerApplicationContext appCtx)
	{
		WMSProperties wmsProps = getDvrProperties(appCtx);
		DvrPlayerAdapterContextCupertino adapterCtx = new DvrPlayerAdapterContextCupertino(wmsProps, appCtx);
		return adapterCtx;
	}

}
