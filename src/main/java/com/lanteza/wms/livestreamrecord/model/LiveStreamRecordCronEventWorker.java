/*
 * A Runnable that, when run on a pool thread, asks its recorder to split the current recording.
 */
package com.lanteza.wms.livestreamrecord.model;

public class LiveStreamRecordCronEventWorker implements Runnable
{
	private ILiveStreamRecord recorder = null;

	public LiveStreamRecordCronEventWorker(ILiveStreamRecord recorder)
	{
		this.recorder = recorder;
	}
	
	public void run()
	{
		recorder.splitRecordingNow();
	}
}
