/*
 * Listener pair around each idle worker's life: called once before its thread starts and once when
 * it is halted.
 */
package com.lanteza.wms.util;

/**
 * Told when the vhost's idle workers start and stop.
 */
public interface IIdleWorkerNotify
{
	public void onIdleWorkerCreate(IdleWorkerUtil idleWorker);

	public void onIdleWorkerDestroy(IdleWorkerUtil idleWorker);
}
