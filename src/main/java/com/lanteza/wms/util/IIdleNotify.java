/*
 * A single callback, onIdle, that a worker thread calls on each registered client every round.
 */
package com.lanteza.wms.util;

/**
 * Called by the vhost's idle workers about every poll interval (IdleWorkersUtil); now is the current time in ms.
 */
public interface IIdleNotify
{
	public void onIdle(long now);
}
