package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.mbr.DvrMbrUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

// responsible to set defaults on playlist request
// subclasses can override for more specialized handling
public class DvrBasePlaylistRequestDelegate {
	
	private static final Class<DvrBasePlaylistRequestDelegate> loggerClass = DvrBasePlaylistRequestDelegate.class;
	 
	/*
	 * given a single stream store, builds a dvr playlist request.
	 * 
	 * the strategy is :
	 * 1 - determine if a live playlist or a stored playlist operation
	 * 2 - construct a dvr playlist request, either a live request 
	 *     or a "stored" playlist request
	 * 3 - return the "DvrPlaylistRequest" for building the playlist  
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest( 
			IHTTPStreamerApplicationContext context,
			IDvrStreamStore streamStore,
			Map<String,String> query
			) {
		
		// if there is no in or out... consider it a full-range of the stored DVR.
		IDvrConstants.DvrTimeScale chosenTimeScale = IDvrConstants.DvrTimeScale.DVR_TIME;
		DvrPlaylistRequest request = getDefaultPlaylistRequest(chosenTimeScale, streamStore);
		
		if (isDvrLoggingEnabled(context)){
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);	 
			logger.info(String.format( Base64.subSequence(-5 + 6, ""),
	                Base64.subSequence(-29 - -34, ""), streamStore.getContextStr(),
	                request ));     		
		}
		
		return request;		
	}
	
	private final boolean isDvrLoggingEnabled(IHTTPStreamerApplicationContext context) {
		WMSProperties dvrProperties = this.getDvrProperties(context);
		String key = JSON.regionMatches("", 962 / 180);
		boolean isLogEnabled = dvrProperties.getPropertyBoolean(key, false);		
		return isLogEnabled;
	}
	
	/*
	 * given a container/multi-view request, builds
	 * a playlist request.
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest( 
			IHTTPStreamerApplicationContext context,
			List<IDvrStreamStore> streamStores,
			Map<String,String> query
			) {
		
		// if there is no in or out... consider it a full-range of the stored DVR.
		IDvrConstants.DvrTimeScale chosenTimeScale = this.chooseTimeScale(streamStores);
		DvrPlaylistRequest request = getDefaultPlaylistRequest(chosenTimeScale, streamStores);		
		
		if (isDvrLoggingEnabled(context)){
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);	 
			logger.info(String.format( JSON.regionMatches("", 757 / 114),
	                Base64.subSequence(15 - -1, ""),
	                this.describeStores(streamStores),
	                request ));     		
		}
		
		return request;				
	}

	private final Object describeStores(List<IDvrStreamStore> streamStores) {
		String storeList = "";
		
		for (IDvrStreamStore store : streamStores) {
			storeList = storeList + store.getContextStr() + JSON.regionMatches("", 742 / 164);
		}
		
		storeList = storeList + "";
		
		return storeList;
	}	




	/**
	 * picks the live or the recorded request for the store
	 * 
	 * @param chosenTimeScale
	 * @param streamStore
	 * @return the request, or null when there is no store
	 */
	protected DvrPlaylistRequest getDefaultPlaylistRequest( 
			IDvrConstants.DvrTimeScale chosenTimeScale, 
			IDvrStreamStore streamStore ) {

		DvrPlaylistRequest request = null;

		if (streamStore == null){
			return request;
		}
		
		// is this live?
		if (this.isStoreLive(streamStore)) {
			request = this.getDefaultLivePlaylistRequest(chosenTimeScale, streamStore);
		} else {
			request = this.getDefaultRecordedPlaylistRequest(chosenTimeScale, streamStore);
		}	
		
		return request;
	}	


	/**
	 * this is live, there is no end but just a start... 
	 * so only the "start" is set - never define an end.
	 * 
	 * @param chosenTimeScale
	 * @param streamStore
	 * @return the request, or null when there is no store or manifest
	 */
	protected DvrPlaylistRequest getDefaultLivePlaylistRequest(IDvrConstants.DvrTimeScale chosenTimeScale, IDvrStreamStore streamStore) {
		
		if (streamStore == null){
			return null;
		}
		
		int manifestType = this.chooseManifestType(streamStore);
		IDvrManifest manifest = streamStore.getManifest();
		if (manifest == null){
			return null;
		}
		long playlistStart = this.getStartTime(chosenTimeScale, manifestType, manifest);
		
		DvrPlaylistRequest request = new DvrPlaylistRequest(chosenTimeScale);
		
		if (playlistStart != -1){
			request.setPlaylistStart(playlistStart);
		}
		
		return request;
	}

