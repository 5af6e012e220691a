/*
 * Registers one decoder class and one encoder class with MINA's demuxing factory. Server puts a
 * new instance into the "codec" filter of every vhost port it binds.
 */
package com.lanteza.wms.server;

import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;

/**
 * The codec of the server's ports: requests of every protocol (RTMP, RTMPT, HTTP, RTSP) are
 * decoded by RtmpRequestDecoder, HTTP style responses encoded by RtmpResponseEncoder.
 */
public class RtmpServerProtocolCodecFactory extends DemuxingProtocolCodecFactory
{
	public RtmpServerProtocolCodecFactory()
	{
		super.register(RtmpRequestDecoder.class);
		super.register(RtmpResponseEncoder.class);
	}
}
