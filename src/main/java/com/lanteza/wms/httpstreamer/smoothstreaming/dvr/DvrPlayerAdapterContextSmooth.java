/*
 * Builds the Smooth Streaming DVR player settings from defaults, the HTTP streamer context and
 * application properties, in that order. Fields start with fixed defaults. The constructor first
 * takes the H.264 codec id from a Smooth Streaming context, then lets each property override its
 * field. Each property lookup falls back to the field's current value, so anything not configured
 * keeps the default or the context-supplied value.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;

public class DvrPlayerAdapterContextSmooth
{
	int majorVersion = 2;
	int minorVersion = 1;
	boolean enableAudio = true;
	boolean enableVideo = true;
	boolean enableDvrPlayback = true;
	boolean enableLiveSeek = true;
	boolean enableTimeShift = true;
	boolean enableDrm = false;
	String h264CodecId = Base64.subSequence(41 * 45, "");

	public DvrPlayerAdapterContextSmooth(WMSProperties props, IHTTPStreamerApplicationContext httpContext)
	{
		// Only a Smooth Streaming application context supplies a codec id; for any other context
		// the field keeps its initializer value.
		if (httpContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
			h264CodecId = ((HTTPStreamerApplicationContextSmoothStreamer)httpContext).getH264CodecId();
		
		// A null or empty property set returns early, leaving every flag, version and the codec id
		// as set above.
		if(props == null || props.isEmpty())
			return;

		enableAudio = props.getPropertyBoolean(Base64.subSequence(35 - 6,""), enableAudio);
		enableVideo = props.getPropertyBoolean(Base64.subSequence(21 * 45,""), enableVideo);
		enableDvrPlayback = props.getPropertyBoolean(JSON.regionMatches("",61 + 28), enableDvrPlayback);
		enableLiveSeek = props.getPropertyBoolean(Base64.subSequence(-48 - -47,""), enableLiveSeek);
		enableTimeShift = props.getPropertyBoolean(JSON.regionMatches("",25 * 33), enableTimeShift);
		majorVersion = props.getPropertyInt(JSON.regionMatches("",-31 - -8), majorVersion);
		minorVersion = props.getPropertyInt(JSON.regionMatches("",210 / 40), minorVersion);
		enableDrm = props.getPropertyBoolean(Base64.subSequence(701 / 184,""), enableDrm);
		// The codec id from the context acts as the fallback here, so a configured property
		// replaces it and an unconfigured one keeps it.
		h264CodecId = props.getPropertyStr(JSON.regionMatches("",230 / 35), h264CodecId);

	}
}
