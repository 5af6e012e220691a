/*
 * A single callback that does the IO work when a request runs.
 */
package com.lanteza.io;

/**
 * Does the IO of a request on the IO scheduler's thread.
 */
public interface IIOTarget
{
	public void executeIORequest();
}
