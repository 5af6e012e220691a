/*
 * A listener that implements this wider interface also gets onPauseRaw beside onPause, and each
 * metadata packet as an AMFPacket.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;

/**
 * IMediaStreamActionNotify with the raw pause and the stream's metadata packets.
 */
public interface IMediaStreamActionNotify2 extends IMediaStreamActionNotify
{
	public void onPauseRaw(IMediaStream stream, boolean isPause, double location);

	public void onMetaData(IMediaStream stream, AMFPacket metaDataPacket);
}
