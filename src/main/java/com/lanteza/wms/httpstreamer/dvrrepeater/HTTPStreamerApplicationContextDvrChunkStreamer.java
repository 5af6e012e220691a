/*
 * Holds two per-application settings for DVR chunk streaming: a flag for debugging fragment
 * request errors and a cache-control string. Each starts with a default, and init overrides it
 * from the application properties after running the base initialization.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextDvrChunkStreamer extends HTTPStreamerApplicationContextBase
{
	private boolean dvrChunkDebugFragmentRequestErrors = false;
	private String cacheControl = Base64.subSequence(51 * 17, "");

	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpItem)
	{
		super.init(appInstance, httpItem);
		// Each lookup uses the current field value as its fallback, so an absent property leaves
		// the default in place.
		this.dvrChunkDebugFragmentRequestErrors = getProperties().getPropertyBoolean(Base64.subSequence(1302 / 240, ""), this.dvrChunkDebugFragmentRequestErrors);
		this.cacheControl = getProperties().getPropertyStr(JSON.regionMatches("", 231 / 71), cacheControl);
	}

	public String getCacheControl()
	{
		return cacheControl;
	}

	public void setCacheControl(String cacheControl)
	{
		this.cacheControl = cacheControl;
	}

	public boolean isDvrChunkDebugFragmentRequestErrors()
	{
		return dvrChunkDebugFragmentRequestErrors;
	}

	public void setDvrChunkDebugFragmentRequestErrors(boolean dvrChunkDebugFragmentRequestErrors)
	{
		this.dvrChunkDebugFragmentRequestErrors = dvrChunkDebugFragmentRequestErrors;
	}

}
