/*
 * Follows the same grab and release protocol as ConnectionHolder, but without a client or
 * connection type.
 */
package com.lanteza.wms.client;

// one use of a licensed feature in the licence counters; valid only once a LicenseCounter has accepted it
public class LicenseHolder
{
	private boolean grabbed = false;
	private boolean accepted = false;

	public LicenseHolder()
	{
	}

	public synchronized boolean isValid()
	{
		// A rejected grab leaves the holder invalid yet grabbed, so later grabs fail until
		// releaseConnection clears it.
		return grabbed && accepted;
	}

	// true the first time only: the use is then counted as accepted or rejected
	public synchronized boolean grabConnection(boolean accepted)
	{
		if (grabbed)
			return false;
		grabbed = true;
		this.accepted = accepted;
		return true;
	}

	// {was counted, was accepted}; after it the holder is no longer valid
	public synchronized boolean[] releaseConnection()
	{
		boolean[] ret = new boolean[] { grabbed, grabbed && accepted };
		grabbed = false;
		accepted = false;
		return ret;
	}
}
