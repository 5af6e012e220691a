/*
 * Extends the manifest base with an optional persister and routes the base's hooks to it.
 * initialize writes the main manifest without erasing it, onRefresh writes it and erases the
 * existing one, and onEntriesAdded writes a manifest record when asked to persist. A null
 * persister turns off every write.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;

import java.util.List;

/**
 * The manifest of a recordable store: each new entry is written to the record of its chunk container,
 * and the main manifest (the store's flags) is written when the manifest starts and when it is refreshed.
 */
public class DvrPersistedManifest extends DvrManifestBase
{
	protected IDvrManifestPersister persister;

	public DvrPersistedManifest(IDvrStreamStore store, IDvrManifestPersister persister)
	{
		super(store);
		this.persister = persister;
	}

	@Override
	public void initialize()
	{
		super.initialize();
		// an existing main manifest (an archived recording) is kept until the store's state is refreshed
		if (persister != null)
			persister.persistMainManifest(false);
	}

	protected void onRefresh()
	{
		if (persister != null)
			persister.persistMainManifest(true);
	}

	protected void onEntriesAdded(List<DvrManifestEntry> entries, boolean persist)
	{
		// Entries added without the persist flag, or when there is no persister, are kept in
		// memory only.
		if (persist && persister != null)
			persister.persistManifestRecord(entries);
	}
}
