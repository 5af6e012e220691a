/*
 * Every method locks the list itself. output takes functions from the head under that lock but
 * writes each one after releasing it, so add is never blocked by a slow stream.
 */
package com.lanteza.wms.response;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The messages waiting to be sent on a connection, in order.
 */
public class ResponseFunctions
{
	private List<ResponseFunction> functions = new ArrayList<ResponseFunction>();

	public void add(ResponseFunction function)
	{
		synchronized (functions)
		{
			functions.add(function);
		}
	}

	public void clear()
	{
		synchronized (functions)
		{
			functions.clear();
		}
	}

	public boolean isPending()
	{
		synchronized (functions)
		{
			return functions.size() > 0;
		}
	}

	public int size()
	{
		synchronized (functions)
		{
			return functions.size();
		}
	}

	/**
	 * Writes the waiting messages in order and removes them; stops after a message marked doBreak,
	 * leaving the rest for the next call. Returns the bytes written.
	 */
	public int output(OutputStream out, int chunkSize)
	{
		int written = 0;
		while (true)
		{
			ResponseFunction function = null;
			synchronized (functions)
			{
				if (functions.isEmpty())
					break;
				// Removing under the lock means two output calls running at once never write the
				// same function twice.
				function = functions.remove(0);
			}
			written += function.write(out, chunkSize);
			if (function.doBreak)
				break;
		}
		return written;
	}
}
