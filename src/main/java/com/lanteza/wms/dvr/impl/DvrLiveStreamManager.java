package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

/**
 * The "single stream" handling class for a live DVR stream.
 */
public class DvrLiveStreamManager extends DvrStreamManagerBase implements IDvrStreamManager
{
	private static final Class<DvrLiveStreamManager>	logClass	= DvrLiveStreamManager.class;

	/**
	 * The DvrLiveStreamManager instance is being created. Load recording history, if necessary.
	 */
	@Override
	public void init(String streamName, String baseClassName, IApplicationInstance appInstance, LiveStreamPacketizerItem streamParams)
	{
		super.init(streamName, baseClassName, appInstance, streamParams);

		// If this manager has storage, determine the set of recordings previously made.
		if (hasStorage)
			loadRecordings();
	}

	/**
	 * For this DVR Stream Manager instance, load the recordings that have been archived.
	 */
	public void loadRecordings()
	{
		// without storage there are no archived recordings to load.
		if (hasStorage == false)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", -37 - -7), Base64.subSequence(76 - 16, ""), this.getContextStr()));
			return;
		}

		// attempt to create the recordings loader.
		IDvrRecordingsLoader loader = DvrRecordingsLoaderFactory.createInstance(this, dvrRecordingsLoaderClass);
		if (loader != null)
		{
			loader.loadArchivedRecordings();
		}
	}

	protected IDvrStreamStore constructStreamStore(String streamingContainerFqn)
	{
		IDvrStreamStore newDvrStreamStore;

		if (hasStorage)
			newDvrStreamStore = new DvrRecordableStreamStore(this, streamingContainerFqn);
		else
			newDvrStreamStore = new DvrRepeaterStreamStore(this, streamingContainerFqn);

		return newDvrStreamStore;
	}

	@Override
	public String toString()
	{
		return String.format(JSON.regionMatches("", 91 - 83), JSON.regionMatches("", 1230 / 189),
				streamName, streamingStore, recordingStore, hasStorage, isRepeater, isRecorder, streams, nextVersion);
	}
}
