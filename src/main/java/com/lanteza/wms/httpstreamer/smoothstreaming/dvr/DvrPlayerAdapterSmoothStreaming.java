/*
 * Serves DVR recordings to Smooth Streaming players. It builds XML client manifests, either for
 * one recorded stream or across the bitrate renditions of a live playlist, and returns single
 * media fragments looked up by playlist index or by time. Manifest building turns manifest entries
 * into shifted entries through the base class, then the build helpers write the stream index,
 * quality level and chunk time lines, with stored times multiplied by 10000 to match the
 * 10,000,000 time scale. A fragment request fetches a stored chunk, optionally encrypts its
 * packets with PlayReady and splices the protection data in, then rewrites its atom tree before
 * returning the bytes as one fragment. The index-based paths rely on an IDvrMbrPlaylistAlignment
 * that maps a playlist position to a real store, a store index and a time delta.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomTreeToBytes;
import com.lanteza.wms.parsers.atom.IAtom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extends DvrPlayerAdapterBase, through which getEntries, dvrEntriesToShiftedEntries, calcBitrate,
 * calculateDuration, getChunkHeader, getDvrProperties and the other helpers called here without a
 * receiver are inherited.
 */
public class DvrPlayerAdapterSmoothStreaming extends DvrPlayerAdapterBase 
{
	private static final Class<DvrPlayerAdapterSmoothStreaming> logClass = DvrPlayerAdapterSmoothStreaming.class;
	/**
	 * Passed as the first format argument of the log messages in this class, so each message
	 * carries the same prefix.
	 */
	private static final Object logPrefix = JSON.regionMatches("",12 + 124);
	
