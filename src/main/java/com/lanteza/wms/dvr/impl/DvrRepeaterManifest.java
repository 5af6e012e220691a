/*
 * Extends the manifest base with both hooks left empty, so refreshes and added entries never write
 * anything, whatever the persist flag says.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.List;

/**
 * The manifest of a DVR repeater edge store: its entries come from the origin's repeater items and its
 * chunks from the origin, so nothing is written locally.
 */
public class DvrRepeaterManifest extends DvrManifestBase
{
	public DvrRepeaterManifest(IDvrStreamStore store)
	{
		// The store is passed to the base, whereas the internal manifest passes null.
		super(store);
	}

	protected void onRefresh()
	{
		// the origin owns the state of the store
	}

	protected void onEntriesAdded(List<DvrManifestEntry> entries, boolean persist)
	{
		// entries arrive from the origin and are kept in memory
	}
}
