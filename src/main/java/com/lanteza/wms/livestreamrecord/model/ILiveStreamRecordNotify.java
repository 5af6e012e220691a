package com.lanteza.wms.livestreamrecord.model;

/**
 * <p>Interface that defines the action callbacks that can be handled when recording.</p>
 */
public interface ILiveStreamRecordNotify
{
	/**
	 * Called when a new segment is started
	 */
	public void onSegmentStart(ILiveStreamRecord liveStreamRecord);

	/**
	 * Called when a segmented recording ends
	 */
	public void onSegmentEnd(ILiveStreamRecord liveStreamRecord);
}
