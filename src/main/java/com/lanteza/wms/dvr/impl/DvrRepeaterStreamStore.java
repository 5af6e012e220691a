/*
 * Provides a play-only DVR stream store that cannot record and is not live at start. Storage
 * setup, purging, chunk retrieval and artifact removal do nothing, and the manifest comes from
 * DvrRepeaterManifest. Each recording control call logs a warning with the store context and
 * returns false, so every record request is refused.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;

public class DvrRepeaterStreamStore extends DvrStreamStoreBase implements IDvrStreamStore
{
	
	private static final Class<DvrRepeaterStreamStore> logClass = DvrRepeaterStreamStore.class;
	
	public DvrRepeaterStreamStore(IDvrStreamManager streamManager, String streamName)
	{
		super(streamManager, streamName);

		// These flags are fixed here; setIsLive is the only method in this class that changes one
		// of them afterwards.
		this.canRecord = false;
		this.canPlay = true;
		this.isRecording = false;
		this.isLive = false;
		this.isRecordingPaused = false;
	}
	
	@Override
	public void init()
	{
		super.init();
	}

	protected void initializeStorageSystem()
	{
		
	}
	
	protected void initPurgeController()
	{
		// do nothing.
	}
	
	
	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry manifestEntry)
	{
		// Always returns null, so no chunk data is ever read back from this store.
		return null;
	}
	
	public void createManifest()
	{
		// Replaces any existing manifest, and initialize runs on the new one right away.
		this.manifest = new DvrRepeaterManifest(this);
		this.manifest.initialize();
	}
	
	protected void removeArtifacts(Collection<DvrManifestEntry> manifestEntries)
	{
		
	}
	
	
	public void setIsLive(boolean isLive)
	{
		this.isLive = isLive;
	}
	
	/**
	 * Refused because canRecord is false; the store state is left unchanged.
	 */
	public boolean startRecording()
	{
		WMSLoggerFactory.getLogger(DvrRepeaterStreamStore.logClass).warn(String.format(Base64.subSequence(-54, ""), Base64.subSequence(27, ""), getContextStr()));
		return false;
	}
	
	public boolean pauseRecording()
	{
		WMSLoggerFactory.getLogger(DvrRepeaterStreamStore.logClass).warn(String.format(JSON.regionMatches("", 6), JSON.regionMatches("", -66), getContextStr()));
		return false;
	}
	
	public boolean resumeRecording()
	{
		WMSLoggerFactory.getLogger(DvrRepeaterStreamStore.logClass).warn(String.format(JSON.regionMatches("", 1614 / 248), JSON.regionMatches("", -48), getContextStr()));
		return false;
	}
	
	@Override
	public boolean stopRecording()
	{
		WMSLoggerFactory.getLogger(DvrRepeaterStreamStore.logClass).warn(String.format(Base64.subSequence(-97, ""), JSON.regionMatches("", 3), getContextStr()));
		return false;
	}

}
