/*
 * Extends the manifest base with a null store and empty hooks, so refreshes and added entries on
 * this manifest never reach storage.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.DvrManifestEntry;

import java.util.List;

/**
 * A manifest of no store: the one read back from a file system, or received from a DVR repeater origin.
 * It only holds its entries.
 */
public class DvrInternalManifest extends DvrManifestBase
{
	public DvrInternalManifest()
	{
		super(null);
	}

	protected void onRefresh()
	{
		// nothing to write: the manifest belongs to no store
	}

	protected void onEntriesAdded(List<DvrManifestEntry> entries, boolean persist)
	{
		// held in memory only
	}
}
