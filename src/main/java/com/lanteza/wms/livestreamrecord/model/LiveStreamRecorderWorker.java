/*
 * Runs the recorder's work method in a loop with a 125 ms sleep between passes until quit is
 * called. The quit flag is checked under the shared write lock both before and after each sleep.
 * On quitting, the loop clears alive and calls workStop before the thread ends, and an interrupted
 * sleep is ignored.
 */
package com.lanteza.wms.livestreamrecord.model;

public class LiveStreamRecorderWorker extends Thread
{
	private boolean alive = true;
	private boolean quitRequested = false;
	private ILiveStreamRecord recordContext = null;
	private int sleepMillis = 125;
	private Object writeLock = null;

	LiveStreamRecorderWorker(ILiveStreamRecord recordContext)
	{
		this.recordContext = recordContext;
		this.writeLock = recordContext.getWriteLock();
	}

	public void quit()
	{
		synchronized(writeLock)
		{
			quitRequested = true;
		}
	}

	public boolean running()
	{
		synchronized(writeLock)
		{
			return alive;
		}
	}

	@Override
	public void run()
	{
		while (true)
		{
			recordContext.work();

			synchronized(writeLock)
			{
				if (quitRequested)
				{
					alive = false;
					recordContext.workStop();
					break;
				}
			}

			try
			{
				sleep(sleepMillis);
			}
			catch (Exception e)
			{}

			synchronized(writeLock)
			{
				if (quitRequested)
				{
					alive = false;
					recordContext.workStop();
					break;
				}
			}
		}
	}
}