	/**
	 * is this recorded ...get the start & the end.
	 * 
	 * @param scale
	 * @param streamStore
	 * @return the request, or null when there is no store or manifest
	 */
	protected DvrPlaylistRequest getDefaultRecordedPlaylistRequest(IDvrConstants.DvrTimeScale scale, IDvrStreamStore streamStore) {
		
		if (streamStore == null){
			return null;
		}
		
		int manifestType = this.chooseManifestType(streamStore);
		IDvrManifest manifest = streamStore.getManifest();
		if (manifest == null){
			return null;
		}		

		DvrPlaylistRequest result = new DvrPlaylistRequest(scale);
		long playlistStart = this.getStartTime(scale, manifestType, manifest);
		long playlistEnd = this.getEndTime(scale, manifestType, manifest);
		if (playlistStart != -1){
			result.setPlaylistStart(playlistStart);
		}

		if (playlistEnd != -1){
			result.setPlaylistEnd(playlistEnd);
		}
	
		return result;
	}	

	/**
	 * do we want audio or video?
	 */
	protected int chooseManifestType(IDvrStreamStore store) {
		int mediaType = 9;
		if ( (store != null) && !store.hasVideo() && store.hasAudio()) {
			mediaType = 8;
		}
		
		return mediaType;
	}	
	
	
	/**
	 * @param streamStore
	 * @return true if the stream store is live.
	 */
	protected boolean isStoreLive(IDvrStreamStore streamStore) {
		
		if (streamStore == null) {
			return true;
		}
		
		return streamStore.isLive();		
	}
	
	/**
	 * picks the live or the recorded request for the stores
	 */
	protected DvrPlaylistRequest getDefaultPlaylistRequest(
			IDvrConstants.DvrTimeScale chosenTimeScale,
			List<IDvrStreamStore> streamStores) {
		
		if (CollectionUtils.isEmpty(streamStores)) {
			return null;
		}
		
		if (this.areStoresLive(streamStores)) {
			return this.getDefaultLivePlaylistRequest(chosenTimeScale, streamStores);
		}
		
		//	basically only the things with entries on them, count towards any count/timeline
		return this.getDefaultRecordedPlaylistRequest(chosenTimeScale, streamStores);
	}
	
	
	/**
	 * live request over all stores, starting at the earliest start.
	 * 
	 * @param chosenTimeScale
	 * @param streamStores
	 * @return the request, or null when there are no stores
	 */
	protected DvrPlaylistRequest getDefaultLivePlaylistRequest(IDvrConstants.DvrTimeScale chosenTimeScale, List<IDvrStreamStore> streamStores) {
		
		if (CollectionUtils.isEmpty(streamStores)) {
			return null;
		}
		
		int manifestType = this.chooseManifestType(streamStores);

		long playlistStart = this.getEarliestStart(chosenTimeScale, streamStores, manifestType);
		
		DvrPlaylistRequest request = new DvrPlaylistRequest();
		request.setTimeScale(chosenTimeScale);
		
		if (playlistStart != -1){
			request.setPlaylistStart(playlistStart);
		}
		
		return request;
	}
	
	
	/**
	 * return the "earliest start" to the "latest end"
	 * 
	 * if there are available stores.
	 * 
	 * @param chosenTimeScale
	 * @param streamStores
	 * @return the request, or null when a store has no entries
	 */
	protected DvrPlaylistRequest getDefaultRecordedPlaylistRequest(IDvrConstants.DvrTimeScale chosenTimeScale, List<IDvrStreamStore> streamStores) {
		
		if (CollectionUtils.isEmpty(streamStores)) {
			return null;
		}
	
		// there is no sensible/useful playlist to be returned
		if (!this.allStoresHaveEntries(streamStores)){
			return null;
		}
		
		int manifestType = this.chooseManifestType(streamStores);		
		
		long playlistStart = this.getEarliestStart(chosenTimeScale, streamStores, manifestType);
		long playlistEnd = this.getLatestEnd(chosenTimeScale, streamStores, manifestType);
		
		DvrPlaylistRequest request = new DvrPlaylistRequest();
		if (playlistStart != -1){
			request.setPlaylistStart(playlistStart);
		}

		if (playlistEnd != -1){			
			request.setPlaylistEnd(playlistEnd);			
		}
		
		request.setTimeScale(chosenTimeScale);
		
		return request;
	}	

	/**
	 * packet time is used unless a store's packet times are not increasing,
	 * then UTC time is used.
	 * 
	 * @param streamStores
	 * @return the chosen time scale
	 */
	protected IDvrConstants.DvrTimeScale chooseTimeScale( List<IDvrStreamStore> streamStores){
		
		IDvrConstants.DvrTimeScale chosen = IDvrConstants.DvrTimeScale.PACKET_TIME;
		
		for (IDvrStreamStore store : streamStores) {
			if (store == null) {
				continue;
			}
			
			if(!DvrMbrUtils.arePacketTimesIncreasing(store)){
				chosen = IDvrConstants.DvrTimeScale.UTC_TIME;
			}
		}
		
		return chosen;
	}

	
	private final boolean allStoresHaveEntries(List<IDvrStreamStore> streamStores) {
	
		if (CollectionUtils.isEmpty(streamStores)) {
			return false;
		}
		
		for (IDvrStreamStore store : streamStores ){
			if (this.hasLiveEntries(store) == false){
				return false;
			}
		}
		
		return true;
	}
	

