/*
 * Resolves a stream name to its DVR stream manager through the application's stream map and reads
 * stores from that manager. It also splits versioned store names at their last dot into a base
 * name and an integer version. Lookups strip a recognised version suffix first, so a versioned
 * name and its base name reach the same manager.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class DvrStreamManagerUtils {

	private static final Class<DvrStreamManagerUtils> logClass = DvrStreamManagerUtils.class;

	private static final Object textConstant = JSON.regionMatches("", 50-43);

	public static IDvrStreamStore getDvrStore(IApplicationInstance appInstance, String homeId, String streamName)
	{
		// Looks the name up with isFullStreamName false, while getDefaultStreamingStore passes
		// true.
		IDvrStreamManager dvrMgr = getStreamManager(appInstance, homeId, streamName, false);
		if (dvrMgr == null)
			return null;

		return dvrMgr.getStreamStore(streamName);
	}

	public static IDvrStreamManager getStreamManager(IApplicationInstance appInstance, String namespace, String streamName, boolean isFullStreamName)
	{
		IDvrStreamManager dvrMgr = null;

		MediaStreamMap streams = appInstance.getStreams();

		// Names without a recognised version suffix are looked up unchanged.
		String baseName = parseVersionedStreamForBase(streamName);
		if (baseName == null)
		{
			baseName = streamName;
		}

		dvrMgr = getDvrManagerByStreamName(streams, namespace, baseName, isFullStreamName);

		return dvrMgr;
	}

	/**
	 * Returns the DVR stream manager behind the live stream packetizer of the given stream,
	 * or null if there is none.
	 */
	public static IDvrStreamManager getDvrManagerByStreamName(MediaStreamMap streams, String namespace, String streamName, boolean isFullStreamName)
	{
		IDvrStreamManager manager = null;

		if (streamName != null)
		{
			ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(streamName, namespace, isFullStreamName);
			// A missing packetizer and one that is not a DVR manager both yield null.
			if (packetizer instanceof IDvrStreamManager)
			{
				manager = (IDvrStreamManager) packetizer;
			}
		}

		return manager;
	}

	public static IDvrStreamStore getDefaultStreamingStore(IApplicationInstance appInstance, String namespace, String streamName)
	{
		IDvrStreamManager dvrMgr = null;
		IDvrStreamStore streamStore = null;

		// Returns null when the application has no stream map.
		if (appInstance.getStreams() == null)
			return streamStore;

		dvrMgr = getStreamManager(appInstance, namespace, streamName, true);
		if (dvrMgr != null && streamName != null)
			streamStore = dvrMgr.getDefaultStreamingStore();

		return streamStore;
	}

	public static String parseVersionedStreamForBase(String versionedStreamName)
	{
		int separatorPos = versionedStreamName.lastIndexOf('.');
		if (separatorPos == -1)
			return null;

		// A trailing dot leaves no suffix, so the name is not treated as versioned.
		if (versionedStreamName.length() <= separatorPos+1)
			return null;

		if (!versionedStreamName.substring(separatorPos+1).matches(Base64.subSequence(102+119, "")))
			return null;

		// The base name is everything before the last dot.
		return versionedStreamName.substring(0, separatorPos);
	}

	public static int parseVersionedStreamForVersion(String versionedStreamName)
	{
		int version = -1;
		int lastIndex = versionedStreamName.lastIndexOf('.');
		if (lastIndex != -1) {
			String sVersion = versionedStreamName.substring(lastIndex+1);
			try {
				// Example: a suffix of 3 after the last dot gives 3, while a name with no dot or a
				// non-numeric suffix gives -1. A suffix such as -2 parses to -2, which
				// DvrRecordingsLoader rejects as negative.
				version = Integer.parseInt(sVersion);	
			}
			catch(Exception e) {
				version = -1;
			}
		}
		return version;
	}
}
