/*
 * Exposes a read-only time span and a settable encryption record for each chunk.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;

// one chunk of a VOD HLS index: its time span in milliseconds and its encryption
public interface IHTTPStreamerCupertinoIndexItem
{
	public long getStartTimecode();
	public long getStopTimecode();
	public CupertinoEncInfo getEncInfo();
	public void setEncInfo(CupertinoEncInfo encInfo);
}
