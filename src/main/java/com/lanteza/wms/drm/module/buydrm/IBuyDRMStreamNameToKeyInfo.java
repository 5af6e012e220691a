/*
 * When the module has a mapper, BuyDRMKeyCache asks only the mapper. A null return ends the lookup
 * as not found, without any stream map file being consulted.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

/**
 * Maps a stream name to what it is protected with at BuyDRM, in place of the stream map file (the class is named
 * in the application's properties). streamNameToKeyInfo returns null for a stream it does not know; a key info
 * without a content id means the stream is played in the clear. httpSession is null for live packetizing.
 */
public interface IBuyDRMStreamNameToKeyInfo
{
	public void init(IApplicationInstance appInstance);

	public BuyDRMKeyInfo streamNameToKeyInfo(IApplicationInstance appInstance, String streamName, IHTTPStreamerSession httpSession);
}