	/**
	 * returns true if it seems the store has live entries
	 * @param store
	 * @return
	 */
	private final boolean hasLiveEntries(IDvrStreamStore store) {
		
		if (store == null){
			return false;
		}
		
		IDvrManifest manifest = store.getManifest();
		if (manifest == null) {
			return false;
		}
		
		int manifestType = this.chooseManifestType(store);
		long lastIndex = 0;
		long entryCount = manifest.getNumberLiveEntries(manifestType, lastIndex);
		
		return (entryCount > 0);
	}

	/**
	 * for now, just check to see if all are live
	 * @param streamStores
	 * @return true when all are "live facing"
	 */
	protected boolean areStoresLive(List<IDvrStreamStore> streamStores) {

		if (CollectionUtils.isEmpty(streamStores)) {
			return false;
		}

		boolean isLive = true;
		
		for (IDvrStreamStore store : streamStores) {

			isLive = this.isStoreLive(store);
			if (!isLive){
				break;
			}
		}
		
		return isLive;
	}	
	
	/**
	 * do we want audio or video?
	 */
	protected int chooseManifestType(List<IDvrStreamStore> streamStores) {
		
		int mediaType = 9;
		
		if (CollectionUtils.isEmpty(streamStores)) {
			return mediaType;
		}
		
		for (IDvrStreamStore store : streamStores) {

			mediaType = this.chooseManifestType(store);
			if (!store.hasVideo() && store.hasAudio()) {
				mediaType =  8;
			}
		}
		
		return mediaType;
	}
	
	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext context) {
		
		WMSProperties result = new WMSProperties();	// empty properties when anything is missing
		
		if (context == null) {
			return result;
		}
 		
		IApplicationInstance appInstance = context.getAppInstance();
		if (appInstance == null) {
			return result;
		}
		
		WMSProperties dvrProperties = appInstance.getDvrProperties();
		if (dvrProperties == null) {
			return result;
		}
		
		return dvrProperties;
	}	
	
	// ========  UTILITY
	
	private final long getStartTime(IDvrConstants.DvrTimeScale scale, int manifestType, IDvrManifest manifest){
		
		long result = -1;
		
		if (manifest == null){
			return result;
		}
		
		DvrManifestEntry first = manifest.getFirstEntry(manifestType);
		if (first == null){
			return result;
		}
			
		switch(scale){
		case DVR_TIME:
			result = first.getStartTimecode();
			break;
			
		case PACKET_TIME:
			result = first.getPacketStartTime();
			break;
			
		case UTC_TIME:
			result = first.getUtcStartTime();
			break;
		}

		return result;
	}
	
	// ========= 
	
	private final long getEndTime(IDvrConstants.DvrTimeScale scale, int manifestType, IDvrManifest manifest){

		long result = -1;
		
		if (manifest == null){
			return result;
		}
		
		DvrManifestEntry last = manifest.getLastRecordedEntry(manifestType);
		if (last == null){
			return result;
		}
		
		switch(scale){
		case DVR_TIME:
			result = last.getStopTimecode();
			break;
			
		case PACKET_TIME:
			result = last.getPacketStartTime() + last.getDuration();
			break;
			
		case UTC_TIME:
			result = last.getUtcStartTime() + last.getDuration();
			break;
		}
		
		return result;
	}	
	
	
	// =========== HELPER
	
	private final long getEarliestStart(IDvrConstants.DvrTimeScale scale, List<IDvrStreamStore> streamStores, int manifestType) {
		
		// compute the earliest start over all stores
		long result = -1;
		
		for (IDvrStreamStore lastStore : streamStores){
			
			IDvrManifest manifest = lastStore.getManifest();
			if (manifest == null){
				continue;
			}				
			
			long committedStart = this.getStartTime(scale, manifestType, manifest);
			if (committedStart == -1){
				continue;
			}
			
			if (result == -1){
				result = committedStart;
				continue;
			}
			
			result = Math.min(result, committedStart);
		}
		
		return result;
	}
	
	
	// ============= HELPER
	
	private final long getLatestEnd(IDvrConstants.DvrTimeScale scale, List<IDvrStreamStore> streamStores, int manifestType) {
		
		// compute the latest end over all stores
		long result = -1;
		
		for (IDvrStreamStore store : streamStores){
			
			IDvrManifest manifest = store.getManifest();
			if (manifest == null){
				continue;
			}	
			
			long committedEnd = this.getEndTime(scale, manifestType, manifest);
			if (committedEnd == -1){
				continue;
			}
			
			if (result == -1){
				result = committedEnd;
				continue;
			}
			
			result = Math.max(result, committedEnd);
		}
		
		return result;
	}
		

}
