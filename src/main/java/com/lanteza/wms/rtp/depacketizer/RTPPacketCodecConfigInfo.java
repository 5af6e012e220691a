/*
 * A plain holder whose fields stay null until something fills them.
 */
package com.lanteza.wms.rtp.depacketizer;

import java.util.List;

/**
 * The H.264 parameter sets found in a frame: one SPS and its PPSs.
 */
public class RTPPacketCodecConfigInfo
{
	public byte[] sps = null;
	public List<byte[]> ppss = null;
}
