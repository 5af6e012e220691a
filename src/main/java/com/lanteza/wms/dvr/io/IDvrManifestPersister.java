/*
 * Declares where a persisted manifest sends its writes. init binds it to an application, a file
 * system and a store. The main manifest is written with an erase flag, records are written from
 * new entries, and purges take sorted names of offline containers.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.List;
import java.util.SortedSet;

/**
 * Writes a store's manifest into its file system: the main manifest and the records of each chunk container.
 */
public interface IDvrManifestPersister
{
	public void init(IApplicationInstance appInstance, IDvrFileSystem fileSystem, IDvrStreamStore store);
	public void persistMainManifest(boolean eraseExisting);
	public void persistManifestRecord(List<DvrManifestEntry> entries);
	public void purgeIndividualManifests(SortedSet<String> offlineContainers);
}
