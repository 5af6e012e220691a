/*
 * writePackets takes raw lists of buffers and timecodes for audio, video and data, plus extra
 * packets and isFirst/isLast flags. putMetaData adds key/value pairs, and getDuration reports the
 * length written.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFData;

import java.util.List;

/**
 * Writes the packets of a recorded stream to a file of one format (MediaWriterFactory makes it from the vhost's
 * MediaWriters list).
 */
public interface IMediaWriter
{
	public void setMediaWriterItem(MediaWriterItem mediaWriterItem);

	public void setParent(IMediaStream parent);

	public void writePackets(List audioBuffers, List videoBuffers, List dataBuffers, List audioTimecodes, List videoTimecodes, List dataTimecodes, List extraPackets, boolean isFirst, boolean isLast);

	public void setVersionFile(boolean versionFile);

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame);

	public void putMetaData(String key, AMFData value);

	public long getDuration();
}
