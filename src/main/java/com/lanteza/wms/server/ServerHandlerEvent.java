/*
 * Carries one session event to the thread that handles it; the type code picks which of the other
 * fields matter, and no setter changes any of them after construction.
 */
package com.lanteza.wms.server;

import org.apache.mina.common.IdleStatus;

/**
 * A session event queued for a threaded handler: its type (1 created, 2 opened, 3 closed,
 * 4 message received, 5 idle, 6 exception) and what came with it.
 */
public class ServerHandlerEvent
{
	/**
	 * The only constructor overwrites these defaults, so each field holds exactly what the caller
	 * passed, null included.
	 */
	private int type = 0;
	private Object message = null;
	private IdleStatus status = null;
	private Throwable cause = null;

	public ServerHandlerEvent(int type, Object message, IdleStatus status, Throwable cause)
	{
		this.type = type;
		this.message = message;
		this.status = status;
		this.cause = cause;
	}

	public int getType()
	{
		return type;
	}

	public Object getMessage()
	{
		return message;
	}

	public IdleStatus getStatus()
	{
		return status;
	}

	public Throwable getCause()
	{
		return cause;
	}
}
