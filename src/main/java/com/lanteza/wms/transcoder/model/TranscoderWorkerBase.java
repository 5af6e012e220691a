/*
 * Each worker keeps active and isRunning under its own lock, and that lock guards the check and
 * mark that stop it being scheduled twice. init copies the session and native handles once, so
 * they must be set before any scheduling. The pool thread enters run(); deactivate stops further
 * scheduling, and frameCount records how many frames the worker has taken.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Base of the transcoder workers (decoders, scaler, encoders, sort adders). A worker runs on the vhost's
 * handler thread pool while it has work: runIfNeeded() schedules it once when work is waiting, run() does up to
 * maxCycleCount items, clears isRunning and calls runIfNeeded() again so the pool is shared fairly.
 * Subclasses set lock to the session part (video, audio, data) whose state they read.
 */
public abstract class TranscoderWorkerBase implements ITranscoderWorker, Runnable
{
	/**
	 * The starting value of maxCycleCount for every worker.
	 */
	public static final int DEFAULT_MAXCYCLECOUNT = 10;

	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderSession transcodingSession = null;
	protected TranscoderSessionNative nativeSession = null;
	/**
	 * Copied from the session at init, so later changes to the session's native object are not
	 * seen here.
	 */
	protected long nativeObj = 0;
	/**
	 * active, isRunning and frameCount are read and written under this object. A subclass that
	 * replaces it must do so before the worker is scheduled.
	 */
	protected Object lock = new Object();
	protected boolean active = true;
	protected boolean isRunning = false;
	protected int maxCycleCount = DEFAULT_MAXCYCLECOUNT;
	protected long frameCount = 0;

	public void init(LiveStreamTranscoder liveStreamTranscoder)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingSession = liveStreamTranscoder.getTranscodingSession();
		this.nativeSession = transcodingSession.getNativeSession();
		this.nativeObj = transcodingSession.getNativeObj();
	}

	protected abstract boolean isWorkWaiting();

	public abstract void run();

	public void runIfNeeded()
	{
		synchronized(lock)
		{
			// The check and the mark happen under one hold, so two callers cannot both schedule
			// the worker. isWorkWaiting also runs under this lock.
			if (!active || isRunning || !isWorkWaiting())
				return;
			// Set before execute, so any runIfNeeded call in the meantime returns at once.
			isRunning = true;
		}

		// Submitted outside the lock, so the pool thread can take the lock as soon as it starts.
		try
		{
			IApplicationInstance appInstance = liveStreamTranscoder.getAppInstance();
			appInstance.getVHost().getHandlerThreadPool().execute(this);
		}
		catch(Exception e)
		{
			synchronized(lock)
			{
				// Cleared so that a later runIfNeeded can try again; left set, the worker would
				// never be scheduled.
				isRunning = false;
			}
			WMSLoggerFactory.getLogger(TranscoderWorkerBase.class).error("TranscoderWorkerBase.runIfNeeded: " + e.toString());
		}
	}

	/**
	 * Stops the worker taking new work; true if it is still running (its caller then waits for it).
	 */
	public boolean deactivate()
	{
		synchronized(lock)
		{
			active = false;
			// Returns the running state in the same hold that clears active, so the answer matches
			// the moment the worker stopped taking work.
			return isRunning;
		}
	}

	public boolean isActive()
	{
		synchronized(lock)
		{
			return active;
		}
	}

	public boolean isRunning()
	{
		synchronized(lock)
		{
			return isRunning;
		}
	}

	public Object getLock()
	{
		return lock;
	}

	public void doNativeLogging()
	{
		transcodingSession.doNativeLogging();
	}

	/**
	 * Counts a frame this worker works on; returns its number, counting from 0.
	 */
	public long incFrameCount()
	{
		synchronized(lock)
		{
			// Post-increment: the first call returns 0 and leaves frameCount at 1.
			return frameCount++;
		}
	}

	/**
	 * An encoder is in use once it has encoded a frame (pass-through packets and disabled encoders don't count).
	 */
	public boolean isEncoderInUse()
	{
		synchronized(lock)
		{
			// Also false after deactivate, even if frames were counted.
			return active && frameCount > 0;
		}
	}
}
