/*
 * Declares the per-stream DVR manager, a live stream packetizer that keeps several versioned
 * stores. It exposes configuration such as the storage directory, file system class and window
 * seconds. It also tracks which store records and which store serves playback by default, and it
 * drives recording start, stop, pause and resume. Chunks and onMetadata enter through storeChunks
 * and storeOnMetadata, and listeners register for recording and store events. The last group of
 * calls moves a store's state and manifest changes for a DVR repeater.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

/**
 * The live stream packetizer that keeps the DVR stores (versions) of one stream.
 */
public interface IDvrStreamManager extends ILiveStreamPacketizer
{
	public IApplicationInstance getApplicationInstance();
	public WMSProperties getProperties();
	public String getContextStr();
	public String getStreamBaseName();
	public boolean isActive();
	public void touch(long atPTS);
	public void resetStream();

	public String getArchiveStrategy();
	public String getDvrStorageDir();
	public String getDvrFileSystemClass();
	public int getDvrStorageWindowSeconds();
	public int getMinimumAvailableChunks();
	public IDvrStreamVersionHandler getStreamVersionHandler();

	/**
	 * Stores are looked up by stream name. getHighestVersionedStore chooses among them by version.
	 */
	public IDvrStreamStore getStreamStore(String streamName);
	public List<IDvrStreamStore> getStreamStores();
	public IDvrStreamStore getHighestVersionedStore();
	public IDvrStreamStore getRecordingStreamStore();
	/**
	 * The recording store and the default streaming store have separate setters, so they may be
	 * different stores.
	 */
	public void setRecordingStreamStore(IDvrStreamStore recordingStore);
	public IDvrStreamStore getDefaultStreamingStore();
	public void setDefaultStreamingStore(IDvrStreamStore streamingStore);
	public IDvrStreamStore loadArchivedStore(String streamName, DvrManifestHolder manifestHolder);

	public boolean canRecord();
	public boolean isRecording();
	public boolean isRecordingPaused();
	/**
	 * These calls return an IDvrStreamStore, whereas the store-level recording calls return a
	 * boolean.
	 */
	public IDvrStreamStore startRecording();
	public IDvrStreamStore stopRecording();
	public IDvrStreamStore pauseRecording();
	public IDvrStreamStore resumeRecording();

	/**
	 * Takes two media holders, each with its own duration, plus a data holder and its duration.
	 */
	public DvrChunkStorageInfo storeChunks(int chunkDuration1, DvrPacketHolder packets1, int chunkDuration2, DvrPacketHolder packets2, int dataDuration, DvrPacketHolder dataPackets);
	public boolean storeOnMetadata(long audioTimeCode, long videoTimeCode, AMFPacket amfPacket);

	public void addDvrRecordingListener(IDvrRecordingListener listener);
	public void addDvrStoreListener(IDvrStoreListener listener);
	/**
	 * These match the listener callbacks timeReset and dvrStreamStorageDeleted.
	 */
	public void notifyTimeReset(IDvrStreamStore stream, long newBaseUTCTS, long offset, TimeMapRecord timeMapRec);
	public void notifyDvrStreamStorageDeleted(IDvrStreamStore streamStore, IDvrFileSystem fileSystem, boolean deleted);

	public DvrBaseEncryptionInfoDelegate getEncryptionDelegate();
	public String getEncryptionRepeaterSharedSecret();

	// DVR repeater
	public void stateChange(String streamName, DvrStreamStoreState storeState);
	/**
	 * initialManifest and initialManifestEnd bracket a stream's first manifest. addManifestEntries
	 * and purgeManifestEntries carry the changes that follow.
	 */
	public void initialManifest(String streamName, IDvrManifest manifest);
	public void initialManifestEnd(String streamName);
	public void addManifestEntries(String streamName, List<DvrManifestEntry> manifestItems);
	public void purgeManifestEntries(String streamName, DvrManifestEntryRangeGroup purgeItems);
	public void addRepeaterHeartBeatItem();
	public void getInitialRepeaterItems(List<DvrRepeaterHolder> items);
	public void getRepeaterItemsDvr(List<DvrRepeaterHolder> items, long lastRead);
}
