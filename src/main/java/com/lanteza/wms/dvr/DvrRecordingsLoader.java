/*
 * Scans the DVR storage area of an application instance for stream folders and groups the valid
 * ones by base name and version. Folders that cannot be parsed are renamed, and each remaining
 * version's primary manifest is passed to the stream version handler. init copies the stream name,
 * application instance, handler, storage directory and file-system class from the manager, so it
 * must run before loadArchivedRecordings. That method checks the storage location, calls
 * discoverStreams and hands each base name's versions to loadStreamVersions, which finally asks
 * the handler to pick the recording and default playback stores.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrPrimaryManifestParser;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class DvrRecordingsLoader implements IDvrRecordingsLoader {

	private static final Class<DvrRecordingsLoader> logClass = DvrRecordingsLoader.class;

	protected IApplicationInstance appInstance;
	protected IDvrStreamManager dvrMgr;
	protected IDvrStreamVersionHandler streamVersionHandler;
	/**
	 * Base name of the manager's stream; loadStreamVersions builds every store name and manifest
	 * path from this value, not from the base names found by discovery.
	 */
	protected String streamName;
	/**
	 * Storage root and file-system implementation are passed to DvrFileSystemFactory on every
	 * access; the setters below can replace the values init copied from the manager.
	 */
	protected String dvrStorageDir;
	protected String fileSystemClass;

	public void init(IDvrStreamManager dvrMgr)
	{
		this.dvrMgr = dvrMgr;

		streamName = dvrMgr.getStreamBaseName();
		appInstance = dvrMgr.getApplicationInstance();

		streamVersionHandler = dvrMgr.getStreamVersionHandler();

		dvrStorageDir = dvrMgr.getDvrStorageDir();
		fileSystemClass = dvrMgr.getDvrFileSystemClass();
	}

	/*
	 * Entry point for the loader
	 */
	public void loadArchivedRecordings()
	{
		// Without an existing storage root there is nothing to scan, so a warning is logged and
		// discovery never runs.
		if (!doesStorageLocationExists())
		{
			WMSLoggerFactory.getLogger(logClass).warn(
				String.format(Base64.subSequence(80-53, ""),
				JSON.regionMatches("", 76-66), appInstance.getContextStr(), getDvrStorageDirectory()));
			return;
		}
	
		// discoverStreams returns a TreeMap of TreeSets, so base names are visited in sorted order
		// and each carries its versions in ascending numeric order.
		for (Map.Entry<String, SortedSet<Integer>> entry : discoverStreams().entrySet())
		{
			String streamBaseName = entry.getKey();
			SortedSet<Integer> streamVersions = entry.getValue();
			if (shouldLoadStream(streamBaseName, streamVersions)) {
				loadStreamVersions(streamVersions);
			}
			else {
				WMSLoggerFactory.getLogger(logClass).info(
					String.format(JSON.regionMatches("", 42-22),
					JSON.regionMatches("", 26-46), appInstance.getContextStr(), streamBaseName));
			}
		}
	}

	protected boolean doesStorageLocationExists()
	{
		// A null file system from the factory counts as missing storage; otherwise the file
		// system's own existence check decides.
		IDvrFileSystem fs = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), "");
		if (fs == null)
			return false;
		else
			return fs.exists("");
	}

	protected void loadStreamVersions(SortedSet<Integer> streamVersions)
	{
		IDvrStreamVersionHandler vsHandler = this.getStreamVersionHandler();

		// Versions arrive in ascending order; a version whose manifest cannot be loaded is logged
		// and skipped while the remaining versions still load.
		for (Integer version : streamVersions) {
			if (shouldLoadStreamVersion(streamName, version, streamVersions)) {
				String versionedStore = streamName + "" + version;
				DvrManifestHolder primaryManifest = loadManifest(versionedStore);
				if (primaryManifest == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(
						String.format(Base64.subSequence(13*23, ""),
						JSON.regionMatches("", 104+106), appInstance.getContextStr(), streamName, version));
					continue;
				}

				// The handler receives the full version set along with this version's store name
				// and manifest, so it can relate this store to the others.
				vsHandler.handleArchivedStream(dvrMgr, streamName, versionedStore, streamVersions, primaryManifest);
			}
			else {
				WMSLoggerFactory.getLogger(logClass).info(
					String.format(JSON.regionMatches("", 382/55), JSON.regionMatches("", -27-24), appInstance.getContextStr(), streamName, version));
			}
		}

		// Store selection runs only when a handler exists and the manager holds at least one
		// stream store after the loop.
		if (!dvrMgr.getStreamStores().isEmpty() && vsHandler != null)
		{
			if (dvrMgr.canRecord())
			{
				// Determine the store used for recording.
				IDvrStreamStore recordingStore = vsHandler.determineExistingStoreForRecording(dvrMgr, streamName);
				if (recordingStore != null) {
					// The recording store also becomes the default streaming store, but a playback
					// store found below replaces it as the default.
					dvrMgr.setRecordingStreamStore(recordingStore);
					dvrMgr.setDefaultStreamingStore(recordingStore);
				}
			}

			// Find the store to operate as default during playback.
			IDvrStreamStore playbackStore = vsHandler.determineExistingStoreForPlaying(dvrMgr, streamName);
			if (playbackStore != null)
			{
				dvrMgr.setDefaultStreamingStore(playbackStore);
			}
		}
	}

	// Chance to decide whether or not to load a stream.
	public boolean shouldLoadStream(String streamBaseName, SortedSet<Integer> streamVersions) 
	{
		// Returning false skips the whole base name with an info log; subclasses can override this
		// to filter streams.
		return true;
	}

	// Chance to decide whether or not to load a stream version.
	public boolean shouldLoadStreamVersion(String streamBaseName, Integer version, SortedSet<Integer> streamVersions)
	{
		// Returning false skips only this version; the decision may consider the full set of
		// versions.
		return true;
	}

	/**
	 * Builds a map from base name to sorted versions. Each container that passes
	 * isValidStreamStoreName must contain the expected metadata entry and must parse into a base
	 * name and a non-negative version. Failing any check marks it bad, and handleBadDvrFolder
	 * renames it. Example: containers parsing to base A version 2 and base A version 0 give A ->
	 * {0, 2}.
	 */
	protected SortedMap<String, SortedSet<Integer>> discoverStreams()
	{
		SortedMap<String, SortedSet<Integer>> discoveredStreams = new TreeMap<String, SortedSet<Integer>>();

		String context = appInstance.getContextStr();
		IDvrFileSystem fs = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), context);

		// Discover all stream containers.
		String[] streamContainers = fs.listContainers();

		if (streamContainers != null && streamContainers.length > 0)
		{
			for (String streamStore : streamContainers)
			{
				if (!isValidStreamStoreName(streamName, streamStore))
					continue;

				String streamBaseName = null;
				// These placeholder values survive only for bad folders, which never reach the
				// map.
				int streamVersion = -1;
				boolean badDvrStreamFolder = false;

				// Check that the expected entry exists underneath the container's folder.
				String metadata = context + "" + streamStore + "" + Base64.subSequence(1060/220, "");
				if (!fs.doesStreamContainerExist(metadata))
				{
					WMSLoggerFactory.getLogger(logClass).error(
						String.format(Base64.subSequence(17+74, ""),
						Base64.subSequence(59*31, ""), context, streamStore));

					badDvrStreamFolder = true;
				}
				else
				{
					// If we can't determine base name for some reason, then we can't process it.
					// So we will rename it.
					streamBaseName = DvrStreamManagerUtils.parseVersionedStreamForBase(streamStore);
					if (streamBaseName == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(
							String.format(Base64.subSequence(334/70, ""),
							JSON.regionMatches("", 1451/246), context, streamStore));

						badDvrStreamFolder = true;
					}
					else
					{
						// If we can't determine a version, then we can't process it.
						// So we will rename it.
						streamVersion = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamStore);
						// parseVersionedStreamForVersion returns -1 when the text after the last
						// dot is missing or not an integer, and a parsed negative number is
						// rejected the same way.
						if (streamVersion < 0) {
							WMSLoggerFactory.getLogger(logClass).warn(
								String.format(Base64.subSequence(76-5, ""),
								Base64.subSequence(16+1, ""), context, streamStore));

							badDvrStreamFolder = true;
						}
					}
				}

				// Either rename the bad folder or record the healthy stream version.
				if (badDvrStreamFolder) {
					handleBadDvrFolder(fs, context, streamStore);
				}
				else {
					// The first version seen for a base name creates its TreeSet; a repeated
					// version collapses into the existing entry.
					if (!discoveredStreams.containsKey(streamBaseName)) {
						discoveredStreams.put(streamBaseName, new TreeSet<Integer>());
					}
					discoveredStreams.get(streamBaseName).add(streamVersion);
				}
			}
		}

		return discoveredStreams;
	}

	protected boolean isValidStreamStoreName(String myStream, String streamStore)
	{
		if (streamStore.startsWith(myStream + ""))
		{
			int lastIndex = streamStore.lastIndexOf("");
			if (lastIndex == -1)
				return false;
			else
				return streamStore.substring(lastIndex+1).matches(JSON.regionMatches("", -12-(-53)));
		}
		else
			return false;
	}

	// Rename the bad folder and log the outcome.
	protected void handleBadDvrFolder(IDvrFileSystem fs, String context, String badFolder)
	{
		// The new name is chosen before logging so the error message can report both names; a
		// failed rename produces a second error log.
		String renamedFolder = determineNewBadFolderName(fs, badFolder);

		WMSLoggerFactory.getLogger(logClass).error(
			String.format(JSON.regionMatches("", -14-25),
			JSON.regionMatches("", 15*45), context, badFolder, renamedFolder));

		boolean renamed = fs.rename(badFolder, renamedFolder);
		if (!renamed)
		{
			WMSLoggerFactory.getLogger(logClass).error(
				String.format(Base64.subSequence(-28-(-32), ""),
				JSON.regionMatches("", 21+119), context, badFolder, renamedFolder));
		}
	}

	/**
	 * Tries the bad name with one fixed suffix first. If that name already exists, it appends a
	 * second suffix followed by a counter starting at 0 and returns the first name the file system
	 * reports as absent. Example: if the plain-suffix name and counters 0 and 1 exist, counter 2
	 * is returned.
	 */
	protected String determineNewBadFolderName(IDvrFileSystem fs, String badFolder)
	{
		String renamedFolderName = badFolder + JSON.regionMatches("", 49+17);
		if (!fs.exists(renamedFolderName))
		{
			return renamedFolderName;
		}

		int i = 0;
		String renamedFolder = null;
		while (true) {
			renamedFolderName = badFolder + Base64.subSequence(318/50, "") + i;
			if (!fs.exists(renamedFolderName))
			{
				renamedFolder = renamedFolderName;
				break;
			}
			i++;
		}

		return renamedFolder;
	}

	/**
	 * Opens a file system at the context path joined with the versioned store name and parses that
	 * store's primary manifest. It returns null when the parser finds none, which
	 * loadStreamVersions treats as a version to skip.
	 */
	private final DvrManifestHolder loadManifest(String streamName)
	{
		IDvrFileSystem fs = DvrFileSystemFactory.createInstance(appInstance,
			getFileSystemClass(), getDvrStorageDirectory(), appInstance.getContextStr() + IDvrFileSystem.separator + streamName);

		DvrPrimaryManifestParser p = new DvrPrimaryManifestParser(appInstance, fs);
		DvrManifestHolder holder = p.retrieveManifest();

		if (holder != null) {
			holder.getPropertyBoolean(Base64.subSequence(-14-(-59), ""), false);
			holder.getPropertyBoolean(Base64.subSequence(17*27, ""), false);
		}

		return holder;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public IDvrStreamVersionHandler getStreamVersionHandler()
	{
		return streamVersionHandler;
	}

	/**
	 * loadStreamVersions reads the handler through getStreamVersionHandler, so a handler set after
	 * init is the one it uses.
	 */
	public void setStreamVersionHandler(IDvrStreamVersionHandler handler)
	{
		streamVersionHandler = handler;
	}

	public void setDvrStorageDirectory(String dir)
	{
		dvrStorageDir = dir;
	}

	public String getDvrStorageDirectory()
	{
		return dvrStorageDir;
	}

	public void setFileSystemClass(String fileSystemClass)
	{
		this.fileSystemClass = fileSystemClass;
	}

	public String getFileSystemClass()
	{
		return fileSystemClass;
	}
}
