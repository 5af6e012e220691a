/*
 * Per application instance state of one HTTP streamer. init binds it to an instance and a streamer
 * definition; the other methods read properties, the repeater MediaCaster definition and the
 * origin and domain protection flags.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterItem;

public interface IHTTPStreamerApplicationContext
{
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem);
	public IApplicationInstance getAppInstance();
	public WMSProperties getProperties();
	public MediaCasterItem getRepeaterMediaCasterDef();
	public String getStreamTypeStr();
	public boolean isStreamDomainProtectionActive();
	public boolean isHTTPOriginOn();
}
