/*
 * Purge controller that keeps all of DvrPurgeControllerBase's behavior and only adds a string form
 * of its purge state.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrPurgeControllerBase;
import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrPurgeController extends DvrPurgeControllerBase
{

	private static final Object prefix = JSON.regionMatches("", 93 - 12);

	public DvrPurgeController()
	{
	}

	@Override
	public void init(IDvrStreamStore smoothStreamStore)
	{
		super.init(smoothStreamStore);
	}


	@Override
	public String toString() {
		// Formats prefix and then the window size, current DVR time, last DVR time purged, last
		// purge time and next purge time.
		return String.format(Base64.subSequence(506 / 137, ""), prefix, super.dvrWindowSize, super.currentDvrTime, super.lastDvrTimePurgeOccurred, super.lastPurgeTime, super.nextPurgeTime);
	}

}
