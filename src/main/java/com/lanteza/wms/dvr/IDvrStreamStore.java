/*
 * Declares one versioned store of a stream: lifecycle calls, access to its manager, manifest, file
 * system, chunker and purge controller, and flags for recording, playing and encryption. Each
 * recording control call reports success as a boolean. Chunks and onMetadata are stored through
 * the store, and manifest entries are added to it or purged from it. Reads fetch a DvrChunk or a
 * manifest entry by index or by time. Chunk listeners are added and removed per store.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;

import java.util.List;

/**
 * One versioned DVR recording of a stream: its manifest, its chunks and its recording state.
 */
public interface IDvrStreamStore
{
	public void init();
	public void start();
	public void reset();
	public void shutdown();

	public String getStreamName();
	public String getContextStr();
	public IDvrStreamManager getDvrManager();
	public IApplicationInstance getAppInstance();
	public WMSProperties getProperties();
	public IDvrManifest getManifest();
	public IDvrFileSystem getFileSystem();
	public IDvrChunker getChunker();
	public IDvrPurgeController getPurgeController();
	public int getDvrStorageWindowSeconds();

	public boolean canRecord();
	public void setCanRecord(boolean canRecord);
	public boolean canPlay();
	public void setCanPlay(boolean canPlay);
	public boolean hasEncryption();
	public void setHasEncryption(boolean hasEncryption);

	public boolean hasVideo();
	public boolean hasAudio();
	public boolean hasData();

	public boolean isLoaded();
	public boolean isLive();
	public boolean isRecording();
	public boolean isRecordingPaused();
	public boolean startRecording();
	public boolean pauseRecording();
	public boolean resumeRecording();
	public boolean stopRecording();

	/**
	 * Video and audio each come with their own duration, and data comes with a third.
	 */
	public DvrChunkStorageInfo storeChunks(int videoDuration, DvrPacketHolder videoPacketHolder, int audioDuration, DvrPacketHolder audioPacketHolder, int dataDuration, DvrPacketHolder dataPacketHolder);
	public boolean storeOnMetadata(long time, long utcTimecode, AMFPacket packet);
	public void addManifestEntries(List<DvrManifestEntry> entries);
	public void purgeEntries(DvrManifestEntryRangeGroup purgeList);

	public DvrChunk getDvrChunkAtTime(int type, long time);
	public DvrChunk getDvrChunkNearTime(int type, long time, long tolerance);
	public DvrChunk getDvrChunkByIndex(int type, int index);
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index);
	public DvrManifestEntry getRecordedEntryByTime(int type, long time);
	/**
	 * Here the second argument is a long named idx, whereas the limit queries of IDvrManifest take
	 * a start time.
	 */
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long idx, int limit);
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long idx, int limit);
	public long getClosestStartTime(int type, long time);

	public void addDvrChunkListener(IDvrStoreChunkListener chunkListener);
	public void removeDvrChunkListener(IDvrStoreChunkListener chunkListener);
}
