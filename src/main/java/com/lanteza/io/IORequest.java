/*
 * Runs one target's IO and keeps the state under the request's own lock, so threads can wait on
 * the request until it is idle again.
 */
package com.lanteza.io;

/**
 * A reusable IO request: runs its target's IO, then returns to idle and wakes the threads that wait on it.
 */
public class IORequest implements IIORequest, Runnable
{
	private IIOTarget target = null;
	private int state = STATE_IDLE;

	public IORequest(IIOTarget target)
	{
		this.target = target;
	}

	public synchronized int getState()
	{
		return state;
	}

	public synchronized void setState(int state)
	{
		this.state = state;
	}

	public void run()
	{
		synchronized(this)
		{
			state = STATE_RUNNING;
		}
		try
		{
			target.executeIORequest();
		}
		finally
		{
			// This runs in finally, so an exception from the target still leaves the request idle
			// and wakes the waiters.
			synchronized(this)
			{
				state = STATE_IDLE;
				notifyAll();
			}
		}
	}
}