	/**
	 * Handed to PlayReadyUtils.encryptVideo for every video packet that is encrypted. It is
	 * protected so a subclass can set another value.
	 */
	protected int dvrSmoothPlayReadyH264ClearSize = 5;
	/**
	 * Tolerance handed to getDvrChunkNearTime in the time-based fragment lookup, for both the
	 * requested time and the fallback to time 0.
	 */
	private long nearTimeTolerance = 50;
	private Object encryptorLock = new Object();
	/**
	 * Static, so it is shared by every instance. Each encryption-related error handler logs only
	 * while it is below 8 and then increments it. Nothing in this class resets it, so once eight
	 * errors have been logged, later ones are not logged.
	 */
	private static int encryptionErrorCount = 0;
	
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext httpContext)
    {
		// Starts from the base class answer, which then serves as the default when the context
		// property is absent. A property set in the HTTP context overrides it either way.
		boolean debug = super.isDebug(httpContext);
		if(httpContext != null)
			debug = httpContext.getProperties().getPropertyBoolean(Base64.subSequence(39-37, ""), debug);
		return debug;
    }
    
	/**
	 * Builds the manifest for a single store: a header, one video stream index, an audio stream
	 * index when the store has audio, and any PlayReady protection headers. Returns the XML as
	 * bytes. Returns null on a null store, a store without video, no video entries, no shifted
	 * entries or any exception.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest playlistRequest)
    {   	
        if (dvrStreamStore == null)
            return null;
        
        boolean debug = isDebug(httpContext);
			
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(63 * 23, ""), logPrefix, playlistRequest, dvrStreamStore.getContextStr()));
      
    	// Holds the version numbers, feature flags and codec id read from the DVR properties.
    	// Every header and chunk-time line below reads these flags from it.
    	DvrPlayerAdapterContextSmooth ctx = createSmoothContext(httpContext);

    	try
		{
        	// With no request, the manifest starts at time 0 and is treated as live.
        	long playlistStart = 0;
        	boolean isLiveRequest = true;

        	if (playlistRequest != null)
            {
            	// Only the converted start is used, to pick the codec entry. The entry lookups and
            	// the shifting below still receive the original request.
            	DvrPlaylistRequest playlistRequest2 = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore, playlistRequest);
            	if (playlistRequest2 != null)
            		playlistStart = playlistRequest2.getPlaylistStart();

            	isLiveRequest = playlistRequest.isLiveRequest();
            }

        	// The manifest is written as live only when both the request and the store are live. A
        	// finished recording is always written in the non-live form.
        	boolean isLive = (isLiveRequest && dvrStreamStore.isLive()) ? true : false;
        	// Written into the live header as availableChunks - 1. For example, a minimum of 3
        	// available chunks writes 2, which matches getReadAheadCount for fragment requests.
        	int availableChunks = dvrStreamStore.getDvrManager().getMinimumAvailableChunks();

        	StringBuffer xml = new StringBuffer();
            xml.append(JSON.regionMatches("",703 / 109)).append("\n");

            // A store without video yields no manifest, even if it has audio.
            if (!dvrStreamStore.hasVideo())
            {
            	WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(9 * 61, ""), logPrefix, dvrStreamStore));
            	return null;
            }
            
           	// Chunk type 9 selects video entries and 8 selects audio entries, the same pairing the
           	// fragment methods use to choose encryptVideo or encryptAudio.
           	List<DvrManifestEntry> videoEntries = getEntries(9,dvrStreamStore,playlistRequest, true);

           	if (videoEntries == null || videoEntries.isEmpty())
           		return null;
            
           	DvrManifestCodecEntry manifestCodecEntry = null;
           	// One codec entry, taken at the requested start time, describes every chunk in the
           	// manifest.
           	DvrManifestCodecEntry codecEntry = dvrStreamStore.getManifest().getCodecEntryForTime(playlistStart);

           	if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
           		manifestCodecEntry = codecEntry;
           	
           	// An empty result is logged in detail only when the MBR debug option is on. The method
           	// then returns null, because the stream index builders have nothing to list.
           	List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(httpContext, dvrStreamStore, videoEntries, playlistRequest, null);
        	
        	if(CollectionUtils.isEmpty(shiftedEntries))
        	{
        		if(isMbrDebugOnEmptyShiftedEntries(httpContext))
        			logDetailsWhenShiftingFails(dvrStreamStore, videoEntries, playlistRequest, null);
        		return null;
        	}

           	long durationMinutes = calculateDuration(shiftedEntries);

           	long windowDuration = determineDvrWindowDuration(dvrStreamStore.getDvrStorageWindowSeconds());
           	
           	// Times are scaled by 10000 to ticks of the 10,000,000-per-second time scale. For
           	// example, a 60 second window becomes 60,000 from determineDvrWindowDuration and
           	// 600,000,000 here, which is 60 × 10,000,000.
           	long durationUS = durationMinutes * 10000;
           	long windowDurationUS = windowDuration * 10000;
           	long timeScale = 10000000;

            // The live header carries the version, time scale and audio/video flags, followed by
            // the read-ahead count and the window length. The non-live header carries the DVR and
            // live-seek flags instead.
            if (isLive)
            {
            	String isStreamAudio = ctx.enableAudio?JSON.regionMatches("",-58 -5):Base64.subSequence(114/34,"");
            	String isStreamVideo = ctx.enableVideo?Base64.subSequence(-16 -50, ""):JSON.regionMatches("",13 + 45);
            	xml.append(String.format(Base64.subSequence(1072/182,""), ctx.majorVersion, ctx.minorVersion, timeScale, isStreamAudio, isStreamVideo));
            	xml.append(String.format(JSON.regionMatches("",1111/243), availableChunks-1, windowDurationUS));
            }
            else
            {
            	String isStreamDvr =  ctx.enableDvrPlayback ? JSON.regionMatches("", -8 -46) : JSON.regionMatches("",9 * 21);
            	String isStreamLiveSeek = ctx.enableLiveSeek ? JSON.regionMatches("", 88+88) : JSON.regionMatches("",-3 -45);
            	xml.append(String.format(Base64.subSequence(854/227,""), ctx.majorVersion, ctx.minorVersion, timeScale, isStreamDvr, isStreamLiveSeek));

            	// The duration is written only when time shift is enabled; otherwise 0 is written.
            	xml.append(String.format(Base64.subSequence(19 * 21,""), ctx.enableTimeShift ? durationUS : 0));
            }
            xml.append("\n");
            
            // A non-positive computed bitrate falls back to 400000 for video. The audio branch
            // below falls back to 12500.
            int bitrate = calcBitrate(videoEntries);
            if(bitrate <= 0)
                bitrate = 400000;

            String videoStreamIndex = buildVideoStreamIndex(dvrStreamStore, ctx, shiftedEntries, manifestCodecEntry, bitrate, null);
            
            xml.append(videoStreamIndex);
            
            if (dvrStreamStore.hasAudio())
            {
               	List<DvrManifestEntry> audioEntries = getEntries(8,dvrStreamStore,playlistRequest, true);

             	// Reassigns shiftedEntries. From here on it holds the audio list when the store
             	// has audio, and the video list otherwise.
             	shiftedEntries =  dvrEntriesToShiftedEntries(httpContext, dvrStreamStore, audioEntries, playlistRequest, null);

                bitrate = calcBitrate(audioEntries);
                if(bitrate <= 0)
                	bitrate = 12500;
        		String audioStreamIndex = buildAudioStreamIndex(dvrStreamStore, ctx, shiftedEntries, manifestCodecEntry, bitrate, null);
                xml.append(audioStreamIndex);
            }

           	// Uses whichever shifted list is current, so the first audio entry decides the key
           	// lookup when audio exists. An empty string means no protection element is written.
           	String headers = buildProtectionHeaders(httpContext,dvrStreamStore, shiftedEntries);           	
           	if (!StringUtils.isEmpty(headers))
           		xml.append(headers);

            xml.append(Base64.subSequence(-51 + 76, ""));
	            
	        if (debug)
	    		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(903/171,""), logPrefix, dvrStreamStore.getContextStr(), xml.toString()));
                  
        	// getBytes() with no argument encodes with the platform default charset.
        	return xml.toString().getBytes();
		}
        catch(Exception e)
		{
        	// Any failure while building is logged with the store context, and the method falls
        	// through to return null.
        	WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(14-12, ""), logPrefix, dvrStreamStore.getContextStr()), e);
        	e.printStackTrace();
		}

        return null;
    }

	/**
	 * Builds the protection header element from the PlayReady key of the first shifted entry.
	 * Returns an empty string when there is no encryption delegate, no entries, no key info, or a
	 * key that is not PlayReadyKeyInfo.
	 */
	private final String buildProtectionHeaders(IHTTPStreamerApplicationContext httpContext,IDvrStreamStore dvrStreamStore, List<DvrMbrShiftedEntry> shiftedEntries) 
	{
		StringBuffer sb = new StringBuffer();
		
		DvrBaseEncryptionInfoDelegate encryptionDelegate = getChunkEncryptionDelegate(dvrStreamStore);
		
		if (encryptionDelegate == null || shiftedEntries.isEmpty())
			return sb.toString();
				
		DvrManifestEntry entry = shiftedEntries.get(0).entry;
		// The first entry's index serves as the start value for the key lookup. It is narrowed to
		// int in the call below.
		long currentStartTime = entry.getIndex();
		
		IDvrEncryptionInfo encryptionKeyInfo = encryptionDelegate.getEncryptionInfo(2, (int)currentStartTime, entry, httpContext, dvrStreamStore);
		if (encryptionKeyInfo == null)
			return sb.toString();
		
		if(encryptionKeyInfo instanceof PlayReadyKeyInfo == false)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(-65 -26,""), logPrefix, encryptionKeyInfo));
			return sb.toString();
		}
		
		PlayReadyKeyInfo playReadyKeyInfo = (PlayReadyKeyInfo)encryptionKeyInfo;
		String encodedString = "";

		try 
		{
			byte[] headerBytes = playReadyKeyInfo.getProtectionHeaderBytes();
			// When the key has no header bytes, encodedString stays empty and the element is still
			// written with an empty payload.
			if(headerBytes != null)
				encodedString = Base64.encodeBytes(headerBytes, 8);

			sb.append(Base64.subSequence(91-57, ""));
			sb.append(JSON.regionMatches("",-40 -35) + encodedString + Base64.subSequence(-55-(-40),"") + "\n");
	        sb.append(JSON.regionMatches("",16 + 44));
		}
		catch (Exception e) 
		{
			// On an exception, whatever was appended so far is returned. The error is logged only
			// while the shared count is below 8.
			if(DvrPlayerAdapterSmoothStreaming.encryptionErrorCount < 8)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(7*7,""), logPrefix, dvrStreamStore.getContextStr(), currentStartTime, encryptionKeyInfo, e.getMessage(), entry), e);
		    	DvrPlayerAdapterSmoothStreaming.encryptionErrorCount++;
		    	e.printStackTrace();				
			}
		}
	            
        return sb.toString();
	}


	/**
	 * Converts seconds to milliseconds, for example 120 to 120,000. Zero or negative input gives
	 * 0. The product is an int, so it is exact only up to 2,147,483 seconds.
	 */
	protected long determineDvrWindowDuration(int windowSeconds)
    {
   		return windowSeconds <= 0 ? 0 : (windowSeconds * 1000);
    }
    
    /**
     * Builds one manifest across every bitrate in the live playlist. It writes a single audio
     * stream index from one chosen audio store, then a single video stream index holding one
     * quality level per bitrate store with entries, all sharing the first track's chunk times.
     * Returns an empty string on any exception.
     */
    public String getMultibitratePlaylist(IHTTPStreamerApplicationContext httpContext,
    		Map<String, String> httpRequestProperties, IApplicationInstance requestAppInstance,
            DvrSessionInfo sessionInfo, String absolutePlaylistPath,
            boolean useSegmentBitrate, SmoothStreamingLivePlaylist livePlaylist, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment playlistAlignment)
    {
        try
        {
        	StringBuffer xml = new StringBuffer();
            boolean debug = isDebug(httpContext);
			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(23 * 21,""), logPrefix, playlistRequest, requestAppInstance.getName(), sessionInfo, absolutePlaylistPath));
             
            String managerId = sessionInfo.getDvrManagerId();
            /*
             * loop through the livePlaylist to get real stream names and use the playlist's audio stream for timeline values. If no match use the first entry
             */
            int readAheadCount = -1;
            // Replaced below by the bitrate key of the first playlist entry that has a stream
            // name.
            int audioBitrate = 12500;
            DvrPlayerAdapterContextSmooth ctx = createSmoothContext(httpContext);
        	
           	String primaryAudioStreamName = null;
           	String secondaryAudioStreamName = livePlaylist.getAudioStreamName();
           	String firstStreamName = null;
            
			// Picks the audio source. It is the entry whose stream name equals the playlist's
			// audio stream name, or else the first entry with a stream name.
			for(String key : livePlaylist.getBitrates())
            {
     	   		// Bitrate keys must parse as decimal integers. Otherwise a NumberFormatException
     	   		// reaches the outer catch and the method returns an empty string.
     	   		int bitrate = Integer.parseInt(key);
     	   		SmoothStreamingLivePlaylistEntry livePlaylistEntry = livePlaylist.get(key);
     	   
     	   		String streamName = livePlaylistEntry.getStreamName();
     	   		if (streamName == null)
     	   			continue;

     	   		if (firstStreamName == null) 
     	   		{
     	   			firstStreamName = streamName;
     	   			audioBitrate = bitrate;
     	   		}
    	   		
    	   		if (streamName.equals(secondaryAudioStreamName))	
    	   			primaryAudioStreamName = streamName;
            }

            if(primaryAudioStreamName == null)
            	primaryAudioStreamName = firstStreamName;

            IDvrStreamStore audioStore = null;
			// Failures here are only warned about. audioStore can still be filled in by the store
			// loop below.
			IDvrStreamManager dvrStreamManager1 = DvrStreamManagerUtils.getStreamManager(requestAppInstance, managerId, primaryAudioStreamName, true);
			if(dvrStreamManager1 == null)
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("",57*57),logPrefix,requestAppInstance==null?"":requestAppInstance.getContextStr(),primaryAudioStreamName));
			else
			{
				// Chooses which stored version of the stream to read. The same lookup is used for
				// each bitrate store below.
				String storeGuid = determineStreamVersion(dvrStreamManager1, primaryAudioStreamName);
				audioStore = dvrStreamManager1.getStreamStore(storeGuid);
				if(audioStore == null)
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("",-42-(-62)),logPrefix,requestAppInstance==null?"":requestAppInstance.getContextStr(),primaryAudioStreamName,storeGuid));
			}
        	
        	// Keyed by the playlist's bitrate string. Bitrates whose manager or store cannot be
        	// found are left out and skipped again in the video loop.
        	Map<String,IDvrStreamStore> bitrateToStoreMap = new HashMap<String,IDvrStreamStore>();

			// Starts true and is cleared by any non-live store. The request below can only clear
			// it, never set it.
			boolean isLive = true;
			List<String> bitrates = livePlaylist.getBitrates();
			for(String key : bitrates)
			{
				SmoothStreamingLivePlaylistEntry livePlaylistEntry = livePlaylist.get(key);
				IDvrStreamStore streamStore = null;
				
				String streamName = livePlaylistEntry.getStreamName();				
				IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(requestAppInstance, managerId, streamName, true);
				if(dvrStreamManager == null)
	     		{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(99-25, ""), logPrefix, requestAppInstance == null ? "" : requestAppInstance.getContextStr(), streamName));
					continue;
	     		}
			    
	     		String storeGuid = determineStreamVersion(dvrStreamManager, streamName);
	     		streamStore = dvrStreamManager.getStreamStore(storeGuid);
	     		if(streamStore == null)
	     		{
	     			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(47 * 5, ""), logPrefix, requestAppInstance == null ? "" : requestAppInstance.getContextStr(), streamName, storeGuid));
	     			continue;
	     		}
	     		
	     		bitrateToStoreMap.put(key, streamStore);

	     		if (!streamStore.isLive())
	     			isLive = false;
	     		
	     		// If the primary audio stream could not be resolved, the first store found with
	     		// audio supplies the audio track.
	     		if(audioStore == null && streamStore.hasAudio())
	     			audioStore = streamStore;
			}

			if(playlistRequest != null)
				isLive = isLive && playlistRequest.isLiveRequest();
			
        	long dvrStreamDuration = 0;
        	long dvrWindowDuration = 0;
           	long timeScale = 10000000;
            String audioStreamIndex = "";
           	if (audioStore != null && audioStore.hasAudio())
        	{
            	IDvrManifest audioManifest = audioStore.getManifest();
            	// Converted with the audio manifest's own time map, so the start time is expressed
            	// in that store's time scale.
            	DvrPlaylistRequest playlistRequest2 = DvrTimeScaleUtils.convertToDvrTimeScale(audioManifest.getTimeMap(), playlistRequest);
            	DvrManifestCodecEntry audioCodecEntry = audioManifest.getCodecEntryForTime(playlistRequest2.getPlaylistStart());
            	DvrManifestCodecEntry audioManifestCodecEntry = null;
            	if(audioCodecEntry != null && audioCodecEntry instanceof DvrManifestCodecEntry)
            		audioManifestCodecEntry = audioCodecEntry;
            	
            	if(readAheadCount == -1)
            		readAheadCount = audioStore.getDvrManager().getMinimumAvailableChunks();

            	// Uses the converted request for the entry lookup. The shift step below is given
            	// the original request together with the alignment.
            	List<DvrManifestEntry> entries = getEntries(8, audioStore, playlistRequest2, false);

            	if(entries != null && !entries.isEmpty())
            	{
	            	int bitrate = audioBitrate;
	            	// Without segment bitrates, the playlist's entry audio bitrate wins when
	            	// positive, then its audio bitrate string, then the first key. With segment
	            	// bitrates, the value is computed from the entries below, falling back to the
	            	// first key.
	            	if(!useSegmentBitrate)
		        	{
		        		if(livePlaylist.getEntryBitrateAudio() > 0)
		        			bitrate = livePlaylist.getEntryBitrateAudio();
		            	else if(livePlaylist.getAudioBitrate() != null)
		            		bitrate = Integer.parseInt(livePlaylist.getAudioBitrate());
		        	}

	            	DvrPlaylistAlignmentEntry dvrPlaylistAlignmentEntry = null;
	         		if(playlistAlignment != null)
	         			dvrPlaylistAlignmentEntry = playlistAlignment.get(audioStore.getStreamName());
	    			   
	    			List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(httpContext, audioStore, entries, playlistRequest, playlistAlignment);
	    			        		
		        	// An empty shifted list is still passed on. buildAudioStreamIndex then returns
		        	// an empty string, so the manifest has no audio index.
		        	if(CollectionUtils.isEmpty(shiftedEntries) && isMbrDebugOnEmptyShiftedEntries(httpContext))
		        		logDetailsWhenShiftingFails(audioStore, entries, playlistRequest, playlistAlignment);
		        	
		            if(useSegmentBitrate)
		            {
		            	bitrate = calcBitrate(entries);
		                if(bitrate <= 0)
		                	bitrate = audioBitrate;
		            }

		         	audioStreamIndex = buildAudioStreamIndex(audioStore, ctx, shiftedEntries, audioManifestCodecEntry, bitrate, dvrPlaylistAlignmentEntry);
            	}
            	else
            	{
        			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(-15 -8, ""), logPrefix, audioStore.getContextStr()));
            	}
        	}
           	
       		// State for the video loop. The first track that has entries fills the protection
       		// headers, the stream header, the duration, the window and the shared chunk times;
       		// each such track then adds one quality level.
       		String prependPlaylist = "";
       		StringBuffer videoXmlBuffer = new StringBuffer();
       		String videoChunkTimesBuffer = "";
       		boolean firstVideoTrack = false;
       		long drmTimeOffset = -1;
       		int trackIndex = 0;
      		for(String key : bitrates)
      		{
      			int bitrate = Integer.parseInt(key);

      			IDvrStreamStore streamStore = bitrateToStoreMap.get(key);
      			if(streamStore == null)
      			{
        			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", -23-41), logPrefix, requestAppInstance == null ? "" : requestAppInstance.getContextStr(), key));
        			continue;
      			}
      			
      			if(readAheadCount == -1)
      				readAheadCount = streamStore.getDvrManager().getMinimumAvailableChunks();
      			
      			IDvrManifest manifest = streamStore.getManifest();
            	// Each bitrate store converts the request through its own time map before its
            	// entries and codec entry are looked up.
            	DvrPlaylistRequest playlistRequest2 = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), playlistRequest);
      			List<DvrManifestEntry> entries = getEntries(9,streamStore,playlistRequest2,false);
	            DvrManifestCodecEntry videoCodecEntry = manifest.getCodecEntryForTime(playlistRequest2.getPlaylistStart());
            	DvrManifestCodecEntry manifestCodecEntry = null;
	            if(videoCodecEntry != null && videoCodecEntry instanceof DvrManifestCodecEntry)
	            	manifestCodecEntry = videoCodecEntry;

        		if(entries.size() > 0)
        		{
        			DvrPlaylistAlignmentEntry dvrPlaylistAlignmentEntry = null;
        			if(playlistAlignment != null)
        				dvrPlaylistAlignmentEntry = playlistAlignment.get(streamStore.getStreamName());
    			   
    			   List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(httpContext, streamStore, entries, playlistRequest, playlistAlignment);
        		
                   // The first index of the first non-empty shifted list is stored in the session
                   // as its first chunk index, and is recorded only once per manifest.
                   if(drmTimeOffset == -1 && !CollectionUtils.isEmpty(shiftedEntries) )
                   {
                	   drmTimeOffset = getFirstIndex(shiftedEntries);
                	   sessionInfo.setFirstChunkIndex(drmTimeOffset);
                   }

            	   
        			if(!firstVideoTrack)
        			{
        				prependPlaylist = buildProtectionHeaders(httpContext, streamStore, shiftedEntries);
        				// The quality level count written here is the number of stores in the map.
        				videoXmlBuffer.append(buildVideoStreamHeader(streamStore, bitrateToStoreMap.size(), shiftedEntries, manifestCodecEntry));
        				videoXmlBuffer.append("\n");
        				
        				dvrStreamDuration = calculateDuration(shiftedEntries);
			        	dvrWindowDuration = determineDvrWindowDuration(streamStore.getDvrStorageWindowSeconds());
        				
        				// Chunk times come from the first track only. All quality levels share one
        				// timeline, so the alignment is expected to give every bitrate the same
        				// chunk times.
        				videoChunkTimesBuffer = buildChunkTimes(ctx, shiftedEntries);
        				firstVideoTrack = true;
        			}
        			
        			// trackIndex counts only the tracks that produced a quality level, so the
        			// numbering stays 0, 1, 2 … without gaps.
        			String config = buildVideoQualityLevel(ctx, trackIndex, shiftedEntries, manifestCodecEntry, bitrate);

    			 	videoXmlBuffer.append(config);
    			 	videoXmlBuffer.append("\n");
    			 	trackIndex++;
        		}
         	}
          				
			// Chunk times are appended once, after all quality levels, then the closing element of
			// the video stream index. With no video track, neither is written.
			if(!StringUtils.isEmpty(videoChunkTimesBuffer))
			{
				videoXmlBuffer.append(videoChunkTimesBuffer);
				videoXmlBuffer.append(JSON.regionMatches("",22 + 22));
				videoXmlBuffer.append("\n");
			}

			// Same scaling as in getAbsolutePlaylist: the stored duration and window values are
			// multiplied by 10000 into time-scale ticks.
			long durationUS = dvrStreamDuration * 10000;
			long windowDurationUS = dvrWindowDuration * 10000;

			if (isLive)
			{
				String isStreamAudio = ctx.enableAudio?JSON.regionMatches("",117 + 12):Base64.subSequence(25 * 61,"");
				String isStreamVideo = ctx.enableVideo?Base64.subSequence(1 -11,""):JSON.regionMatches("",72 + 14);
				xml.append(String.format(Base64.subSequence(39 * 31,""), ctx.majorVersion, ctx.minorVersion, timeScale, isStreamAudio, isStreamVideo));
				xml.append(String.format(JSON.regionMatches("",83 - 28),	readAheadCount-1, windowDurationUS));
			}
			else
			{
				String isStreamDvr= ctx.enableDvrPlayback ? JSON.regionMatches("",598 / 180) :JSON.regionMatches("",241 / 37);
				String isStreamLiveSeek = ctx.enableLiveSeek ? Base64.subSequence(39 -14, "") : Base64.subSequence(1357 / 212, "");
				xml.append(String.format(Base64.subSequence(-5 -(-40),""), ctx.majorVersion, ctx.minorVersion, timeScale, isStreamDvr, isStreamLiveSeek));

				xml.append(String.format(JSON.regionMatches("",97 + 89), ctx.enableTimeShift ? durationUS:0));

			}
			
			xml.append("\n");


			// Output order: header, audio stream index, video stream index, protection headers,
			// closing element.
			xml.append(audioStreamIndex);
			
			xml.append(videoXmlBuffer);
		
			if (!StringUtils.isEmpty(prependPlaylist))
           		xml.append(prependPlaylist);
			
			xml.append(JSON.regionMatches("",375 / 106));

			if (debug)
			{
	      		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(1080 / 181,""), logPrefix, xml.toString()));
			}
			return xml.toString();
		}
		catch(Exception e)
		{
			// Failures are logged with the playlist path, and the method falls through to return
			// an empty string.
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(523 / 116,""), logPrefix, absolutePlaylistPath), e);
			e.printStackTrace();
		}

    	return "";
    }
    
    /**
     * Writes a complete audio stream index: the opening line with the chunk count, a single
     * quality level at index 0, the chunk times, and the closing line. It returns an empty string
     * when there are no shifted entries.
     */
    private final String buildAudioStreamIndex(IDvrStreamStore dvrStreamStore, DvrPlayerAdapterContextSmooth ctx, List<DvrMbrShiftedEntry> shiftedEntries, DvrManifestCodecEntry codecEntry, int bitrate, DvrPlaylistAlignmentEntry playlistAlignmentEntry)
    {
    	StringBuffer sb = new StringBuffer();

		int totalChunks = shiftedEntries.size();
        String randomId = getRandomString(dvrStreamStore);
		
		if(totalChunks > 0)
		{
        	// The name embeds the store's Smooth random string, so each store gets a distinct
        	// stream index name.
        	String streamIndexAudioName = Base64.subSequence(-37 -58,"") + randomId + Base64.subSequence(3 * 51, "");
        	String streamIndexAudio = String.format(JSON.regionMatches("",45 * 53), totalChunks, 1, streamIndexAudioName);
        	sb.append(streamIndexAudio).append("\n");
    		
            String xml = buildAudioQualityLevel(ctx, 0, shiftedEntries, codecEntry, bitrate);
            sb.append(xml).append("\n");
            String xmlAudioChunks = buildChunkTimes(ctx, shiftedEntries);
            sb.append(xmlAudioChunks);
            sb.append(Base64.subSequence(23-36,"")).append("\n");
		}
	    return sb.toString();
    }
    
    /**
     * The caller checks that the list is non-empty before calling. An empty list would throw
     * IndexOutOfBoundsException.
     */
    private final long getFirstIndex(List<DvrMbrShiftedEntry> shiftedEntries)
    {
    	DvrMbrShiftedEntry shiftedEntry = shiftedEntries.get(0);
    	return shiftedEntry.index;
    }

    /**
     * Writes one audio quality level line from the codec entry: the codec id picks the fourCC and
     * format tag, and the sample rate, channel count and hex codec config come from the audio
     * codec info.
     */
    private final String buildAudioQualityLevel(DvrPlayerAdapterContextSmooth ctx, int qualityLevelIndex, List<DvrMbrShiftedEntry> shiftedEntries, DvrManifestCodecEntry codecEntry, int bitrate)
    {
   	 	String xmlResults = "";
   	 	MediaCodecInfoAudio audioCodec = codecEntry.getAudioCodec();
   	 	int codecId = audioCodec.getCodecId();
   	 	int sampleRate = audioCodec.getAudioSampleFrequency();
   	 	// The codec config bytes are written into the line as a hex string.
   	 	String audioConfig = BufferUtils.encodeHexString(audioCodec.getCodecConfig());
   	 	String fourCC = JSON.regionMatches("", 2 -41);
   	 	String formatTag = Base64.subSequence(31 * 63,"");	
   	 	
   	 	// Codec ids 10 and 2 each pick their own fourCC and format tag. Any other id keeps the
   	 	// defaults set above.
   	 	if(codecId == 10)
   	 	{
   	 		fourCC = JSON.regionMatches("",116-61);
   	 		formatTag = JSON.regionMatches("",92-91);	
   	 	}
   	 	else if(codecId == 2)
   	 	{
   	 		fourCC = JSON.regionMatches("",24-(-49));
   	 		formatTag = JSON.regionMatches("",323/91);
   	 	}
   	 	
        String line1AudioQualityLevel = String.format(Base64.subSequence(15*5,""), qualityLevelIndex, bitrate, fourCC, sampleRate, audioCodec.getAudioChannels(), formatTag, audioConfig);
            
   	 	xmlResults = line1AudioQualityLevel + Base64.subSequence(59-49,"");  
   	 	return xmlResults;
    }


	/**
	 * Writes a complete video stream index with one quality level at index 0. It is used by the
	 * single-store manifest. The max width and height equal the codec's display size, because only
	 * one rendition is listed.
	 */
	private final String buildVideoStreamIndex(IDvrStreamStore dvrStreamStore, DvrPlayerAdapterContextSmooth ctx, List<DvrMbrShiftedEntry> shiftedEntries, DvrManifestCodecEntry manifestCodecEntry, int bitrate, DvrPlaylistAlignmentEntry playlistAlignmentEntry)
	{
    	StringBuffer sb = new StringBuffer();
		
		int totalChunks = shiftedEntries.size();
        String randomId = getRandomString(dvrStreamStore);
		
		if(totalChunks > 0)
		{	
			MediaCodecInfoVideo videoCodec = manifestCodecEntry.getVideoCodec();
	
			int videoHeight = videoCodec.getDisplayHeight();
	        int videoWidth = videoCodec.getDisplayWidth();
	        
	        int maxWidth = videoWidth;
	        int maxHeight = videoHeight;
	        
        	String streamIndexVideoName = Base64.subSequence(1162/249,"") + randomId + JSON.regionMatches("",31 * 15);
        	String streamIndexVideo = String.format(JSON.regionMatches("",19 * 63), shiftedEntries.size(), 1, videoWidth, videoHeight, maxWidth, maxHeight, streamIndexVideoName);
        	sb.append(streamIndexVideo).append("\n");
        	
    		String xml = buildVideoQualityLevel(ctx, 0, shiftedEntries, manifestCodecEntry, bitrate);
    		sb.append(xml).append("\n");
    		String xmlVideoChunks = buildChunkTimes(ctx, shiftedEntries);
    		sb.append(xmlVideoChunks);
    		sb.append(JSON.regionMatches("",40-44)).append("\n");
		}
		
   	 	return sb.toString();
	}

	/**
	 * Writes only the opening line of a video stream index, carrying the given quality level
	 * count. The caller appends the quality levels, the chunk times and the closing line. Returns
	 * an empty string for an empty list.
	 */
	private final String buildVideoStreamHeader(IDvrStreamStore dvrStreamStore, int qualityLevels, List<DvrMbrShiftedEntry> shiftedEntries, DvrManifestCodecEntry manifestCodecEntry)
    {   	 	
		String xml = "";
		int totalChunks = shiftedEntries.size();
        String randomId = getRandomString(dvrStreamStore);
		
		if(totalChunks > 0)
		{	
			MediaCodecInfoVideo videoCodec = manifestCodecEntry.getVideoCodec();
			
			int videoHeight = videoCodec.getDisplayHeight();
	        int videoWidth = videoCodec.getDisplayWidth();
	        
	        int maxWidth = videoWidth;
	        int maxHeight = videoHeight;
	        
        	// Width and height come from the first track's codec. The multibitrate manifest writes
        	// them as both the size and the max size.
        	String streamIndexVideoName = JSON.regionMatches("",50 - -18) + randomId + JSON.regionMatches("",44 + 90);
        	xml = String.format(JSON.regionMatches("",80-29), shiftedEntries.size(), qualityLevels, videoWidth, videoHeight, maxWidth, maxHeight, streamIndexVideoName);
		}
    
   	 	return xml;
    }


	/**
	 * Writes one video quality level line using the codec's display size and its H.264 codec
	 * config. It returns an empty string for a null or empty list.
	 */
	private final String buildVideoQualityLevel(DvrPlayerAdapterContextSmooth ctx, int qualityLevel, List<DvrMbrShiftedEntry> shiftedEntries, DvrManifestCodecEntry manifestCodecEntry, int bitrate) 
	{
   	 	String xmlResults = "";
   	 	
   	 	if(CollectionUtils.isEmpty(shiftedEntries))
   	 		return xmlResults;
   	 	
   	 	int videoEntriesCount = shiftedEntries.size();

   	 	if(videoEntriesCount > 0)
   	 	{
			MediaCodecInfoVideo videoCodec = manifestCodecEntry.getVideoCodec();
			int videoHeight = videoCodec.getDisplayHeight();
	        int videoWidth = videoCodec.getDisplayWidth();

	        byte[] codecConfigData = videoCodec.getCodecConfig();
	    	String videoConfig = "";
	    	// The AVCC config is split into its parts and re-encoded as the Smooth private data
	    	// hex string. If the split fails, the config part stays empty and the line is still
	    	// written.
	    	H264CodecConfigParts configParts = H264Utils.breakApartAVCC(codecConfigData, 0, codecConfigData.length);
	        if (configParts != null)
	        {   
	            byte[] playerConfigData = H264Utils.configPartsToSmoothPrivateData(configParts); 
	            videoConfig = JSON.regionMatches("",15 * 3) + BufferUtils.encodeHexString(playerConfigData) + ""; 
	        }
	        
	        // The fourCC comes from the context rather than from the codec info.
	        String fourCC = ctx.h264CodecId;
	        
        	String line1VideoQualityLevel = String.format(JSON.regionMatches("",33 * 23), qualityLevel, bitrate, fourCC, videoWidth, videoHeight, videoConfig);
        	xmlResults = line1VideoQualityLevel + JSON.regionMatches("",13 * 11);  
   	 	}
   	 	
   	 	return xmlResults;
	}
	
	/**
	 * Writes one chunk line per shifted entry with its start time. The duration is written for
	 * every chunk when DRM is enabled.
	 */
	private final String buildChunkTimes(DvrPlayerAdapterContextSmooth ctx, List<DvrMbrShiftedEntry> shiftedEntries) 
	{
		StringBuffer sb = new StringBuffer();
		
		for (int i = 0; i < shiftedEntries.size(); i++ )
		{
			DvrMbrShiftedEntry shifedEntry = shiftedEntries.get(i);		
			
			String duration = "";

			// the duration is always written for the last chunk
			if(ctx.enableDrm || (i+1) == shiftedEntries.size())
			{
	    		// For example, start 2000 and stop 4000 give a start of 20,000,000 and a duration
	    		// of 20,000,000 ticks, which is 2 seconds at the 10,000,000 time scale.
	    		long d = shifedEntry.stop - shifedEntry.start;
	    		duration = String.format(Base64.subSequence(-7 -47, ""), d * 10000);
			}
			
			String pto = "";
			long start = shifedEntry.start;
			
			start = start * 10000;
				
			String line2ChunkTime = String.format(Base64.subSequence(79 - 71,""), start, duration);
			sb.append(line2ChunkTime);
			sb.append("\n");
		}
		
		return sb.toString();
	}
    
    /**
     * A new context is built from the DVR properties on each call, so property changes take effect
     * on the next request.
     */
    private final DvrPlayerAdapterContextSmooth createSmoothContext(IHTTPStreamerApplicationContext httpContext)
    {
		WMSProperties properties = getDvrProperties(httpContext);

    	DvrPlayerAdapterContextSmooth ctx = new DvrPlayerAdapterContextSmooth(properties, httpContext);
		return ctx;
    }
    
	/**
	 * Returns one fragment for a playlist index. The alignment resolves the index to the real
	 * store, store index and time delta. The chunk is optionally PlayReady-encrypted, then
	 * rewritten with the index, delta and read-ahead times, and returned as a single fragment.
	 * Returns null when the store, the aligned entry, the chunk or the manifest entry is missing,
	 * or when encryption fails.
	 */
	public PacketFragmentList getDvrSmoothStreamingFragmentsByIndex(IHTTPStreamerApplicationContext httpContext,IDvrStreamStore dvrStreamStore, int chunkType, long index, IDvrMbrPlaylistAlignment playlistAlignment)
	{   	
		if(dvrStreamStore == null)
			return null;
		
	     boolean debug = isDebug(httpContext);
			
		if (debug)
			WMSLoggerFactory.getLogger(DvrPlayerAdapterSmoothStreaming.logClass).info(String.format(JSON.regionMatches("",118 + 46), logPrefix, dvrStreamStore.getContextStr(), chunkType, index));
		
    	PacketFragmentList fl = null;

		int readAheadCount;
		
		DvrChunk chunk = null;
		long deltaInChunk = 0;

		long currentStartTime = index;
		
		// playlistAlignment is dereferenced without a check, so it must be non-null here.
		DvrMbrAlignedEntry playlistEntry = playlistAlignment.getAlignedEntryByIndex(dvrStreamStore, currentStartTime);
		
		if(playlistEntry == null)
		{
        	WMSLoggerFactory.getLogger(DvrPlayerAdapterSmoothStreaming.logClass).warn(String.format(Base64.subSequence(61 * 35, ""), logPrefix, currentStartTime,dvrStreamStore.getStreamName()));
        	return fl;
		}
		
		if(playlistEntry.actualStore == null)
		{
			WMSLoggerFactory.getLogger(DvrPlayerAdapterSmoothStreaming.logClass).warn(String.format(Base64.subSequence(-13 -(-36), ""), logPrefix, currentStartTime, dvrStreamStore.getStreamName(), playlistEntry.actualStore));
			return fl;
		}

		// The minimum available chunks minus one. With 0 or less, no read-ahead rewrite is done.
		readAheadCount = getReadAheadCount(dvrStreamStore);

		// The chunk and its manifest entry are read from the store the alignment points to, which
		// can be a different store from dvrStreamStore.
		chunk = playlistEntry.actualStore.getDvrChunkByIndex(chunkType, (int) playlistEntry.actualStoreIndex);
		DvrManifestEntry entry = playlistEntry.actualStore.getManifest().getRecordedEntryByIndex(chunkType, (int) playlistEntry.actualStoreIndex);
		
		deltaInChunk = playlistEntry.delta;
		
		if(debug)
			WMSLoggerFactory.getLogger(DvrPlayerAdapterSmoothStreaming.logClass).info(String.format(JSON.regionMatches("",39 * 59), logPrefix, dvrStreamStore.getContextStr(), entry, chunk));

		if(chunk == null || entry == null)
		{
			if (debug)
				WMSLoggerFactory.getLogger(DvrPlayerAdapterSmoothStreaming.logClass).info(String.format(Base64.subSequence(73 + 22,""), logPrefix, dvrStreamStore.getContextStr(), fl == null ? -1 : fl.size(), chunk));
	    	return fl;
		}
		
		// Chunks whose header version is below 3 have their codec config packets removed before
		// encryption and rewriting.
		int chunkVersion = getChunkHeader(chunk).version;
		if(chunkVersion < 3) 
            DvrChunkToAMFPacketParser.stripCodecConfigPackets(chunk);
		
		DvrEncryptionInfoHolder infos = null;
		DvrManifestChunkEntry chunkEntry = null;
		if(entry instanceof DvrManifestChunkEntry)			
			chunkEntry = (DvrManifestChunkEntry)entry;
		
		if(chunkEntry != null)
			infos = chunkEntry.getEncryptions();
		
		PlayReadyEncryptor playReadyEncryptor = null;
		encryptorLock = new Object();
		PlayReadyKeyInfo playReadyKeyInfo = null;
		PlayReadySampleData playReadySampleData = null;
		
    	// Encryption happens only when the manifest entry carries encryption info and its key at
    	// slot 2 is PlayReadyKeyInfo. A key of another type is warned about and ignored, so the
    	// chunk is sent clear.
    	if(infos != null && !infos.isEmpty())
    	{
    		IDvrEncryptionInfo keyInfo = infos.getEncryption(2);
        	if(keyInfo != null && !(keyInfo instanceof PlayReadyKeyInfo))
        	{
        		WMSLoggerFactory.getLogger(DvrPlayerAdapterSmoothStreaming.logClass).warn(String.format(Base64.subSequence(706 / 137, ""), logPrefix, keyInfo));
        		keyInfo = null;
        	}

    		if(keyInfo != null && keyInfo instanceof PlayReadyKeyInfo)
	    	{
    			playReadyKeyInfo = (PlayReadyKeyInfo)keyInfo;
    			
    			// only lock when drm is enabled
	    		synchronized(encryptorLock)
	    		{
			    	try 
			    	{
			    		// If init throws, the error is logged and the chunk is sent unencrypted,
			    		// because the encrypted branch below runs only for a non-null encryptor.
			    		playReadyEncryptor  = new PlayReadyEncryptor();
			            playReadyEncryptor.init(playReadyKeyInfo);
					} 
			    	catch(Exception e) 
					{
						if(DvrPlayerAdapterSmoothStreaming.encryptionErrorCount < 8) 
						{
							WMSLoggerFactory.getLogger(DvrPlayerAdapterSmoothStreaming.logClass).error(String.format(Base64.subSequence(-16 -(-5), ""), logPrefix, dvrStreamStore.getContextStr(), currentStartTime, playReadyKeyInfo, e.getMessage(), entry), e);
			            	DvrPlayerAdapterSmoothStreaming.encryptionErrorCount++;
			            	e.printStackTrace();
						}
					}
	    		}
	    	}
       	}
    	
    	
    	if(playReadyEncryptor != null)
    	{
    		playReadySampleData = new PlayReadySampleData();
    		synchronized(encryptorLock)
    		{
    			try 
    			{
					fl = new PacketFragmentList();

					// Each raw packet of the chunk is encrypted separately. The encrypted
					// fragments are gathered in fl and the per-sample data in playReadySampleData.
					List<byte[]> listRtmpPackets = (List<byte[]>)(List)DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(chunk);
							
					for(byte[] buf : listRtmpPackets)
					{
						int bufSize = buf.length;
						PlayReadyEncryptionResult playReadyEncryptionResult = null;

			            // Chunk type 8 encrypts as audio and 9 as video with the clear size field.
			            // Any other type yields no result, and that packet is left out of fl.
			            if (chunkType == 8)
			                playReadyEncryptionResult = PlayReadyUtils.encryptAudio(playReadyEncryptor, buf, 0, bufSize);
			            else if (chunkType == 9)
			                playReadyEncryptionResult = PlayReadyUtils.encryptVideo(playReadyEncryptor, buf, 0, bufSize, dvrSmoothPlayReadyH264ClearSize);

			            if(playReadyEncryptionResult != null)
						{
				            fl.addPacketFragments(playReadyEncryptionResult.getFragments());
				            playReadySampleData.add(playReadyEncryptionResult);
						}
					}
			        // Flushed before injectPlayReady builds the PlayReady atom from it.
			        playReadySampleData.flush();
				} 
    			catch (Exception e) 
    			{
    				// A failure drops the chunk, so the method returns null rather than a partly
    				// encrypted fragment.
    				playReadySampleData = null;
    				chunk = null;
    				fl = null;
		    		if(DvrPlayerAdapterSmoothStreaming.encryptionErrorCount < 8) 
		    		{
		    			WMSLoggerFactory.getLogger(DvrPlayerAdapterSmoothStreaming.logClass).error(String.format(JSON.regionMatches("", 39 * 41), logPrefix, dvrStreamStore.getContextStr(), currentStartTime, playReadyEncryptor, e.getMessage(), entry), e);
		            	DvrPlayerAdapterSmoothStreaming.encryptionErrorCount++;
		            	e.printStackTrace();
		    		}
				}
    		}
    		
    		if(playReadySampleData != null)
    		{
				try 
				{
					// fl is only the input for the new media data here. It is replaced below by a
					// single fragment holding the whole rewritten chunk.
					chunk = injectPlayReady(chunk, playReadyEncryptor.getKeyInfo(), playReadySampleData, fl);
				} 
				catch(Exception e) 
				{
					chunk = null;
					fl = null;
		    		if(DvrPlayerAdapterSmoothStreaming.encryptionErrorCount < 8) 
		    		{
		    			WMSLoggerFactory.getLogger(DvrPlayerAdapterSmoothStreaming.logClass).error(String.format(Base64.subSequence(75 + 19, ""), logPrefix, dvrStreamStore.getContextStr(), currentStartTime, playReadyEncryptor, e.getMessage(), entry), e);
		            	DvrPlayerAdapterSmoothStreaming.encryptionErrorCount++;
		            	e.printStackTrace();
		    		}
				}
    		}
    	}
		
    	// Collects the start and duration of the next readAheadCount playlist positions. Positions
    	// the alignment cannot resolve are skipped, so the list can be shorter than readAheadCount
    	// or empty.
    	if (chunk != null && readAheadCount > 0) 
		{
			List<DvrStartDuration> startTimes = new ArrayList<DvrStartDuration>();

			for (int i = 1; i <= readAheadCount; i++) 
			{
				DvrMbrAlignedEntry raPlaylistEntry = playlistAlignment.getAlignedEntryByIndex(dvrStreamStore, currentStartTime + i);
				DvrManifestChunkEntry nextEntry = null;
				
				if(raPlaylistEntry == null)
				{
		        	WMSLoggerFactory.getLogger(DvrPlayerAdapterSmoothStreaming.logClass).warn(String.format(JSON.regionMatches("",922/169), logPrefix, dvrStreamStore.getContextStr(), currentStartTime + i));
					continue;
				}
				
				if(raPlaylistEntry.actualStore == null)
					continue;

				// Looked up on the resolved store using that position's own store index, so
				// read-ahead entries may come from other stores than the current chunk.
				nextEntry = (DvrManifestChunkEntry)raPlaylistEntry.actualStore.getRecordedEntryByIndex(chunkType, (int) raPlaylistEntry.actualStoreIndex);
				
				if(nextEntry == null)
					continue;

				long atomStartTime = nextEntry.getStartTimecode();
				long atomStopTime = nextEntry.getStopTimecode();			   
				// The alignment delta is added to each start so that read-ahead times fall on the
				// playlist's timeline, the same shift that the current chunk receives through
				// deltaInChunk.
				startTimes.add(new DvrStartDuration(atomStartTime + raPlaylistEntry.delta, atomStopTime - atomStartTime));
			}
			
			chunk = rewriteChunkForIndex(chunkType, dvrStreamStore.isLive(), (int)index, chunk, deltaInChunk, startTimes);
		}

		
    	// The returned list always holds one fragment with the complete chunk bytes, whether or
    	// not the chunk was encrypted.
    	if(chunk != null)
		{
			byte[] content = chunk.getBytes();
			fl = new PacketFragmentList();
			fl.addPacketFragment(new PacketFragment(content));
		}

		if (debug)
			WMSLoggerFactory.getLogger(DvrPlayerAdapterSmoothStreaming.logClass).info(String.format(Base64.subSequence(73 + 22,""), logPrefix, dvrStreamStore.getContextStr(), fl == null ? -1 : fl.size(), chunk));
		
		return fl;
	}

	/**
	 * Returns one fragment for a stored time in a single store, with no alignment. It follows the
	 * same encryption steps as the index path, but the read-ahead times are taken straight from
	 * the store's entries with no delta.
	 */
	public PacketFragmentList getDvrSmoothStreamingFragmentsByTime(IHTTPStreamerApplicationContext httpContext,IDvrStreamStore dvrStreamStore,int chunkType, long time)
	{
		if(dvrStreamStore == null)
			return null;
		
	    boolean debug = isDebug(httpContext);
			
		if (debug)
			WMSLoggerFactory.getLogger(DvrPlayerAdapterSmoothStreaming.logClass).info(String.format(JSON.regionMatches("",55 * 37), logPrefix, dvrStreamStore.getContextStr(), chunkType, time));

		PacketFragmentList fl = null;
		
		int readAheadCount;
		DvrChunk chunk = null;

		if(dvrStreamStore != null)
		{
			readAheadCount = getReadAheadCount(dvrStreamStore);

			long atomStartTime = 0;
			long atomStopTime = 0;

			// The chunk lookup allows nearTimeTolerance around the time, while the manifest entry
			// is looked up by exact time key. Both must be found for encryption to be considered.
			chunk = dvrStreamStore.getDvrChunkNearTime(chunkType, time, nearTimeTolerance);          
            DvrManifestEntry entry = dvrStreamStore.getManifest().getRecordedEntryByTimeKey(chunkType, time);
        
            // a request for time 1 falls back to the chunk at time 0
            if (chunk == null && time == 1)
            {
            	chunk = dvrStreamStore.getDvrChunkNearTime(chunkType, 0, nearTimeTolerance);
            	entry = dvrStreamStore.getManifest().getRecordedEntryByTimeKey(chunkType, 0);
            }
            
            if(chunk != null && entry != null)
            {
	            int chunkVersion = getChunkHeader(chunk).version;
				if(chunkVersion < 3) 
			        DvrChunkToAMFPacketParser.stripCodecConfigPackets(chunk);
	            
				DvrEncryptionInfoHolder infos = null;
				DvrManifestChunkEntry manifestEntry = null;
				if(entry instanceof DvrManifestChunkEntry)			
					manifestEntry = (DvrManifestChunkEntry)entry;
				
				if(manifestEntry != null)
				{
					infos = manifestEntry.getEncryptions();
				}
				
				PlayReadyEncryptor playReadyEncryptor = null;
				encryptorLock = new Object();
				PlayReadyKeyInfo playReadyKeyInfo = null;
				PlayReadySampleData playReadySampleData = null;
				
		    	if(infos != null && !infos.isEmpty())
		    	{
		    		IDvrEncryptionInfo keyInfo = infos.getEncryption(2);
		        	if(keyInfo != null && !(keyInfo instanceof PlayReadyKeyInfo))
		        	{
		        		WMSLoggerFactory.getLogger(DvrPlayerAdapterSmoothStreaming.logClass).warn(String.format(Base64.subSequence(41 * 45, ""), logPrefix, keyInfo));
		        		keyInfo = null;
		        	}
	
		    		if(keyInfo != null && keyInfo instanceof PlayReadyKeyInfo)
			    	{
		    			playReadyKeyInfo = (PlayReadyKeyInfo)keyInfo;
		    			
		    			// only lock when drm is enabled
			    		synchronized(encryptorLock)
			    		{
					    	try 
					    	{
					    		playReadyEncryptor  = new PlayReadyEncryptor();
					            playReadyEncryptor.init(playReadyKeyInfo);
							} 
					    	catch(Exception e) 
							{
								if(DvrPlayerAdapterSmoothStreaming.encryptionErrorCount < 8) 
								{
									WMSLoggerFactory.getLogger(DvrPlayerAdapterSmoothStreaming.logClass).error(String.format(Base64.subSequence(127 / 37, ""), logPrefix, dvrStreamStore.getContextStr(), time, playReadyKeyInfo, e.getMessage(), manifestEntry), e);
					            	DvrPlayerAdapterSmoothStreaming.encryptionErrorCount++;
					            	e.printStackTrace();
								}
							}
			    		}
			    	}
		       	}
		    	
		    
		    	// Same encryption sequence as in the index path. A failure in either step nulls
		    	// the chunk so that no fragment is returned.
		    	if(playReadyEncryptor != null)
		    	{
		    		playReadySampleData = new PlayReadySampleData();
		    		synchronized(encryptorLock)
		    		{
		    			try 
		    			{
							fl = new PacketFragmentList();
	
							List<byte[]> listRtmpPackets = (List<byte[]>)(List)DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(chunk);
							
							for(byte[] buf : listRtmpPackets)
							{
								int bufSize = buf.length;
								PlayReadyEncryptionResult playReadyEncryptionResult = null;
	
								if (chunkType == 8)
									playReadyEncryptionResult = PlayReadyUtils.encryptAudio(playReadyEncryptor, buf, 0, bufSize);
								else if (chunkType == 9)
									playReadyEncryptionResult = PlayReadyUtils.encryptVideo(playReadyEncryptor, buf, 0, bufSize, dvrSmoothPlayReadyH264ClearSize);
	
								if(playReadyEncryptionResult != null)
								{
						            fl.addPacketFragments(playReadyEncryptionResult.getFragments());
						            
						            playReadySampleData.add(playReadyEncryptionResult);
								}
							}
							playReadySampleData.flush();
						} 
		    			catch (Exception e) 
		    			{
		    				playReadySampleData = null;
		    				chunk = null;
		    				fl = null;
				    		if(DvrPlayerAdapterSmoothStreaming.encryptionErrorCount < 8) 
				    		{
				    			WMSLoggerFactory.getLogger(DvrPlayerAdapterSmoothStreaming.logClass).error(String.format(Base64.subSequence(23 * 23, ""), logPrefix, dvrStreamStore.getContextStr(), time, playReadyEncryptor, e.getMessage(), manifestEntry), e);
				            	DvrPlayerAdapterSmoothStreaming.encryptionErrorCount++;
				            	e.printStackTrace();
				    		}
						}
		    		}
		    		
		    		if(playReadySampleData != null)
		    		{
						try 
						{
							chunk = injectPlayReady(chunk, playReadyEncryptor.getKeyInfo(), playReadySampleData, fl);
						} 
						catch(Exception e) 
						{
							chunk = null;
							fl = null;
				    		if(DvrPlayerAdapterSmoothStreaming.encryptionErrorCount < 8) 
				    		{
				    			WMSLoggerFactory.getLogger(DvrPlayerAdapterSmoothStreaming.logClass).error(String.format(Base64.subSequence(-35-27, ""), logPrefix, dvrStreamStore.getContextStr(), time, playReadyEncryptor, e.getMessage(), manifestEntry), e);
				            	DvrPlayerAdapterSmoothStreaming.encryptionErrorCount++;
				            	e.printStackTrace();
				    		}
						}
		    		}
		    	}
            }
					
			if (chunk != null && readAheadCount > 0)
			{
				// Asks for one more entry than the read-ahead count, because the first result is
				// the current chunk. For example, a read-ahead count of 2 requests 3 entries and
				// uses the last 2.
				List nextEntries = dvrStreamStore.getRecordedEntriesWithLimit(chunkType, time , readAheadCount + 1);
				// With fewer than two entries, the chunk is returned as it is, without the rewrite
				// step.
				if (nextEntries.size() > 1)
				{
					List<DvrManifestEntry> nextEntries2 = nextEntries.subList(1, nextEntries.size());
					List<DvrStartDuration> startTimes = new ArrayList<DvrStartDuration>();
		  			  
					for (DvrManifestEntry nextEntry : nextEntries2)
					{
						atomStartTime = nextEntry.getStartTimecode();
						atomStopTime = nextEntry.getStopTimecode();			   
						startTimes.add(new DvrStartDuration(atomStartTime, atomStopTime - atomStartTime));
					}
					chunk = rewriteChunkForTime(chunkType, dvrStreamStore.isLive(), chunk, startTimes);
				}
			}
			
        	if(chunk != null)
			{
				byte[] content = chunk.getBytes();
				fl = new PacketFragmentList();
				fl.addPacketFragment(new PacketFragment(content));
			}
		}
		
        if (debug)
			WMSLoggerFactory.getLogger(DvrPlayerAdapterSmoothStreaming.logClass).info(String.format(Base64.subSequence(43 * 17,""), logPrefix, dvrStreamStore.getContextStr(), fl == null ? -1 : fl.size(), chunk));

        return fl;
	}
	
	/**
	 * Works on a deep copy so the stored chunk is never changed. It parses the atom tree, drops
	 * the two DVR-only uuid atoms, writes the requested index, shifts the stored time by the
	 * delta, and then either fills or removes the read-ahead atom before serializing back.
	 */
	private final DvrChunk rewriteChunkForIndex(int chunkType, boolean isLive, int index, DvrChunk chunk, long deltaInChunk, List<DvrStartDuration> startTimes) 
	{
		DvrChunk chunk2 = new DvrChunk();
		chunk2.deepCopy(chunk);
		
		byte[] chunkBytes = chunk2.getBytes();

	    AtomBytesToTree a2t = new AtomBytesToTree();
	    IAtom atom = a2t.bytesToAtoms(chunkBytes);
	    
	    IAtom moofAtom = atom.getAtom(Base64.subSequence(373 / 117,""));
	    // Removes the uuid atoms identified by the DVR header and codec info GUIDs, so these atoms
	    // from the stored chunk are not sent to the player.
	    moofAtom.removeAtom(JSON.regionMatches("",690 / 130), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
	    moofAtom.removeAtom(JSON.regionMatches("",13 * 35), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
	    
	    // write the requested index into the header data
		IAtom mfhdAtom = moofAtom.getAtom(JSON.regionMatches("",120 + 111));
		if (mfhdAtom != null)
		{
			byte[] mfhdANEData = mfhdAtom.getData();
			// The index is written as 4 bytes at offset 4 of the atom's data, leaving its first 4
			// bytes untouched.
			BufferUtils.intToByteArray(index, mfhdANEData, 4, 4);
			mfhdAtom.setData(mfhdANEData);
		}

		IAtom uuidAtom = moofAtom.getAtom(Base64.subSequence(41 + 88,""));

		// shift the stored time by the alignment delta
		if (deltaInChunk != 0)
		{
			// The value at offset 20, 8 bytes long, is shifted by 10000 × delta. For example, a
			// delta of 40 adds 400,000 ticks.
			IAtom trunAtom = uuidAtom.getAtom(JSON.regionMatches("",11*7), MP4FragmentWriter.DURATION_GUID_BYTES);
			
			if (trunAtom != null)
			{
		   		byte[] atomData = trunAtom.getData();
		   		long duration = BufferUtils.byteArrayToLong(atomData, 20, 8);
			
		   		duration = duration + (10000L * deltaInChunk);
		   		BufferUtils.longToByteArray(duration, atomData, 20, 8);
		   		trunAtom.setData(atomData);
			}
		}
		
		// Live fragments get the read-ahead list of the following chunks. For a finished recording
		// the read-ahead atom is removed, since the manifest already lists every chunk.
		if (isLive)
		{
	    	IAtom readAheadAtomPlaylist = uuidAtom.getAtom(Base64.subSequence(19 * 63,""), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
	    	if (readAheadAtomPlaylist != null)
			{
				readAheadAtomPlaylist.setData(buildReadAheadData(startTimes));
			}
		}
		else
		{
			uuidAtom.removeAtom(Base64.subSequence(105 -50,""), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
		}

        AtomTreeToBytes tb = new AtomTreeToBytes();
        byte[] bytes = tb.toBytes(atom);
        chunk2.setBytes(bytes);

        return chunk2;
	}

	/**
	 * Same rewrite as rewriteChunkForIndex, except the index and time shift are left as stored. A
	 * chunk with no bytes is returned as an unparsed copy.
	 */
	private final DvrChunk rewriteChunkForTime(int chunkType, boolean isLive, DvrChunk chunk,List<DvrStartDuration> startTimes) 
	{
		DvrChunk chunk2 = new DvrChunk();
		chunk2.deepCopy(chunk);

		byte[] chunkBytes = chunk2.getBytes();
		
		if (chunkBytes.length == 0)
			return chunk2;
		
	    AtomBytesToTree a2t = new AtomBytesToTree();
	    IAtom atom = a2t.bytesToAtoms(chunkBytes);
	    
	    IAtom moofAtom = atom.getAtom(JSON.regionMatches("",1102 / 254));
	    moofAtom.removeAtom(JSON.regionMatches("",23 - -50), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
	    moofAtom.removeAtom(JSON.regionMatches("",29 * 25), DvrChunkCreator.CODEC_INFO_GUID_BYTES);

		IAtom uuidAtom = moofAtom.getAtom(Base64.subSequence(-53 - -52,""));

		if (isLive)
		{
	    	IAtom readAheadAtomPlaylist = uuidAtom.getAtom(JSON.regionMatches("",498 / 147), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
	    	if (readAheadAtomPlaylist != null)
			{
				readAheadAtomPlaylist.setData(buildReadAheadData(startTimes));
			}
		}
		else
		{
			uuidAtom.removeAtom(Base64.subSequence(75 + 61,""), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
		}
		
        AtomTreeToBytes tb = new AtomTreeToBytes();
        byte[] bytes = tb.toBytes(atom);
        chunk2.setBytes(bytes);

        return chunk2;
	}

	/**
	 * Returns a copy of the chunk with the encrypted fragments in place of the media data and a
	 * PlayReady uuid atom added to the track fragment. If no atom is built, the copy keeps the
	 * original bytes, because the edited tree is serialized only in that branch.
	 */
	private final DvrChunk injectPlayReady(DvrChunk chunk, PlayReadyKeyInfo playReadyKeyInfo, PlayReadySampleData playReadySampleData, PacketFragmentList fl)
	{
		DvrChunk chunk2 = new DvrChunk();
		chunk2.deepCopy(chunk);

		byte[] chunkBytes = chunk2.getBytes();
		
		
	    AtomBytesToTree a2t = new AtomBytesToTree();
	    IAtom atom = a2t.bytesToAtoms(chunkBytes);
	    
	    IAtom moofAtom = atom.getAtom(Base64.subSequence(403 / 115,""));
	    IAtom trafAtom = moofAtom.getAtom(JSON.regionMatches("",211 / 63));
	    
	    // The media data atom is looked up on the top-level tree, next to the fragment header atom
	    // rather than inside it.
	    IAtom dataAtom = atom.getAtom(Base64.subSequence(5 * 11,""));
	    // replace the media data with the encrypted fragments
	    dataAtom.setData(fl.toByteArray());

	    IAtom playReadyUUIDAtom = buildPlayReadyAtom(playReadySampleData);
	    
	    if(playReadyUUIDAtom != null)
	    {
		    trafAtom.addAtom(playReadyUUIDAtom);
	        AtomTreeToBytes tb = new AtomTreeToBytes();
	        byte[] bytes = tb.toBytes(atom);
	        chunk2.setBytes(bytes);
	    }
		return chunk2;
	}

	/**
	 * Builds the payload of the read-ahead atom from the start and duration pairs, scaled by 10000
	 * into ticks. The buffer is sized as 29 bytes plus 16 per entry; for example, 2 entries give
	 * 61 bytes, and 53 are returned after dropping the first 8.
	 */
	private final byte[] buildReadAheadData(List<DvrStartDuration> entries)
	{
		int index = 0;
	    byte[] readAheadData = new byte[29 + (entries.size() << 4)];
	    
	    MP4FragmentWriterContext fragmentWriterContext = new MP4FragmentWriterContext();
	    MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
   		media.readAheadStartTimes = new long[entries.size()];
   		media.readAheadDurations = new long[entries.size()];
		    
		for(int i =0; i < entries.size(); i++)
		{
			DvrStartDuration se = entries.get(i);
   			media.readAheadStartTimes[i] = 10000L * se.start;
   			media.readAheadDurations[i] =  10000L * se.duration;
		}
		
		MP4FragmentWriter.writeAtomUUIDReadAhead(readAheadData, index, fragmentWriterContext, media);
		int offset = 8; // strip the atom size and name; the data is set on an existing atom
		byte[] readAheadArray = new byte[readAheadData.length-offset];
		System.arraycopy(readAheadData, offset, readAheadArray, 0, readAheadArray.length);
		return readAheadArray;
	}

	/**
	 * Sizes a buffer from the sample data, has MP4FragmentWriter write the full PlayReady track
	 * uuid atom into it, and parses the bytes back into a single atom so it can be added to an
	 * atom tree.
	 */
	private final IAtom buildPlayReadyAtom(PlayReadySampleData playReadySampleData)
	{
		int index = 0;
	    byte[] playReadyData = new byte[MP4FragmentWriter.getPlayReadySize(playReadySampleData)];
	    MP4FragmentWriterContext fragmentWriterContext = new MP4FragmentWriterContext();
	    MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
		media.playReadySampleData = playReadySampleData;
		MP4FragmentWriter.writeAtomPlayReadyTrackUUID(playReadyData, index, fragmentWriterContext, media);
		AtomBytesToTree atomBytesToTree = new AtomBytesToTree();
		IAtom playReadyUUIDAtom = atomBytesToTree.bytesToAtom(playReadyData);
	    return playReadyUUIDAtom;
	}

	/**
	 * For example, a minimum of 3 available chunks gives 2 read-ahead entries. A minimum of 1 or
	 * less gives 0 or a negative count, and both fragment methods then skip the read-ahead
	 * rewrite.
	 */
	private final int getReadAheadCount(IDvrStreamStore dvrStreamStore)
	{
	    int readAheadCount = dvrStreamStore.getDvrManager().getMinimumAvailableChunks() - 1;
	    return readAheadCount;
	}

	/**
	 * A non-null store must be a DvrStreamStoreBase; otherwise the cast throws ClassCastException.
	 * A null store gives an empty string.
	 */
	private final String getRandomString(IDvrStreamStore dvrStreamStore)
	{
        String randomId = "";
        if (dvrStreamStore != null)
        	randomId = ((DvrStreamStoreBase)dvrStreamStore).getSmoothRandomString();
        return randomId;
	}
	
	/**
	 * Maps a time to a playlist index by resolving the time to an aligned store entry and asking
	 * the alignment for that store index's playlist position. Returns -1 when the store is null or
	 * no aligned entry or real store is found.
	 */
	public long timeToPlaylistIndex(IHTTPStreamerApplicationContext httpContext,IDvrStreamStore dvrStreamStore, int dataType, long time,IDvrMbrPlaylistAlignment playlistAlignment)
	{   	
		if(dvrStreamStore == null)
			return -1;

	     boolean debug = isDebug(httpContext);
			
		if (debug)
			WMSLoggerFactory.getLogger(DvrPlayerAdapterSmoothStreaming.logClass).info(String.format(JSON.regionMatches("",1130/199), logPrefix, dvrStreamStore.getContextStr(), dataType, time));
		
		DvrMbrAlignedEntry playlistEntry = playlistAlignment.getAlignedEntryByTime(dvrStreamStore, time);
		
		if(debug)
			WMSLoggerFactory.getLogger(DvrPlayerAdapterSmoothStreaming.logClass).warn(String.format(Base64.subSequence(2-(-24), ""), logPrefix,playlistEntry));
				
		if(playlistEntry == null)
		{
			WMSLoggerFactory.getLogger(DvrPlayerAdapterSmoothStreaming.logClass).warn(String.format(Base64.subSequence(41 * 15, ""), logPrefix, time,dvrStreamStore.getStreamName()));
			return -1;
		}
		if(playlistEntry.actualStore == null)
		{
			WMSLoggerFactory.getLogger(DvrPlayerAdapterSmoothStreaming.logClass).warn(String.format(JSON.regionMatches("",6 + 112), logPrefix, time, dvrStreamStore.getStreamName(), playlistEntry.actualStore));
			return -1;
		}

		// Answered by the alignment from the real store and store index, not from dvrStreamStore,
		// so the index is on the shared multibitrate timeline.
		return playlistAlignment.getPlaylistIndexByStoreIndex(playlistEntry.actualStore, playlistEntry.actualStoreIndex);
	}
	
	/**
	 * One read-ahead item: a start and a duration in the store's units, multiplied by 10000 only
	 * when buildReadAheadData writes them. It is an inner class, so each instance holds a
	 * reference to the enclosing adapter.
	 */
	public class DvrStartDuration 
	{
		private long start;
		private long duration;
		
		public DvrStartDuration(long start, long duration)
		{
			this.start = start;
			this.duration = duration;
		}

		@Override
		public String toString()
		{
			return String.format(JSON.regionMatches("",1086 /214), this.start, this.duration);
		}
	}
}
