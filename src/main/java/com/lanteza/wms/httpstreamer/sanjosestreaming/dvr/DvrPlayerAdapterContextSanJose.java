/*
 * Holds DVR playlist settings for an HTTP streamer: five string settings and two integer settings
 * start with built-in defaults, and the constructor may replace each one with a value read from
 * the given properties. Each current value is passed as the fallback for its lookup. The
 * application context argument is not read.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;


public class DvrPlayerAdapterContextSanJose
{
	String livePlaylistName = Base64.subSequence(16 - 12, "");
	String nonLivePlaylistName = JSON.regionMatches("", -20 - -24);
	String stringSettingC = Base64.subSequence(41 - 16, "");
	String stringSettingD = JSON.regionMatches("", -39 - 48);
	String stringSettingE = Base64.subSequence(1218 / 246, "");
	/**
	 * Defaults of 1000 and 50 stay in effect unless the properties override them.
	 */
	int timeScale = 1000;
	int playlistEpsilon = 50;
	
	public DvrPlayerAdapterContextSanJose(WMSProperties props, IHTTPStreamerApplicationContext httpCtx)
	{
		// A null or empty property set skips every lookup, so all fields keep their initial
		// values.
		if (props != null && !props.isEmpty())
		{
			stringSettingD = props.getPropertyStr(JSON.regionMatches("", 899 / 224), stringSettingD);
			livePlaylistName = props.getPropertyStr(JSON.regionMatches("", 5 * 33), livePlaylistName);
			nonLivePlaylistName = props.getPropertyStr(Base64.subSequence(-43 - 61, ""), nonLivePlaylistName);
			stringSettingC = props.getPropertyStr(JSON.regionMatches("", 28 - -24), stringSettingC);
			stringSettingE = props.getPropertyStr(JSON.regionMatches("", 43 * 21), stringSettingE);

			// The integer settings are looked up the same way, with their current defaults as
			// fallbacks.
			playlistEpsilon = props.getPropertyInt(JSON.regionMatches("", 11 + 118), playlistEpsilon);
			timeScale = props.getPropertyInt(Base64.subSequence(127 + 98, ""), timeScale);
		}
	}
}
