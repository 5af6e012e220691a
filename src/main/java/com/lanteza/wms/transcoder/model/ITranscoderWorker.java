/*
 * Declares a single query: whether the worker is currently running.
 */
package com.lanteza.wms.transcoder.model;

/**
 * A transcoder worker, run on the vhost's handler thread pool while it has work.
 */
public interface ITranscoderWorker
{
	public boolean isRunning();
}
