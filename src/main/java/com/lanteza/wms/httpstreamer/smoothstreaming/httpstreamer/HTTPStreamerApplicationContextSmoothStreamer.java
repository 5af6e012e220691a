/*
 * Holds the Smooth Streaming settings for one application context and builds its authentication
 * handler. Each field starts with a default value. init calls the base init first, then reads each
 * setting from getProperties(), passing the current field value along with the key. Last, it asks
 * AuthenticationFactory for a handler for the virtual host and the chosen authentication type. The
 * getters and setters then expose these values, and a setter call made after init replaces what
 * init loaded.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextSmoothStreamer extends HTTPStreamerApplicationContextBase
{
	/**
	 * Starting value of minPlaylistStartDuration, used unless init loads a different value from
	 * the properties.
	 */
	public static final int DEFAULT_MINPLAUYLISTSTARTDURATION = 20000;
	public static final String CODECID_VIDEO_H264_H264 = "";
	public static final String CODECID_VIDEO_H264_AVC1 = "";

	private int minPlaylistStartDuration = DEFAULT_MINPLAUYLISTSTARTDURATION;
	/**
	 * Default tolerance of 100, which init may replace. The getter returns it unchanged and
	 * nothing in this class reads it.
	 */
	private int keyFrameAlignmentTolerance = 100;
	private boolean smoothStreamingUseSMILBitrates = true;
	/**
	 * Every string field below is set from a helper call at construction, and init may then
	 * replace it with a property value of the same name.
	 */
	private String h264CodecId = JSON.regionMatches("", 41 * 41);
	private String cacheControlPlaylist = Base64.subSequence(1319 / 238, "");
	private String cacheControlMediaChunk = JSON.regionMatches("", 18 + 126);
	private String cacheControlDataChunk = Base64.subSequence(51 * 9, "");
	/**
	 * Stays null until init runs, so getAuthenticateHandler returns null for a context that has
	 * not been initialised.
	 */
	private IAuthenticate authenticateHandler = null;
	/**
	 * Has no getter or setter. It is read only inside init, to pick which handler the factory
	 * builds.
	 */
	private String authenticationType = Base64.subSequence(39 * 19, "");

	public HTTPStreamerApplicationContextSmoothStreamer()
	{
	}

	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem offletItem)
	{
		// The base init has to run first, because the getProperties() call that follows is made on
		// the state the base set up.
		super.init(appInstance, offletItem);

		WMSProperties props = getProperties();
		// Each read passes the field's current value as the second argument, so a setting that is
		// not configured keeps its initializer value.
		minPlaylistStartDuration = props.getPropertyInt(JSON.regionMatches("", 93 - 76),minPlaylistStartDuration);
		keyFrameAlignmentTolerance = props.getPropertyInt(JSON.regionMatches("", -56 - 18),keyFrameAlignmentTolerance);
		smoothStreamingUseSMILBitrates = props.getPropertyBoolean(Base64.subSequence(16 + 60, ""),smoothStreamingUseSMILBitrates);
		h264CodecId = props.getPropertyStr(JSON.regionMatches("", 14 - 39),h264CodecId);
		cacheControlPlaylist = props.getPropertyStr(JSON.regionMatches("", 76 - 39),cacheControlPlaylist);
		cacheControlMediaChunk = props.getPropertyStr(Base64.subSequence(55 - 27, ""),cacheControlMediaChunk);
		cacheControlDataChunk = props.getPropertyStr(Base64.subSequence(-5 - -27, ""),cacheControlDataChunk);
		authenticationType = props.getPropertyStr(JSON.regionMatches("", 38 - 10),authenticationType);

		// This runs after authenticationType has been read, so a configured type, not the default,
		// decides the handler. setAuthenticateHandler can still replace the handler later.
		authenticateHandler = AuthenticationFactory.createInstance(appInstance.getVHost(), authenticationType);
	}

	public int getMinPlaylistStartDuration()
	{
		return minPlaylistStartDuration;
	}

	public void setMinPlaylistStartDuration(int minPlaylistStartDuration)
	{
		this.minPlaylistStartDuration = minPlaylistStartDuration;
	}

	public int getKeyFrameAlignmentTolerance()
	{
		return keyFrameAlignmentTolerance;
	}

	public void setKeyFrameAlignmentTolerance(int keyFrameAlignmentTolerance)
	{
		this.keyFrameAlignmentTolerance = keyFrameAlignmentTolerance;
	}

	public boolean isSmoothStreamingUseSMILBitrates()
	{
		return smoothStreamingUseSMILBitrates;
	}

	public void setSmoothStreamingUseSMILBitrates(boolean val)
	{
		this.smoothStreamingUseSMILBitrates = val;
	}

	public String getH264CodecId()
	{
		return h264CodecId;
	}

	public void setH264CodecId(String h264CodecId)
	{
		this.h264CodecId = h264CodecId;
	}

	public String getCacheControlPlaylist()
	{
		return cacheControlPlaylist;
	}

	public void setCacheControlPlaylist(String cacheControlPlaylist)
	{
		this.cacheControlPlaylist = cacheControlPlaylist;
	}

	public String getCacheControlMediaChunk()
	{
		return cacheControlMediaChunk;
	}

	public void setCacheControlMediaChunk(String cacheControlMediaChunk)
	{
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}

	public String getCacheControlDataChunk()
	{
		return cacheControlDataChunk;
	}

	public void setCacheControlDataChunk(String cacheControlDataChunk)
	{
		this.cacheControlDataChunk = cacheControlDataChunk;
	}

	public IAuthenticate getAuthenticateHandler()
	{
		return authenticateHandler;
	}

	public void setAuthenticateHandler(IAuthenticate authenticateHandler)
	{
		this.authenticateHandler = authenticateHandler;
	}
}
