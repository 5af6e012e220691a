/*
 * Both overloads return the request unchanged when it is null, already in DVR time, or no time map
 * is found.
 */
package com.lanteza.wms.dvr;

/**
 * Converts playlist requests given in packet or UTC time to DVR time through a manifest's time map.
 */
public class DvrTimeScaleUtils
{
	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrStreamStore store, DvrPlaylistRequest request)
	{
		IDvrTimeMap timeMap = null;
		if (store != null && store.getManifest() != null)
			timeMap = store.getManifest().getTimeMap();
		return convertToDvrTimeScale(timeMap, request);
	}

	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrTimeMap timeMap, DvrPlaylistRequest request)
	{
		if (request == null || timeMap == null || request.getTimeScale() == IDvrConstants.DvrTimeScale.DVR_TIME)
			return request;

		IDvrConstants.DvrTimeScale timeScale = request.getTimeScale();
		DvrPlaylistRequest dvrRequest = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME);
		// The new request carries only the start and, when one was specified, the end, each
		// converted through toDvr; an open end stays open.
		dvrRequest.setPlaylistStart(timeMap.toDvr(request.getPlaylistStart(), timeScale));
		if (request.hasSpecifiedEnd())
			dvrRequest.setPlaylistEnd(timeMap.toDvr(request.getPlaylistEnd(), timeScale));
		return dvrRequest;
	}
}
