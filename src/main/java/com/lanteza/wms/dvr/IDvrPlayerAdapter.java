/*
 * Declares the DVR calls the HTTP streamers make: picking a stream version, building a
 * DvrPlaylistRequest from request arguments, checking whether a playlist is ready, computing a
 * bitrate, and getting the playlist alignment of a session.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

import java.util.List;
import java.util.Map;

/**
 * What the HTTP streamers ask of their DVR player adapter.
 */
public interface IDvrPlayerAdapter
{
	public String determineStreamVersion(IDvrStreamManager dvrStoreManager, String wmsStreamName);
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, Map<String, String> requestArgs);
	/**
	 * Each playlist call has an overload for a single store and one for a list of stores.
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, List<IDvrStreamStore> dvrStreamStores, Map<String, String> requestArgs);
	public boolean isPlaylistReady(IDvrStreamStore source, DvrPlaylistRequest dvrReq);
	public boolean isPlaylistReady(List<IDvrStreamStore> sources, DvrPlaylistRequest dvrReq);
	/**
	 * type selects the manifest channel by the same codes IDvrManifest uses.
	 */
	public int calcBitrate(IDvrStreamStore dvrStreamStore, int type, long reqStart);
	public IDvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession httpSession);
}
