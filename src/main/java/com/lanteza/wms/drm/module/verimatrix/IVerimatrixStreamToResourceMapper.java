/*
 * Three overloads let the mapper see the requesting context: a Cupertino HTTP session, a live
 * stream packetizer, or only the stream name. Each returns a VerimatrixResourceToStream carrying
 * the resource id and rotation settings.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

/**
 * Maps a stream name to the Verimatrix resource it is encrypted with (null: not encrypted with Verimatrix).
 */
public interface IVerimatrixStreamToResourceMapper
{
	public void init(IApplicationInstance appInstance);

	public VerimatrixResourceToStream streamToResource(String streamName, HTTPStreamerSessionCupertino cupertinoStreamer);

	public VerimatrixResourceToStream streamToResource(String streamName, ILiveStreamPacketizer httpPacketizerSession);

	public VerimatrixResourceToStream streamToResource(String streamName);
}
