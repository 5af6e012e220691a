/*
 * Declares a loader that init binds to one stream manager before it loads the archived recordings.
 */
package com.lanteza.wms.dvr;

/**
 * Loads the recordings a DVR stream manager finds in its storage.
 */
public interface IDvrRecordingsLoader
{
	public void init(IDvrStreamManager dvrMgr);
	public void loadArchivedRecordings();
}
