package com.lanteza.wms.livestreamrecord.model;

/**
 * <p>Interface used to provide custom file naming logic.</p>
 */
public interface ILiveStreamRecordFileVersionDelegate
{
	public String getFilename(ILiveStreamRecord liveStreamRecord);
}
