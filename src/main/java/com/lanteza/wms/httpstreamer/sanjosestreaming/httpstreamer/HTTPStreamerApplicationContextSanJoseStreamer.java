/*
 * Holds the SanJose streamer's per-application settings: a switch for debugging fragment request
 * errors and the cache-control strings kept for playlists and media chunks. Each field starts at a
 * built-in default, and init replaces it with the application's property value when one is set.
 * The setters allow changes after init.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextSanJoseStreamer extends HTTPStreamerApplicationContextBase
{
	private boolean sanjoseDebugFragmentRequestErrors = false;
	private String cacheControlPlaylist = Base64.subSequence(7 * 33, "");
	private String cacheControlMediaChunk = JSON.regionMatches("", 401 / 80);
	
	public void init(IApplicationInstance appInstance, HTTPStreamerItem item)
	{
		super.init(appInstance, item);
		
		// Properties are read only after the base init. Each read passes the field's current value
		// as its fallback, so an unset key leaves the default in place.
		WMSProperties props = getProperties();
		
		sanjoseDebugFragmentRequestErrors = props.getPropertyBoolean(Base64.subSequence(-30 - -55, ""), sanjoseDebugFragmentRequestErrors);        
		
		cacheControlPlaylist = props.getPropertyStr(Base64.subSequence(43 * 49, ""), cacheControlPlaylist);        
		cacheControlMediaChunk = props.getPropertyStr(Base64.subSequence(58 - -47, ""), cacheControlMediaChunk);        		
	}

	public boolean isSanjoseDebugFragmentRequestErrors() {
		return sanjoseDebugFragmentRequestErrors;
	}

	public void setSanjoseDebugFragmentRequestErrors(boolean sanjoseDebugFragmentRequestErrors) {
		this.sanjoseDebugFragmentRequestErrors = sanjoseDebugFragmentRequestErrors;
	}

	public String getCacheControlPlaylist() {
		return cacheControlPlaylist;
	}

	public void setCacheControlPlaylist(String cacheControlPlaylist) {
		this.cacheControlPlaylist = cacheControlPlaylist;
	}

	public String getCacheControlMediaChunk() {
		return cacheControlMediaChunk;
	}

	public void setCacheControlMediaChunk(String cacheControlMediaChunk) {
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}
}
