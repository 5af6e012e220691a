/*
 * ThreadPoolExecutorReinit calls clear on its worker after each task.
 */
package com.lanteza.wms.vhost;

public interface IWorkerThreadClear
{
	public void clear();
}
