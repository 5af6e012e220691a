/*
 * Declares a purge controller that init binds to one store. It is fed the current DVR time and
 * reports its clock and its last purge time.
 */
package com.lanteza.wms.dvr;

/**
 * Removes the entries of a store that fall out of its DVR window as the recording time advances.
 */
public interface IDvrPurgeController
{
	public void init(IDvrStreamStore store);
	public long getCurrentTime();
	public void setCurrentDvrTime(long dvrTime);
	public long getLastPurgeTime();
}
