/*
 * Called on the event's own thread once for each matching minute.
 */
package com.lanteza.wms.util.crontab;

/**
 * Told at each minute that a crontab schedule names.
 */
public interface ICrontabEventHandler
{
	public void onCronEvent(CrontabEvent event);
}
