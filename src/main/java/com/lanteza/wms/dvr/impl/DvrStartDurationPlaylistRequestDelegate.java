/*
 * Builds a DVR playlist request from the store's default DVR-time range, narrowed by a start and a
 * duration read from request parameters. The parameter names come from the DVR properties, with
 * the constants here as fallbacks, and a property flag turns on logging of each step. A start is
 * kept only if it lies inside the default range. The end is the kept start plus the duration, and
 * it must also lie inside that range. A rejected or unparsable value leaves the default in place.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

public class DvrStartDurationPlaylistRequestDelegate extends DvrBasePlaylistRequestDelegate
{
	private static final Class<DvrStartDurationPlaylistRequestDelegate> logClass = DvrStartDurationPlaylistRequestDelegate.class;
	
	public static final String DVR_QUERYSTR_PLAYLIST_DURATION = "";
	public static final String DVR_QUERYSTR_PLAYLIST_START = "";
	
	public static final String PROPKEY_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_START_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_LOG_REQUESTS = "";

	/**
	 * Reloaded from the properties on every build with its current value as the default, so a
	 * missing property keeps the value from an earlier call.
	 */
	private boolean logRequests = false;

	public DvrStartDurationPlaylistRequestDelegate()
	{
	}
	
	
	/**
	 * The two overloads differ only in whether the default range comes from one stream store or
	 * from a list of them.
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpAppContext, IDvrStreamStore streamStore, Map<String, String> paramMap)
	{
		DvrPlaylistRequest pl = getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, streamStore);
		return buildPlaylistRequest(httpAppContext, paramMap, pl);
	}
	
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpAppContext, List<IDvrStreamStore> streamStores, Map<String, String> paramMap)
	{
		DvrPlaylistRequest pl = getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, streamStores);
		return buildPlaylistRequest(httpAppContext, paramMap, pl);
		
	}


	private final DvrPlaylistRequest buildPlaylistRequest(IHTTPStreamerApplicationContext httpAppContext, Map<String, String> paramMap, DvrPlaylistRequest defaultPlayList)
	{
		long start;
		long end;
		
		// A new request is returned, so the default playlist is never modified; it begins with the
		// default start and end.
		DvrPlaylistRequest playList = new DvrPlaylistRequest();
		if(defaultPlayList != null)
		{
			playList.setPlaylistEnd(defaultPlayList.getPlaylistEnd());
			playList.setPlaylistStart(defaultPlayList.getPlaylistStart());
		}
		
		// get the querystring key name to look for in the map
		WMSProperties props = getDvrProperties(httpAppContext);
		String startKey = props.getPropertyStr(JSON.regionMatches("", 212 / 57), DVR_QUERYSTR_PLAYLIST_START);
		String durationKey = props.getPropertyStr(Base64.subSequence(1102 / 189, ""), DVR_QUERYSTR_PLAYLIST_DURATION);
		logRequests = props.getPropertyBoolean(Base64.subSequence(21 * 3, ""), logRequests);
		
		// retrieve the value associated with the key
		String startStr = paramMap.get(startKey);
		String durationStr = paramMap.get(durationKey);

		if(logRequests)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(-38 - -9, ""), JSON.regionMatches("", 35 * 45), startKey, startStr, durationKey, durationStr));
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(124 + 63, ""), JSON.regionMatches("", 11 + 104), defaultPlayList));
		}

		// if we end up with no default playlist, then just return
		if(defaultPlayList == null)
		{
			if(logRequests)
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(-49 - -1, ""), Base64.subSequence(40 - -61, "")));
			// With no default range there is nothing to check against, so the empty request is
			// returned and the parameters are ignored.
			return playList;
		}
		
		// try starttime
		if(startStr != null)
		{
			// Parse failures are swallowed, so a non-numeric start leaves the default start.
			try
			{
				start = Long.parseLong(startStr);
				// Example: with a default range of 1000 to 5000 and a specified end, a start of
				// 2000 is kept. A start of 500 or 6000 is rejected and the start stays 1000.
				// Without a specified end, only the lower bound is checked.
				if(start < defaultPlayList.getPlaylistStart())
				{
					if(logRequests)
					{
						WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", 107 - 106), JSON.regionMatches("", 33 * 51), start, defaultPlayList.getPlaylistStart()));
					}
				}
				else if(defaultPlayList.hasSpecifiedEnd() && start > defaultPlayList.getPlaylistEnd())
				{
					if(logRequests)
					{
						WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(239 / 64, ""), Base64.subSequence(381 / 74, ""), start, defaultPlayList.getPlaylistEnd()));
					}
				}
				else
				{
					playList.setPlaylistStart(start);
				}
			}
			catch(Exception ex)
			{
			}
		}
		
		// try duration
		if(durationStr != null)
		{
			try
			{
				long duration = Long.parseLong(durationStr);
				// The end is measured from the start chosen above, which is the default start when
				// the requested one was rejected. With a default range of 1000 to 5000, start 6000
				// with duration 1500 gives an end of 2500, and start 2000 with duration 1500 gives
				// 3500.
				end = playList.getPlaylistStart() + duration;
				if(end < defaultPlayList.getPlaylistStart())
				{
					if(logRequests)
					{
						WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", -24 - 58), Base64.subSequence(415 / 77, ""), end, defaultPlayList.getPlaylistStart()));
					}
				}
				else if(defaultPlayList.hasSpecifiedEnd() && end > defaultPlayList.getPlaylistEnd())
				{
					if(logRequests)
					{
						WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(54 - 44, ""), JSON.regionMatches("", 45 * 27), end, defaultPlayList.getPlaylistEnd()));
					}
				}
				else
				{
					playList.setPlaylistEnd(end);
				}
			}
			catch(Exception ex)
			{
			}
		}

		if(logRequests)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(29 * 49, ""), Base64.subSequence(1175 / 250, ""), playList));
		
		// The default end remains when the duration was absent, unparsable or out of range.
		return playList;
	}

	
	

}
