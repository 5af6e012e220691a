/*
 * Stream store that records DVR chunks to a file system and can also play them back. It sets up
 * its storage container, file system and manifest writer once, and lets an optional configured
 * interceptor veto chunk storage. It stops recording past a length limit and, on purge, deletes
 * chunk artifact files and then the manifests of the containers they lived in. Chunks are read
 * back by the artifact path stored in their manifest entries.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrChunkStorageInfo;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.DvrChunkReaderUtils;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.DvrManifestWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

public class DvrRecordableStreamStore extends DvrStreamStoreBase implements IDvrStreamStore {
	private static final Class<DvrRecordableStreamStore> loggerClass = DvrRecordableStreamStore.class;
	/**
	 * Set once initializeStorageSystem has run, so later calls do nothing.
	 */
	protected boolean storageSystemInitialized;
	/**
	 * Application context string, the file system separator and the normalized stream name,
	 * joined; passed to the file system factory as the storage container.
	 */
	protected String streamContainer;
	/**
	 * Stays null unless init finds a configured class name.
	 */
	private IDvrChunkInterceptorDelegate chunkInterceptor = null;

	public DvrRecordableStreamStore(IDvrStreamManager smoothStreamManager, String streamName) {
		super(smoothStreamManager, streamName);
		super.canRecord = true;
		super.canPlay = true;
		this.streamContainer = initStreamContainer(super.dvrManager.getApplicationInstance(), streamName);

	}

	@Override
	public DvrChunkStorageInfo storeChunks(int mediaTrackId1, DvrPacketHolder mediaPacketHolder1, int mediaTrackId2, DvrPacketHolder mediaPacketHolder2, int metadataTrackId, DvrPacketHolder metadataPacketHolder) {

		// With an interceptor, chunks are stored only if shouldStoreChunk agrees; a refusal
		// returns storage info of -1 and stores nothing. Without one, every call delegates to the
		// base store.
		if (chunkInterceptor != null)
			if (chunkInterceptor.shouldStoreChunk(mediaTrackId1, mediaPacketHolder1, mediaTrackId2, mediaPacketHolder2, metadataTrackId, metadataPacketHolder)) {
				return super.storeChunks(mediaTrackId1, mediaPacketHolder1, mediaTrackId2, mediaPacketHolder2, metadataTrackId, metadataPacketHolder);
			}
			else {
				// fake our return values
				return new DvrChunkStorageInfo(-1L);
			}

		return super.storeChunks(mediaTrackId1, mediaPacketHolder1, mediaTrackId2, mediaPacketHolder2, metadataTrackId, metadataPacketHolder);
	}

	@Override
	public void init() {
		super.init();
		// The interceptor class name is read from the properties after the base init; an empty or
		// absent value leaves no interceptor.
		String className = super.properties.getPropertyStr(Base64.subSequence(19 * 3, ""), "");
		if (!StringUtils.isEmpty(className)) {
			chunkInterceptor = DvrChunkInterceptorFactory.createInstance(this, className);
		}
	}

	protected void initializeStorageSystem() {
		// The file system is created before the manifest writer because the writer is given it. A
		// failed createFileSystem is only logged and the flag is still set, so it is not retried.
		if (!storageSystemInitialized) {
			IApplicationInstance appInstance = super.dvrManager.getApplicationInstance();

			// create the storage system
			super.fileSystem = DvrFileSystemFactory.createInstance(appInstance, super.dvrManager.getDvrFileSystemClass(), super.dvrManager.getDvrStorageDir(), streamContainer);

			// create the manifest
			super.manifestWriter = DvrManifestWriterFactory.createInstance(appInstance, super.manifestPersisterClass, super.fileSystem, this);

			// test the file system
			if (!super.fileSystem.doesFileSystemExist()) {
				if (!super.fileSystem.createFileSystem()) {
					String msg = String.format(Base64.subSequence(63 * 27, ""), Base64.subSequence(25 - -55, ""), getContextStr(), super.fileSystem);
					WMSLoggerFactory.getLogger(loggerClass).error(msg);
				}
			}
			storageSystemInitialized = true;
		}
	}

	protected void stopIfMaximumRecordingReached() {

		// track type 8 = audio, 9 = video
		int baseTrackType = 8;
		// Recorded duration is measured on the video track when there is video, else on the audio
		// track.
		if (hasVideo()) {
			baseTrackType = 9;
		}

		if (super.manifest == null)
			return;

		// With maxRecordingLengthSeconds of 3600 the limit is 3600*1000*1.1 = 3,960,000, in
		// getRecordedDuration's units; a limit of 0 or less disables the check.
		long recordDuration = super.manifest.getRecordedDuration(baseTrackType);

		// stop once the recorded duration exceeds the maximum by more than 10%
		if (super.maxRecordingLengthSeconds > 0 && recordDuration > super.maxRecordingLengthSeconds * 1000 * 1.1) {
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.regionMatches("", 56 - 34), getContextStr(), super.maxRecordingLengthSeconds));
			stopRecording();

		}
	}

	protected void initPurgeController() {
		super.purgeController = DvrPurgeControllerFactory.createInstance(this, super.purgeControlClass);
	}

	protected String initStreamContainer(IApplicationInstance ai, String streamName) {
		String streamNameAlt = normalizeStreamName(streamName);
		return ai.getContextStr() + IDvrFileSystem.separator + streamNameAlt;
	}

	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry chunkEntry) {
		DvrChunk dvrChunk = null;
		DvrChunkArtifact dvrArtifact = chunkEntry.getDvrArtifact();
		// Reads the chunk back from the artifact path recorded in the manifest entry.
		dvrChunk = DvrChunkReaderUtils.retrieveChunk(this, super.dvrManager.getApplicationInstance(), dvrArtifact.getPath());
		return dvrChunk;
	}

	public void createManifest() {

		// The manifest is bound to the current manifestWriter, initialized, and only then marked
		// loaded.
		super.manifest = new DvrPersistedManifest(this, super.manifestWriter);
		super.manifest.initialize();
		super.isManifestLoaded = true;
	}

	protected void getUniqueContainerSet(SortedSet<String> containerSet, Collection<DvrManifestEntry> manifestEntries) {
		if (manifestEntries == null)
			return;
		for (DvrManifestEntry entry : manifestEntries) {
			addUniqueContainer(containerSet, entry);
		}
	}

	protected void addUniqueContainer(SortedSet<String> containerSet, DvrManifestEntry mfe){
			// Only chunk entries with an artifact add a container; the sorted set drops
			// duplicates.
			if (mfe != null && mfe instanceof DvrManifestChunkEntry) {
				DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry) mfe;
				DvrChunkArtifact chunkArtifact = chunkEntry.getDvrArtifact();
				if (chunkArtifact != null) {
					containerSet.add(chunkArtifact.container);
				}
		}
	}

	protected void removeArtifacts(Collection<DvrManifestEntry> manifestEntries) {

		// Nothing happens without entries or without a file system.
		if (manifestEntries == null || manifestEntries.isEmpty() || super.fileSystem == null) {
			return;
		}

		// build a list of all of the unique containers
		SortedSet<String> containerSet = new TreeSet<String>();

		// Containers are gathered before deletion, then each chunk entry's artifact file is
		// deleted by its path.
		getUniqueContainerSet(containerSet, manifestEntries);

		for (DvrManifestEntry mfe : manifestEntries) {

			if (mfe != null && mfe instanceof DvrManifestChunkEntry) {
				DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry) mfe;
				DvrChunkArtifact chunkArtifact = chunkEntry.getDvrArtifact();
				// remove chunk from storage system
				super.fileSystem.delete(chunkArtifact.getPath());
			}
		}

		// Finally the writer purges the per-container manifests for every container collected
		// above.
		super.manifestWriter.purgeIndividualManifests(containerSet);

	}
}
